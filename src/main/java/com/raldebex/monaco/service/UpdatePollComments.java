/*
 * Keeps each poll's comments in a static in-memory map keyed by poll id, and fills it from a
 * content provider or from an HTTPS endpoint that returns XML. getList looks in memory first, then
 * in the database, then on the network. synchronization replaces a poll's list and
 * morePollComments appends a page to it. Both then write the list back to the provider on a
 * background thread. addPollComment and addAbuse send cookie-authenticated GET requests and turn
 * the first line of the reply into an error string, where an empty string means success.
 */
package com.raldebex.monaco.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.raldebex.monaco.R;
import com.raldebex.monaco.activity.AccountsActivity;
import com.raldebex.monaco.database.DataProvider;
import com.raldebex.monaco.models.Comment;
import com.raldebex.monaco.utils.Util;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Service Update Poll Comments
 */
public class UpdatePollComments {

    /**
     * Maps a poll id to its comment list, sorted after each load. getList hands out the stored
     * list object itself, and morePollComments appends to that same object in place, so callers
     * holding it see the new items.
     */
    public static Map<String, List<Comment>> commentsByPoll = new HashMap<String, List<Comment>>();

    /**
     * Every loading method sets this to the poll id it was last called with; nothing in this class
     * reads it.
     */
    public static String currentPollId;

    /**
     * Only set when a network fetch yields at least one comment. It stays null until then, so
     * needSynchronization returns true.
     */
    public static Date lastUpdate;

    /**
     * Value is in milliseconds and is compared against Date.getTime().
     */
    public static int timeToUpdate = 1000; //- 1 second

    /**
     * Example: with lastUpdate at 5000 ms and timeToUpdate at 1000, a call at 6000 returns false
     * because the test is strictly greater, and a call at 6001 returns true.
     */
    public static boolean needSynchronization(final Context context){
        Date date = new Date();
        return lastUpdate == null || (date.getTime() > lastUpdate.getTime() + timeToUpdate);
    }

    /**
     * get List Poll Comments.
     * @param context
     * @param pollId
     * @return
     */
    public static List<Comment> getList(Context context, final String pollId) throws Exception {
        // A cached entry is returned even when it is empty, because only null is checked here. The
        // database result is accepted only when it is non-empty. getFromDatabase always stores a
        // list first, so if both the database and the network give nothing, the empty list is
        // returned and then served from memory on later calls.
        currentPollId = pollId;
        if (commentsByPoll.get(pollId) != null){
            return commentsByPoll.get(pollId);
        }
        else{
            getFromDatabase(context, pollId);
            if (commentsByPoll.get(pollId) != null && !commentsByPoll.get(pollId).isEmpty()){
                return commentsByPoll.get(pollId);
            }
            else {
                synchronization(context, pollId);
                if (commentsByPoll.get(pollId) != null){
                    return commentsByPoll.get(pollId);
                }
                else return null;
            }
        }
    }

    public static void getFromDatabase(Context context, String pollId) throws Exception {
        Log.i("Monaco Foot News", "Get Poll Comments from DB");
        currentPollId = pollId;
        try {
            // Appending "/" + pollId to the provider URI selects only this poll's rows.
            final Uri uriPollCommentsById = Uri.parse(DataProvider.URI_POLLCOMMENT + "/" + pollId);
            Cursor mCursor = context.getContentResolver().query(uriPollCommentsById, DataProvider.projection_pollcomment, null, null, null);
            // The entry is replaced with an empty list before any row is read. If reading fails
            // midway, the rows added so far stay in the map.
            commentsByPoll.put(pollId, new ArrayList<Comment>());
            try {
                while (mCursor.moveToNext()) {
                    // Columns are looked up by name on each call. The conditional yields the
                    // cursor value whether or not it is null.
                    final String idComment = (mCursor.getString(mCursor.getColumnIndex("id")) != null) ? mCursor.getString(mCursor.getColumnIndex("id")) : null;
                    final String idPoll = (mCursor.getString(mCursor.getColumnIndex("idPoll")) != null) ? mCursor.getString(mCursor.getColumnIndex("idPoll")) : null;
                    final String user = (mCursor.getString(mCursor.getColumnIndex("user")) != null) ? mCursor.getString(mCursor.getColumnIndex("user")) : null;
                    final String message = (mCursor.getString(mCursor.getColumnIndex("message")) != null) ? mCursor.getString(mCursor.getColumnIndex("message")) : null;
                    // The date column holds epoch milliseconds and is turned directly into a Date.
                    final Long dateValue = mCursor.getLong(mCursor.getColumnIndex("date"));
                    final Date date = new Date(dateValue);
                    final String link = (mCursor.getString(mCursor.getColumnIndex("link")) != null) ? mCursor.getString(mCursor.getColumnIndex("link")) : null;
                    final Comment comment = new Comment(idComment, idPoll, user, message, date, link);
                    commentsByPoll.get(pollId).add(comment);
                }
                // Uses Comment's own compareTo, the same ordering that synchronization and
                // morePollComments apply.
                Collections.sort(commentsByPoll.get(pollId));
            } catch (Exception ex) {
                // Any read failure becomes a plain Exception carrying a localized message that can
                // be shown to the user. The original cause is not attached.
                ex.printStackTrace();
                Log.e("Monaco Foot News", "Failed to get the Poll comments in the database.");
                throw new Exception(context.getResources().getString(R.string.error_get_poll_comments_database));
            }
            finally {
                // Runs on success and on failure, so the cursor is closed either way.
                mCursor.close();
            }
        }
        catch (InterruptedException ex){
            ex.printStackTrace();
            Log.e("Monaco Foot News", "Failed to get the Poll comments in the database.");
            throw new Exception(context.getResources().getString(R.string.error_get_poll_comments_database));
        }
    }

    /**
     * Returns as soon as the thread starts. The thread writes the copy of what commentsByPoll
     * holds for pollId at the call. Errors are only logged and never reach the caller.
     */
    public static void saveDatabase(final Context context, final String pollId) throws Exception {
        final List<Comment> comments = new ArrayList<Comment>(commentsByPoll.get(pollId));
        Thread persist = new Thread(new Runnable() {
            public void run() {
                Log.i("Monaco Foot News", "Save Poll Comments in the DB");
                try {
                    final Uri uriPollCommentsById = Uri.parse(DataProvider.URI_POLLCOMMENT + "/" + pollId);
                    // Deletes all of the poll's rows, then inserts each comment through the base
                    // URI, so the stored rows mirror the copy. If an insert throws, the rows
                    // already inserted remain and the rest are skipped.
                    context.getContentResolver().delete(uriPollCommentsById, null, null);
                    for (Comment comment : comments) {
                        context.getContentResolver().insert(DataProvider.URI_POLLCOMMENT, DataProvider.addPollComment(comment));
                    }
                }
                catch (Exception ex){
                    ex.printStackTrace();
                    Log.e("Monaco Foot News", "Failed to save the Poll comment in the database.");
                }
            }
        });
        persist.start();
    }

    /**
     * Builds one Comment per <comment> element from the first id, user, message, date and link
     * descendants it contains. Each comment gets the pollId argument rather than a value from the
     * XML.
     */
    private static ArrayList<Comment> parseData(NodeList elements, final String pollId) {
        ArrayList<Comment> results = new ArrayList<>();
        for (int i = 0; i < elements.getLength() ; i++) {
            Element e = (Element) elements.item(i);
            Element elemId = (Element) e.getElementsByTagName("id").item(0);
            Element elemUser = (Element) e.getElementsByTagName("user").item(0);
            Element elemMessage = (Element) e.getElementsByTagName("message").item(0);
            Element elemDate = (Element) e.getElementsByTagName("date").item(0);
            Element elemLink;
            if ((e.getElementsByTagName("link")) != null) {
                elemLink = (Element) e.getElementsByTagName("link").item(0);
            } else{
                elemLink = null;
            }
            // id, user and message are read without null checks. A missing element or empty text
            // throws, and synchronization or morePollComments turns that into their error.
            String id = elemId.getFirstChild().getNodeValue();
            String user = elemUser.getFirstChild().getNodeValue();
            // The parser can split one text value into several child nodes, for example text
            // followed by CDATA, so the values of all siblings are joined. Example: nodes "Jean"
            // and " D." give "Jean D.".
            if (elemUser.getChildNodes().getLength() > 1) {
                for (Node current = elemUser.getFirstChild().getNextSibling(); current != null; current = current.getNextSibling()) {
                    user += current.getNodeValue();
                }
            }
            String message = elemMessage.getFirstChild().getNodeValue();
            if (elemMessage.getChildNodes().getLength() > 1) {
                for (Node current = elemMessage.getFirstChild().getNextSibling(); current != null; current = current.getNextSibling()) {
                    message += current.getNodeValue();
                }
            }
            Date date;
            // An absent element, no text, or empty text gives a null date. Otherwise the string
            // goes to the Date(String) constructor, which throws if it cannot parse it.
            if (elemDate != null && elemDate.getFirstChild() != null && !elemDate.getFirstChild().getNodeValue().equals("")){
                date = new Date(elemDate.getFirstChild().getNodeValue());
            } else{
                date = null;
            }
            String link;
            // link is null when there is no link element or it has no text. When there are several
            // child nodes, they are joined as for user.
            if (elemLink != null && elemLink.getFirstChild() != null){
                link = elemLink.getFirstChild().getNodeValue();
                if (elemLink.getChildNodes().getLength() > 1) {
                    for (Node current = elemLink.getFirstChild().getNextSibling(); current != null; current = current.getNextSibling()) {
                        link += current.getNodeValue();
                    }
                }
            } else{
                link = null;
            }
            Comment comment = new Comment(id, pollId, user, message, date, link);
            results.add(comment);
        }
        return results;
    }

    public static void synchronization(Context context, String pollId) throws Exception {
        URL url;
        Document doc;
        Log.i("Monaco Foot News", "Synchronization of the Poll Comments");
        currentPollId = pollId;
        try {
            // The language comes from Util and pollId is appended as given. This request has no
            // min parameter, unlike morePollComments.
            url = new URL("https://polls-backend.example/secure/getPollComments?api_version=2&club=asm&language=" + Util.getLanguage(context) + "&pollId=" + pollId);
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            // A non-200 status throws here. The catch below replaces that exception with one
            // carrying the same message.
            if (con.getResponseCode() == HttpStatus.SC_OK) {
                ArrayList<Comment> results = new ArrayList<Comment>();
                InputStream is = con.getInputStream();
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Refuse DOCTYPE declarations where the parser supports it
                try {
                    // setFeature throws ParserConfigurationException on parsers that lack this
                    // feature. It is ignored so that parsing still goes ahead with the default
                    // settings.
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                }
                DocumentBuilder db = dbf.newDocumentBuilder();
                doc = db.parse(is);
                Element e = doc.getDocumentElement();
                // getElementsByTagName matches <comment> elements at any depth under the root, not
                // only direct children.
                NodeList commentList = e.getElementsByTagName("comment");
                if (commentList != null && commentList.getLength() > 0) {
                    results = parseData(commentList, pollId);
                }
                // A reply with no comments leaves the cache, lastUpdate and the database
                // untouched.
                if (results != null && results.size() > 0 ){
                    lastUpdate = new Date();
                    List<Comment> pollComments = new ArrayList<Comment>();
                    pollComments.addAll(results);
                    Collections.sort(pollComments);
                    // Replaces the whole list, so comments added earlier by morePollComments are
                    // dropped from memory. The next save also drops them from the database.
                    commentsByPoll.put(pollId, pollComments);
                    // Must come after the put, because saveDatabase copies whatever the map holds
                    // for pollId.
                    saveDatabase(context, pollId);
                }
            } else {
                Log.e("Monaco Foot News", "Failed to Synchronize the Poll comments");
                throw new Exception(context.getResources().getString(R.string.error_synchronize_poll_comments));
            }
        }
        catch (Exception ex){
            Log.e("Monaco Foot News", "Failed to Synchronize the Poll comments");
            throw new Exception(context.getResources().getString(R.string.error_synchronize_poll_comments));
        }
    }

    public static void morePollComments(Context context, String pollId, int skip) throws Exception {
        URL url;
        Document doc;
        Log.i("Monaco Foot News", "More Poll Comments");
        currentPollId = pollId;
        try {
            // skip is sent as the min parameter, asking the server for comments from that offset
            // on.
            url = new URL("https://polls-backend.example/secure/getPollComments?api_version=2&club=asm&language=" + Util.getLanguage(context) + "&pollId=" + pollId + "&min=" + skip);
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            if (con.getResponseCode() == HttpStatus.SC_OK) {
                ArrayList<Comment> results = new ArrayList<Comment>();
                InputStream is = con.getInputStream();
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Refuse DOCTYPE declarations where the parser supports it
                try {
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                }
                DocumentBuilder db = dbf.newDocumentBuilder();
                doc = db.parse(is);
                Element e = doc.getDocumentElement();
                NodeList commentList = e.getElementsByTagName("comment");
                if (commentList != null && commentList.getLength() > 0) {
                    results = parseData(commentList, pollId);
                }
                if (results != null && results.size() > 0 ){
                    lastUpdate = new Date();
                    List<Comment> pollComments;
                    // Appends to the existing list object when it is non-empty and does not check
                    // for duplicates. Example: with 20 cached comments and skip 20, a 20-item page
                    // gives 40 sorted entries, but an overlapping page leaves repeats.
                    if (commentsByPoll.get(pollId) != null && !commentsByPoll.get(pollId).isEmpty()){
                        pollComments = commentsByPoll.get(pollId);
                    }
                    else{
                        pollComments = new ArrayList<Comment>();
                    }
                    pollComments.addAll(results);
                    Collections.sort(pollComments);
                    commentsByPoll.put(pollId, pollComments);
                    // Persists the merged list, so the database then holds every page loaded so
                    // far.
                    saveDatabase(context, pollId);
                }
            } else {
                Log.e("Monaco Foot News", "Failed to add more poll comments");
                throw new Exception(context.getResources().getString(R.string.error_add_more_poll_comments));
            }
        }
        catch (Exception ex){
            Log.e("Monaco Foot News", "Failed to add more poll comments");
            throw new Exception(context.getResources().getString(R.string.error_add_more_poll_comments));
        }
    }

    /**
     * adds new PollComment with the given fields to the Forum.
     * @param context application context
     * @param pollId 	poll's pollId.
     * @param message 	comment's message.
     * @param link		comment's link.
     * @param device	device.
     * @return String Error
     */
    public static String addPollComment(final Context context, String pollId, String message, String link, String device) {
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            // A null argument is sent as an empty value, so the parameter is always present in the
            // query.
            if (pollId != null) {
                pairs.add(new BasicNameValuePair("pollId", pollId));
            } else{
                pairs.add(new BasicNameValuePair("pollId", ""));
            }
            if (message != null) {
                pairs.add(new BasicNameValuePair("message", message));
            } else{
                pairs.add(new BasicNameValuePair("message", ""));
            }
            if (link != null) {
                pairs.add(new BasicNameValuePair("link", link));
            } else{
                pairs.add(new BasicNameValuePair("link", ""));
            }
            if (device != null) {
                pairs.add(new BasicNameValuePair("device", device));
            } else{
                pairs.add(new BasicNameValuePair("device", ""));
            }
            pairs.add(new BasicNameValuePair("club", "asm"));
            pairs.add(new BasicNameValuePair("language", Util.getLanguage(context)));
            // URLEncodedUtils.format percent-encodes each pair in UTF-8 and joins them with "&".
            // club is fixed and language comes from Util.
            final String uri = "https://polls-backend.example/secure/addPollComment" + "?" + URLEncodedUtils.format(pairs, "UTF-8");
            HttpGet get = new HttpGet(uri);
            // The session cookie from Util identifies the user. Without a valid one the server
            // reply is expected to match the "not logged in" branch.
            get.setHeader("Cookie", Util.getCookie(context));
            HttpResponse response = httpClient.execute(get);
            BufferedReader r = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            // Only the first line of the body is checked, and the branches are tried in order.
            // Example: "failed: not logged in" matches the login branch before "failed". An empty
            // body makes readLine return null, and the contains call then throws into the catch.
            String line = r.readLine();
            if (line.contains("banish")) {
                //Banished
                return context.getResources().getString(R.string.error_banish);
            } else if (line.contains("user unknown") || line.contains("not logged in")) {
                //Not connected
                context.startActivity(new Intent(context, AccountsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                // Returns the literal "unknown" rather than a resource string, after opening
                // AccountsActivity. FLAG_ACTIVITY_NEW_TASK is required when the context is not an
                // Activity.
                return "unknown";
            }
            else if (line.contains("failed")){
                return context.getResources().getString(R.string.error_save);
            }
            else{
                // The empty string means success to callers. Any first line not matching the
                // keywords above counts as success.
                return "";
            }
        }
        catch (Exception ex){
            // Network errors, a missing entity and an empty reply all end here and are reported as
            // a save error.
            ex.printStackTrace();
            return context.getResources().getString(R.string.error_save);
        }
    }

    /**
     * adds a new abuse to a PollComment in the Forum.
     * @param context application context
     * @param pollCommentId 	pollComment's pollCommentId.
     * @return String Error
     */
    public static String addAbuse(final Context context, final String pollCommentId) {
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            if (pollCommentId != null) {
                pairs.add(new BasicNameValuePair("pollCommentId", pollCommentId));
            } else{
                pairs.add(new BasicNameValuePair("pollCommentId", ""));
            }
            pairs.add(new BasicNameValuePair("club", "asm"));
            pairs.add(new BasicNameValuePair("language", Util.getLanguage(context)));
            // Uses the same query building, cookie header and reply keywords as addPollComment,
            // with only pollCommentId, club and language sent.
            final String uri = "https://polls-backend.example/secure/addAbusePollComment" + "?" + URLEncodedUtils.format(pairs, "UTF-8");
            HttpGet get = new HttpGet(uri);
            get.setHeader("Cookie", Util.getCookie(context));
            HttpResponse response = httpClient.execute(get);
            BufferedReader r = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            // The first line is matched the same way. An empty body again ends in the catch and
            // returns error_save.
            String line = r.readLine();
            if (line.contains("banish")) {
                //Banished
                return context.getResources().getString(R.string.error_banish);
            } else if (line.contains("user unknown") || line.contains("not logged in")) {
                //Not connected
                context.startActivity(new Intent(context, AccountsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return "unknown";
            }
            else if (line.contains("failed")){
                return context.getResources().getString(R.string.error_save);
            }
            else{
                return "";
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
            return context.getResources().getString(R.string.error_save);
        }
    }
}

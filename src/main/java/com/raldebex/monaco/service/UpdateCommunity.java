/*
 * Keeps a list of community posts in a static in-memory cache, backed by a content-provider table
 * and refreshed from an HTTPS XML feed. getList reads memory first, then the table through
 * getFromDatabase, then the server through synchronization. Synchronization parses each community
 * element with parseData, replaces the cache, sorts it and hands it to saveDatabase for a
 * background rewrite of the table. moreCommunity appends a further page to the same cache, so it
 * relies on the list already existing. addCommunity and addAbuse send GET requests carrying a
 * session cookie and map the first reply line to a result string.
 */
package com.raldebex.monaco.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.monaco.R;
import com.raldebex.monaco.activity.AccountsActivity;
import com.raldebex.monaco.database.DataProvider;
import com.raldebex.monaco.models.Community;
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
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdateCommunity {

	/**
	 * Milliseconds added to lastUpdate in needSynchronization; with 1000, a check made more than
	 * one second after the last successful sync reports true.
	 */
	public static int timeToUpdate = 1000; //1 sec
	/**
	 * Shared cache read and replaced by every loader; it stays null until getFromDatabase or
	 * synchronization assigns it, and nothing here guards access from several threads.
	 */
	public static List<Community> listCommunity;
	/**
	 * Set only when synchronization parses at least one post, so null means no successful server
	 * sync yet in this process.
	 */
	public static Date lastUpdate;

	
	/**
	 * The context argument is not read. Example: with lastUpdate at 10,000 ms, a check at 10,500
	 * ms gives false and one at 11,001 ms gives true; exactly 11,000 gives false because the test
	 * is strictly greater.
	 */
	public static boolean needSynchronization(Context context){
		
		boolean needSync = false;
		
		Date now = new Date();
		
		if (lastUpdate==null || now.getTime() > (lastUpdate.getTime() + timeToUpdate)){	
			needSync = true;
		}
		
		return needSync;
	}
	
	
	/**
	 * Sources are tried in order: memory, then the database, then the server. An empty table still
	 * goes on to the server. Exceptions from the database or server step propagate to the caller.
	 */
	public static List<Community> getList(Context context) throws Exception{
		// A non-null but empty cache is returned as is; only a null cache moves on to the
		// database.
		if (listCommunity!=null) {
			return listCommunity;
		} else{
			getFromDatabase(context);
			if (listCommunity!=null && !listCommunity.isEmpty()) {
				return listCommunity;	
			} else {
				// If the server returns no posts, the cache keeps the empty list loaded from the
				// table, so the caller gets an empty list rather than null.
				synchronization(context);
				if (listCommunity!=null) {
					return listCommunity;
				} else {
					return null;
				}
			}
		}
	}
	

	
	/**
	 * Replaces the cache with a new list built from every row, then sorts it with Community's
	 * natural ordering. The list is assigned before the rows are read, so a failure partway leaves
	 * the cache holding the rows read so far while the error is rethrown with a localized message.
	 */
	public static void getFromDatabase(Context context) throws Exception{
	
		Log.i("Monaco Foot News","Get Community from DB");
		
		Cursor cursor = context.getContentResolver().query(DataProvider.URI_COMMUNITY , DataProvider.projection_community, null, null, null);
		
		listCommunity = new ArrayList<Community>();
		
		try{
			while (cursor.moveToNext()){
				
				String id = null;
				String user = null;
				String message = null;
				String link = null;
				
				// The null checks only keep the default null, so a NULL column yields a null
				// field.
				if (cursor.getString(cursor.getColumnIndex("id"))!=null) id=cursor.getString(cursor.getColumnIndex("id"));
				if (cursor.getString(cursor.getColumnIndex("user"))!=null) user=cursor.getString(cursor.getColumnIndex("user"));
				if (cursor.getString(cursor.getColumnIndex("message"))!=null) message=cursor.getString(cursor.getColumnIndex("message"));
				if (cursor.getString(cursor.getColumnIndex("link"))!=null) link=cursor.getString(cursor.getColumnIndex("link"));
				// The column is read as epoch milliseconds, the unit the Date(long) constructor
				// takes.
				Long dateLong = cursor.getLong(cursor.getColumnIndex("date"));
				Date date = new Date(dateLong);
				
				Community community = new Community(id,user,message,link,date);
				listCommunity.add(community);
			}
			Collections.sort(listCommunity);
		} catch (Exception e){
			e.printStackTrace();
			Log.e("Monaco Foot News","Failed to get the Community in the database.");
			throw new Exception(context.getResources().getString(R.string.error_get_community_database));
		}
		finally{
			// Closing in finally releases the cursor both after a full read and after a failure.
			cursor.close();
		}
	}
	
	/**
	 * The rows are written on a background thread, so this returns before anything is stored. All
	 * rows are deleted before the inserts. A failure is only logged, which can leave the table
	 * empty or partly filled. The thread writes the copy of listCommunity taken at the call.
	 */
	public static void saveDatabase(final Context context) throws Exception{
		final List<Community> communities = new ArrayList<>(listCommunity);

		new Thread(new Runnable() {
		    public void run() {
		        try {
					context.getContentResolver().delete(DataProvider.URI_COMMUNITY, null, null);
					for (Community community : communities){
						// Each row is inserted with its own provider call, using the values
						// DataProvider.addCommunity builds from the post.
						context.getContentResolver().insert(DataProvider.URI_COMMUNITY,DataProvider.addCommunity(community));
					}
		        } catch (Exception e){
					e.printStackTrace();
					Log.e("Monaco Foot News","Failed to save the Community in the database.");
				}
		    }
		}).start();
	}
	
	
	/**
	 * Builds one Community per node, in node order. Each node is expected to hold id, user and
	 * message elements with text, since their first child is read without a check; date and link
	 * may be absent and then stay null.
	 */
	private static ArrayList<Community> parseData(NodeList nodes) {
		
		final ArrayList<Community> list = new ArrayList<>();
		
		for (int i = 0; i < nodes.getLength(); i++) {
			
			Element element = (Element) nodes.item(i);
			
			Element childId = (Element) element.getElementsByTagName("id").item(0);
			Element childUser = (Element) element.getElementsByTagName("user").item(0);
			Element childMessage = (Element) element.getElementsByTagName("message").item(0);
			Element childDate = (Element) element.getElementsByTagName("date").item(0);
			
			Element childLink = null;
			// getElementsByTagName returns a list that may be empty, and item(0) on an empty list
			// gives null, so childLink ends up null when there is no link element.
			if (element.getElementsByTagName("link")!=null) {
				childLink = (Element) element.getElementsByTagName("link").item(0);
			}
			
			@SuppressWarnings("unused")
			Element childVerifiedUser = (Element) element.getElementsByTagName("verifiedUser").item(0);
			
			// Only the first text node of id is kept, unlike user, message and link, which join
			// all their child nodes.
			String id = childId.getFirstChild().getNodeValue();
			
			String user = childUser.getFirstChild().getNodeValue();
			// A parser can split text into several child nodes, for example around a CDATA
			// section; the loop appends each following sibling's value. Example: text "A", CDATA
			// "B", text "C" gives "ABC".
			if (childUser.getChildNodes().getLength()>1){
				Node parent = childUser.getFirstChild();
				Node next = parent.getNextSibling();
				while (next!=null){ 
					user += next.getNodeValue();
					next = next.getNextSibling();
				}
			}
			
			String message = childMessage.getFirstChild().getNodeValue();
			if (childMessage.getChildNodes().getLength()>1){
				Node parent = childMessage.getFirstChild();
				Node next = parent.getNextSibling();
				while (next!=null){ 
					message += next.getNodeValue();
					next = next.getNextSibling();
				}
			}
			
			
			Date datePost = null;
			// An empty first text node is skipped so the Date constructor never gets an empty
			// string. The string constructor parses with Date.parse; a value it cannot read throws
			// IllegalArgumentException, which synchronization's catch turns into its sync error.
			if (childDate!=null && childDate.getFirstChild()!=null && !childDate.getFirstChild().getNodeValue().equals("")) {
				datePost = new Date(childDate.getFirstChild().getNodeValue());
			}
			
			String link = null;
			if (childLink!=null && childLink.getFirstChild()!=null) {
				link = childLink.getFirstChild().getNodeValue();
				if (childLink.getChildNodes().getLength()>1){
					Node parent = childLink.getFirstChild();
					Node next = parent.getNextSibling();
					while (next!=null){ 
						link += next.getNodeValue();
						next = next.getNextSibling();
					}
				}
			}
			
			Community community = new Community(id,user,message,link,datePost);
			
			list.add(community);
		}
		return list;
	}
	
	/*
	 * Get Community from server, keep it in memory and save it in the database
	 */
	public static void synchronization(final Context context) throws Exception{
		
		Log.i("Monaco Foot News","Synchronization of the Community");
		
		try {
		  	// The request carries fixed api_version and club values and the language from
		  	// Util.getLanguage; unlike moreCommunity it sends no min parameter.
		  	URL url = new URL("https://community-host.example/secure/getCommunity?api_version=2&club=asm&language="+Util.getLanguage(context));
	        
		  	HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();

	        // getResponseCode performs the request; any status other than 200 throws here, and the
	        // outer catch then rethrows the same localized error.
	        if(conn.getResponseCode()!=HttpStatus.SC_OK){
	        	Log.e("Monaco Foot News","Failed to Synchronize the Community");
	        	throw new Exception(context.getResources().getString(R.string.error_synchronize_community));
	        } else {
	        	final ArrayList<Community> parsedCommunities = new ArrayList<>();
	        	InputStream inputstream = conn.getInputStream();
	        	DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
	        	try {
	        		// Refusing DOCTYPE declarations keeps the parser from reading DTDs or entity
	        		// definitions in the reply; a parser that does not know the feature throws
	        		// ParserConfigurationException and is used with its defaults.
	        		documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        	} catch (ParserConfigurationException e) {
	        		// parser without this feature, keep its defaults
	        	}
	        	DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
				
	        	Document document = documentBuilder.parse(inputstream);

				/* Get the root element */
				Element root = document.getDocumentElement();
				
				/* Traverse the child nodes under root */
				NodeList nodes = root.getElementsByTagName("community");
	
				if (nodes.getLength() > 0){
					parsedCommunities.addAll(parseData(nodes));
				}
				
				// An empty reply leaves the cache and lastUpdate untouched, so needSynchronization
				// keeps reporting that a sync is due.
				if (parsedCommunities!=null && parsedCommunities.size()>0){
					lastUpdate = new Date();
					// A new list is assigned rather than clearing the old one, so a list a caller
					// got earlier from getList keeps its old contents.
					listCommunity= new ArrayList<>();
					listCommunity.addAll(parsedCommunities);
					Collections.sort(listCommunity);
					saveDatabase(context);
				}
	        }
		} catch (Exception e){
			e.printStackTrace();
			Log.e("Monaco Foot News","Failed to Synchronize the Community");
			throw new Exception(context.getResources().getString(R.string.error_synchronize_community));
		}
	}
	
	/**
	 * Requests posts with min set to minimum and appends them to the cache. The new page is sorted
	 * on its own and added at the end, so the whole list stays in order only if the page sorts
	 * after the existing posts. Neither lastUpdate nor the database table is updated here.
	 */
	public static void moreCommunity(final Context context, int minimum) throws Exception{
		
		Log.i("Monaco Foot News","More Communities");
		
		try {
		  	URL url = new URL("https://community-host.example/secure/getCommunity?api_version=2&club=asm&language="+Util.getLanguage(context)+"&min="+minimum);
	        
		  	HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();

	        if(conn.getResponseCode()!=HttpStatus.SC_OK){
	        	Log.e("Monaco Foot News","Failed to add more communities");
	        	throw new Exception(context.getResources().getString(R.string.error_add_more_community));
	        } else {
	        	ArrayList<Community> parsedCommunities = new ArrayList<>();
	        	InputStream inputstream = conn.getInputStream();
	        	DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
	        	try {
	        		documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        	} catch (ParserConfigurationException e) {
	        		// parser without this feature, keep its defaults
	        	}
	        	DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
				
	        	Document document = documentBuilder.parse(inputstream);

				/* Get the root element */
				Element root = document.getDocumentElement();
				
				/* Traverse the child nodes under root */
				NodeList nodes = root.getElementsByTagName("community");
	
				if (nodes.getLength() > 0){
					parsedCommunities.addAll(parseData(nodes));
				}
				
				if (parsedCommunities!=null && parsedCommunities.size()>0){
					Collections.sort(parsedCommunities);
					// listCommunity must already be set, for example by getList; otherwise this
					// throws and is reported as the add-more error.
					listCommunity.addAll(parsedCommunities);
				}
	        }
		} catch (Exception e){
			e.printStackTrace();
			Log.e("Monaco Foot News","Failed to add more communities");
			throw new Exception(context.getResources().getString(R.string.error_add_more_community));
		}
	}
	
	/**
	 * Posts a message by a GET request whose query is URL-encoded as UTF-8, with null arguments
	 * sent as empty values and the session cookie from Util.getCookie attached. An empty string
	 * means success, "unknown" means the account screen was opened, and any other value is a
	 * localized error for display.
	 */
	public static String addCommunity (Context context, String message, String link, String device){
		
		try {
			final DefaultHttpClient httpClient = new DefaultHttpClient();
		     
		    // http get request
		    ArrayList<NameValuePair> paramsList = new ArrayList<>(); 
	        if (message!=null){
	        	paramsList.add(new BasicNameValuePair("message", message));
	        } else {
	        	paramsList.add(new BasicNameValuePair("message", ""));
	        }
	        if (link!=null){
	        	paramsList.add(new BasicNameValuePair("link", link));
	        } else {
	        	paramsList.add(new BasicNameValuePair("link", ""));
	        }
	        if (device!=null){
	        	paramsList.add(new BasicNameValuePair("device", device));
	        } else {
	        	paramsList.add(new BasicNameValuePair("device", ""));
	        }
	        paramsList.add(new BasicNameValuePair("club", "asm"));
	        paramsList.add(new BasicNameValuePair("language", Util.getLanguage(context)));
	        // Spaces become plus signs and reserved characters are percent-encoded; for example
	        // message "Hi there" is sent as message=Hi+there.
	        String paramString = URLEncodedUtils.format(paramsList, "UTF-8");
	        
	        String url = "https://community-host.example/secure/addCommunity?" + paramString;
		     
		     
		    final HttpGet httpGet = new HttpGet(url);
		    httpGet.setHeader("Cookie", Util.getCookie(context));
		         
		    // http response message
		    final HttpResponse response = httpClient.execute(httpGet);
		     
		    // read the first line of the response
		    final BufferedReader streamReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		         
		    String line = streamReader.readLine();
		    
		    // The checks run in this order, so a line containing both "banish" and "failed"
		    // returns the banish message.
		    if (line.contains("banish")) {
	        	return context.getResources().getString(R.string.error_banish);
	        } else
		    if (line.contains("user unknown") || line.contains("not logged in")) {
		    	// FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity, and
		    	// Android requires it to start an activity from a non-activity context.
		    	context.startActivity(new Intent(context, AccountsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));//reconnect
	        	return "unknown";
	        } else
		    if (line.contains("failed")) {
	        	return context.getResources().getString(R.string.error_save);
	        } 
		 
		} catch (Exception e){
			e.printStackTrace();
			return context.getResources().getString(R.string.error_save);
		}
		
		// Any first line without one of the markers above counts as success.
		return "";
	}
	
	/**
	 * Reports the post with the given messageId in the same way addCommunity posts a message: null
	 * arguments are sent as empty values, the same cookie is attached, and the same reply markers
	 * map to the same return values, including the save error string for "failed".
	 */
	public static String addAbuse (Context context, String messageId, String device){
		
		try {
			final DefaultHttpClient httpClient = new DefaultHttpClient();
		     
		    // http get request
		    ArrayList<NameValuePair> paramsList = new ArrayList<>(); 
	        if (messageId!=null){
	        	paramsList.add(new BasicNameValuePair("messageId", messageId));
	        } else {
	        	paramsList.add(new BasicNameValuePair("messageId", ""));
	        }
	        if (device!=null){
	        	paramsList.add(new BasicNameValuePair("device", device));
	        } else {
	        	paramsList.add(new BasicNameValuePair("device", ""));
	        }
	        paramsList.add(new BasicNameValuePair("club", "asm"));
	        paramsList.add(new BasicNameValuePair("language", Util.getLanguage(context)));
	        String paramString = URLEncodedUtils.format(paramsList, "UTF-8");
	        
	        String url = "https://community-host.example/secure/addAbuse?" + paramString;
		    
	        final HttpGet httpGet = new HttpGet(url);
		    httpGet.setHeader("Cookie", Util.getCookie(context));
		         
		    // http response message
		    final HttpResponse response = httpClient.execute(httpGet);
		     
		    // read the first line of the response
		    final BufferedReader streamReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		         
		    String line = streamReader.readLine();
		    
		    if (line.contains("banish")) {
	        	return context.getResources().getString(R.string.error_banish);
	        } else
		    if (line.contains("user unknown") || line.contains("not logged in")) {
		    	context.startActivity(new Intent(context, AccountsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));//reconnect
	        	return "unknown";
	        } else
		    if (line.contains("failed")) {
	        	return context.getResources().getString(R.string.error_save);
	        } 
		 
		} catch (Exception e){
			e.printStackTrace();
			return context.getResources().getString(R.string.error_save);
		}
		
		return "";
	}
	
}

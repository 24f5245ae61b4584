/*
 * Fetches pending alerts from a notification service over HTTPS and rebuilds the static listAlerts
 * from the XML reply. getAlerts stores the context in the static field, resets listAlerts, builds
 * a query string of version code, club, language and owner, then turns each alert element into an
 * Alert. Because the list is replaced before the request, callers find it empty when the request
 * fails, times out or returns a status other than 200; exceptions are logged, not thrown.
 */
package com.raldebex.monaco.service;

import android.content.Context;
import android.util.Log;

import com.raldebex.monaco.models.Alert;
import com.raldebex.monaco.utils.Util;

import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Notification {
    public static Context context;
    public static List<Alert> listAlerts;

    public static void getAlerts(Context c) {
        context = c;
        Log.i("Monaco Foot", "check alert");
        // Reset before the request so alerts from an earlier call never remain after this one.
        listAlerts = new ArrayList<Alert>();
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The version code is read from this app's own package info; a lookup failure ends up
            // in the generic catch.
            params.add(new BasicNameValuePair("version", String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode)));
            params.add(new BasicNameValuePair("club", "asm"));
            params.add(new BasicNameValuePair("language", Util.getLanguage(context)));
            params.add(new BasicNameValuePair("appOwner", "topmercato"));
            // Names and values are URL-encoded as UTF-8 and joined with "&", giving a form such as
            // "version=12&club=...".
            String paramString = URLEncodedUtils.format(params, "UTF-8");
            String notificationUrl = "https://alerts-service.example/secure/notification?" + paramString;

            Log.d("NOTIF_DEBUG", notificationUrl);

            URL url = new URL(notificationUrl);
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            // Only connecting is limited to 1000 ms; no read timeout is set here.
            urlConnection.setConnectTimeout(1000);
            // getResponseCode sends the request; any status other than 200 leaves listAlerts
            // empty.
            if (urlConnection != null && urlConnection.getResponseCode() == HttpStatus.SC_OK) {
                InputStream in = urlConnection.getInputStream();

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Entity references stay as their own nodes instead of being merged into the text
                // around them.
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document dom = db.parse(in);
                Element docEle = dom.getDocumentElement();
                NodeList nl = docEle.getElementsByTagName("alert");
                if (nl.getLength() > 0) {
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element el = (Element) nl.item(i);
                        // item(0) takes the first matching descendant; a missing id or message
                        // makes the following getFirstChild calls throw, which ends the loop while
                        // alerts already added stay in the list.
                        Element id = (Element) el.getElementsByTagName("id").item(0);
                        Element message = (Element) el.getElementsByTagName("message").item(0);
                        Element link = (Element) el.getElementsByTagName("link").item(0);
                        Element date = (Element) el.getElementsByTagName("date").item(0);

                        String nodeId = id.getFirstChild().getNodeValue();

                        String nodeMessage = message.getFirstChild().getNodeValue();
                        // Text may be split across several child nodes, so each following
                        // sibling's node value is appended to the first.
                        if (message.getChildNodes().getLength() > 1) {
                            Node message_sib = message.getFirstChild().getNextSibling();
                            while (message_sib != null) {
                                nodeMessage = nodeMessage + message_sib.getNodeValue();
                                message_sib = message_sib.getNextSibling();
                            }
                        }

                        // The link element is optional; without it nodeLink stays null.
                        String nodeLink = null;
                        if (link != null) {
                            nodeLink = link.getFirstChild().getNodeValue();
                            if (link.getChildNodes().getLength() > 1) {
                                Node link_sib = link.getFirstChild().getNextSibling();
                                while (link_sib != null) {
                                    nodeLink = nodeLink + link_sib.getNodeValue();
                                    link_sib = link_sib.getNextSibling();
                                }
                            }
                        }

                        Date nodeDate = null;
                        // An absent date or empty text leaves nodeDate null; other text goes to
                        // the Date(String) constructor, and text it cannot parse throws
                        // IllegalArgumentException, ending the loop.
                        if (date != null && date.getFirstChild() != null && !date.getFirstChild().getNodeValue().equals(""))
                            nodeDate = new Date(date.getFirstChild().getNodeValue());

                        Alert alert = new Alert(nodeId, nodeDate, nodeMessage, nodeLink);
                        listAlerts.add(alert);
                    }
                }
            }
        } catch (SocketTimeoutException e) {
            // A timeout is logged the same way as any other exception.
            Log.e(Notification.class.getName(), e.getMessage(), e);
        } catch (Exception e) {
            Log.e(Notification.class.getName(), e.getMessage(), e);
        }
    }
}

/*
 * Builds the launcher's list and fills it from several sources: radio names at once, bet links
 * when AQuery calls betXml, and alerts, news titles and community posts from one background task.
 * The adapter is created and attached first, because both the callback and onPostExecute add to
 * it. A source that fails contributes its error message as a line, and the other sources still
 * run.
 */
package com.raldebex.monaco.activity;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.XmlDom;
import com.raldebex.monaco.models.Alert;
import com.raldebex.monaco.models.Community;
import com.raldebex.monaco.models.Radio;
import com.raldebex.monaco.models.RssItem;
import com.raldebex.monaco.parsers.NewsParser;
import com.raldebex.monaco.service.Notification;
import com.raldebex.monaco.service.PushNotification;
import com.raldebex.monaco.service.RadioList;
import com.raldebex.monaco.service.ServiceManager;
import com.raldebex.monaco.service.UpdateCommunity;
import com.raldebex.monaco.utils.AsyncTaskNetwork;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: sets the services going and lists what they bring, one line each.
 */
public class MainActivity extends ListActivity {
    private ArrayAdapter<String> lines;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lines = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        setListAdapter(lines);

        // init runs before the loop reads the static RadioList.listRadio.
        RadioList.init(this);
        for (Radio radio : RadioList.listRadio) {
            lines.add(radio.getName());
        }
        new PushNotification(this).registerPush();
        ServiceManager.betXmlService(this);
        new AsyncTaskNetwork<Void, Void, List<String>>() {
            @Override
            protected List<String> doInBackground(Void... params) {
                List<String> found = new ArrayList<String>();
                // The loop below reads Notification.listAlerts right after getAlerts returns.
                Notification.getAlerts(MainActivity.this);
                for (Alert alert : Notification.listAlerts) {
                    found.add(alert.getMessage());
                }
                try {
                    // Asks for page 1 of the news; an IOException becomes one line carrying its
                    // message.
                    for (RssItem item : NewsParser.getArticles(MainActivity.this, 1)) {
                        found.add(item.getTitle());
                    }
                } catch (IOException e) {
                    found.add(e.getMessage());
                }
                try {
                    UpdateCommunity.getList(MainActivity.this);
                    // Synchronizes with the server only when needSynchronization says so; either
                    // way the posts are then read from UpdateCommunity.listCommunity.
                    if (UpdateCommunity.needSynchronization(MainActivity.this)) {
                        UpdateCommunity.synchronization(MainActivity.this);
                    }
                    for (Community post : UpdateCommunity.listCommunity) {
                        found.add(post.getUser() + ": " + post.getMessage());
                    }
                } catch (Exception e) {
                    // Any failure in the community step, a failed synchronization included, adds
                    // its message, and the alert and news lines found so far are kept.
                    found.add(e.getMessage());
                }
                return found;
            }

            @Override
            protected void onPostExecute(List<String> found) {
                // onPostExecute runs on the main thread, where the adapter may be changed, and all
                // found lines are added in one call.
                lines.addAll(found);
            }
        }.execute();
    }

    /** AQuery's callback for ServiceManager.betXmlService: adds the bet links of the reply. */
    public void betXml(String url, XmlDom xml, AjaxStatus status) {
        // A null reply leaves the list as it is; otherwise each link tag adds its text as one
        // line.
        if (xml != null) {
            for (XmlDom link : xml.tags("link")) {
                lines.add(link.text());
            }
        }
    }
}

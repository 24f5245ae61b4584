/*
 * Lists the device's accounts of one type and, when the user taps one, fetches an auth token for
 * it on a background thread. It trades that token at the server's login address for a session
 * cookie, stores the cookie through Util.setCookie, then closes the screen. The accounts array and
 * the list rows share one order, so a tapped position indexes the array directly.
 */
package com.raldebex.monaco.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.raldebex.monaco.utils.AsyncTaskNetwork;
import com.raldebex.monaco.utils.Util;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Reconnects the user: lists the device's Google accounts and signs in with the one picked, which
 * gives the session cookie that posting and reporting send.
 */
public class AccountsActivity extends ListActivity {
    private Account[] accounts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty array gives an empty list, and so no item can be tapped.
        accounts = AccountManager.get(this).getAccountsByType("com.google");
        List<String> names = new ArrayList<String>();
        for (Account account : accounts) {
            names.add(account.name);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final Account account = accounts[position];
        new AsyncTaskNetwork<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // blockingGetAuthToken waits on the account service, which is why the whole
                    // exchange runs in doInBackground and not on the main thread.
                    String token = AccountManager.get(AccountsActivity.this).blockingGetAuthToken(account, "ah", false);
                    // The login answer sets the session cookie, then redirects; the redirect is not followed.
                    HttpsURLConnection conn = (HttpsURLConnection) new URL("https://community-host.example/_ah/login?auth="
                            + URLEncoder.encode(token, "UTF-8")).openConnection();
                    // Set before getHeaderField, since that call is what sends the request.
                    conn.setInstanceFollowRedirects(false);
                    String cookie = conn.getHeaderField("Set-Cookie");
                    if (cookie != null) {
                        // Keeps only the name=value part, so a header such as "k=v; Path=/" is
                        // stored as "k=v". With no Set-Cookie header the old cookie stays as it
                        // was.
                        Util.setCookie(AccountsActivity.this, cookie.split(";")[0]);
                    }
                } catch (Exception e) {
                    // Any failure, from the token to the network, is only logged, and the stored
                    // cookie is left unchanged.
                    Log.e("Monaco Foot News", "Failed to sign in", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the main thread after success and failure alike, so the screen always
                // closes once the attempt ends.
                finish();
            }
        }.execute();
    }
}

/*
 * Holds the helpers the tests share. start launches StubServer from the stubs folder, resolved
 * against the working directory. waitFor and finishAsyncTasks let background work and main-looper
 * callbacks finish, rows counts DataProvider rows, and signIn goes through AccountsActivity as a
 * user would. Tests call start first, then the app method, then one of the waits before asserting.
 */
package com.raldebex.monaco;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import com.raldebex.monaco.activity.AccountsActivity;

import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/** Starts the stand-in servers of stubs/ and waits for the app's background work. */
public final class Stubs {

    public static void start() throws Exception {
        StubServer.start(Paths.get("stubs"));
    }

    /** Idles the main looper until cond holds or millis pass. */
    public static void waitFor(BooleanSupplier cond, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle runs the callbacks posted as the condition became true. A timeout throws
        // nothing, so the caller's assertion is what fails.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the AsyncTasks started so far (they run one after another), then their onPostExecute. */
    public static void finishAsyncTasks() throws Exception {
        // execute queues tasks on the serial executor, so this empty task finishes only after
        // every task queued before it. get waits at most 20 seconds and throws TimeoutException
        // after that.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute().get(20, TimeUnit.SECONDS);
        // onPostExecute is posted to the main looper, so it runs only at this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows that DataProvider holds under uri. */
    public static int rows(Uri uri) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /** Signs in as the program does: AccountsActivity with a device account whose "ah" token names the user. */
    public static AccountsActivity signIn(Context context, String user) throws Exception {
        Account account = new Account(user + "@gmail.example", "com.google");
        shadowOf(AccountManager.get(context)).addAccount(account);
        // The "ah" token is the user name itself; StubServer's /_ah/login maps the auth parameter
        // it receives to the session's user.
        AccountManager.get(context).setAuthToken(account, "ah", user);
        AccountsActivity activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        // Clicks the list entry whose text equals the account name, which starts the sign-in;
        // finishAsyncTasks then waits for it to finish.
        for (int i = 0; i < activity.getListAdapter().getCount(); i++) {
            if (account.name.equals(activity.getListAdapter().getItem(i))) {
                activity.getListView().performItemClick(null, i, i);
            }
        }
        finishAsyncTasks();
        return activity;
    }
}

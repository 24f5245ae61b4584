/*
 * Starts the app under Robolectric and prints every list line to standard output once the list has
 * settled.
 */
package com.raldebex.monaco;

import android.widget.ListAdapter;

import com.raldebex.monaco.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part of starting the app (README, "Start"): starts the stand-in servers, builds
 * MainActivity through create, start and resume, lets its background work and AQuery's callback
 * finish, then prints the lines that the list shows. Not a test: the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        Stubs.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        // Runs the pending background tasks so that the alert, news and community lines are in the
        // list before the wait starts.
        Stubs.finishAsyncTasks();
        ListAdapter list = activity.getListAdapter();
        // AQuery's reply comes on its own: wait until the list has not grown for a second.
        int[] seen = {-1};
        // One-element arrays let the lambda update the last count and the time it last changed.
        long[] since = {0};
        Stubs.waitFor(() -> {
            if (list.getCount() != seen[0]) {
                seen[0] = list.getCount();
                since[0] = System.currentTimeMillis();
            }
            // seen starts at -1, so the first check records the count and the time. The wait ends
            // once the count has stayed the same for more than 1000 ms, within 15000 ms in all.
            return System.currentTimeMillis() - since[0] > 1000;
        }, 15000);
        for (String line : MainActivityTest.lines(list)) {
            System.out.println(line);
        }
    }
}

/*
 * Starts MainActivity with cleared community state and checks that every source reaches the list:
 * radio names, both bet links, an alert, a news title and each community post as user: message.
 */
package com.raldebex.monaco;

import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;

import com.raldebex.monaco.activity.MainActivity;
import com.raldebex.monaco.database.DataProvider;
import com.raldebex.monaco.models.Community;
import com.raldebex.monaco.service.UpdateCommunity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 15: the launcher sets the jobs going and lists what they bring. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static List<String> lines(ListAdapter list) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // String.valueOf turns a null item into the text "null" instead of failing.
            lines.add(String.valueOf(list.getItem(i)));
        }
        return lines;
    }

    @Test
    public void theListShowsWhatEachJobBrings() throws Exception {
        Stubs.start();
        UpdateCommunity.listCommunity = null;
        UpdateCommunity.lastUpdate = null;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the background task so that its lines are in the adapter.
        Stubs.finishAsyncTasks();
        // The bet links come separately through AQuery's callback, so the test waits up to 10 s
        // for the last one.
        Stubs.waitFor(() -> lines(activity.getListAdapter()).contains("http://bet-links.example/paris/asm-lyon"), 10000);

        List<String> lines = lines(activity.getListAdapter());
        assertTrue(lines.contains("RMC"));
        assertTrue(lines.contains("Skyrock"));
        assertTrue(lines.contains("http://bet-links.example/paris/asm-psg"));
        assertTrue(lines.contains("Kick-off moved to 21:00"));
        assertTrue(lines.contains("Monaco wins the derby"));
        assertTrue(UpdateCommunity.listCommunity.size() > 0);
        for (Community post : UpdateCommunity.listCommunity) {
            assertTrue(lines.contains(post.getUser() + ": " + post.getMessage()));
        }
        // Waits until the stored posts match the list, so the database writes end before the test
        // does.
        Stubs.waitFor(() -> Stubs.rows(DataProvider.URI_COMMUNITY) == UpdateCommunity.listCommunity.size(), 5000);
    }
}

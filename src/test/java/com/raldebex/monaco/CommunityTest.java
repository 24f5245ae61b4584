/*
 * Exercises UpdateCommunity after Stubs.start() and checks the results against the DataProvider
 * database. It covers sort order, saving and reloading posts, the first synchronization and
 * paging, localized failure messages, and the answers to posting and reporting. UpdateCommunity
 * keeps its posts and last update time in static fields, so each test starts by clearing them.
 */
package com.raldebex.monaco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.raldebex.monaco.activity.AccountsActivity;
import com.raldebex.monaco.database.DataProvider;
import com.raldebex.monaco.models.Community;
import com.raldebex.monaco.service.UpdateCommunity;
import com.raldebex.monaco.utils.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Jobs 6 to 9: the community wall, more posts, posting and reporting. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Stubs.start();
        // Clearing these means no state from an earlier test carries over; the third test expects
        // needSynchronization to be true right after this.
        UpdateCommunity.listCommunity = null;
        UpdateCommunity.lastUpdate = null;
    }

    @Test
    public void postsSortNewestFirstWithUndatedPostsLast() {
        Community undated = new Community("0", "u", "m", null, null);
        Community old = new Community("1", "u", "m", null, new Date(1000));
        Community recent = new Community("2", "u", "m", null, new Date(2000));
        // The undated post is listed twice to show that ties keep both entries.
        List<Community> posts = new ArrayList<>(Arrays.asList(undated, old, recent, undated));
        Collections.sort(posts);
        // Trace: the post at 2000 ms comes before the one at 1000 ms by the reversed comparison,
        // then the two null dates, which compare as 0, come last.
        assertEquals(Arrays.asList(recent, old, undated, undated), posts);
    }

    @Test
    public void savedPostsComeBackFromTheDatabaseInOrder() throws Exception {
        UpdateCommunity.listCommunity = new ArrayList<>(Arrays.asList(
                new Community("1", "ana", "older", null, new Date(1000)),
                new Community("2", "marc", "newer", "http://x.example", new Date(5000))));
        UpdateCommunity.saveDatabase(context);
        // The rows may land after saveDatabase returns, so the test polls for them for up to 5 s
        // before reading back.
        Stubs.waitFor(() -> Stubs.rows(DataProvider.URI_COMMUNITY) == 2, 5000);

        UpdateCommunity.listCommunity = null;
        UpdateCommunity.getFromDatabase(context);
        assertEquals(2, UpdateCommunity.listCommunity.size());
        Community first = UpdateCommunity.listCommunity.get(0);
        // Posts are inserted older first and read back newest first, so the post at 5000 ms leads.
        assertEquals("2", first.getId());
        assertEquals("marc", first.getUser());
        assertEquals("newer", first.getMessage());
        assertEquals("http://x.example", first.getLink());
        assertEquals(5000, first.getDate().getTime());
        // A null link survives the round trip as null.
        assertNull(UpdateCommunity.listCommunity.get(1).getLink());
    }

    @Test
    public void getListSynchronizesAndStoresThePostsThenMoreAppendsTheNextPage() throws Exception {
        assertTrue(UpdateCommunity.needSynchronization(context));
        // Nothing in memory or in the database: getList goes on to the server.
        List<Community> posts = UpdateCommunity.getList(context);
        // The successful fetch clears the need to synchronize.
        assertFalse(UpdateCommunity.needSynchronization(context));
        assertEquals(3, posts.size());
        List<Community> sorted = new ArrayList<>(posts);
        Collections.sort(sorted);
        // getList returns the posts already sorted newest first.
        assertEquals(sorted, posts);
        Stubs.waitFor(() -> Stubs.rows(DataProvider.URI_COMMUNITY) == 3, 5000);
        assertEquals(3, Stubs.rows(DataProvider.URI_COMMUNITY));

        // Asks for the page after the first 3 posts; the list must grow, and the fourth post must
        // be no newer than the third.
        UpdateCommunity.moreCommunity(context, 3);
        assertTrue(UpdateCommunity.listCommunity.size() > 3);
        assertFalse(UpdateCommunity.listCommunity.get(3).getDate().after(posts.get(2).getDate()));
    }

    @Test
    @Config(qualifiers = "de")
    public void aFailedSynchronizationThrowsTheLocalizedMessage() {
        // With the de qualifier each call must throw, and its message must be the string resource
        // in that locale.
        try {
            UpdateCommunity.synchronization(context);
            fail();
        } catch (Exception e) {
            assertEquals(context.getString(R.string.error_synchronize_community), e.getMessage());
        }
        try {
            UpdateCommunity.moreCommunity(context, 3);
            fail();
        } catch (Exception e) {
            assertEquals(context.getString(R.string.error_add_more_community), e.getMessage());
        }
        // Neither failure leaves a list behind.
        assertNull(UpdateCommunity.listCommunity);
    }

    @Test
    public void postingAndReportingAnswerAsTheServerDecides() throws Exception {
        // The screens that post pass themselves as the context.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // Without a cookie, posting answers "unknown", and the screen it was given starts
        // AccountsActivity to sign in.
        assertEquals("unknown", UpdateCommunity.addCommunity(screen, "hello", null, "phone"));
        assertEquals(AccountsActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // A cookie the server does not recognize gets the same answer and the same sign-in screen,
        // here started from the application context.
        Util.setCookie(context, "SACSID=not-issued");
        assertEquals("unknown", UpdateCommunity.addAbuse(context, "p1", "phone"));
        assertEquals(AccountsActivity.class.getName(),
                shadowOf(context).getNextStartedActivity().getComponent().getClassName());

        Stubs.signIn(context, "spammer");
        // A banned account is refused with the error_banish text.
        assertEquals(context.getString(R.string.error_banish), UpdateCommunity.addCommunity(context, "buy now", null, null));

        Stubs.signIn(context, "alice");
        // An empty string means the post was accepted; a null message gets error_save.
        assertEquals("", UpdateCommunity.addCommunity(context, "Allez Monaco", "http://x.example", "phone"));
        assertEquals(context.getString(R.string.error_save), UpdateCommunity.addCommunity(context, null, null, null));
        // Reporting an existing post succeeds, and reporting an unknown id gets error_save.
        assertEquals("", UpdateCommunity.addAbuse(context, "p1", "phone"));
        assertEquals(context.getString(R.string.error_save), UpdateCommunity.addAbuse(context, "no-such-post", null));

        // The accepted post must come back from the server on the next synchronization, and the
        // database must end up with one row per listed post.
        UpdateCommunity.synchronization(context);
        assertTrue(UpdateCommunity.listCommunity.stream().anyMatch(
                post -> post.getUser().equals("alice") && post.getMessage().equals("Allez Monaco")));
        Stubs.waitFor(() -> Stubs.rows(DataProvider.URI_COMMUNITY) == UpdateCommunity.listCommunity.size(), 5000);
    }
}

/*
 * Exercises UpdatePollComments, which keeps comments per poll in the static commentsByPoll map,
 * saves them as DataProvider rows under each poll's URI and refreshes them from StubServer. The
 * tests cover the sort order of Comment, saving and reloading per poll, the first synchronization
 * through getList, paging with morePollComments, localized errors when the server refuses the
 * request, and the answers to commenting and reporting when signed out, banned and signed in. The
 * map and lastUpdate are static, so setUp resets both before every test.
 */
package com.raldebex.monaco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;

import com.raldebex.monaco.activity.AccountsActivity;
import com.raldebex.monaco.database.DataProvider;
import com.raldebex.monaco.models.Comment;
import com.raldebex.monaco.service.UpdatePollComments;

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

/** Jobs 10 to 13: poll comments, more comments, commenting and reporting. */
@RunWith(RobolectricTestRunner.class)
public class PollCommentsTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Stubs.start();
        UpdatePollComments.commentsByPoll.clear();
        // With lastUpdate null, needSynchronization reports true, as the third test checks at its
        // start.
        UpdatePollComments.lastUpdate = null;
    }

    /**
     * Counts the rows of one poll by querying DataProvider at URI_POLLCOMMENT plus "/" and the
     * poll id.
     */
    private static int rows(String pollId) {
        return Stubs.rows(Uri.parse(DataProvider.URI_POLLCOMMENT + "/" + pollId));
    }

    @Test
    public void commentsSortNewestFirstWithUndatedCommentsLast() {
        Comment undated = new Comment("0", "1", "u", "m", null, null);
        Comment old = new Comment("1", "1", "u", "m", new Date(1000), null);
        Comment recent = new Comment("2", "1", "u", "m", new Date(2000), null);
        List<Comment> comments = new ArrayList<>(Arrays.asList(old, undated, recent));
        // Comment's natural order puts later dates first and a null date after every dated
        // comment, so 2000 comes before 1000, which comes before null.
        Collections.sort(comments);
        assertEquals(Arrays.asList(recent, old, undated), comments);
    }

    @Test
    public void eachPollKeepsItsOwnCommentsInTheDatabase() throws Exception {
        UpdatePollComments.commentsByPoll.put("7", new ArrayList<>(Arrays.asList(
                new Comment("a", "7", "ana", "older", new Date(1000), null),
                new Comment("b", "7", "marc", "newer", new Date(5000), "http://x.example"))));
        UpdatePollComments.commentsByPoll.put("8", new ArrayList<>(Arrays.asList(new Comment("c", "8", "ines", "other poll", new Date(3000), null))));
        UpdatePollComments.saveDatabase(context, "7");
        // Stubs.waitFor polls for up to five seconds, idling the main looper, because the rows may
        // be written after saveDatabase returns.
        Stubs.waitFor(() -> rows("7") == 2, 5000);
        // Poll 8's save deletes its own rows first, and only those.
        UpdatePollComments.saveDatabase(context, "8");
        Stubs.waitFor(() -> rows("8") == 1, 5000);
        // Clearing memory makes getFromDatabase the only source of poll 7's list.
        UpdatePollComments.commentsByPoll.clear();
        UpdatePollComments.getFromDatabase(context, "7");
        List<Comment> comments = UpdatePollComments.commentsByPoll.get("7");
        assertEquals(2, comments.size());
        // The comment dated 5000 comes before the one dated 1000, so the list read back is sorted
        // and keeps every field, the link included.
        Comment first = comments.get(0);
        assertEquals("b", first.getId());
        assertEquals("7", first.getIdPoll());
        assertEquals("marc", first.getUser());
        assertEquals("newer", first.getMessage());
        assertEquals("http://x.example", first.getLink());
        assertEquals(5000, first.getDate().getTime());
    }

    @Test
    public void getListSynchronizesThePollThenMoreAppendsSorted() throws Exception {
        assertTrue(UpdatePollComments.needSynchronization(context));
        // Nothing in memory or in the database: getList goes on to the server.
        assertEquals(3, UpdatePollComments.getList(context, "1").size());
        // needSynchronization takes no poll id, so one synchronization turns it false for every
        // poll.
        assertFalse(UpdatePollComments.needSynchronization(context));
        // Three is one StubServer page (PAGE is 3, starting at offset 0). Poll 2 must stay at zero
        // rows, so only the poll that was synchronized is saved.
        Stubs.waitFor(() -> rows("1") == 3, 5000);
        assertEquals(3, rows("1"));
        assertEquals(0, rows("2"));

        // The 3 matches the comments already held, so the next page starts after them. The merged
        // list must keep Comment's order and be saved in full.
        UpdatePollComments.morePollComments(context, "1", 3);
        List<Comment> comments = UpdatePollComments.getList(context, "1");
        assertTrue(comments.size() > 3);
        List<Comment> sorted = new ArrayList<>(comments);
        Collections.sort(sorted);
        assertEquals(sorted, comments);
        Stubs.waitFor(() -> rows("1") == comments.size(), 5000);
        assertEquals(comments.size(), rows("1"));
    }

    @Test
    @Config(qualifiers = "de")
    public void aFailedSynchronizationThrowsTheLocalizedMessage() {
        try {
            // The test expects the server to refuse the "de" request. Both calls must then throw
            // with the text the app's strings give for that locale.
            UpdatePollComments.synchronization(context, "1");
            fail();
        } catch (Exception e) {
            assertEquals(context.getString(R.string.error_synchronize_poll_comments), e.getMessage());
        }
        try {
            UpdatePollComments.morePollComments(context, "1", 3);
            fail();
        } catch (Exception e) {
            assertEquals(context.getString(R.string.error_add_more_poll_comments), e.getMessage());
        }
        // Failed calls must leave no entry, not even an empty one, for the poll in the map.
        assertTrue(UpdatePollComments.commentsByPoll.isEmpty());
    }

    @Test
    public void commentingAndReportingAnswerAsTheServerDecides() throws Exception {
        // A real Activity shows that the accounts screen opens from an activity context; the call
        // below shows the same from the application context.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // With no session cookie the server answers "not logged in". The app returns "unknown" and
        // opens AccountsActivity.
        assertEquals("unknown", UpdatePollComments.addPollComment(screen, "1", "hello", null, "phone"));
        assertEquals(AccountsActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The application context opens the accounts screen too.
        assertEquals("unknown", UpdatePollComments.addAbuse(context, "c1"));
        assertEquals(AccountsActivity.class.getName(),
                shadowOf(context).getNextStartedActivity().getComponent().getClassName());

        // The test expects the server to answer "banish" for this user, which the app turns into
        // the error_banish text.
        Stubs.signIn(context, "spammer");
        assertEquals(context.getString(R.string.error_banish), UpdatePollComments.addAbuse(context, "c1"));

        Stubs.signIn(context, "alice");
        assertEquals("", UpdatePollComments.addPollComment(context, "2", "Agreed", null, "phone"));
        // An empty message gets "failed" from StubServer.post, which the app shows as error_save.
        // A report on an id that no poll thread holds gets the same.
        assertEquals(context.getString(R.string.error_save), UpdatePollComments.addPollComment(context, "2", "", null, null));
        assertEquals("", UpdatePollComments.addAbuse(context, "c1"));
        assertEquals(context.getString(R.string.error_save), UpdatePollComments.addAbuse(context, "no-such-comment"));

        // Synchronizing poll 2 must bring back alice's new comment, which proves the post reached
        // that poll's thread.
        UpdatePollComments.synchronization(context, "2");
        assertTrue(UpdatePollComments.commentsByPoll.get("2").stream().anyMatch(
                comment -> comment.getUser().equals("alice") && comment.getMessage().equals("Agreed")));
        Stubs.waitFor(() -> rows("2") == UpdatePollComments.commentsByPoll.get("2").size(), 5000);
    }
}

/*
 * Runs NewsParser.getArticles against feeds that StubServer serves, after Stubs.start has launched
 * it; StubServer.start ignores later calls, so one server serves every test in the JVM. Feed 1
 * must give two items with title, description, date, site, link and image filled in. Asking for
 * feed 2, which the server does not hold, must throw IOException.
 */
package com.raldebex.monaco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import com.raldebex.monaco.models.RssItem;
import com.raldebex.monaco.parsers.NewsParser;

import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the news feed of the app's language. */
@RunWith(RobolectricTestRunner.class)
public class NewsParserTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Stubs.start();
    }

    @Test
    public void theFeedGivesOneItemPerEntrySkippingAnUnreadableDate() throws Exception {
        // The test's name says an entry with an unreadable date is skipped rather than failing the
        // feed, which is why two items are expected.
        List<RssItem> items = NewsParser.getArticles(context, 1);

        assertEquals(2, items.size());
        RssItem first = items.get(0);
        assertEquals("Monaco wins the derby", first.getTitle());
        // The bare ampersand in the expected text means the description comes back as plain text,
        // not XML markup.
        assertEquals("Three goals in Nice & a clean sheet.", first.getDescription());
        assertEquals(1797281100000L, first.getPubDate().getTime());
        assertEquals("www.news-feed.example", first.getSite());
        assertEquals("http://www.news-feed.example/articles/derby.html", first.getLink());
        assertEquals("http://www.news-feed.example/images/derby.jpg", first.getImage());

        RssItem second = items.get(1);
        assertEquals("New coach's first week", second.getTitle());
        // The site need not be the link's host: here it is a source name.
        assertEquals("Foot Actu", second.getSite());
        assertEquals(1797152400000L, second.getPubDate().getTime());
        // An entry without an image gives null, not an empty string.
        assertEquals(null, second.getImage());
    }

    @Test
    public void aFeedTheServerDoesNotHoldThrows() {
        assertThrows(IOException.class, () -> NewsParser.getArticles(context, 2));
    }
}

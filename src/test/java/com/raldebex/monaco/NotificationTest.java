/*
 * Checks Notification.getAlerts, which fills the static Notification.listAlerts from the server's
 * alerts for the app's language. The default locale must give two alerts with id, message, link
 * and date parsed. Under the "de" qualifier the request is expected to fail, and the list must
 * then end up empty.
 */
package com.raldebex.monaco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raldebex.monaco.models.Alert;
import com.raldebex.monaco.service.Notification;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 3: the server's alerts for this version and language. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    @Before
    public void setUp() throws Exception {
        Stubs.start();
    }

    @Test
    public void listAlertsHoldsTheLanguagesAlerts() {
        Notification.getAlerts(RuntimeEnvironment.getApplication());

        assertEquals(2, Notification.listAlerts.size());
        Alert first = Notification.listAlerts.get(0);
        assertEquals("a1", first.getId());
        assertEquals("Kick-off moved to 21:00", first.getMessage());
        assertEquals("http://www.news-feed.example/articles/kickoff.html", first.getLink());
        assertEquals(new Date("14 Dec 2026 18:00:00 GMT"), first.getDate());
        Alert second = Notification.listAlerts.get(1);
        // A link or date that the alert lacks comes back as null rather than as an error.
        assertNull(second.getLink());
        assertNull(second.getDate());
    }

    @Test
    @Config(qualifiers = "de")
    public void aFailedRequestLeavesTheListEmpty() {
        // Seeding an old alert shows that a failed request clears the list instead of keeping the
        // last result, since listAlerts is static and outlives each test.
        Notification.listAlerts = new ArrayList<>();
        Notification.listAlerts.add(new Alert("old", null, "old", null));
        Notification.getAlerts(RuntimeEnvironment.getApplication());
        assertTrue(Notification.listAlerts.isEmpty());
    }
}

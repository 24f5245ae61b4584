/*
 * Checks sign-in from end to end: starting with no cookie, choosing the single listed account
 * stores a session cookie, closes the screen and lets a later post succeed.
 */
package com.raldebex.monaco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.raldebex.monaco.activity.AccountsActivity;
import com.raldebex.monaco.service.UpdateCommunity;
import com.raldebex.monaco.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 14: picking a device account signs in and stores the session cookie. */
@RunWith(RobolectricTestRunner.class)
public class AccountsActivityTest {

    @Test
    public void pickingAnAccountStoresTheSessionCookie() throws Exception {
        Stubs.start();
        Application context = RuntimeEnvironment.getApplication();
        // With fresh preferences, getCookie falls back to the empty string.
        assertEquals("", Util.getCookie(context));

        AccountsActivity activity = Stubs.signIn(context, "bob");

        assertEquals(1, activity.getListAdapter().getCount());
        assertEquals("bob@gmail.example", activity.getListAdapter().getItem(0));
        assertTrue(Util.getCookie(context).startsWith("SACSID="));
        // The screen finishes in onPostExecute once the sign-in attempt ends.
        assertTrue(activity.isFinishing());
        // An empty answer from addCommunity means the post was accepted under the new cookie.
        assertEquals("", UpdateCommunity.addCommunity(context, "Signed in", null, "phone"));
    }
}

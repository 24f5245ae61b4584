/*
 * Drives PushNotification.registerPush. On its first call it registers with GCMRegistrar; on later
 * calls, once an id exists, it sends that id and the language to the push server, which StubServer
 * records in registrations. Stubs.finishAsyncTasks waits for the background sends and their
 * callbacks before each check.
 */
package com.raldebex.monaco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.raldebex.monaco.service.PushNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.StubServer;

/** Job 4: registration with GCM, then with the app's push server. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Stubs.start();
    }

    @Test
    public void firstCallRegistersWithGcmThenTheServerLearnsTheIdAndLanguage() throws Exception {
        // registrations is static and never cleared, so every count is taken relative to before.
        int before = StubServer.registrations.size();
        new PushNotification(context).registerPush();
        Stubs.finishAsyncTasks();
        String regId = GCMRegistrar.getRegistrationId(context);
        assertFalse(regId.isEmpty());
        // The first call only obtains an id; nothing reaches the server yet.
        assertEquals(before, StubServer.registrations.size());

        new PushNotification(context).registerPush();
        Stubs.finishAsyncTasks();
        assertTrue(GCMRegistrar.isRegisteredOnServer(context));
        // Each record is the id, a space and the language, which is "en" under the default locale.
        assertEquals(regId + " en", StubServer.registrations.get(before));

        new PushNotification(context).registerPush();
        Stubs.finishAsyncTasks();
        // A third call sends again even though isRegisteredOnServer is already true, so there are
        // two records.
        assertEquals(before + 2, StubServer.registrations.size());

        // With the "notif" preference off, nothing more is sent.
        context.getSharedPreferences("Monaco RaldeBexPrefsFile", Context.MODE_PRIVATE).edit().putBoolean("notif", false).commit();
        new PushNotification(context).registerPush();
        Stubs.finishAsyncTasks();
        assertEquals(before + 2, StubServer.registrations.size());
    }

    @Test
    @Config(qualifiers = "de")
    public void aRefusedServerRegistrationUndoesTheGcmOne() throws Exception {
        // StubServer answers 400 to a language outside its set, and the test expects "de" to be
        // refused. After the refusal, registerPush must unregister, which clears both the id and
        // the server flag.
        new PushNotification(context).registerPush();
        assertFalse(GCMRegistrar.getRegistrationId(context).isEmpty());

        new PushNotification(context).registerPush();
        Stubs.finishAsyncTasks();
        assertEquals("", GCMRegistrar.getRegistrationId(context));
        assertFalse(GCMRegistrar.isRegisteredOnServer(context));
    }
}

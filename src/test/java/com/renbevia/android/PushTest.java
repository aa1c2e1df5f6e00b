/*
 * Drives push handling for GCM messages in Robolectric. push sends a RECEIVE broadcast with the
 * app's package as its category, idles the main looper so that the receiver runs, checks that the
 * service it started is GcmMessageHandler, and runs that service once. The tests change only
 * whether MainActivity is visible. When it is hidden, the push gives one notification that reopens
 * MainActivity and stores the friend among the pending users. When it is visible, the push gives
 * an alert dialog and no notification. A push without a friend_id or a message gives neither.
 * settle waits for the activity's login to end, so that a later pause hides the app as leaving it
 * does.
 */
package com.renbevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.renbevia.android.server.GcmMessageHandler;
import com.renbevia.android.shared.AppPreferences;
import com.renbevia.android.utils.RenbeViaVisibilityHelper;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** Push messages: GCM's broadcast at the app's receiver, the handler service, the notification or the in-app dialog. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Pushed messages read "name: text"; the assertions expect them shown without the colon after
     * the name.
     */
    private static final String MESSAGE = "Anna: wants to show you her pictures";

    @Test
    public void pushWhileHiddenNotifiesAndOpensMainActivity() throws Exception {
        ActivityController<MainActivity> app = signedInAndSettled();
        // Pausing and stopping hides the activity, which sends the push down the notification
        // path.
        app.pause().stop();
        push("friend_id", "f-anna", "friend_name", "Anna", "message", MESSAGE);

        List<Notification> shown = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("RenbeVia", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Anna wants to show you her pictures", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Pending users are kept as a JSON array; the newest friend is its last element.
        JSONArray pending = new JSONArray(new AppPreferences(RuntimeEnvironment.getApplication()).GetPendingUsers());
        JSONObject friend = pending.getJSONObject(pending.length() - 1);
        assertEquals("f-anna", friend.getString("id"));
        assertEquals("Anna", friend.getString("name"));

        // The user taps the notification: MainActivity comes back with the friend among the pending participants.
        app.destroy();
        // Building the activity from the notification's saved intent stands for the user's tap;
        // HasParticipantById gives -1 when the id is absent.
        app = Robolectric.buildActivity(MainActivity.class, open).setup();
        assertNotEquals(-1, app.get().GetServerPendingParticipantsList().HasParticipantById("f-anna"));
        // The login started by the new activity finishes before the app is stopped.
        settle(app);
        AppHarness.stopApp(app);
    }

    @Test
    public void pushWhileVisibleShowsInAppDialog() throws Exception {
        ActivityController<MainActivity> app = signedInAndSettled();
        push("friend_id", "f-ben", "friend_name", "Ben", "message", "Ben: accepted your invitation");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals("Ben accepted your invitation", shadowOf(dialog).getMessage().toString());
        assertEquals("Notification", shadowOf(dialog).getTitle().toString());
        // The visible path shows a dialog only, so no notification is active.
        assertEquals(0, notifications().getActiveNotifications().length);
        // Handling holds the receiver's wake lock, and it must be released once the service has
        // finished.
        assertFalse("the receiver's wake lock is released", ShadowPowerManager.getLatestWakeLock().isHeld());
        AppHarness.stopApp(app);
    }

    @Test
    public void aPushShowsOneDialogAfterTheAppWasLeftDuringItsSignIn() throws Exception {
        ActivityController<MainActivity> app = AppHarness.startApp();
        app.pause(); // the user leaves while the app signs in, and comes back once it has
        settle(app);
        app.resume();
        settle(app);
        // Counting the shown dialogs first isolates the push: a second dialog left over from the
        // sign-in that was paused would make the difference 2.
        int before = ShadowDialog.getShownDialogs().size();
        push("friend_id", "f-eve", "friend_name", "Eve", "message", "Eve: accepted your invitation");
        assertEquals(1, ShadowDialog.getShownDialogs().size() - before);
        AppHarness.stopApp(app);
    }

    @Test
    public void registrationIdIsSentAsPNTokenOnSignIn() throws Exception {
        ActivityController<MainActivity> app = signedInAndSettled();
        String id = app.get().GetPrefs().GetGoogleRegistrationId();
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(GoogleCloudMessaging.getInstance(context).register("YOUR_GCM_SENDER_ID"), id);
        // The server keeps the token as "Android:" followed by the registration id, under the
        // local user's id.
        assertEquals("Android:" + id, AppHarness.server().user(app.get().GetPrefs().GetLocalUserID()).get("PNToken"));
        AppHarness.stopApp(app);
    }

    @Test
    public void pushWithoutFriendIdOrMessageShowsNothing() throws Exception {
        // The device is prepared but no activity is started, so the app counts as not visible.
        AppHarness.prepareDevice();
        assertFalse(RenbeViaVisibilityHelper.isActivityVisible());
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // The first push has temp_id in place of friend_id, and the second has a friend_id but no
        // name or message.
        push("temp_id", "t-1", "friend_name", "Cleo", "message", "Cleo: joined");
        push("friend_id", "f-dan");
        assertEquals(0, notifications().getActiveNotifications().length);
        // assertSame shows that no new alert dialog was created, not only that none is showing.
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse("the receiver's wake lock is released", ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** The app signed in, with its login finished, so that pausing it hides it as leaving it does. */
    private static ActivityController<MainActivity> signedInAndSettled() throws Exception {
        ActivityController<MainActivity> app = AppHarness.startSignedIn();
        settle(app);
        return app;
    }

    private static void settle(ActivityController<MainActivity> app) {
        // The flag is a private field of MainActivity, read by reflection until it turns false or
        // 20 s pass.
        AppHarness.waitFor("login end", 20000, () -> !(Boolean) ReflectionHelpers.getField(app.get(), "isLoginInProgress"));
    }

    /** GCM delivers a push: its broadcast to the app, then the service the receiver started, run as Android runs it. */
    private static void push(String... extras) {
        Application context = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName());
        // Extras come as key and value pairs; an odd count makes extras[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            push.putExtra(extras[i], extras[i + 1]);
        }
        context.sendBroadcast(push);
        // Idling the main looper delivers the broadcast, so the receiver has run and started its
        // service before the next line looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService takes the intent off Robolectric's queue of started services, so
        // each push reads only its own.
        Intent started = shadowOf(context).getNextStartedService();
        assertNotNull("the receiver started no service", started);
        assertEquals(GcmMessageHandler.class.getName(), started.getComponent().getClassName());
        // The service is created, handles the intent and is destroyed on the test thread, as the
        // system would run it for one intent.
        Robolectric.buildIntentService(GcmMessageHandler.class, started).create().handleIntent().destroy();
        // The UI work posted by the handler, such as the in-app dialog, needs time to run before
        // the caller checks for it.
        AppHarness.run(300);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}

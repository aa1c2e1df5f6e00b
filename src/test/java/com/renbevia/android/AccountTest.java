/*
 * Robolectric tests of MainActivity's account work against a RenbeViaServer reached through
 * AppHarness. Each test prepares accounts with ProtocolPeer connections or with values stored in
 * the app's preferences, then starts the activity. It polls with waitFor until the server's user
 * record, the preferences or the shown participant lists reach the expected state, then stops the
 * app. A server user Status of "10" is treated as signed in and "0" as signed out.
 */
package com.renbevia.android;

import static com.renbevia.android.AppHarness.prefs;
import static com.renbevia.android.AppHarness.run;
import static com.renbevia.android.AppHarness.startSignedIn;
import static com.renbevia.android.AppHarness.storeCredentials;
import static com.renbevia.android.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.renbevia.android.shared.RenbeViaCommandWrapper;
import com.renbevia.android.ui.DialogNoConnectionInfo;
import com.renbevia.android.ui.RecoveryDialog;
import com.renbevia.android.ui.UserSettingsController;
import java.util.Map;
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
import org.robolectric.util.ReflectionHelpers;
import standin.RenbeViaServer;

/** The account jobs from MainActivity's start against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * A missing key reads as the empty string, so checks such as isEmpty work before sign-up has
     * stored anything.
     */
    private static String pref(String key) {
        return prefs().getString(key, "");
    }

    /**
     * Returns null when the server has no record for the id, as after unregistering.
     */
    private static String status(String userId) {
        Map<String, String> user = AppHarness.server.user(userId);
        return user == null ? null : user.get("Status");
    }

    /** The names and statuses shown in one of the participant lists. */
    private static String shown(MainActivity activity, int listId) {
        // The result is every non-empty TextView's text, each followed by "|", in depth-first
        // order. A row with a name and a state gives "Bob|Online|", and an empty list gives "".
        StringBuilder sb = new StringBuilder();
        collect(activity.findViewById(listId), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // Text is appended before the children are visited, so a view's own text comes before its
        // children's.
        if (v instanceof TextView && ((TextView) v).length() > 0) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    private static ProtocolPeer signIn(String userId, String password) throws Exception {
        // Signs in over a separate protocol connection to the server's node port. A Status of 0 is
        // required, and the stored id and password let later requests from the peer act as that
        // user.
        ProtocolPeer peer = new ProtocolPeer(AppHarness.server().nodePort());
        RenbeViaCommandWrapper signIn = new RenbeViaCommandWrapper();
        signIn.CreateSignInCommandJSONBody(userId, "", password, "peer");
        assertEquals(0, peer.request(signIn).getInt("Status"));
        peer.userId = userId;
        peer.password = password;
        return peer;
    }

    private static UserSettingsController openSettings(MainActivity activity) {
        // The scheduler runs for 200 ms so the settings dialog is built. The cast fails if any
        // other dialog opened last.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        run(200);
        return (UserSettingsController) ShadowDialog.getLatestDialog();
    }

    private static void confirm() {
        // The update and remove buttons ask for confirmation first; this presses the positive
        // button of the newest alert.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static boolean alertShows(int message) {
        // True only while the newest alert is still showing and its message equals the given
        // string resource.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert != null && alert.isShowing()
                && RuntimeEnvironment.getApplication().getString(message).equals(shadowOf(alert).getMessage().toString());
    }

    @Test
    public void signsUpOnFirstStartAndSignsInWithTheStoredCredentialsLater() throws Exception {
        RenbeViaServer server = AppHarness.server();
        // The channel exists before the start, so the channel list shown after sign-in must
        // contain it.
        server.addChannel("Harbour Cam", new byte[] {1});
        ActivityController<MainActivity> app = AppHarness.startApp();
        // Sign-up is finished when a password is stored and the server shows the stored id as
        // signed in.
        waitFor("sign-up and sign-in", 20000, () -> !pref("local_user_pass").isEmpty() && "10".equals(status(pref("local_user_id"))));
        String id = pref("local_user_id");
        assertEquals(server.user(id).get("UserPassword"), pref("local_user_pass"));
        waitFor("the channel list", 10000, () -> shown(app.get(), R.id.showingServerParticipantsList).contains("Harbour Cam"));
        // Stopping the app signs the user out, so the server's status falls to "0".
        AppHarness.stopApp(app);
        waitFor("sign-out", 5000, () -> "0".equals(status(id)));

        ActivityController<MainActivity> later = startSignedIn();
        // The second start reuses the stored id instead of signing up again.
        assertEquals(id, pref("local_user_id"));
        waitFor("the channel list", 10000, () -> shown(later.get(), R.id.showingServerParticipantsList).contains("Harbour Cam"));
        AppHarness.stopApp(later);
    }

    @Test
    public void friendsFillTheListsAndMoveWhenTheyComeOnlineOrShow() throws Exception {
        ProtocolPeer me = ProtocolPeer.signedUp("Mia");
        ProtocolPeer bob = ProtocolPeer.signedUp("Bob");
        ProtocolPeer cat = ProtocolPeer.signedUp("Cat");
        ProtocolPeer dan = ProtocolPeer.signedUp("Dan");
        // Bob, Cat and Dan each become friends of Mia, whose id and password the app later signs
        // in with.
        bob.befriend(me, "1555Mia", "Mia", "Bob");
        cat.befriend(me, "1555Mia", "Mia", "Cat");
        dan.befriend(me, "1555Mia", "Mia", "Dan");
        // Mia's connection is closed so the app can sign in as her, and Dan's so he starts
        // offline.
        me.close();
        dan.close();
        // Cat starts showing before the app starts, so Cat is expected in the showing list, not
        // the online one.
        RenbeViaCommandWrapper showStart = new RenbeViaCommandWrapper();
        showStart.CreateShowStartCommandJSONBody(cat.userId);
        cat.request(showStart);
        storeCredentials(me.userId, me.password);
        // Dan is stored as a pending user with the current time, so he is expected in the blocked
        // list as "Pending".
        JSONArray pending = new JSONArray().put(new JSONObject().put("id", dan.userId).put("name", "Dan")
                .put("appeared", System.currentTimeMillis()));
        prefs().edit().putString("pending_users", pending.toString()).commit();

        ActivityController<MainActivity> app = startSignedIn();
        MainActivity activity = app.get();
        waitFor("the lists", 10000, () -> shown(activity, R.id.onlineServerParticipantsList).equals("Bob|Online|")
                && shown(activity, R.id.showingServerParticipantsList).contains("Cat|Showing|")
                && shown(activity, R.id.blockedServerParticipantsList).equals("Dan|Pending|"));

        // Dan signing in again moves him from pending to online. Bob starting a show moves him to
        // the showing list, which leaves the blocked list empty.
        ProtocolPeer danAgain = signIn(dan.userId, dan.password);
        showStart = new RenbeViaCommandWrapper();
        showStart.CreateShowStartCommandJSONBody(bob.userId);
        bob.request(showStart);
        waitFor("the moves", 10000, () -> shown(activity, R.id.onlineServerParticipantsList).equals("Dan|Online|")
                && shown(activity, R.id.showingServerParticipantsList).contains("Bob|Showing|")
                && shown(activity, R.id.blockedServerParticipantsList).isEmpty());
        AppHarness.stopApp(app);
        bob.close();
        cat.close();
        danAgain.close();
    }

    @Test
    public void settingsChangeNameMailAndPassword() throws Exception {
        ActivityController<MainActivity> app = startSignedIn();
        String id = pref("local_user_id");
        UserSettingsController settings = openSettings(app.get());
        type(settings, R.id.localNameEdit, "Petra");
        type(settings, R.id.localMailEdit, "petra@example.com");
        type(settings, R.id.localPasswordEdit, "new-secret");
        settings.findViewById(R.id.updateSettingsButton).performClick();
        confirm();
        // The stored password changes only after the update, so the server record and the other
        // stored values are checked after it.
        waitFor("the update", 5000, () -> "new-secret".equals(pref("local_user_pass")));
        Map<String, String> user = AppHarness.server.user(id);
        assertEquals("Petra", user.get("ScreenName"));
        assertEquals("petra@example.com", user.get("UserEmail"));
        assertEquals("new-secret", user.get("UserPassword"));
        assertEquals("Petra", pref("local_user_name"));
        assertEquals("petra@example.com", pref("local_user_mail"));
        AppHarness.stopApp(app);
    }

    @Test
    public void aRefusedUpdateShowsItsMessageAndKeepsTheStoredPassword() throws Exception {
        ProtocolPeer other = ProtocolPeer.signedUp("Olga");
        RenbeViaCommandWrapper credentials = new RenbeViaCommandWrapper();
        // Olga takes the mail first, so the app's later update with the same mail is refused.
        credentials.CreateCredentialsCommandJSONBody(other.userId, "Olga", "taken@example.com", other.password, "olga-pw");
        assertEquals(0, other.request(credentials).getInt("Status"));
        ActivityController<MainActivity> app = startSignedIn();
        // The password stored before the refused update, which both the preferences and the server
        // must still hold.
        String password = pref("local_user_pass");
        // the app reads one server message each 500 ms and waits 600 ms for the update's reply: let the start's replies in
        waitFor("the start's last reply", 5000, () -> app.get().GetCommandOnMain().GetTextCommandAsString()
                .contains("GetAvailableChannels") && app.get().GetCommandOnMain().IsExecuted());
        run(2000); // and the messages that follow it, as a user opening Settings some seconds later would
        UserSettingsController settings = openSettings(app.get());
        type(settings, R.id.localMailEdit, "taken@example.com");
        type(settings, R.id.localPasswordEdit, "refused-pw");
        settings.findViewById(R.id.updateSettingsButton).performClick();
        confirm();
        waitFor("the refusal", 5000, () -> alertShows(R.string.dialogue_message_could_not_update));
        // Lets any late reply arrive before checking that neither side took the new password.
        run(1000);
        assertEquals(password, pref("local_user_pass"));
        assertEquals(password, AppHarness.server.user(pref("local_user_id")).get("UserPassword"));
        AppHarness.stopApp(app);
        other.close();
    }

    @Test
    public void recoveryOnANewInstallGivesBackTheSameUserId() throws Exception {
        ProtocolPeer owner = ProtocolPeer.signedUp("Rita");
        RenbeViaCommandWrapper credentials = new RenbeViaCommandWrapper();
        // Rita's mail and password are set on the server, so recovery with them can find her
        // account.
        credentials.CreateCredentialsCommandJSONBody(owner.userId, "Rita", "rita@example.com", owner.password, "rita-pw");
        assertEquals(0, owner.request(credentials).getInt("Status"));
        owner.close();
        // The app starts signed in as another user. Closing settings then opens the recovery
        // dialog.
        ActivityController<MainActivity> app = startSignedIn();
        UserSettingsController settings = openSettings(app.get());
        settings.findViewById(R.id.closeSettingsButton).performClick();
        RecoveryDialog recovery = (RecoveryDialog) ShadowDialog.getLatestDialog();
        type(recovery, R.id.recoveryEmailId, "rita@example.com");
        type(recovery, R.id.recoveryPasswordId, "rita-pw");
        recovery.GetRecoveryButton().performClick();
        // Recovery is done when the app holds Rita's id and is logged in. Her server status must
        // then be "10".
        waitFor("recovery", 20000, () -> owner.userId.equals(app.get().GetPrefs().GetLocalUserID()) && app.get().IsUserLogged());
        assertEquals("10", status(owner.userId));
        AppHarness.stopApp(app);
    }

    @Test
    public void deletingTheAccountUnregistersAndClearsTheStoredCredentials() throws Exception {
        ActivityController<MainActivity> app = startSignedIn();
        String id = pref("local_user_id");
        openSettings(app.get()).findViewById(R.id.removeSettingsButton).performClick();
        confirm();
        waitFor("unregister", 5000, () -> AppHarness.server.user(id) == null);
        // Concatenating the three values gives "" only when id, password and mail have all been
        // cleared.
        assertEquals("", pref("local_user_id") + pref("local_user_pass") + pref("local_user_mail"));
        assertTrue(app.get().isFinishing());
        AppHarness.stopApp(app);
    }

    @Test
    public void aDroppedConnectionIsReconnectedAndSignedInAgain() throws Exception {
        ActivityController<MainActivity> app = startSignedIn();
        String id = pref("local_user_id");
        // The server drops the user's connection, and the status falls to "0". The app then has up
        // to 40 s to reconnect and sign in again.
        AppHarness.server.drop(id);
        waitFor("the drop", 5000, () -> "0".equals(status(id)));
        waitFor("the new sign-in", 40000, () -> "10".equals(status(id)) && app.get().IsUserLogged());
        AppHarness.stopApp(app);
    }

    @Test
    public void aSignInTheServerNeverAnsweredIsTriedAgainOnTheNextResume() throws Exception {
        // With the server stopped before the start, the sign-in gets no reply. The test waits
        // until the app's isLoginInProgress field, read by reflection, is false.
        AppHarness.server().stop();
        ActivityController<MainActivity> app = AppHarness.startApp();
        waitFor("the sign-in given up", 30000, () -> !(Boolean) ReflectionHelpers.getField(app.get(), "isLoginInProgress"));
        // The new server is stored in AppHarness.server, so the harness helpers and the status
        // checks use it.
        AppHarness.server = RenbeViaServer.start(443, 5050);
        app.pause().resume(); // the user leaves the app and comes back once the server is there
        AppHarness.waitForSignIn(app);
        AppHarness.stopApp(app);
    }

    @Test
    public void withoutNetworkTheNoConnectionDialogShows() throws Exception {
        // The server is started so that only the network state differs from the other tests.
        AppHarness.server();
        AppHarness.prepareDevice();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without networks or active network info, the activity must show DialogNoConnectionInfo
        // within 2 s of setup.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the no-connection dialog", 2000, () -> ShadowDialog.getLatestDialog() instanceof DialogNoConnectionInfo
                && ShadowDialog.getLatestDialog().isShowing());
        AppHarness.stopApp(app);
    }

    @Test
    public void aWrongPasswordShowsAuthenticationFailed() throws Exception {
        ProtocolPeer owner = ProtocolPeer.signedUp("Walt");
        owner.close();
        // The stored password does not match Walt's, so the app must show the
        // authentication-failed alert and stay logged out.
        storeCredentials(owner.userId, "not-the-password");
        ActivityController<MainActivity> app = AppHarness.startApp();
        waitFor("the refusal", 20000, () -> alertShows(R.string.dialogue_message_authentication_failed));
        assertFalse(app.get().IsUserLogged());
        AppHarness.stopApp(app);
    }
}

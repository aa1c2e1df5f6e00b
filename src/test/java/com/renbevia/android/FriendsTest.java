/*
 * Drives the signed-in app through its friend features under Robolectric and checks both the
 * screens and what the test server recorded. Each test starts the app through AppHarness, finds
 * dialogs with shown and rows with the view-walking helpers, then polls with waitFor until the
 * app's background work and the server's state catch up. The fields app and peer hold what a test
 * started, so stopApp can shut both down after each test. Peers are other accounts driven directly
 * over the protocol, and invitation builds the link their SMS would carry. Menu picks and SMS
 * results are simulated by the small helpers at the end.
 */
package com.renbevia.android;

import static com.renbevia.android.AppHarness.run;
import static com.renbevia.android.AppHarness.server;
import static com.renbevia.android.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.telephony.ISms;
import com.renbevia.android.shared.Participant;
import com.renbevia.android.shared.RenbeViaCommandWrapper;
import com.renbevia.android.ui.DeleteUserDialog;
import com.renbevia.android.ui.DialogChangeUserName;
import com.renbevia.android.ui.FriendNameController;
import com.renbevia.android.ui.PhoneBookController;
import com.renbevia.android.ui.SMSInvitationDialog;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;
import standin.RenbeViaServer;

/** Friends: the phone book's SMS invitations and notifications, invitation links, rename, delete, block, pending. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    /**
     * Set anew by prepareDevice before each test; assertions read friendships, users and the
     * Notify log from it.
     */
    private RenbeViaServer server;
    /**
     * Null until a test starts the app; stopApp stops it after every test that set it.
     */
    private ActivityController<MainActivity> app;
    /**
     * A second signed-up account for tests that need a friend; only tests that set it have it
     * closed in stopApp.
     */
    private ProtocolPeer peer;

    /** A phone's contacts and SMS service, which Robolectric's device lacks (SmsManager asks the service for the subscription). */
    @Before
    public void prepareDevice() throws Exception {
        server = server();
        // Registers DeviceContacts under the contacts authority, so the app's contact and profile
        // queries receive its fixed rows.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        // ISms.Default gives do-nothing answers to every other call, so only asBinder needs a real
        // object.
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override
            public IBinder asBinder() {
                return new Binder();
            }
        });
    }

    @Test
    public void invitesContactsBySms() throws Exception {
        app = AppHarness.startSignedIn();
        MainActivity activity = app.get();
        activity.findViewById(R.id.imageAddFriends).performClick();
        PhoneBookController book = shown(PhoneBookController.class);
        ListView contacts = book.findViewById(R.id.scrollContacts);
        // Waits until the list is on screen and holds two rows, with a long limit for the first
        // load.
        waitFor("contacts", 15000, () -> contacts.isShown() && contacts.getChildCount() == 2);
        ((TextView) book.findViewById(R.id.editTextSearchContacts)).setText("bob");
        waitFor("search", 2000, () -> contacts.getChildCount() == 1);
        contacts.getChildAt(0).findViewById(R.id.checkBoxItem).performClick();
        book.findViewById(R.id.sendSMS).performClick();
        shown(SMSInvitationDialog.class).findViewById(R.id.buttonSMSYes).performClick();

        // Robolectric's shadow records the last multipart send, which is how the test reads the
        // destination and the message parts.
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        waitFor("SMS", 5000, () -> sms.getLastSentMultipartTextMessageParams() != null);
        // The destination is the number exactly as the contact stores it, with its plus sign and
        // spaces.
        assertEquals("+1 555 0102", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        String text = String.join("", sms.getLastSentMultipartTextMessageParams().getParts());
        assertTrue(text, text.startsWith("Bob, let's share pictures together. Join me here: http://localhost/invite?"));
        // The link is cut from the first occurrence of http to the end of the text, so it must be
        // the last thing in the message.
        Uri link = Uri.parse(text.substring(text.indexOf("http")));
        String userId = activity.GetPrefs().GetLocalUserID();
        assertEquals(userId, link.getQueryParameter("sid"));
        // rid is the stored number with everything but its digits dropped: the plus and the two
        // spaces go, leaving eight digits.
        assertEquals("15550102", link.getQueryParameter("rid"));
        assertEquals("Eva Lund", link.getQueryParameter("s"));
        // The server records an inviter per rid; the wait ends once the app's Invite command is
        // stored under that rid.
        waitFor("Invite", 5000, () -> userId.equals(server.inviter("15550102")));
        // The invited contact then appears as a row in the list the tests treat as pending,
        // blockedServerParticipantsList.
        waitFor("pending row", 5000, () -> rowNames(R.id.blockedServerParticipantsList).contains("Bob Carter"));
        // Pending users are kept in the prefs as JSON text, so the check looks for the quoted id
        // pair.
        assertTrue(activity.GetPrefs().GetPendingUsers().contains("\"id\":\"15550102\""));
    }

    @Test
    public void tickStaysWithItsContactThroughASearch() throws Exception {
        app = AppHarness.startSignedIn();
        app.get().findViewById(R.id.imageAddFriends).performClick();
        PhoneBookController book = shown(PhoneBookController.class);
        ListView contacts = book.findViewById(R.id.scrollContacts);
        TextView search = book.findViewById(R.id.editTextSearchContacts);
        waitFor("contacts", 15000, () -> contacts.isShown() && contacts.getChildCount() == 2);
        tickThroughSearch(contacts, search, "bob", R.id.checkBoxItem);
        // Through the search the second row was ticked, then tickThroughSearch ticked the first,
        // so both contacts are on the list to add.
        assertEquals(2, app.get().GetListOfContactsToAdd().size());
        // Position 0 of the unfiltered list is the contact ticked last, outside the search.
        assertTrue(app.get().GetListOfContactsToAdd().contains(contacts.getItemAtPosition(0)));
    }

    @Test
    public void typingBeforeTheListsAreMadeThenSearching() throws Exception {
        app = AppHarness.startSignedIn();
        app.get().findViewById(R.id.imageAddFriends).performClick();
        PhoneBookController book = shown(PhoneBookController.class);
        ListView contacts = book.findViewById(R.id.scrollContacts);
        TextView search = book.findViewById(R.id.editTextSearchContacts);
        // the user types at once, in both boxes, before the lists are made
        ((TextView) book.findViewById(R.id.editTextSearchFriends)).setText("b");
        search.setText("b");
        // Any non-empty list is accepted, since the text typed early may or may not have been
        // applied to it yet.
        waitFor("contacts", 15000, () -> contacts.isShown() && contacts.getChildCount() > 0);
        // A later search must still filter, leaving a single row.
        search.setText("bob");
        waitFor("search", 2000, () -> contacts.getChildCount() == 1);
    }

    @Test
    public void failedSmsTakesOnlyItsOwnContactOffThePendingList() throws Exception {
        app = AppHarness.startSignedIn();
        MainActivity activity = app.get();
        // the user has answered "always yes" and "don't ask again" to the SMS question before
        activity.GetPrefs().SetIsDontShowTipAnymoreChecked(1);
        activity.GetPrefs().SetAlwaysYesWhenSendingSMS(1);
        activity.findViewById(R.id.imageAddFriends).performClick();
        PhoneBookController book = shown(PhoneBookController.class);
        ListView contacts = book.findViewById(R.id.scrollContacts);
        waitFor("contacts", 15000, () -> contacts.isShown() && contacts.getChildCount() == 2);
        // Item clicks tick both rows; their pending ids are their numbers' digits, as checked
        // below.
        contacts.performItemClick(contacts.getChildAt(0), 0, 0);
        contacts.performItemClick(contacts.getChildAt(1), 1, 0);
        // No confirmation dialog is clicked: with the two prefs set above, the test expects the
        // SMS to go out at once.
        book.findViewById(R.id.sendSMS).performClick();
        waitFor("both pending", 5000, () -> activity.GetPrefs().GetPendingUsers().contains("\"id\":\"5550101\"")
                && activity.GetPrefs().GetPendingUsers().contains("\"id\":\"15550102\""));
        // the phone reports Anna's SMS failed, then Bob's sent
        smsResult(0, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        // A failure result for the first SMS must drop only that contact from the pending list.
        waitFor("Anna off the pending list", 5000, () -> !activity.GetPrefs().GetPendingUsers().contains("\"id\":\"5550101\""));
        smsResult(1, Activity.RESULT_OK);
        // A pause lets any wrong removal happen before the second contact is checked as still
        // pending.
        run(1500);
        assertTrue(activity.GetPrefs().GetPendingUsers().contains("\"id\":\"15550102\""));
    }

    @Test
    public void friendTickStaysWithItsFriendThroughASearch() throws Exception {
        // The app's own account is signed up first over the protocol, so both peers can befriend
        // it before the app starts.
        ProtocolPeer me = ProtocolPeer.signedUp("Eva Lund");
        try (ProtocolPeer alva = ProtocolPeer.signedUp("Alva Dahl"); ProtocolPeer nils = ProtocolPeer.signedUp("Nils Ros")) {
            alva.befriend(me, "4670004", "Eva", "Alva Dahl");
            nils.befriend(me, "4670005", "Eva", "Nils Ros");
            // Its protocol session is closed before the app signs in with the same credentials.
            me.close();
            AppHarness.storeCredentials(me.userId, me.password);
            app = AppHarness.startSignedIn();
            app.get().findViewById(R.id.imageAddFriends).performClick();
            PhoneBookController book = shown(PhoneBookController.class);
            ListView friends = book.findViewById(R.id.scrollFriends);
            TextView search = book.findViewById(R.id.editTextSearchFriends);
            waitFor("friends tab", 15000, () -> friends.isShown() && friends.getChildCount() == 2);
            tickThroughSearch(friends, search, "nils", R.id.checkBoxItemFriend);
            // After the search is cleared, row 0 again shows the friend that was first before it,
            // so the list is back in its original order.
            assertEquals("Alva Dahl", ((TextView) friends.getChildAt(0).findViewById(R.id.textViewNameFriend)).getText().toString());
            // The friend ticked through the search and the first one ticked afterwards are both to
            // be notified.
            assertEquals(2, app.get().GetListOfFriendsToNotify().size());
            assertTrue(app.get().GetListOfFriendsToNotify().contains(friends.getItemAtPosition(0)));
        }
    }

    @Test
    public void acceptsInvitationLinkOnResume() throws Exception {
        app = AppHarness.startSignedIn();
        peer = ProtocolPeer.signedUp("Dora Ek");
        run(1500); // a moment later, as a user would: the start's sign-in has ended
        // The link arrives as a new intent on a paused and resumed activity, not at launch, which
        // is the path this test covers.
        app.pause().newIntent(new Intent(Intent.ACTION_VIEW, invitation("4670001"))).resume();
        // The naming dialog opens filled with the screen name the link carries in its s parameter.
        FriendNameController named = shown(FriendNameController.class);
        TextView name = named.findViewById(R.id.friendUsernameEdit);
        assertEquals("Dora Ek", name.getText().toString());
        name.setText("Dora");
        named.findViewById(R.id.updateFriendNameButton).performClick();

        String userId = app.get().GetPrefs().GetLocalUserID();
        waitFor("friends", 5000, () -> server.friendship(userId, peer.userId) != null);
        // Friendships are stored per direction: the app's side keeps the edited name, the peer's
        // side the app user's profile name.
        assertEquals("Dora", server.friendship(userId, peer.userId).get("FriendName"));
        assertEquals("Eva Lund", server.friendship(peer.userId, userId).get("FriendName"));
        // An after of 0 searches the whole Notify log.
        waitFor("Notify", 5000, () -> notified("Eva Lund: accepted your invitation", 0));
        waitFor("online row", 5000, () -> rowNames(R.id.onlineServerParticipantsList).contains("Dora"));
    }

    @Test
    public void usedLinkIsRefusedWithoutAcceptedNotice() throws Exception {
        peer = ProtocolPeer.signedUp("Ivy Moe");
        Uri used = invitation("4670003");
        try (ProtocolPeer other = ProtocolPeer.signedUp("Jon Nye")) {
            RenbeViaCommandWrapper accept = new RenbeViaCommandWrapper();
            // Another account accepts the same invitation first over the protocol, and Status 0 is
            // asserted so the link is already used when the app opens it.
            accept.CreateAcceptCommandJSONBody(other.userId, "4670003", peer.userId, "Ivy");
            assertEquals(0, other.request(accept).getInt("Status"));
        }
        app = startWithLink(used);
        AppHarness.waitForSignIn(app);
        run(1500); // a moment later, as a user would: the start's messages are in
        // The number of Notify commands so far; notified then looks only at the ones logged after
        // it.
        int before = server.notifyLog().size();
        shown(FriendNameController.class).findViewById(R.id.updateFriendNameButton).performClick();
        waitFor("refusal", 5000, () -> app.get().GetInvitationNotAccepted());
        // A further pause gives any accepted notice time to reach the server before the check that
        // none came.
        run(1500);
        assertFalse(notified("accepted your invitation", before));
        assertEquals(-1, app.get().GetServerPendingParticipantsList().HasParticipantById(peer.userId));
    }

    @Test
    public void linkWithEmptyParametersIsCorrupted() throws Exception {
        // The link carries sid, rid and s with no values; the test expects the corrupted-data
        // message for it.
        app = startWithLink(Uri.parse("http://localhost/invite?sid=&rid=&s="));
        waitFor("message", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(app.get().getString(R.string.dialogue_message_branch_data_corrupted),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    @Test
    public void renamesAndDeletesFriend() throws Exception {
        String userId = startFriendOf("Finn Ahl");
        app.get().findViewById(R.id.imageAddFriends).performClick();
        PhoneBookController book = shown(PhoneBookController.class);
        ListView friends = book.findViewById(R.id.scrollFriends);
        waitFor("friends tab", 15000, () -> friends.isShown() && texts(friends).contains("Finn Ahl"));

        // The friends list has one row; its settings icon opens the pop-up menu that choose reads.
        friends.getChildAt(0).findViewById(R.id.phoneBookFriendSettings).performClick();
        choose("Edit name");
        DialogChangeUserName rename = shown(DialogChangeUserName.class);
        ((TextView) rename.findViewById(R.id.editTextField)).setText("Finn");
        rename.findViewById(R.id.changeNameButton).performClick();
        // FriendName is read from the app user's side of the friendship.
        waitFor("SetFriendName", 5000, () -> "Finn".equals(server.friendship(userId, peer.userId).get("FriendName")));
        waitFor("renamed row", 5000, () -> texts(friends).contains("Finn") && !texts(friends).contains("Finn Ahl"));

        friends.getChildAt(0).findViewById(R.id.phoneBookFriendSettings).performClick();
        choose("Remove");
        shown(DeleteUserDialog.class).findViewById(R.id.buttonDeleteYes).performClick();
        // Removal takes both directions away: the app's side is waited for, then the peer's side
        // is checked.
        waitFor("Delete", 5000, () -> server.friendship(userId, peer.userId) == null);
        assertNull(server.friendship(peer.userId, userId));
        // Cancelling and reopening builds a fresh phone book, so the last check runs against the
        // list as reloaded.
        book.cancel();
        app.get().findViewById(R.id.imageAddFriends).performClick();
        ListView contacts = shown(PhoneBookController.class).findViewById(R.id.scrollContacts);
        waitFor("contacts tab", 15000, contacts::isShown);
        assertFalse(texts(shown(PhoneBookController.class).findViewById(R.id.scrollFriends)).contains("Finn"));
    }

    @Test
    public void blocksAndUnblocksOnlineFriend() throws Exception {
        String userId = startFriendOf("Gus Berg");
        waitFor("online row", 5000, () -> row(R.id.onlineServerParticipantsList, "Gus Berg") != null);
        // Kept for an identity check below: a different Participant object shows that the server's
        // answer to Block has been applied.
        Participant before = app.get().GetServerOnlineParticipantsList().GetParticipant("Gus Berg");

        row(R.id.onlineServerParticipantsList, "Gus Berg").findViewById(R.id.relativelayoutEye).performClick();
        // The eye icon sends Block; the wait ends when the server's Blocked field for the app's
        // side reads 255.
        waitFor("Block", 5000, () -> "255".equals(server.friendship(userId, peer.userId).get("Blocked")));
        // eyeShows compares the shown bitmap with the closed drawable scaled to the same size.
        waitFor("closed eye", 3000, () -> eyeShows("Gus Berg", R.drawable.closed));
        // The server's answer puts a new participant in the list; the menu is opened on its row once drawn, as after a user's pause.
        waitFor("Block answer", 5000, () -> app.get().GetServerOnlineParticipantsList().GetParticipant("Gus Berg") != null
                && app.get().GetServerOnlineParticipantsList().GetParticipant("Gus Berg") != before
                && row(R.id.onlineServerParticipantsList, "Gus Berg") != null);

        row(R.id.onlineServerParticipantsList, "Gus Berg").findViewById(R.id.relativelayoutDots).performClick();
        choose("Unblock");
        waitFor("Unblock", 5000, () -> "0".equals(server.friendship(userId, peer.userId).get("Blocked")));
        waitFor("open eye", 3000, () -> eyeShows("Gus Berg", R.drawable.open));

        row(R.id.onlineServerParticipantsList, "Gus Berg").findViewById(R.id.relativelayoutDots).performClick();
        choose("Send notification");
        // The positive button confirms the question before the notification is sent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Read from the app's strings, so the check follows whatever text the resources hold.
        String watch = app.get().getString(R.string.dialogue_message_btn_i_will_watch);
        waitFor("Notify", 5000, () -> notified(watch, 0));
    }

    @Test
    public void tapsOnTheRowOfAFriendWhoHasJustLeftDoNothing() throws Exception {
        startFriendOf("Kai Lind");
        waitFor("online row", 5000, () -> row(R.id.onlineServerParticipantsList, "Kai Lind") != null);
        View left = row(R.id.onlineServerParticipantsList, "Kai Lind");
        // Closing the peer's session makes the server report the friend gone.
        peer.close();
        // the server's news is in, the list not drawn again yet: the user taps the row still on screen
        for (int t = 0; t < 5000 && app.get().GetServerOnlineParticipantsList().GetParticipant("Kai Lind") != null; t += 50) {
            Thread.sleep(50);
        }
        left.findViewById(R.id.relativelayoutEye).performClick();
        left.findViewById(R.id.imageViewParticipantBlocked).performClick();
        left.performClick();
        // None of the three taps may open the picture viewer for the participant who has left.
        assertNull(app.get().GetViewPictureController());
    }

    @Test
    public void notifiesOfflineFriendAndKeepsThemPending() throws Exception {
        startFriendOf("Hal Cole");
        MainActivity activity = app.get();
        waitFor("online", 5000, () -> rowNames(R.id.onlineServerParticipantsList).contains("Hal Cole"));
        // Closing the peer takes the friend offline, and the wait below ends once the row leaves
        // the online list.
        peer.close();
        waitFor("offline", 5000, () -> !rowNames(R.id.onlineServerParticipantsList).contains("Hal Cole"));

        activity.findViewById(R.id.imageAddFriends).performClick();
        PhoneBookController book = shown(PhoneBookController.class);
        ListView friends = book.findViewById(R.id.scrollFriends);
        waitFor("friends tab", 15000, () -> friends.isShown() && texts(friends).contains("Hal Cole"));
        int before = server.notifyLog().size();
        // Ticking the only friend row and pressing the same send button notifies the friend
        // instead of sending an SMS.
        friends.getChildAt(0).findViewById(R.id.checkBoxItemFriend).performClick();
        book.findViewById(R.id.sendSMS).performClick();
        waitFor("Notify", 5000, () -> notified("Eva Lund: wants to show you pictures", before));
        waitFor("pending row", 5000, () -> rowNames(R.id.blockedServerParticipantsList).contains("Hal Cole"));
        // The pending prefs text must hold the peer's user id.
        assertTrue(activity.GetPrefs().GetPendingUsers().contains(peer.userId));
        // With no further input, the app sends a second Notify with a different message within 12
        // seconds.
        waitFor("background Notify", 12000, () -> notified("Eva Lund: is waiting for you", before));

        // The restart checks that the pending friend is restored from storage and shown again.
        AppHarness.stopApp(app);
        app = AppHarness.startSignedIn();
        waitFor("restored row", 5000, () -> rowNames(R.id.blockedServerParticipantsList).contains("Hal Cole"));
        int restored = server.notifyLog().size();
        row(R.id.blockedServerParticipantsList, "Hal Cole").findViewById(R.id.relativelayoutDots).performClick();
        choose("Send invitation");
        // The message is matched without the sender's name in front, since endsWith ignores any
        // prefix.
        waitFor("invitation", 5000, () -> notified("wants to show you pictures", restored));

        row(R.id.blockedServerParticipantsList, "Hal Cole").findViewById(R.id.relativelayoutDots).performClick();
        choose("Remove from pending list");
        waitFor("row removed", 3000, () -> !rowNames(R.id.blockedServerParticipantsList).contains("Hal Cole"));
        // Removing the row must also take the peer's id out of the stored pending users.
        assertFalse(app.get().GetPrefs().GetPendingUsers().contains(peer.userId));
    }

    @After
    public void stopApp() throws Exception {
        // Both checks let a test leave either field unset.
        if (app != null) {
            AppHarness.stopApp(app);
        }
        if (peer != null) {
            peer.close();
        }
    }

    /** The peer's invitation as its SMS link carries it: its id, its name, the temporary id of the invited phone. */
    private Uri invitation(String tempId) throws Exception {
        // The peer sends a real Invite under tempId, so the server knows the invitation before the
        // app sees the link.
        RenbeViaCommandWrapper invite = new RenbeViaCommandWrapper();
        invite.CreateInviteCommandJSONBody(peer.userId, tempId, "Eva Lund");
        peer.request(invite);
        // appendQueryParameter encodes each value, so a screen name with a space survives the
        // round trip through Uri.
        return Uri.parse("http://localhost/invite").buildUpon().appendQueryParameter("sid", peer.userId)
                .appendQueryParameter("s", server.user(peer.userId).get("ScreenName"))
                .appendQueryParameter("rid", tempId).build();
    }

    private static ActivityController<MainActivity> startWithLink(Uri link) throws Exception {
        // Only called for what it sets up; its result is not kept here.
        server();
        AppHarness.prepareDevice();
        // The link is the launching VIEW intent; unlike startSignedIn, nothing waits for sign-in,
        // so callers wait themselves.
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
    }

    /** Starts the app with the invitation link of a new peer and accepts it; returns the app's user id. */
    private String startFriendOf(String name) throws Exception {
        peer = ProtocolPeer.signedUp(name);
        app = startWithLink(invitation("4670002"));
        AppHarness.waitForSignIn(app);
        // The naming dialog is confirmed unchanged, so the friend keeps the screen name given to
        // ProtocolPeer.signedUp.
        shown(FriendNameController.class).findViewById(R.id.updateFriendNameButton).performClick();
        String userId = app.get().GetPrefs().GetLocalUserID();
        waitFor("friends", 5000, () -> server.friendship(userId, peer.userId) != null);
        return userId;
    }

    /** Whether the server got a Notify for the peer with the message, after the given number of Notify commands. */
    private boolean notified(String message, int after) {
        List<Map<String, String>> log = server.notifyLog();
        // subList skips entries logged before the earlier count; an after larger than the log size
        // throws IndexOutOfBoundsException.
        for (Map<String, String> n : log.subList(after, log.size())) {
            // Only Notify commands sent to this test's peer count.
            if (peer.userId.equals(n.get("FriendID")) && n.get("Message").endsWith(message)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the friend's row shows the given picture in its eye. */
    private boolean eyeShows(String name, int drawable) {
        View row = row(R.id.onlineServerParticipantsList, name);
        if (row == null) {
            return false;
        }
        // The eye's image is cast to BitmapDrawable to reach its pixels.
        Bitmap shown = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imageViewParticipantBlocked)).getDrawable()).getBitmap();
        // The resource is decoded and scaled to the shown bitmap's size without filtering, so
        // sameAs compares the two pixel for pixel.
        Bitmap expected = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(app.get().getResources(), drawable),
                shown.getWidth(), shown.getHeight(), false);
        return shown.sameAs(expected);
    }

    /**
     * Searches for the text, ticks the one row left, clears the search and checks that the tick stands on
     * the second row (the searched one), not the first; then ticks the first row.
     */
    private static void tickThroughSearch(ListView list, TextView search, String text, int checkBox) {
        shadowOf(Looper.getMainLooper()).idle(); // the list's last refresh is in before the user types
        search.setText(text);
        // Only one item may remain on screen before it is ticked at position 0.
        waitFor("search", 2000, () -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        search.setText("");
        waitFor("search cleared", 2000, () -> list.getChildCount() == 2);
        // With the search cleared, the searched item sits at row 1; a tick on row 0 would mean the
        // tick followed the position instead of the item.
        assertFalse(((CheckBox) list.getChildAt(0).findViewById(checkBox)).isChecked());
        assertTrue(((CheckBox) list.getChildAt(1).findViewById(checkBox)).isChecked());
        // Ticking row 0 leaves both items ticked for the caller's checks.
        list.performItemClick(list.getChildAt(0), 0, 0);
    }

    /** The phone's SMS service reports the result of the n-th SMS of an invitation, as it does through the app's PendingIntent. */
    private static void smsResult(int n, int code) throws Exception {
        // FLAG_NO_CREATE finds only a PendingIntent the app already made with action sms_sent plus
        // the index and request code 0; it creates none.
        PendingIntent sent = PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), 0, new Intent("sms_sent" + n),
                PendingIntent.FLAG_NO_CREATE);
        // The code becomes the broadcast's result code, as a result from the SMS service would.
        sent.send(RuntimeEnvironment.getApplication(), code, null);
    }

    /** Picks the item with the given title in the pop-up menu on screen. */
    private static void choose(String title) {
        // Gives the menu time to appear before the windows are searched.
        run(200);
        // A pop-up menu is a separate window outside the activity's view tree, so the window roots
        // are read from WindowManagerGlobal's private mViews field.
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        // Roots are searched from last to first, so the most recently added window is tried first.
        for (int i = roots.size() - 1; i >= 0; i--) {
            for (View v : views(roots.get(i), x -> x instanceof ListView)) {
                ListAdapter items = ((ListView) v).getAdapter();
                for (int p = 0; items != null && p < items.getCount(); p++) {
                    // String.valueOf compares each item's text form with the title.
                    if (title.equals(String.valueOf(items.getItem(p)))) {
                        ((ListView) v).performItemClick(null, p, items.getItemId(p));
                        run(200);
                        return;
                    }
                }
            }
        }
        // Reached only when no ListView in any window has an item with the title.
        fail("no menu item " + title);
    }

    /** The showing dialog of the given class; waits for it. */
    private static <T extends Dialog> T shown(Class<T> type) {
        List<T> found = new ArrayList<>();
        // Allows up to 20 seconds for dialogs that open after background work; if several match,
        // the first one found is returned.
        waitFor(type.getSimpleName(), 20000, () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (type.isInstance(d) && d.isShowing()) {
                    found.add(type.cast(d));
                    return true;
                }
            }
            return false;
        });
        return found.get(0);
    }

    private View row(int list, String name) {
        for (View r : views(app.get().findViewById(list), v -> v.getId() == R.id.participantName)) {
            if (name.equals(((TextView) r).getText().toString())) {
                // The name view's grandparent is taken as the whole row, so the row's buttons can
                // be found from it; this follows the row layout's nesting.
                return (View) r.getParent().getParent();
            }
        }
        return null;
    }

    private List<String> rowNames(int list) {
        List<String> names = new ArrayList<>();
        views(app.get().findViewById(list), v -> v.getId() == R.id.participantName)
                .forEach(v -> names.add(((TextView) v).getText().toString()));
        return names;
    }

    private static List<String> texts(View root) {
        List<String> all = new ArrayList<>();
        views(root, v -> v instanceof TextView).forEach(v -> all.add(((TextView) v).getText().toString()));
        return all;
    }

    /**
     * Depth-first and pre-order: a matching view comes before its descendants, and a null root
     * gives an empty list.
     */
    private static List<View> views(View root, Predicate<View> matches) {
        List<View> all = new ArrayList<>();
        if (root != null && matches.test(root)) {
            all.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                all.addAll(views(((ViewGroup) root).getChildAt(i), matches));
            }
        }
        return all;
    }
}

package com.renbevia.android;

import static com.renbevia.android.AppHarness.run;
import static com.renbevia.android.AppHarness.waitFor;
import static com.renbevia.android.ShowFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.renbevia.android.shared.RenbeViaCommandWrapper;
import com.renbevia.android.ui.ChatDialog;
import com.renbevia.android.ui.CustomInfoDialog;
import com.renbevia.android.ui.ListPicturesController;
import com.renbevia.android.ui.PSInfiniteScrollView;
import com.renbevia.android.ui.SendPicturesController;
import com.renbevia.android.ui.ZoomSendImageDialog;
import java.nio.file.Files;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import standin.RenbeViaServer;

/** Presenting pictures: the presenter screen, its strip, zoom, chat, watchers let in, and a show restored after a pause. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PresentTest {

    private RenbeViaServer server;
    private ProtocolPeer bob;
    private ActivityController<MainActivity> app;
    private MainActivity main;

    /** The app signed in with its friend Bob online, a red and a newer blue picture in its Camera album. */
    private void start() throws Exception {
        server = AppHarness.server();
        bob = friendOfApp("Me", "Bob");
        cameraPicture("red.jpg", Color.RED, 60);
        cameraPicture("blue.jpg", Color.BLUE, 0);
        app = AppHarness.startSignedIn();
        main = app.get();
        waitFor("Bob online", 20000, () -> main.GetServerOnlineParticipantsList().GetListLength() == 1);
        row(main.getWindow().getDecorView(), "Camera").performClick();
        waitFor("album grid", 5000, () -> ShadowDialog.getLatestDialog() instanceof ListPicturesController);
        run(1000);
    }

    /** Select all → Send; returns the presenter screen once the first picture is on the server. */
    private SendPicturesController send() {
        ListPicturesController.selectMaxButton.performClick();
        ListPicturesController.sendImagesButton.performClick();
        waitFor("presenter screen", 20000, () -> main.GetSendPicturesController() != null);
        waitFor("first picture on the server", 30000, () -> server.slot(appId, 0) != null);
        return main.GetSendPicturesController();
    }

    @After
    public void stop() throws Exception {
        // the album closes, as leaving it does
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ListPicturesController && d.isShowing()) {
                d.dismiss();
            }
        }
        if (app != null) {
            AppHarness.stopApp(app);
        }
        bob.close();
    }

    private static byte[] bytes(java.io.File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (java.io.IOException e) {
            return null;
        }
    }

    @Test
    public void presentsPicturesToFriends() throws Exception {
        start();
        SendPicturesController presenter = send();
        await(bob, m -> appId.equals(m.optString("FriendID")) && m.optInt("Status") == 33, 10000);
        assertArrayEquals(bytes(main.GetSlot1()), server.slot(appId, 0));
        int first = centre(BitmapFactory.decodeByteArray(server.slot(appId, 0), 0, server.slot(appId, 0).length));
        ImageView big = presenter.findViewById(R.id.maximizedPicture);
        waitFor("first picture shown", 5000, () -> shows(big, first));

        // a tap on the strip's right item centres the next picture: written to the next slot and sent
        PSInfiniteScrollView strip = find(presenter.getWindow().getDecorView(), PSInfiniteScrollView.class);
        touch(strip, strip.getWidth() - 10, strip.getWidth() - 10, strip.getHeight() / 2f);
        waitFor("next picture on the server", 30000, () -> server.slot(appId, 1) != null);
        assertArrayEquals(bytes(main.GetSlot2()), server.slot(appId, 1));
        int next = centre(BitmapFactory.decodeByteArray(server.slot(appId, 1), 0, server.slot(appId, 1).length));
        assertNotEquals(Color.red(first) > 128, Color.red(next) > 128);
        waitFor("next picture shown", 5000, () -> shows(big, next) && !shows(big, first));

        // zoom: a tap on the big picture shows it larger
        touch(big, big.getWidth() / 2f, big.getWidth() / 2f, big.getHeight() / 2f);
        waitFor("zoom dialog", 5000, () -> ShadowDialog.getLatestDialog() instanceof ZoomSendImageDialog);
        ImageView zoomed = ShadowDialog.getLatestDialog().findViewById(R.id.imageToZoom);
        run(200);
        assertTrue(shows(zoomed, next));
        assertTrue(drawnHeight(zoomed) > drawnHeight(big) * 1.5f);
        ShadowDialog.getLatestDialog().dismiss();

        // Back → confirm → ShowStop
        presenter.onBackPressed();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.dialogue_message_participants_watching), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(bob, m -> appId.equals(m.optString("FriendID")) && m.optInt("Status") == 10, 15000);
        assertFalse(presenter.isShowing());
        // the presenter's picture thread ends with it
        Thread pictures = ReflectionHelpers.getField(presenter, "pictureUpdaterThread");
        waitFor("the picture thread ended", 5000, () -> !pictures.isAlive());
    }

    @Test
    public void picturesChosenAfterTheConnectionDropsStillBecomeCurrent() throws Exception {
        cameraPicture("green.jpg", Color.GREEN, 30);
        start();
        SendPicturesController presenter = send();
        PSInfiniteScrollView strip = find(presenter.getWindow().getDecorView(), PSInfiniteScrollView.class);
        ImageView big = presenter.findViewById(R.id.maximizedPicture);
        server.drop(appId);
        waitFor("signed out", 10000, () -> !main.IsUserLogged());
        // the user centres the next picture, and the next two: each becomes the current one, which the LAN and the
        // Apple TV get (three, as the app may sign in again meanwhile and then put the one it shows in that slot itself)
        for (int i = 0; i < 3; i++) {
            int last = centre(shown(big));
            touch(strip, strip.getWidth() - 10, strip.getWidth() - 10, strip.getHeight() / 2f);
            waitFor("the next picture shown", 5000, () -> !near(centre(shown(big)), last));
            int chosen = centre(shown(big));
            waitFor("the picture current", 15000, () -> {
                Bitmap current = BitmapFactory.decodeFile(main.GetCurrentFileSlot().getPath());
                return current != null && near(centre(current), chosen);
            });
        }
        // and the presenter still counts its watchers
        Thread watchers = ReflectionHelpers.getField(presenter, "countingWatchersThread");
        assertTrue(watchers.isAlive());
    }

    @Test
    public void letsAWatcherInAndChats() throws Exception {
        start();
        SendPicturesController presenter = send();
        RenbeViaCommandWrapper watch = new RenbeViaCommandWrapper();
        watch.CreateWatchStartCommandJSONBody(bob.userId, appId);
        bob.send(watch);
        // Bob was online before the show began, so the app lets him in at once
        JSONObject granted = await(bob, m -> "AccessGranted".equals(m.optString("Command")), 15000);
        assertEquals(appId, granted.getString("UserID"));
        int slot = await(bob, m -> "Display".equals(m.optString("Command")), 5000).getInt("Buffer");
        try (ProtocolPeer pictures = new ProtocolPeer(server.nodePort())) {
            RenbeViaCommandWrapper get = new RenbeViaCommandWrapper();
            get.CreateGetBufferCommandJSONBody(bob.userId, appId, slot);
            pictures.send(get);
            assertArrayEquals(server.slot(appId, slot), pictures.awaitPicture(10000).data);
        }
        assertEquals(1, main.GetServerController().GetServerWatchingParticipantsList().GetListLength());

        // chat: the balloon opens the chat, and what is sent there reaches the watcher
        TextView balloon = presenter.findViewById(R.id.messageToShow);
        balloon.performClick();
        Dialog chat = ShadowDialog.getLatestDialog();
        assertTrue(chat instanceof ChatDialog);
        ((EditText) chat.findViewById(R.id.bubbleChatText)).setText("Hello Bob");
        chat.findViewById(R.id.bubbleButtonSend).performClick();
        assertEquals(appId, await(bob, m -> "Hello Bob".equals(m.optString("Message")), 10000).getString("UserID"));
        chat.dismiss();

        // a like from the watcher shows in the presenter's balloon
        RenbeViaCommandWrapper like = new RenbeViaCommandWrapper();
        like.CreateChatCommandJSONBody(bob.userId, main.getString(R.string.like_picture_message));
        bob.send(like);
        waitFor("like shown", 10000, () -> ("Bob: " + main.getString(R.string.like_picture_message)).equals(balloon.getText().toString()));
    }

    @Test
    public void asksForAPictureThenOffersToInviteWhenNobodyIsOnline() throws Exception {
        start();
        ListPicturesController.sendImagesButton.performClick();
        AlertDialog missing = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.dialogue_message_selection_missing), shadowOf(missing).getMessage().toString());
        missing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNull(main.GetSendPicturesController());

        bob.close();
        waitFor("Bob offline", 20000, () -> main.GetServerOnlineParticipantsList().GetListLength() == 0);
        ListPicturesController.selectMaxButton.performClick();
        ListPicturesController.sendImagesButton.performClick();
        waitFor("invite offer", 5000, () -> ShadowDialog.getLatestDialog() instanceof CustomInfoDialog);
        assertNull(main.GetSendPicturesController());
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonContinue).performClick();
        waitFor("presenter screen", 20000, () -> main.GetSendPicturesController() != null);
        waitFor("showing", 20000, () -> "33".equals(server.user(appId).get("Status")));
    }

    @Test
    public void restoresTheShowWhenTheAppComesBack() throws Exception {
        start();
        send();
        await(bob, m -> appId.equals(m.optString("FriendID")) && m.optInt("Status") == 33, 10000);
        int slot = main.GetCurrentSlot();
        app.pause();
        assertTrue("the pause closes the server connection", main.GetServerController().GetSocket().isClosed());
        await(bob, m -> appId.equals(m.optString("FriendID")) && m.optInt("Status") == 0, 20000);
        // meanwhile another picture lands in the app's slot on the server
        try (ProtocolPeer other = new ProtocolPeer(server.nodePort())) {
            RenbeViaCommandWrapper signIn = new RenbeViaCommandWrapper();
            signIn.CreateSignInCommandJSONBody(appId, "", server.user(appId).get("UserPassword"), "");
            other.userId = appId;
            other.request(signIn);
            other.showPicture(jpeg(Color.GREEN), slot);
        }
        waitFor("signed out again", 10000, () -> "0".equals(server.user(appId).get("Status")));

        // onResume schedules the sign-in and the restore 2.5 s ahead, one after the other. The sign-in thread gives the
        // UI thread half a second to open the new connection (else it signs in on the connection the pause closed),
        // while the UI thread first shows the restore's progress dialog: a phone does that in milliseconds, Robolectric
        // takes longer. So the UI thread runs the sign-in's task, waits until that thread has asked it for the
        // connection, and carries on.
        long due = SystemClock.uptimeMillis() + 2500;
        app.resume();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (SystemClock.uptimeMillis() < due && !looper.getNextScheduledTaskTime().isZero()) {
            looper.runOneTask();
        }
        for (int i = 0; i < 50 && "".equals(main.GetPrefs().GetSVCDDAddress()); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(50);
        waitFor("restoring", 20000, () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        await(bob, m -> appId.equals(m.optString("FriendID")) && m.optInt("Status") == 33, 40000);
        waitFor("picture sent again", 20000, () -> Arrays.equals(bytes(main.GetCurrentFileSlot()), server.slot(appId, slot)));
    }
}

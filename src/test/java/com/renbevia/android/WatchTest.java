/*
 * Drives MainActivity under Robolectric, with native graphics so pictures decode to real pixels,
 * against the server from AppHarness and a second protocol client acting as the friend Bob.
 * start() makes Me and Bob friends, launches the app signed in and waits until its online list
 * holds Bob. watchBob() has Bob start a show and send a red picture, taps his row and checks that
 * Bob receives WatchStart with the app's id. Bob's AllowWatch or DisallowWatch answer then decides
 * what the viewer shows. The channel test adds its channel before signing in, then swipes for the
 * next picture and drops the picture connection.
 */
package com.renbevia.android;

import static com.renbevia.android.AppHarness.waitFor;
import static com.renbevia.android.ShowFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import com.renbevia.android.server.TCPPictureRetrievalController;
import com.renbevia.android.shared.RenbeViaCommandWrapper;
import com.renbevia.android.ui.ImageZoomableViewer;
import com.renbevia.android.ui.ViewPictureController;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.RenbeViaServer;

/** Watching: a friend's show (let in or refused) and a channel's pictures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchTest {

    private RenbeViaServer server;
    private ProtocolPeer bob;
    private ActivityController<MainActivity> app;
    private MainActivity main;

    /** The app signed in with its friend Bob online. */
    private void start() throws Exception {
        server = AppHarness.server();
        bob = friendOfApp("Me", "Bob");
        app = AppHarness.startSignedIn();
        main = app.get();
        // Bob is the only friend made, so a list length of 1 means he is online; waitFor polls for
        // up to 20 s.
        waitFor("Bob online", 20000, () -> main.GetServerOnlineParticipantsList().GetListLength() == 1);
    }

    private View decor() {
        return main.getWindow().getDecorView();
    }

    /** Bob shows a red picture; the app taps his row in the showing list and asks him to watch. */
    private ViewPictureController watchBob() throws Exception {
        RenbeViaCommandWrapper show = new RenbeViaCommandWrapper();
        show.CreateShowStartCommandJSONBody(bob.userId);
        bob.request(show);
        bob.showPicture(jpeg(Color.RED), 0);
        View showing = main.findViewById(R.id.showingServerParticipantsList);
        waitFor("Bob showing", 20000, () -> row(showing, "Bob") != null);
        // row() is called again because the lambda above does not keep its result; it climbs from
        // the text view to the first ancestor with a click listener.
        row(showing, "Bob").performClick();
        // ShowFixture.await tries Bob's queue for 100 ms and then runs the app's looper for 100
        // ms, so the app can still send while the test waits.
        assertEquals(appId, await(bob, m -> "WatchStart".equals(m.optString("Command")), 15000).getString("UserID"));
        return main.GetViewPictureController();
    }

    private RenbeViaCommandWrapper answer(boolean allow) {
        RenbeViaCommandWrapper answer = new RenbeViaCommandWrapper();
        if (allow) {
            // Bob, the shower, comes first and the app, the viewer, second; the same order is used
            // for a refusal.
            answer.CreateAllowWatchCommandJSONBody(bob.userId, appId);
        } else {
            answer.CreateDisallowWatchCommandJSONBody(bob.userId, appId);
        }
        return answer;
    }

    @After
    public void stop() throws Exception {
        // app is still null when start() fails before startSignedIn, so stopApp is only called for
        // an app that was started.
        if (app != null) {
            AppHarness.stopApp(app);
        }
        bob.close();
    }

    @Test
    public void watchesAFriendsShow() throws Exception {
        start();
        ViewPictureController viewer = watchBob();
        bob.request(answer(true));
        // shows() needs a 30 x 40 bitmap whose centre is within 90 summed RGB steps of the colour,
        // so a placeholder image never counts as Bob's picture.
        waitFor("Bob's picture", 30000, () -> shows(viewer.showingView, Color.RED));
        bob.showPicture(jpeg(Color.BLUE), 1);
        waitFor("Bob's next picture", 30000, () -> shows(viewer.showingView, Color.BLUE));

        // Back → confirm → WatchStop, and the picture connection is closed
        TCPPictureRetrievalController pictures = main.GetPictureController();
        // Back does not leave the viewer at once; it opens a confirmation dialog, and only its
        // positive button sends WatchStop.
        viewer.onBackPressed();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.viewer_stop_watching_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(appId, await(bob, m -> "WatchStop".equals(m.optString("Command")), 15000).getString("UserID"));
        assertFalse(viewer.isShowing());
        // Polled for up to 5 s, because the socket may close after the dialog's click returns.
        waitFor("the picture connection closed", 5000, () -> pictures.GetSocket().isClosed());
    }

    @Test
    public void showsWhenAFriendRefuses() throws Exception {
        start();
        ViewPictureController viewer = watchBob();
        bob.request(answer(false));
        Bitmap notPermitted = BitmapFactory.decodeResource(main.getResources(), R.drawable.message_you_are_not_permitted_to_watch);
        // shown() gives null for a drawable that is not a BitmapDrawable, so it is checked before
        // sameAs compares pixels with the decoded resource.
        waitFor("not permitted", 20000, () -> shown(viewer.showingView) != null && notPermitted.sameAs(shown(viewer.showingView)));
        assertFalse(main.GetWatchingRight());
    }

    @Test
    public void watchesAChannel() throws Exception {
        // start() calls AppHarness.server() again, so the channel added here must still be on the
        // server it returns.
        server = AppHarness.server();
        server.addChannel("Nature Channel", jpeg(Color.RED), jpeg(Color.BLUE));
        start();
        waitFor("channel listed", 20000, () -> row(decor(), "Nature Channel") != null);
        row(decor(), "Nature Channel").performClick();
        waitFor("viewer", 10000, () -> main.GetViewPictureController() != null);
        ImageZoomableViewer picture = main.GetViewPictureController().showingView;
        waitFor("channel's first picture", 30000, () -> shows(picture, Color.RED));
        // a swipe to the left asks for the channel's next picture
        touch(picture, picture.getWidth() * 0.8f, picture.getWidth() * 0.2f, picture.getHeight() / 2f);
        waitFor("channel's next picture", 30000, () -> shows(picture, Color.BLUE));
        // the picture server closes the connection: the app closes its end and stops reading
        TCPPictureRetrievalController pictures = main.GetPictureController();
        server.dropPictureConnections();
        // Both must hold: the socket is closed, and the controller's keep-running flag is cleared
        // so it stops reading.
        waitFor("the picture connection closed", 5000, () -> pictures.GetSocket().isClosed() && !pictures.GetKeepRunning());
    }
}

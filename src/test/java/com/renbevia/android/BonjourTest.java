/*
 * Drives MainActivity's LAN features against a second phone simulated on 127.0.0.2. This test's
 * JmDNS advertises nearby users, and plain sockets wrapped in ProtocolPeer play the presenter or
 * watcher side of the app's TCP protocol. Each test begins with startOnLan, which gives the app a
 * Wi-Fi address and waits for its sign-in and its own service before it creates the nearby JmDNS.
 * stop closes that JmDNS and then the app. The helpers poll the screen and the peers while
 * AppHarness.run keeps the main looper moving, so changes the app posts there become visible.
 */
package com.renbevia.android;

import static com.renbevia.android.AppHarness.run;
import static com.renbevia.android.ShowFixture.find;
import static com.renbevia.android.ShowFixture.withText;
import static com.renbevia.android.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.renbevia.android.shared.RenbeViaCommandWrapper;
import com.renbevia.android.shared.RenbeViaTCPClient;
import com.renbevia.android.ui.ListPicturesController;
import com.renbevia.android.ui.PSInfiniteScrollView;
import com.renbevia.android.ui.ViewPictureController;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Nearby users on the LAN. The app's Wi-Fi address is 127.0.0.1; the nearby phone is this test's own JmDNS and sockets
 * on 127.0.0.2, which must be an address of the loopback interface ({@code ip addr add 127.0.0.2/8 dev lo}).
 */
@RunWith(RobolectricTestRunner.class)
public class BonjourTest {

    /**
     * The service type under which the nearby phone advertises, and under which the first test
     * looks up the app's own service.
     */
    private static final String TYPE = "_renbeVia._tcp.local.";
    private static final String NEARBY_IP = "127.0.0.2";
    /**
     * Fixed user ids for the two simulated nearby users, used as FriendID in their advertisements
     * and commands.
     */
    private static final String ANN = "0123456789abcdef0123456789abcdef";
    private static final String BEN = "fedcba9876543210fedcba9876543210";

    /**
     * Set by startOnLan and read by the helpers that inspect the screen; stop hands it to stopApp.
     */
    private ActivityController<MainActivity> app;
    /**
     * This stays null until startOnLan reaches the LAN step, which is why stop checks it before
     * closing.
     */
    private JmDNS nearby;

    /** The app signed in on a Wi-Fi network; the nearby phone joins the LAN once the app is on it. */
    private MainActivity startOnLan() throws Exception {
        // Fails at once with the setup command when the address is not on the loopback interface,
        // instead of timing out later inside JmDNS.
        assertNotNull("127.0.0.2 must be an address of lo: ip addr add 127.0.0.2/8 dev lo",
                NetworkInterface.getByInetAddress(InetAddress.getByName(NEARBY_IP)));
        app = AppHarness.startApp();
        // The connection info is set after startApp because the WifiManager is taken from the
        // started activity.
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.get().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        waitFor("sign-in", 20000, () -> app.get().IsUserLogged());
        // The nearby JmDNS is created only after this, so it joins a LAN on which the app's
        // service is already registered.
        waitFor("the app on the LAN", 10000, () -> app.get().GetBonjourSessionInstance().GetServiceInfo() != null);
        nearby = JmDNS.create(InetAddress.getByName(NEARBY_IP), "nearby");
        return app.get();
    }

    @After
    public void stop() throws Exception {
        if (nearby != null) {
            nearby.close();
        }
        AppHarness.stopApp(app);
    }

    /** The nearby phone advertises a user as BonjourService does: the friend info in the text, the name in Base64. */
    private void advertise(String id, String name, int status, int port) throws Exception {
        // For example, "Nearby Ann" has 10 bytes and 10 mod 3 = 1, so its Base64 is 16 characters
        // ending in "==". The padding is then 2, and the advertised name is the first 14
        // characters followed by "2".
        String base64 = Base64.getEncoder().encodeToString(name.getBytes(StandardCharsets.UTF_8));
        int padding = base64.length() - base64.replace("=", "").length();
        RenbeViaCommandWrapper info = new RenbeViaCommandWrapper();
        // Only the id, the encoded name and the status matter to these tests; the remaining
        // arguments are left at 0 and empty.
        info.CreateFriendInfoCommandJSONBody(id, base64.replace("=", "") + padding, 0, status, "", "");
        // The text record carries the command JSON under the key json, after a leading space. This
        // is the same shape the first test reads back from the app's service by cutting at the
        // first '{'.
        nearby.registerService(ServiceInfo.create(TYPE, name, port, " {\"json\":" + info.GetTextCommandAsString() + "}"));
    }

    /** The row showing the named user in one of the participant lists, or null. */
    private View row(int listId, String name) {
        ViewGroup list = app.get().findViewById(listId);
        // The list view holds its rows inside one child group, so a list view without a child yet
        // means no rows.
        ViewGroup rows = list.getChildCount() == 0 ? null : (ViewGroup) list.getChildAt(0);
        for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.participantName);
            // A row without a participantName view is skipped; contentEquals compares directly
            // with the CharSequence that getText returns.
            if (text != null && name.contentEquals(text.getText())) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    private View waitForRow(int listId, String name) {
        // The row is looked up again after the wait because the lambda cannot hand out what it
        // found.
        waitFor(name + " in the list", 20000, () -> row(listId, name) != null);
        return row(listId, name);
    }

    /** Picks the item with the given title in the pop-up menu on screen. */
    private void choose(int title) {
        // Gives the pop-up time to be attached before it is searched.
        run(200);
        // Pop-up menus live in their own windows, outside the activity's view tree, so each root
        // view registered with WindowManagerGlobal is searched for a ListView.
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (View root : roots) {
            ListView list = find(root, ListView.class);
            for (int i = 0; list != null && i < list.getCount(); i++) {
                // Items are matched by the text of the title string resource, compared with each
                // item's string form.
                if (app.get().getString(title).equals(String.valueOf(list.getItemAtPosition(i)))) {
                    // A click by position with no item view is enough to reach the list's
                    // item-click listener.
                    list.performItemClick(null, i, list.getItemIdAtPosition(i));
                    return;
                }
            }
        }
        throw new AssertionError("no menu item " + app.get().getString(title));
    }

    /**
     * Builds a solid-colour JPEG. Different colours give different bytes, which the presenting
     * test relies on to tell two pictures apart.
     */
    private static byte[] picture(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return jpeg.toByteArray();
    }

    /** The peer's next message that matches, while the app's looper keeps running. */
    private static JSONObject await(ProtocolPeer peer, Predicate<JSONObject> matches, long millis) throws Exception {
        // Each round waits 100 ms on the peer and then runs the looper for 100 ms, hence the step
        // of 200; with 10000 ms that makes 50 rounds. An AssertionError from peer.await is treated
        // as no message yet.
        for (long t = 0; t < millis; t += 200) {
            try {
                return peer.await(matches, 100);
            } catch (AssertionError e) {
                run(100);
            }
        }
        throw new AssertionError("no matching message for the peer");
    }

    /**
     * Polls in the same way as await, but for the peer's next picture instead of a JSON message.
     */
    private static ProtocolPeer.Picture awaitPicture(ProtocolPeer peer, long millis) throws Exception {
        for (long t = 0; t < millis; t += 200) {
            try {
                return peer.awaitPicture(100);
            } catch (AssertionError e) {
                run(100);
            }
        }
        throw new AssertionError("no picture for the peer");
    }

    @Test
    public void advertisesItsUserAndListsNearbyUsers() throws Exception {
        startOnLan();
        // Status 10 puts a user in the online list and 33 in the showing list, as the assertions
        // below check.
        advertise(ANN, "Nearby Ann", 10, 3516);
        waitForRow(R.id.onlineBonjourParticipantsList, "Nearby Ann");
        advertise(BEN, "Nearby Ben", 33, 3517);
        waitForRow(R.id.showingBonjourParticipantsList, "Nearby Ben");
        assertNull(row(R.id.onlineBonjourParticipantsList, "Nearby Ben"));

        // Withdrawing the nearby phone's services must take both users out of their lists.
        nearby.unregisterAllServices();
        waitFor("both gone", 20000, () -> row(R.id.onlineBonjourParticipantsList, "Nearby Ann") == null
                && row(R.id.showingBonjourParticipantsList, "Nearby Ben") == null);

        // what another phone finds on the LAN: the app's user, online
        String me = app.get().GetPrefs().GetLocalUserID();
        // A second JmDNS on the nearby address acts as another phone browsing for the app.
        JmDNS browser = JmDNS.create(InetAddress.getByName(NEARBY_IP), "browser");
        try {
            // the service's text may come after its name: ask until it is there
            String[] text = {""};
            waitFor("the app's service text", 20000, () -> {
                // The app's service is looked up under its user id as the service name, allowing 1
                // s for each try.
                ServiceInfo service = browser.getServiceInfo(TYPE, me, 1000);
                text[0] = service == null ? "" : new String(service.getTextBytes(), StandardCharsets.UTF_8);
                return text[0].contains("{");
            });
            JSONObject info = new JSONObject(text[0].substring(text[0].indexOf('{'))).getJSONObject("json");
            assertEquals(me, info.getString("FriendID"));
            // Status 10 is the same online status used for Ann above.
            assertEquals("10", info.getString("Status"));
        } finally {
            browser.close();
        }
    }

    @Test
    public void listsANearbyUserWhoseNameHasNoPadding() throws Exception {
        startOnLan();
        advertise(ANN, "Ana Lu", 10, 3516); // advertised QW5hIEx10: Base64 without padding, then its count 0
        waitForRow(R.id.onlineBonjourParticipantsList, "Ana Lu");
    }

    /** Taps Nearby Ben in the showing list and returns the app's connection to his show. */
    private Socket tapToWatch(ServerSocket show) throws Exception {
        // accept blocks until the app connects, so it is started on another thread before the tap.
        CompletableFuture<Socket> connection = CompletableFuture.supplyAsync(() -> {
            try {
                return show.accept();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        waitForRow(R.id.showingBonjourParticipantsList, "Nearby Ben").performClick();
        // Polling isDone keeps the looper running while the app opens its connection.
        waitFor("the app's connection", 10000, connection::isDone);
        return connection.get();
    }

    @Test
    public void watchesANearbyShow() throws Exception {
        MainActivity activity = startOnLan();
        String me = activity.GetPrefs().GetLocalUserID();
        // Port 0 lets the system pick a free port, which Ben then advertises; a backlog of 1
        // covers the single connection.
        try (ServerSocket show = new ServerSocket(0, 1, InetAddress.getByName(NEARBY_IP))) {
            advertise(BEN, "Nearby Ben", 33, show.getLocalPort());
            try (ProtocolPeer presenter = new ProtocolPeer(tapToWatch(show))) {
                // The app's first message names its own user as UserID and the presenter as
                // FriendID.
                JSONObject watchStart = presenter.await(m -> "WatchStart".equals(m.optString("Command")), 5000);
                assertEquals(me, watchStart.getString("UserID"));
                assertEquals(BEN, watchStart.getString("FriendID"));

                // the presenter grants as RenbeViaTCPServer does, then shows a picture
                RenbeViaCommandWrapper grant = new RenbeViaCommandWrapper();
                grant.CreateAccessGrantedCommandJSONBody(BEN, me);
                presenter.send(grant);
                waitFor("the viewer", 5000, () -> activity.GetViewPictureController() != null);
                presenter.userId = BEN;
                presenter.showPicture(picture(64, 48, Color.RED), 0);
                ViewPictureController viewer = activity.GetViewPictureController();
                ImageView shown = viewer.findViewById(R.id.maximizedPictureViewer);
                // A width of 64 shows that the bitmap on screen is the 64x48 picture that was
                // sent.
                waitFor("the picture on screen", 10000, () -> shown.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 64);

                // the presenter stops; the user closes the viewer, and its picture thread ends
                RenbeViaCommandWrapper stop = new RenbeViaCommandWrapper();
                stop.CreateShowStopCommandJSONBody(BEN);
                presenter.send(stop);
                Bitmap stopped = BitmapFactory.decodeResource(activity.getResources(), R.drawable.message_sender_stopped_showing);
                // sameAs compares pixels with the stopped-showing resource, decoded the same way
                // the app's drawable would be.
                waitFor("the show stopped", 10000, () -> ((BitmapDrawable) shown.getDrawable()).getBitmap().sameAs(stopped));
                viewer.onBackPressed();
                // The thread is read by reflection because the viewer does not expose it; it has
                // to end once the viewer is closed.
                Thread pictures = ReflectionHelpers.getField(viewer, "imageUpdaterThread");
                waitFor("the viewer's picture thread ended", 5000, () -> !pictures.isAlive());
            }
        }
    }

    @Test
    public void endsTheWatchConnectionWhenTheShowEndsItOrLeaves() throws Exception {
        MainActivity activity = startOnLan();
        // A backlog of 2 because the app connects twice in this test.
        try (ServerSocket show = new ServerSocket(0, 2, InetAddress.getByName(NEARBY_IP))) {
            advertise(BEN, "Nearby Ben", 33, show.getLocalPort());
            // the presenter's phone closes the connection: the app closes its side
            RenbeViaTCPClient client;
            try (ProtocolPeer presenter = new ProtocolPeer(tapToWatch(show))) {
                presenter.await(m -> "WatchStart".equals(m.optString("Command")), 5000);
                // The client is taken while the connection is still open, because its socket is
                // checked after the peer's side closes at the end of the try block.
                client = activity.GetBonjourShowingParticipantsList().GetParticipant("Nearby Ben").GetClient();
            }
            waitFor("the app's side closed", 5000, () -> client.GetSocket().isClosed());

            // watching again, then the presenter's phone leaves the LAN: the app closes the connection
            try (ProtocolPeer presenter = new ProtocolPeer(tapToWatch(show))) {
                presenter.await(m -> "WatchStart".equals(m.optString("Command")), 5000);
                RenbeViaTCPClient again = activity.GetBonjourShowingParticipantsList().GetParticipant("Nearby Ben").GetClient();
                // Unregistering Ben's service is how the presenter leaves; the longer wait allows
                // the JmDNS removal time to reach the app.
                nearby.unregisterAllServices();
                waitFor("the app's side closed", 20000, () -> again.GetSocket().isClosed());
            }
        }
    }

    @Test
    public void presentsToANearbyWatcher() throws Exception {
        // the app's account with a friend online (the app lets its user present only then), two pictures in its Camera album
        ProtocolPeer me = ProtocolPeer.signedUp("Me");
        ProtocolPeer friend = ProtocolPeer.signedUp("Bob");
        me.befriend(friend, "5550100", "Bob", "Me");
        me.close();
        AppHarness.storeCredentials(me.userId, me.password);
        AppHarness.prefs().edit().putString("local_user_name", "Me").commit();
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        for (int color : new int[] {Color.RED, Color.BLUE}) {
            // The files are named after the int colour value, which gives two different names.
            try (FileOutputStream out = new FileOutputStream(new File(camera, color + ".jpg"))) {
                out.write(picture(40, 30, color));
            }
        }

        MainActivity activity = startOnLan();
        advertise(BEN, "Nearby Ben", 10, 3517);
        waitForRow(R.id.onlineBonjourParticipantsList, "Nearby Ben");
        waitFor("Bob online", 20000, () -> activity.GetServerOnlineParticipantsList().GetListLength() == 1);
        ((View) withText(activity.getWindow().getDecorView(), "Camera").getParent()).performClick();
        waitFor("album grid", 5000, () -> ShadowDialog.getLatestDialog() instanceof ListPicturesController);
        // Gives the album grid time to fill before the pictures are selected.
        run(1000);
        // The buttons are static fields of ListPicturesController, so they are reached without the
        // dialog instance.
        ListPicturesController.selectMaxButton.performClick();
        ListPicturesController.sendImagesButton.performClick();
        waitFor("presenter screen", 20000, () -> activity.GetSendPicturesController() != null);

        Socket socket = new Socket();
        socket.bind(new InetSocketAddress(NEARBY_IP, 0));
        socket.connect(new InetSocketAddress("127.0.0.1", 3515));
        try (ProtocolPeer watcher = new ProtocolPeer(socket)) {
            RenbeViaCommandWrapper watch = new RenbeViaCommandWrapper();
            // Ben asks to watch the show of the app's user.
            watch.CreateWatchStartCommandJSONBody(BEN, me.userId);
            watcher.send(watch);
            // Ben was nearby before the show began, so the app lets him in at once
            JSONObject granted = await(watcher, m -> "Access".equals(m.optString("Command")), 10000);
            assertEquals("Granted", granted.getString("Action"));
            assertEquals(me.userId, granted.getString("UserID"));
            byte[] first = awaitPicture(watcher, 10000).data;

            // the next picture of the show reaches the watcher too
            PSInfiniteScrollView strip = find(activity.GetSendPicturesController().getWindow().getDecorView(), PSInfiniteScrollView.class);
            long now = SystemClock.uptimeMillis();
            // A tap near the strip's right edge, with down and up 40 ms apart, moves the show on
            // to the next picture.
            strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, strip.getWidth() - 10, strip.getHeight() / 2f, 0));
            strip.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, strip.getWidth() - 10, strip.getHeight() / 2f, 0));
            // Red and blue give different JPEG bytes, so equal data would mean the same picture
            // had been sent again.
            assertFalse(Arrays.equals(first, awaitPicture(watcher, 20000).data));
        } finally {
            friend.close();
        }
    }

    @Test
    public void blocksAndUnblocksANearbyUser() throws Exception {
        startOnLan();
        advertise(ANN, "Nearby Ann", 10, 3516);
        // The settings icon on the row opens the pop-up menu that choose then picks from.
        waitForRow(R.id.onlineBonjourParticipantsList, "Nearby Ann").findViewById(R.id.participantImageSettings).performClick();
        choose(R.string.menu_block);
        waitForRow(R.id.blockedBonjourParticipantsList, "Nearby Ann").findViewById(R.id.participantImageSettings).performClick();
        // A blocked user is in the blocked list only, not also in the online list.
        assertNull(row(R.id.onlineBonjourParticipantsList, "Nearby Ann"));
        choose(R.string.menu_unblock);
        waitForRow(R.id.onlineBonjourParticipantsList, "Nearby Ann");
        assertNull(row(R.id.blockedBonjourParticipantsList, "Nearby Ann"));
    }

    @Test
    public void keepsEachNearbyWatchersConnection() throws Exception {
        startOnLan();
        // Both watchers connect straight to the app's port 3515 without advertising themselves.
        try (ProtocolPeer ann = new ProtocolPeer(new Socket("127.0.0.1", 3515));
                ProtocolPeer ben = new ProtocolPeer(new Socket("127.0.0.1", 3515))) {
            run(500);
            // Ann stops watching: her connection ends, not Ben's
            RenbeViaCommandWrapper stop = new RenbeViaCommandWrapper();
            stop.CreateWatchStopCommandJSONBody(ANN, app.get().GetPrefs().GetLocalUserID());
            // Status "0" is the reply the test expects when the app has taken a command.
            assertEquals("0", ann.request(stop).getString("Status"));
            run(1000);
            // and Ben's long chat message is still taken
            RenbeViaCommandWrapper chat = new RenbeViaCommandWrapper();
            // The sentence has 59 characters, so 20 copies give a 1180-character message sent on
            // Ben's connection after Ann's has ended.
            chat.CreateChatCommandJSONBody(BEN, "What a lovely set of pictures, thank you for showing them! ".repeat(20));
            assertEquals("0", ben.request(chat).getString("Status"));
        }
    }

    @Test
    public void unblockingANearbyUserWhoHasLeftDoesNothing() throws Exception {
        startOnLan();
        advertise(ANN, "Nearby Ann", 10, 3516);
        waitForRow(R.id.onlineBonjourParticipantsList, "Nearby Ann").findViewById(R.id.participantImageSettings).performClick();
        choose(R.string.menu_block);
        waitForRow(R.id.blockedBonjourParticipantsList, "Nearby Ann").findViewById(R.id.participantImageSettings).performClick();
        // Unblock is then chosen for a user who is in no list anymore, and the online list must
        // stay empty instead of gaining her back.
        nearby.unregisterAllServices(); // Ann leaves the LAN while the menu is open
        waitFor("Ann gone", 20000, () -> app.get().GetBonjourBlockedParticipantsList().GetListLength() == 0);
        choose(R.string.menu_unblock);
        assertEquals(0, app.get().GetBonjourOnlineParticipantsList().GetListLength());
    }
}

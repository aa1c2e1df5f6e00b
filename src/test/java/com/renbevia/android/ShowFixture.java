package com.renbevia.android;

import static com.renbevia.android.AppHarness.run;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Predicate;
import org.json.JSONObject;

/** What the show tests share: the app's account with a friend, pictures, and finding and touching views. */
final class ShowFixture {

    /**
     * Set by friendOfApp; tests match it against the UserID the peer receives.
     */
    static String appId;

    private ShowFixture() {
    }

    /** The app's account and a friend of it, made through the protocol; the app's credentials stored where the app keeps them. */
    static ProtocolPeer friendOfApp(String appName, String friendName) throws Exception {
        ProtocolPeer me = ProtocolPeer.signedUp(appName);
        ProtocolPeer friend = ProtocolPeer.signedUp(friendName);
        me.befriend(friend, "5550100", friendName, appName);
        // Only the friend stays connected; the app's account is left for the app to sign in with.
        me.close();
        appId = me.userId;
        AppHarness.storeCredentials(me.userId, me.password);
        AppHarness.prefs().edit().putString("local_user_name", appName).commit();
        return friend;
    }

    /** A small upright JPEG picture in one colour. */
    static byte[] jpeg(int color) {
        // shows() requires exactly 30 x 40, so no other picture passes for a test one.
        Bitmap b = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A picture in DCIM/Camera (the "Camera" album), modified the given seconds ago. */
    static void cameraPicture(String name, int color, int secondsAgo) throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(jpeg(color));
        }
        // The 1000L keeps the product a long: as an int, secondsAgo * 1000 overflows beyond
        // 2,147,483 seconds (about 24.8 days).
        f.setLastModified(System.currentTimeMillis() - secondsAgo * 1000L);
    }

    /** The colour in the middle of a picture. */
    static int centre(Bitmap b) {
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** Whether the view shows one of the test's pictures (30 x 40) in about the given colour. */
    static boolean shows(ImageView v, int color) {
        Bitmap b = shown(v);
        if (b == null || b.getWidth() != 30 || b.getHeight() != 40) {
            return false;
        }
        return near(centre(b), color);
    }

    /** Whether the two colours are about the same (as a picture's colour is after JPEG compression). */
    static boolean near(int c, int color) {
        // The summed channel distance must stay under 90: red (255,0,0) against (250,10,5) gives
        // 20, near; red against blue gives 510.
        return Math.abs(Color.red(c) - Color.red(color)) + Math.abs(Color.green(c) - Color.green(color))
                + Math.abs(Color.blue(c) - Color.blue(color)) < 90;
    }

    /** The height the view draws its picture at. */
    static float drawnHeight(ImageView v) {
        // The drawable's bounds mapped through the image matrix: its on-screen height after
        // scaling.
        RectF r = new RectF(v.getDrawable().getBounds());
        v.getImageMatrix().mapRect(r);
        return r.height();
    }

    static Bitmap shown(ImageView v) {
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
    }

    /**
     * Depth-first, children in order; the first view whose whole text equals text exactly, or
     * null.
     */
    static View withText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The clickable row (or album) that shows the text, or null. */
    static View row(View root, String text) {
        View v = withText(root, text);
        // Climbs until a view with a click listener; null when no ancestor that is a View has one.
        while (v != null && !v.hasOnClickListeners()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return v;
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A finger moved from one point to another on the view (the same point: a tap). */
    static void touch(View v, float x1, float x2, float y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y, 0));
        if (x1 != x2) {
            v.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x2, y, 0));
    }

    /** The peer's next message that matches, while the app's looper keeps running. */
    static JSONObject await(ProtocolPeer peer, Predicate<JSONObject> matches, long millis) throws InterruptedException {
        // A round waits 100 ms for the message, then runs the looper 100 ms, so t counts 200 per
        // round: 15000 ms allows 75 rounds.
        for (long t = 0; t < millis; t += 200) {
            try {
                return peer.await(matches, 100);
            } catch (AssertionError e) {
                run(100);
            }
        }
        fail("no matching message for the peer");
        return null;
    }
}

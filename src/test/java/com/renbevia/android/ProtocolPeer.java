package com.renbevia.android;

import static org.junit.Assert.assertEquals;

import com.renbevia.android.shared.RenbeViaCommandWrapper;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import org.json.JSONObject;

/** The other party of a test: a client on a socket that speaks the protocol with the project's own command wrapper. */
public class ProtocolPeer implements AutoCloseable {

    /** A picture received as binary frames. */
    public static final class Picture {
        public final int slot;
        public final byte[] data;

        Picture(int slot, byte[] data) {
            this.slot = slot;
            this.data = data;
        }
    }

    private final Socket socket;
    private final OutputStream out;
    private final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
    public String userId;
    public String password;

    public ProtocolPeer(int port) throws IOException {
        this(new Socket("127.0.0.1", port));
    }

    /** A peer on a connection made elsewhere (a nearby phone's connection on the LAN). */
    public ProtocolPeer(Socket socket) throws IOException {
        this.socket = socket;
        out = socket.getOutputStream();
        Thread reader = new Thread(this::read, "peer-reader");
        reader.setDaemon(true);
        reader.start();
    }

    /** A peer on the stand-in's node, signed up under the given name and signed in. */
    public static ProtocolPeer signedUp(String name) throws Exception {
        ProtocolPeer peer = new ProtocolPeer(AppHarness.server().nodePort());
        RenbeViaCommandWrapper request = new RenbeViaCommandWrapper();
        request.CreateRequestCommandJSONBody(name);
        JSONObject reply = peer.request(request);
        peer.userId = reply.getString("UserID");
        peer.password = reply.getString("UserPassword");
        RenbeViaCommandWrapper signIn = new RenbeViaCommandWrapper();
        signIn.CreateSignInCommandJSONBody(peer.userId, "", peer.password, "peer");
        peer.request(signIn);
        return peer;
    }

    private void read() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            ByteArrayOutputStream picture = null;
            int slot = 0;
            int length = 0;
            while (true) {
                int b = in.readUnsignedByte();
                if (b == 0xFF) {
                    int type = in.readUnsignedByte();
                    byte[] len = new byte[4];
                    in.readFully(len);
                    int n = ByteBuffer.wrap(new byte[] {len[3], len[2], len[1], len[0]}).getInt();
                    if (type == 1) {
                        slot = in.readUnsignedByte();
                        length = n;
                        picture = new ByteArrayOutputStream();
                    } else if (type == 2 && picture != null) {
                        byte[] chunk = new byte[n];
                        in.readFully(chunk);
                        picture.write(chunk);
                        if (picture.size() >= length) {
                            received.add(new Picture(slot, picture.toByteArray()));
                            picture = null;
                        }
                    }
                } else if (b != 0x0A) {
                    StringBuilder text = new StringBuilder();
                    if (b != 0) {
                        text.append((char) b);
                    }
                    while (text.length() < 2 || !text.substring(text.length() - 2).equals("\n\n")) {
                        text.append((char) in.readUnsignedByte());
                    }
                    received.add(new JSONObject(text.toString().trim()));
                }
            }
        } catch (Exception e) {
            // the connection closed
        }
    }

    /** Sends a text command: 00, the JSON and a blank line. */
    public void send(RenbeViaCommandWrapper command) throws IOException {
        byte[] text = command.PrepareTextCommand().getBytes(StandardCharsets.UTF_8);
        synchronized (out) {
            out.write(0);
            out.write(text);
            out.flush();
        }
    }

    /** Sends a command and returns the server's Status reply to it. */
    public JSONObject request(RenbeViaCommandWrapper command) throws Exception {
        send(command);
        return await(m -> m.has("Status") && !m.has("FriendID"), 5000);
    }

    /** This peer invites a phone by a temporary id and the invitee accepts: both are friends, each under the name the other gave. */
    public void befriend(ProtocolPeer invitee, String tempId, String inviteeName, String inviterName) throws Exception {
        RenbeViaCommandWrapper invite = new RenbeViaCommandWrapper();
        invite.CreateInviteCommandJSONBody(userId, tempId, inviteeName);
        assertEquals(0, request(invite).getInt("Status"));
        RenbeViaCommandWrapper accept = new RenbeViaCommandWrapper();
        accept.CreateAcceptCommandJSONBody(invitee.userId, tempId, userId, inviterName);
        assertEquals(0, invitee.request(accept).getInt("Status"));
    }

    /** Uploads a picture to the given slot as the app does: header, chunks, then Display. */
    public void showPicture(byte[] data, int slot) throws Exception {
        RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
        synchronized (out) {
            out.write(0xFF);
            out.write(command.CreateNewPicBinaryCommand(data.length, (byte) slot));
            for (int offset = 0; offset < data.length; offset += 8192) {
                out.write(0xFF);
                out.write(command.CreatePicNextChunkBinaryCommand(Math.min(8192, data.length - offset), offset, data));
            }
            out.flush();
        }
        RenbeViaCommandWrapper display = new RenbeViaCommandWrapper();
        display.CreateDisplayCommandJSONBody(slot, userId);
        request(display);
    }

    /** The next text message that matches, skipping others; fails after the time given. */
    public JSONObject await(Predicate<JSONObject> matches, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
            Object message = received.poll(left, TimeUnit.MILLISECONDS);
            if (message instanceof JSONObject && matches.test((JSONObject) message)) {
                return (JSONObject) message;
            }
        }
        throw new AssertionError("no matching message from the server");
    }

    /** The next picture received; fails after the time given. */
    public Picture awaitPicture(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
            Object message = received.poll(left, TimeUnit.MILLISECONDS);
            if (message instanceof Picture) {
                return (Picture) message;
            }
        }
        throw new AssertionError("no picture from the server");
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}

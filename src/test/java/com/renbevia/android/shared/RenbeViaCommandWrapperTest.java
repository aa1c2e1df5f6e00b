/*
 * Checks the bytes RenbeViaCommandWrapper builds: text commands and status replies are JSON
 * followed by a blank line, and picture headers and chunks carry lengths that decode as the
 * client's reader decodes them.
 */
package com.renbevia.android.shared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import org.json.JSONObject;
import org.junit.Test;

/** The framing that every server job rests on, as the client's readers decode it. */
public class RenbeViaCommandWrapperTest {

    /** Reads the 4 length bytes after the type byte the way TCPConnectionController's reader does. */
    private static int lengthAsClientReads(byte[] payload) {
        // Bytes 1 to 4 are reversed into a big-endian int, so the first length byte is the least
        // significant; for 70000 (0x00011170) they are 0x70, 0x11, 0x01, 0x00.
        return ByteBuffer.wrap(new byte[] {payload[4], payload[3], payload[2], payload[1]}).getInt();
    }

    @Test
    public void textCommandIsTheJsonFollowedByABlankLine() throws Exception {
        RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
        assertEquals(0, command.CreateSignInCommandJSONBody("u1", "a@b.c", "pw", "tok"));
        String text = command.PrepareTextCommand();
        assertTrue(text.endsWith("}\n\n"));
        JSONObject json = new JSONObject(text.trim());
        assertEquals("SignIn", json.getString("Command"));
        assertEquals("u1", json.getString("UserID"));
        assertEquals("pw", json.getString("UserPassword"));
        // The push token is stored with an "Android:" prefix.
        assertEquals("Android:tok", json.getString("PNToken"));
        // With an empty email and password, the builder returns -1 even though a user id is given.
        assertEquals(-1, new RenbeViaCommandWrapper().CreateSignInCommandJSONBody("u1", "", "", "t"));
    }

    @Test
    public void statusReplyCarriesTheCodeAsText() throws Exception {
        String reply = new RenbeViaCommandWrapper().PrepareStatusCommand(1007);
        assertTrue(reply.endsWith("\n\n"));
        assertEquals("1007", new JSONObject(reply.trim()).getString("Status"));
    }

    @Test
    public void pictureHeaderAndChunkPutTheLengthLeastSignificantByteFirst() {
        RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
        // The 6 bytes are the type 1, four length bytes and the slot byte.
        byte[] header = command.CreateNewPicBinaryCommand(70000, (byte) 2);
        assertEquals(6, header.length);
        assertEquals(1, header[0]);
        assertEquals((byte) 0x70, header[1]);
        assertEquals(70000, lengthAsClientReads(header));
        assertEquals(2, header[5]);
        // A zero length gives no header at all.
        assertNull(command.CreateNewPicBinaryCommand(0, (byte) 0));

        byte[] data = {9, 8, 7, 6, 5, 4};
        // Takes 3 bytes starting at index 2 of data, so it copies {7, 6, 5} after the 5-byte head
        // of type and length.
        byte[] chunk = command.CreatePicNextChunkBinaryCommand(3, 2, data);
        assertEquals(2, chunk[0]);
        assertEquals(3, lengthAsClientReads(chunk));
        assertArrayEquals(new byte[] {7, 6, 5}, new byte[] {chunk[5], chunk[6], chunk[7]});
        assertArrayEquals(new byte[] {3}, command.CreateKeepAliveBinaryCommand());
    }
}

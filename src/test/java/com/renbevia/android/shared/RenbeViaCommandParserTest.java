package com.renbevia.android.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renbevia.android.utils.Utils;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.Socket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the parser takes out of a reply: the payload after the binary marker, the JSON of a text reply, the status a client reads. */
@RunWith(RobolectricTestRunner.class)
public class RenbeViaCommandParserTest {

    @Test
    public void readsThePayloadAfterTheMarkerAndNoJsonFromAReplyWithout() throws Exception {
        RenbeViaCommandParser parser = new RenbeViaCommandParser();
        assertEquals("0102", parser.ExtractBinaryFromProtocol("2550102"));
        assertEquals("0", parser.ExtractJSONFromProtocol("\u0000{\"Status\":\"0\"}\n\n").getString("Status"));
        assertNull(parser.ExtractJSONFromProtocol("\n\n"));
        assertEquals(1, Utils.GetStatusReplyToCommand(clientReading("{\"Status\":1}\n\n")));
        assertEquals(0, Utils.GetStatusReplyToCommand(clientReading("Busy\n\n")));
    }

    /** A client whose connection holds the given reply. */
    private static RenbeViaTCPClient clientReading(String reply) {
        final InputStream in = new ByteArrayInputStream(reply.getBytes());
        final Socket connection = new Socket() {
            @Override
            public InputStream getInputStream() {
                return in;
            }
        };
        return new RenbeViaTCPClient(null) {
            @Override
            public Socket GetSocket() {
                return connection;
            }
        };
    }
}

package com.renbevia.android.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** What the parser takes out of a reply: the payload after the binary marker, the JSON of a text reply. */
public class RenbeViaCommandParserTest {

    @Test
    public void readsThePayloadAfterTheMarkerAndNoJsonFromAReplyWithout() throws Exception {
        RenbeViaCommandParser parser = new RenbeViaCommandParser();
        assertEquals("0102", parser.ExtractBinaryFromProtocol("2550102"));
        assertEquals("0", parser.ExtractJSONFromProtocol("\u0000{\"Status\":\"0\"}\n\n").getString("Status"));
        assertNull(parser.ExtractJSONFromProtocol("\n\n"));
    }
}

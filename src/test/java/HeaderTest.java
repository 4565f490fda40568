/*
 * Checks Header both ways: built from fields into bytes, and parsed back from image bytes or from
 * a header and iv pair. The first test lays a header into a carrier with Steg.encodePayload and
 * parses it from the image bytes. The second covers filename shortening, a block with no known
 * magic, and xorByteArrays on unequal lengths.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import processing.core.PConstants;
import processing.core.PImage;

public class HeaderTest {

    @Test
    public void headerLaidUnmaskedInLayerZeroIsParsedFromTheImageBytes() throws Exception {
        // The iv is HEADER_LEN bytes long, and the parsed h.iv is compared with only its first
        // Crypt.IV_LENGTH bytes.
        byte[] iv = Crypt.generateRandomBytes(Header.HEADER_LEN);
        byte[] header = new Header(1, 640, 480, "photo.png", 1234).headerAsByteArray();
        PImage carrier = new PImage(16, 16, PConstants.ARGB);
        // With an empty payload only layers 0 and 1 from image byte 0 are written, and 16x16
        // pixels give 1024 image bytes, more than the 384 each layer needs.
        byte[] b = Steg.getImageBytes(Steg.encodePayload(carrier, header, new byte[0], iv));

        Header h = new Header(b);
        assertEquals(2, h.getStegType());
        assertEquals(1, h.type);
        assertEquals(640, h.width);
        assertEquals(480, h.height);
        assertEquals("photo.png", h.filename);
        assertEquals(1234, h.payloadLength);
        assertArrayEquals(Header.truncateBytes(iv, Crypt.IV_LENGTH), h.iv);
    }

    @Test
    public void longNamesUnknownMagicAndUnequalMasks() {
        Header named = new Header(2, 2, 0, 0, "a-rather-long-file-name-here.txt", 1);
        // The 28-character base name is cut to its first 20 characters, and the ".txt" suffix is
        // kept.
        assertEquals("a-rather-long-file-n.txt", named.filename);
        Header accented = new Header(2, 2, 0, 0, "\u00e9".repeat(13) + ".txt", 1);
        // Thirteen non-ASCII characters must neither change the header length nor cost the ".txt"
        // suffix.
        assertEquals(named.headerAsByteArray().length, accented.headerAsByteArray().length);
        assertTrue(accented.filename.endsWith(".txt"));

        Header unknown = new Header(new byte[Header.HEADER_LEN], new byte[Header.HEADER_LEN]);
        // A block with no recognised magic parses as stegType 0, leaving filename null and
        // payloadLength 0 instead of throwing.
        assertEquals(0, unknown.getStegType());
        assertNull(unknown.filename);
        assertEquals(0, unknown.payloadLength);

        // Unequal lengths give null rather than an exception, so callers must check the result.
        assertNull(Header.xorByteArrays(new byte[2], new byte[3]));
    }
}

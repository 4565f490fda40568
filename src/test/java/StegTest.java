/*
 * Checks Steg's bit layout and its compression round trip. A masked header, iv and payload laid
 * into the smallest carrier that fits must come back exactly, and only the two lowest bits of each
 * carrier byte may change.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import processing.core.PConstants;
import processing.core.PImage;

public class StegTest {

    @Test
    public void maskedHeaderIvAndPayloadComeBackFromTheSmallestCarrier() throws Exception {
        byte[] payload = Crypt.generateRandomBytes(1000);
        byte[] iv = Crypt.generateRandomBytes(Header.HEADER_LEN);
        byte[] header = Header.xorByteArrays(
                new Header(3, 2, 0, 0, "data.bin", payload.length).headerAsByteArray(), iv);

        // A carrier of exactly the required pixels, so that the payload goes on into layer 1.
        int pixels = Steg.getPayloadReq(payload.length, 2);
        // getPayloadReq(1000, 2): 8000 bits over 2 layers need 4000 image bytes, plus 384 header
        // bytes gives 4384, which is 1096 pixels. Capacity is (4384 - 384) * 2 / 8 = 1000, exactly
        // the payload.
        assertTrue(Steg.getCarrierCapacity(pixels * 4, 2) >= payload.length);
        // A single row of 1096 pixels keeps the image byte count at exactly 4384.
        PImage carrier = new PImage(pixels, 1, PConstants.ARGB);
        java.util.Arrays.fill(carrier.pixels, 0xFFA0B0C0);
        byte[] b = Steg.getImageBytes(Steg.encodePayload(carrier, header, payload, iv));

        // extractHeader returns the masked header and the iv as two arrays, and the Header
        // constructor takes them as a pair, so h.iv is compared with the whole iv.
        byte[][] parts = Header.extractHeader(b);
        Header h = new Header(parts[0], parts[1]);
        assertEquals(3, h.getStegType());
        assertEquals(2, h.type);
        assertEquals("data.bin", h.filename);
        assertEquals(payload.length, h.payloadLength);
        assertArrayEquals(iv, h.iv);
        // 384 is HEADER_BITS. decodeBytes reads layer 0 from image byte 384 up to 4384, which is
        // 500 bytes, then takes the other 500 from layer 1, starting at 384 again, the same path
        // encodePayload wrote.
        assertArrayEquals(payload, Steg.decodeBytes(b, 384, payload.length));
        // Only the two lowest bits of each carrier byte change.
        byte[] original = Steg.getImageBytes(carrier);
        for (int i = 0; i < b.length; i++) {
            // 0xFC keeps bits 2 to 7, which lie outside layers 0 and 1.
            assertEquals(original[i] & 0xFC, b[i] & 0xFC);
        }
    }

    @Test
    public void decompressUndoesCompress() {
        byte[] data = "a line, a line, a line, a line of text".getBytes();
        // decompressByteArray returns null on input it cannot inflate, so a broken compress step
        // also fails this assertion.
        assertArrayEquals(data, Steg.decompressByteArray(Steg.compressByteArray(data)));
    }
}

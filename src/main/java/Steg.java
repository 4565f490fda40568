import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PImage;
import processing.core.PVector;

/**
 * Hides bytes in the bits of an image and reads them back, and other Steg related tasks.
 * An image is read as four bytes per pixel (A, R, G, B). Bit k of every image byte forms
 * "layer k", and a byte is spread over 8 image bytes of one layer, most significant bit first.
 * Layer 0 holds the header from image byte 0 and layer 1 the iv; the payload starts at image
 * byte HEADER_BITS in layer 0, runs to the end of the image and goes on in the next layer from
 * HEADER_BITS again.
 */
public class Steg {

    /** Suffixes, dot included, of the images that loadImage reads. */
    public static final String[] IMAGE_TYPES = {".png", ".jpg", ".jpeg", ".gif", ".tga"};

    public static final int HEADER_BITS = Header.HEADER_LEN * 8;         // image bytes before the payload
    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * randomString - random letters and digits
     * @param length number of characters
     * @return String of 'length' characters
     */
    public static String randomString(int length) {
        StringBuilder s = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            s.append(CHARACTERS.charAt(Crypt.generateRandomInt(0, CHARACTERS.length() - 1)));
        }
        return s.toString();
    }

    /**
     * intToByteArray - the inverse of Crypt.bytesToInt
     * @param i integer to convert
     * @return byte[] of 4 bytes, big-endian
     */
    public static byte[] intToByteArray(int i) {
        return ByteBuffer.allocate(4).putInt(i).array();
    }

    /**
     * concatAll - join byte arrays
     * @param first the first array
     * @param rest the arrays that follow it
     * @return byte[] holding all of them in order
     */
    public static byte[] concatAll(byte[] first, byte[]... rest) {
        int length = first.length;
        for (byte[] b : rest) length += b.length;
        ByteBuffer bb = ByteBuffer.allocate(length).put(first);
        for (byte[] b : rest) bb.put(b);
        return bb.array();
    }

    /**
     * compressByteArray - deflate bytes
     * @param b bytes to compress
     * @return byte[] of compressed bytes
     */
    public static byte[] compressByteArray(byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream zip = new DeflaterOutputStream(out)) {
            zip.write(b);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out.toByteArray();
    }

    /**
     * decompressByteArray - the inverse of compressByteArray
     * @param b compressed bytes
     * @return byte[] of the original bytes, or null if b is not compressed data
     */
    public static byte[] decompressByteArray(byte[] b) {
        try (InflaterInputStream zip = new InflaterInputStream(new ByteArrayInputStream(b))) {
            return zip.readAllBytes();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * getImageBytes - the A, R, G and B bytes of every pixel, pixels in order
     * @param image to read
     * @return byte[] of 4 bytes per pixel
     */
    public static byte[] getImageBytes(PImage image) {
        image.loadPixels();
        ByteBuffer bb = ByteBuffer.allocate(image.pixels.length * 4);
        bb.asIntBuffer().put(image.pixels);
        return bb.array();
    }

    /**
     * bytesToImage - the inverse of getImageBytes
     * @return ARGB PImage of width x height
     */
    public static PImage bytesToImage(byte[] b, int width, int height) {
        PImage image = new PImage(width, height, PConstants.ARGB);
        ByteBuffer.wrap(b).asIntBuffer().get(image.pixels);
        image.updatePixels();
        return image;
    }

    /**
     * decodeBytes - read bytes from one bit layer
     * @param b image bytes
     * @param offset image byte to start at
     * @param length number of bytes to read
     * @param bit layer to read
     * @return byte[] of 'length' bytes
     */
    public static byte[] decodeBytes(byte[] b, int offset, int length, int bit) {
        byte[] r = new byte[length];
        for (int i = 0; i < length * 8; i++) {
            r[i / 8] |= ((b[offset + i] >> bit) & 1) << (7 - i % 8);
        }
        return r;
    }

    /**
     * decodeInt - read 4 bytes from one bit layer as an int, through Crypt.bytesToInt
     */
    public static int decodeInt(byte[] b, int offset, int bit) {
        return Crypt.bytesToInt(decodeBytes(b, offset, 4, bit));
    }

    /**
     * decodeBytes - read bytes laid out as the payload is: layer 0 from image byte 'offset' to
     * the end, then each next layer from HEADER_BITS to the end
     * @param b image bytes
     * @param offset image byte to start at in layer 0
     * @param length number of bytes to read
     * @return byte[] of 'length' bytes
     */
    public static byte[] decodeBytes(byte[] b, int offset, int length) {
        byte[] r = new byte[length];
        int room = b.length - HEADER_BITS;
        for (int i = 0; i < length * 8; i++) {
            int pos = offset + i;
            int bit = 0;
            if (pos >= b.length) {
                bit = 1 + (pos - b.length) / room;
                pos = HEADER_BITS + (pos - b.length) % room;
            }
            r[i / 8] |= ((b[pos] >> bit) & 1) << (7 - i % 8);
        }
        return r;
    }

    /**
     * encodePayload - hide header, iv and payload in a copy of the carrier
     * @param carrier image to hide them in; it is not changed
     * @param header bytes for layer 0 from image byte 0
     * @param payload bytes from image byte HEADER_BITS, layer 0 first
     * @param iv bytes for layer 1 from image byte 0
     * @return ARGB PImage of the carrier's size; every other bit of the carrier stays
     */
    public static PImage encodePayload(PImage carrier, byte[] header, byte[] payload, byte[] iv) {
        byte[] b = getImageBytes(carrier);
        int room = b.length - HEADER_BITS;
        byte[][] parts = {header, iv, payload};
        for (int part = 0; part < parts.length; part++) {
            for (int i = 0; i < parts[part].length * 8; i++) {
                int pos = (part == 2) ? HEADER_BITS + i % room : i;
                int bit = (part == 2) ? i / room : part;
                int value = (parts[part][i / 8] >> (7 - i % 8)) & 1;
                b[pos] = (byte) ((b[pos] & ~(1 << bit)) | (value << bit));
            }
        }
        return bytesToImage(b, carrier.width, carrier.height);
    }

    /**
     * getCarrierCapacity - payload bytes that fit after the header
     * @param imageBytes number of image bytes (4 per pixel)
     * @param bits number of layers the payload may use
     * @return number of payload bytes
     */
    public static int getCarrierCapacity(int imageBytes, int bits) {
        return (imageBytes - HEADER_BITS) * bits / 8;
    }

    /**
     * getPayloadReq - pixels a carrier needs for the header and a payload
     * @param payloadBytes number of payload bytes
     * @param bits number of layers the payload may use
     * @return number of pixels
     */
    public static int getPayloadReq(int payloadBytes, int bits) {
        // Rounded up twice, so that getCarrierCapacity of the result holds payloadBytes.
        int imageBytes = HEADER_BITS + (payloadBytes * 8 + bits - 1) / bits;
        return (imageBytes + 3) / 4;
    }

    /**
     * rgbToArgb - an ARGB copy with every pixel's alpha set
     * @param image to copy
     * @param alpha 0..255
     * @return ARGB PImage
     */
    public static PImage rgbToArgb(PImage image, int alpha) {
        image.loadPixels();
        PImage r = new PImage(image.width, image.height, PConstants.ARGB);
        for (int i = 0; i < r.pixels.length; i++) {
            r.pixels[i] = (alpha << 24) | (image.pixels[i] & 0xFFFFFF);
        }
        r.updatePixels();
        return r;
    }

    /**
     * scaleAndCenterImage - draw an image scaled to fit a box less its margin, aspect kept and
     * centred
     */
    public static void scaleAndCenterImage(PApplet p, PImage image, PVector location, int width, int height, int margin) {
        float boxWidth = width - margin * 2;
        float boxHeight = height - margin * 2;
        float scale = Math.min(boxWidth / image.width, boxHeight / image.height);
        float w = image.width * scale;
        float h = image.height * scale;
        p.image(image, location.x + margin + (boxWidth - w) / 2, location.y + margin + (boxHeight - h) / 2, w, h);
    }
}

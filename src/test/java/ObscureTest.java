/*
 * Drives the Obscure sketch end to end. One real sketch is started once, files are handed to its
 * dropEvent, and the outcome is read from the folders it writes beside each file and from its
 * private msg field. A dropped text or binary file is hidden in a new PNG under 'obscured', and a
 * dropped carrier has its payload written under 'unobscured'. Optional 'key', 'carriers' and
 * 'generators' folders beside the dropped file change how that happens. All tests share the static
 * sketch, so drop spaces its batches apart, and each test works in its own temporary folder.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PImage;
import sojamo.drop.DropEvent;

/**
 * One test for each job of Obscure, through a running sketch that is handed files as the drop
 * stand-in hands them. The sketch's exit() is never called: Processing 2 ends the JVM there.
 */
public class ObscureTest {

    /**
     * Two lines ending in a newline, so the recovered files are compared byte for byte, newline
     * included.
     */
    private static final byte[] TEXT = "Hidden line one.\nHidden line two.\n".getBytes();

    private static Obscure sketch;
    /**
     * End time in milliseconds of the previous batch. It is zero before the first drop, so the
     * first wait, max(0, 0 + 2100 - now), is zero.
     */
    private static long lastDrop;

    /**
     * Each test gets a fresh folder, so the output folders of one test do not mix with another's.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** A class without generateImage that the generators jar lists after the generator. */
    public static class Helper {
    }

    /** The generator plug-in under test, in a generators jar with Helper after it. */
    public static class BlueGenerator {
        /**
         * Opaque blue in every pixel: aGeneratorJarMakesTheCarrier expects 0x0000FC, the blue byte
         * 0xFF with its two data bits masked off.
         */
        public PImage generateImage(int width, int height) {
            PImage image = new PImage(width, height, PConstants.RGB);
            Arrays.fill(image.pixels, 0xFF0000FF);
            return image;
        }
    }

    @BeforeClass
    public static void startSketch() throws Exception {
        sketch = new Obscure();
        PApplet.runSketch(new String[] {"Obscure"}, sketch);
        // runSketch returns before any frame is drawn, so this polls frameCount every 50 ms for up
        // to 600 tries, about 30 seconds, and goes on even if no frame appeared.
        for (int i = 0; i < 600 && sketch.frameCount == 0; i++) {
            Thread.sleep(50);
        }
    }

    /** Drops the files as one batch, more than two seconds after the last, and returns the message. */
    private static String drop(File... files) throws Exception {
        // Sleeps until 2100 ms after the previous batch. For example, a call 500 ms after the last
        // one sleeps 1600 ms, so each call is its own batch while files within one call stay
        // together.
        Thread.sleep(Math.max(0, lastDrop + 2100 - System.currentTimeMillis()));
        for (File file : files) {
            sketch.dropEvent(new DropEvent(file));
        }
        // Taken after the files are handed over, so the next gap is measured from the end of this
        // batch.
        lastDrop = System.currentTimeMillis();
        // msg and the written files are checked as soon as dropEvent returns, so these tests rely
        // on the work being done within that call.
        return field("msg");
    }

    private static String field(String name) throws Exception {
        // Reads a private field by reflection. A renamed field makes getDeclaredField throw, and
        // the test fails.
        Field field = Obscure.class.getDeclaredField(name);
        field.setAccessible(true);
        return (String) field.get(sketch);
    }

    private static File write(File dir, String name, byte[] bytes) throws Exception {
        // Creates missing parents too, since the tests write into key folders that do not exist
        // yet.
        dir.mkdirs();
        return Files.write(new File(dir, name).toPath(), bytes).toFile();
    }

    /** The one file in dir whose name ends with suffix. */
    private static File only(File dir, String suffix) {
        File[] found = dir.listFiles((d, name) -> name.endsWith(suffix));
        // The count assertion also fails the test when no file or several files match, so some
        // tests call only purely as a check.
        assertEquals(1, found.length);
        return found[0];
    }

    /** The colour of a carrier's first pixel, less the two bits of each byte that hold data. */
    private static int carrierColour(File png) {
        // 0xFCFCFC drops alpha and the two lowest bits of red, green and blue, which are layers 0
        // and 1. What is left is the carrier's own colour.
        return sketch.loadImage(png.getAbsolutePath()).pixels[0] & 0xFCFCFC;
    }

    /** A carrier made as Obscure makes one, holding a compressed payload under a stegType 2 header. */
    private static File carrier(File dir, String name, int type, int width, int height, String payloadName,
            byte[] bytes) throws Exception {
        // The header records the compressed length, not the length of the original bytes.
        byte[] payload = Steg.compressByteArray(bytes);
        byte[] iv = Crypt.generateRandomBytes(Header.HEADER_LEN);
        // The header is masked by XOR with the iv before it goes into layer 0. encodePayload puts
        // the iv itself in layer 1.
        byte[] header = Header.xorByteArrays(
                new Header(type, width, height, payloadName, payload.length).headerAsByteArray(), iv);
        File file = new File(dir, name);
        // A blank 64x64 carrier gives 16384 image bytes, 16000 past the header, which is room for
        // 4000 payload bytes over two layers.
        Steg.encodePayload(new PImage(64, 64, PConstants.ARGB), header, payload, iv).save(file.getAbsolutePath());
        return file;
    }

    @Test
    public void hidesAFileAndRecoversItFromItsCarrier() throws Exception {
        File dir = temp.newFolder();
        String msg = drop(write(dir, "note.txt", TEXT));
        File png = only(new File(dir, "obscured"), ".png");
        // Like Steg.randomString(24), the name is 24 letters and digits, and the message quotes
        // the path relative to the dropped file's folder.
        assertTrue(png.getName().matches("[A-Za-z0-9]{24}\\.png"));
        assertTrue(msg.startsWith("The file note.txt was saved"));
        assertTrue(msg.contains("'obscured/" + png.getName() + "'"));

        // Dropping the carrier back writes the payload under its original name in an 'unobscured'
        // folder beside the carrier.
        msg = drop(png);
        assertArrayEquals(TEXT, Files.readAllBytes(new File(dir, "obscured/unobscured/note.txt").toPath()));
        assertTrue(msg.contains("contained a hidden payload"));
    }

    @Test
    public void anEmptyKeyFolderEncryptsWithANewKeySavedBesideTheCarrier() throws Exception {
        File dir = temp.newFolder();
        new File(dir, "key").mkdir();
        drop(write(dir, "note.txt", TEXT));
        File png = only(new File(dir, "obscured"), ".png");
        // With an empty key folder, the new key is saved beside the carrier under the same base
        // name with ".key", and that file is enough to read the carrier back.
        assertEquals(png.getName().replace(".png", ".key"), only(new File(dir, "obscured"), ".key").getName());

        String msg = drop(png);
        assertArrayEquals(TEXT, Files.readAllBytes(new File(dir, "obscured/unobscured/note.txt").toPath()));
        assertTrue(msg.contains("ENCRYPTED"));
    }

    @Test
    public void aGivenKeyEncryptsAndIsNeededToRecover() throws Exception {
        File dir = temp.newFolder();
        byte[] key = Crypt.keyToBase64(Crypt.generateKey()).getBytes();
        write(new File(dir, "key"), "my.key", key);
        drop(write(dir, "note.txt", TEXT));
        File obscured = new File(dir, "obscured");
        File png = only(obscured, ".png");
        // A key taken from the key folder is not copied beside the carrier.
        assertEquals(0, obscured.listFiles((d, name) -> name.endsWith(".key")).length);

        // Recovery finds the key in a 'key' folder beside the carrier itself.
        write(new File(obscured, "key"), "my.key", key);
        drop(png);
        assertArrayEquals(TEXT, Files.readAllBytes(new File(obscured, "unobscured/note.txt").toPath()));

        // A copy of the carrier with no key folder beside it is refused with a message, and no
        // 'unobscured' folder is made.
        File lone = write(temp.newFolder(), png.getName(), Files.readAllBytes(png.toPath()));
        String msg = drop(lone);
        assertTrue(msg.contains("cannot be decrypted because no key was found"));
        assertFalse(new File(lone.getParentFile(), "unobscured").exists());

        File bad = temp.newFolder();
        // A key file whose text is not a usable key makes encryption fail before any 'obscured'
        // folder is made.
        write(new File(bad, "key"), "bad.key", "AAAA".getBytes());
        assertTrue(drop(write(bad, "note.txt", TEXT)).startsWith("Sorry, there was a problem encrypting"));
        assertFalse(new File(bad, "obscured").exists());
    }

    @Test
    public void anImageFromTheCarrierPoolIsResizedUsedAndMoved() throws Exception {
        File dir = temp.newFolder();
        File pool = new File(dir, "carriers");
        pool.mkdir();
        PImage red = new PImage(40, 30, PConstants.RGB);
        Arrays.fill(red.pixels, 0xFFFF0000);
        // A 40x30 red image in the carrier pool is resized to fit, used, and then moved into
        // 'carriers/used'.
        red.save(new File(pool, "red.png").getAbsolutePath());

        drop(write(dir, "note.txt", TEXT));
        // Red 0xFF0000 masked by 0xFCFCFC is 0xFC0000, which shows that the pool image became the
        // carrier.
        assertEquals(0xFC0000, carrierColour(only(new File(dir, "obscured"), ".png")));
        assertFalse(new File(pool, "red.png").exists());
        assertTrue(new File(pool, "used/red.png").exists());
    }

    @Test
    public void aGeneratorJarMakesTheCarrier() throws Exception {
        File dir = temp.newFolder();
        File generators = new File(dir, "generators");
        generators.mkdir();
        // Each class file is copied from the test classpath under its binary name, BlueGenerator
        // first, so the jar lists the generator before Helper, which lacks generateImage.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(generators, "blue.jar")))) {
            for (Class<?> cls : new Class<?>[] {BlueGenerator.class, Helper.class}) {
                String entry = cls.getName() + ".class";
                jar.putNextEntry(new JarEntry(entry));
                cls.getResourceAsStream(entry).transferTo(jar);
            }
        }

        drop(write(dir, "note.txt", TEXT));
        assertEquals(0x0000FC, carrierColour(only(new File(dir, "obscured"), ".png")));
    }

    @Test
    public void textAndImagePayloadsAreSavedAsTxtAndPng() throws Exception {
        File dir = temp.newFolder();
        // Type 0 named "memo" comes back as memo.txt, with ".txt" added on recovery.
        drop(carrier(dir, "text.png", 0, 0, 0, "memo", "line one\nline two".getBytes()));
        assertEquals(Arrays.asList("line one", "line two"), Files.readAllLines(new File(dir, "unobscured/memo.txt").toPath()));

        PImage picture = new PImage(4, 3, PConstants.ARGB);
        for (int i = 0; i < picture.pixels.length; i++) {
            // Every pixel differs, 0xFF102030 plus its index, so any swapped or shifted pixel
            // fails the comparison.
            picture.pixels[i] = 0xFF102030 + i;
        }
        // Type 1 carries width 4, height 3 and raw ARGB bytes, which come back as picture.png.
        drop(carrier(dir, "image.png", 1, 4, 3, "picture", Steg.getImageBytes(picture)));
        PImage saved = sketch.loadImage(new File(dir, "unobscured/picture.png").getAbsolutePath());
        assertArrayEquals(picture.pixels, saved.pixels);
    }

    @Test
    public void filesDroppedTogetherAreListedByWhatWasDone() throws Exception {
        File dir = temp.newFolder();
        // Under type 2 the name "inner.txt" comes back unchanged.
        File png = carrier(dir, "c.png", 2, 0, 0, "inner.txt", TEXT);
        // In one batch the message groups files by what was done: a.txt is listed first although
        // c.png was dropped first.
        String msg = drop(png, write(dir, "a.txt", TEXT));
        assertEquals("Multiple files processed:\n\na.txt\n... saved to carrier images in the folder 'obscured'."
                + "\n\nc.png\n... payloads saved in the folder 'unobscured'."
                + "\n\n[Press the 'space' key to reset the window.]", msg);
        assertArrayEquals(TEXT, Files.readAllBytes(new File(dir, "unobscured/inner.txt").toPath()));
        only(new File(dir, "obscured"), ".png");
    }

    @Test
    public void aFileOverCapacityIsRefusedAndSpaceResets() throws Exception {
        File dir = temp.newFolder();
        File big = new File(dir, "big.bin");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // setLength gives the file its 6,000,000-byte size without writing any content.
            file.setLength(6000000);
        }
        assertTrue(drop(big).startsWith("Sorry, that file is too big"));
        assertFalse(new File(dir, "obscured").exists());

        sketch.key = ' ';
        // Setting key before calling keyPressed presses space, and msg must then go back to
        // defaultMessage.
        sketch.keyPressed();
        assertEquals(field("defaultMessage"), field("msg"));
    }
}

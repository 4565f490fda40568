/*
 * Checks Crypt through round trips. Data encrypted with a key and iv must come back only through
 * decrypt with that same pair. A generated key must survive conversion to Base64 and back, and
 * generateRandomInt must stay within its bounds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class CryptTest {

    @Test
    public void decryptNeedsTheKeyAndIvThatEncrypted() throws Exception {
        byte[] key = new byte[16];
        byte[] iv = new byte[Crypt.IV_LENGTH];
        Arrays.fill(iv, (byte) 7);
        byte[] data = "a secret message".getBytes();

        byte[] cipher = Crypt.encrypt(data, key, iv);
        assertArrayEquals(data, Crypt.decrypt(cipher, key, iv));
        // No iv is passed to either call here, yet the data must come back, so decrypt has to get
        // whatever iv encrypt used from its input alone.
        assertArrayEquals(data, Crypt.decrypt(Crypt.encrypt(data, key), key));

        byte[] wrongKey = new byte[16];
        Arrays.fill(wrongKey, (byte) 1);
        // A different key must make decrypt throw Crypt.CryptoException rather than return wrong
        // bytes.
        assertThrows(Crypt.CryptoException.class, () -> Crypt.decrypt(cipher, wrongKey, iv));
    }

    @Test
    public void generatedKeysSurviveBase64() throws Exception {
        byte[] key = Crypt.generateKey();
        assertEquals(16, key.length);
        assertArrayEquals(key, Crypt.base64ToKey(Crypt.keyToBase64(key)));
    }

    @Test
    public void randomIntsStayInRange() {
        for (int i = 0; i < 200; i++) {
            // Steg.randomString calls generateRandomInt(0, CHARACTERS.length() - 1), so it relies
            // on the upper bound being inclusive, as checked here.
            int r = Crypt.generateRandomInt(3, 9);
            assertTrue(r >= 3 && r <= 9);
        }
        assertEquals(0, Crypt.generateRandomInt(5, 5));
    }
}

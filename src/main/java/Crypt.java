import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

/**
 * Encrypts and Decrypts bytes, Encodes and Decodes Key strings, and other Crypt related tasks.
 */
public class Crypt {

    private static final int         ITERATIONS = 13254;
    private static final String KEY_ALGORITHM   = "AES";
    private static final String KEY_FACTORY_ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final String TRANSFORMATION= "AES/CBC/PKCS5Padding";
    private static final String RANDOM_ALGORITHM = "SHA1PRNG";         // SecureRandom.getInstance
    private static final int SALT_LENGTH = 32;
    private static final int MIN_PASS_LENGTH = 32;
    private static final int KEY_LENGTH = 128;                         // key length in bits for given password
    /**
     * Matches the AES block size, and IVs passed to the CBC methods must have this length.
     */
    public static final int IV_LENGTH = 16;

    /**
     * Class for handling Crypt Encryption, Decryption, Key Generation Exceptions
     * printStackTrace and toString Exception to stderr
     */
    public static class CryptoException extends Exception {
        public CryptoException(String msg, Exception cause) {
            // Every construction writes the cause's trace to stderr as well.
            super(msg, cause);
            cause.printStackTrace();
            System.err.println( msg + "\n" + Arrays.toString(cause.getStackTrace()) + "\n" + cause.getCause() );
        }
    }

    /**
     * convert key to base64 string
     * @param key bytes to encode
     * @return base 64 string of key or null if no key exists
     */
    public static String keyToBase64(byte[] key) {
        String keyString = null;
        if (key != null) keyString = DatatypeConverter.printBase64Binary(key);
        return keyString;
    }

    /**
     * convert base64 string to a key
     * @param keyString to be converted
     * @return key byte[] or null if no string exists
     */
    public static byte[] base64ToKey(String keyString) {
        byte[] key = null;
        if (keyString != null) key = DatatypeConverter.parseBase64Binary(keyString);
        return key;
    }

    /**
     * bytesToInt
     * @param b bytes to convert
     * @return integer represented by byte array
     */
    static int bytesToInt(byte[] b) {
        int r = 0;
        if (b.length == 4) {
            // Reads big-endian, and the 0xFF masks stop sign extension, so {0,0,1,2} gives 258.
            // Any length other than 4 gives 0.
            r = (0x000000FF & b[0]) << 24 |
                (0x000000FF & b[1]) << 16 |
                (0x000000FF & b[2]) << 8  |
                (0x000000FF & b[3]);
        }
        return r;
    }

    /**
     * decrypt - Decipher bytes with key
     * @param bytes to decipher, led by their IV
     * @param key to use
     * @return byte[] of deciphered bytes
     * @throws CryptoException
     */
    public static byte[] decrypt(byte[] bytes, byte[] key) throws CryptoException {
        try {
            Key k = new SecretKeySpec(key, KEY_ALGORITHM);
            Cipher c = Cipher.getInstance(TRANSFORMATION);
            // The IV is read from the first IV_LENGTH bytes, where the two-argument encrypt puts it.
            c.init(Cipher.DECRYPT_MODE, k, new IvParameterSpec(bytes, 0, IV_LENGTH));
            return c.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH);
        } catch (Exception e) {
            throw new CryptoException("Unable to decrypt data", e);
        }
    }


    /**
     * decrypt - Decipher bytes with key and iv as parameter
     * @param bytes to decipher
     * @param key to use
     * @param iv to use as parameter
     * @return byte[] of deciphered bytes
     * @throws CryptoException
     */
    public static byte[] decrypt(byte[] bytes, byte[] key, byte[] iv) throws CryptoException {
        try {
            AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
            Key k = new SecretKeySpec(key, KEY_ALGORITHM);
            Cipher c = Cipher.getInstance(TRANSFORMATION);
            c.init(Cipher.DECRYPT_MODE, k, ivSpec);
            // The key and IV used to encrypt are required here. A wrong key usually fails the
            // padding check and surfaces as CryptoException.
            return c.doFinal(bytes);
        } catch (Exception e) {
            throw new CryptoException("Unable to decrypt data", e);
        }
    }

    /**
     * encrypt - cipher bytes with key
     * @param bytes to cipher
     * @param key to use
     * @return byte[] of the IV followed by the ciphered bytes
     * @throws CryptoException
     */
    public static byte[] encrypt(byte[] bytes, byte[] key) throws CryptoException {
        try {
            Key k = new SecretKeySpec(key, KEY_ALGORITHM);
            Cipher c = Cipher.getInstance(TRANSFORMATION);
            c.init(Cipher.ENCRYPT_MODE, k);
            // The random IV that init chose is put before the ciphered bytes.
            return Steg.concatAll(c.getIV(), c.doFinal(bytes));
        } catch (Exception e) {
            throw new CryptoException("Unable to encrypt data", e);
        }
    }

    /**
     * encrypt - cipher bytes with key and iv as parameter
     * @param bytes to cipher
     * @param key to use
     * @param iv to use as parameter
     * @return byte[] of ciphered bytes
     * @throws CryptoException
     */
    public static byte[] encrypt(byte[] bytes, byte[] key, byte[] iv) throws CryptoException {
        try {
            // Any failure, including a key that is not 16, 24 or 32 bytes or a null argument, is
            // rethrown as CryptoException.
            AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
            Key k = new SecretKeySpec(key, KEY_ALGORITHM);
            Cipher c = Cipher.getInstance(TRANSFORMATION);
            c.init(Cipher.ENCRYPT_MODE, k, ivSpec);
            // Padding rounds output up to the next multiple of 16 bytes and adds a full block when
            // the input is already aligned: 20 bytes become 32, and 16 become 32.
            return c.doFinal(bytes);
        } catch (Exception e) {
            throw new CryptoException("Unable to encrypt data", e);
        }
    }


    /**
     * generateKey - generate a secret key (byte[]) from a random 'password' string
     * @return byte[] to be used for key (or iv, if appropriate...)
     * @throws CryptoException
     */
    public static byte[] generateKey() throws CryptoException {
        // Password length is 32 to 64 characters inclusive.
        int len = MIN_PASS_LENGTH + generateRandomInt(0, MIN_PASS_LENGTH);
        try {
            String password = Steg.randomString(len);
            // The salt and password are not kept, so the same key cannot be derived again. The
            // result only serves as a stored random key.
            byte[] salt = Crypt.generateRandomBytes(SALT_LENGTH);
            KeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_LENGTH);
            SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            SecretKey key = factory.generateSecret(keySpec);
            // KEY_LENGTH of 128 bits yields 16 bytes, the same size as IV_LENGTH.
            return key.getEncoded();
        } catch (Exception e) {
            throw new CryptoException("Unable to generate key", e);
        }
    }

    /**
     * generateRandomBytes - generate random 'n' bytes
     * @param n number of bytes to generate
     * @return byte[] containing 'n' random bytes
     * @throws CryptoException
     */
    public static byte[] generateRandomBytes(int n) throws CryptoException {
        // A negative n throws outside the try and is not wrapped, and an n of 0 yields an empty
        // array.
        byte[] r = new byte[n];
        try {
            // A fresh SHA1PRNG instance is made per call, and a missing algorithm is wrapped as
            // CryptoException.
            SecureRandom rand = SecureRandom.getInstance(RANDOM_ALGORITHM);
            rand.nextBytes(r);
        } catch (Exception e) {
            throw new CryptoException("Unable to generate random bytes", e);
        }
        return r;
    }

    /**
     * generate random Integer between 'low' and 'high'
     * @param low  (inclusive)
     * @param high (inclusive)
     * @return Integer between low and high, or 0 if low is not below high or random bytes are unavailable
     */
    public static int generateRandomInt(int low, int high) {
        int result = 0;
        // When low equals or exceeds high the result is 0, not low.
        if ( low < high) {
            int range = high - low + 1;

            /* an attempt to make this a bit more "uniformly distributed"  */
            final int logBase2 = (int)Math.ceil(Math.log(range) / Math.log(2));
            int fraction = 0;
            try {
                // Out-of-range draws are redrawn rather than reduced modulo range, so each value
                // in low..high is equally likely.
                do {
                    final byte[] tmp = Crypt.generateRandomBytes(4);
                    // Takes the top logBase2 bits as an unsigned value, and >>> keeps it
                    // non-negative. For range 33, logBase2 is 6, so fraction is 0..63 and about
                    // half the draws are retried.
                    fraction = Crypt.bytesToInt(tmp) >>> (32 - logBase2);
                } while (fraction >= range);
            } catch (CryptoException e) {
                e.printStackTrace();
                return 0;
            }

            result = low + fraction;
        }
        return result;
    }

}

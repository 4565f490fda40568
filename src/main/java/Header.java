import java.nio.ByteBuffer;
import java.util.Arrays;

public class Header {

    private static final byte[] MAGIC  = {'S','T','E','G'};
    private static final byte[] MAGICZ = {'S','T','E','Z'};                 // Special value for archived steg file
    private static final byte[] MAGICE = {'S','T','E','C'};                 // Special value for encrypted archived steg file

    /**
     * 4 magic + 4 type + 4 width + 4 height + 4 name length + 24 name + 4 payload length = 48
     * bytes.
     */
    public static final int HEADER_LEN = 48;
    private static final int FILENAME_MAX_LEN = 24;
    private static final int payloadBit = 0;                                // bit-layer holding the XOR'ed header
    private static final int ivBit = 1;                                     // bit-layer holding the IV / XOR mask

    public static final int ITS_MAGIC = 1;
    public static final int ITS_MAGICZ = 2;
    public static final int ITS_MAGICE = 3;

    private byte[]  magic;
    public int type;
    public int width;
    public int height;
    public int filenameLength;
    public String filename;
    public int payloadLength;
    public byte[] iv;

    /**
     * Header constructor takes an array of bytes and parses them into
     * appropriate private members.
     * @param b the byte array of the header from archive'd (stegz) bit image
     */
    public Header(byte[] b) {
        // The IV is the first IV_LENGTH bytes of the ivBit layer, the same layer extractHeader
        // reads as the XOR mask.
        iv = Steg.decodeBytes(b, 0, Crypt.IV_LENGTH, ivBit);
        int n = 0;
        this.magic = Steg.decodeBytes(b, n, 4);
        // Fields are filled only when the magic is recognised. Otherwise they keep their defaults
        // and filename stays null.
        if (this.getStegType() > 0)  {
            // Offsets count encoded bits, eight per byte, so each int advances 32.
            n += 32;
            this.type = Steg.decodeInt(b, n, 0);
            n += 32;
            this.width = Steg.decodeInt(b, n, 0);
            n += 32;
            this.height = Steg.decodeInt(b, n, 0);
            n += 32;
            // Clamping keeps a corrupt length from reading past the name field or making new
            // String throw.
            this.filenameLength = boundedNameLength(Steg.decodeInt(b, n, 0));
            n += 32;
            this.filename = new String(Steg.decodeBytes(b, n, filenameLength));
            // The whole 24-byte name field is skipped whatever the name length, so payloadLength
            // always sits at bit 352.
            n += FILENAME_MAX_LEN * 8;
            this.payloadLength = Steg.decodeInt(b, n, 0);
        }
    }

    /**
     * Header parameterized constructor
     * @param b byte array of header to parse into private members
     * @param iv initialization vector to keep with the header
     */
    public Header(byte[] b, byte[] iv) {
        this.iv = iv;
        // ByteBuffer reads big-endian. When the magic matches, b must hold HEADER_LEN bytes or a
        // BufferUnderflowException is thrown.
        ByteBuffer bb = ByteBuffer.wrap(b);
        this.magic = new byte[4];
        bb.get(this.magic, 0,4);
        if (this.getStegType() > 0) {
            this.type = bb.getInt();
            this.width = bb.getInt();
            this.height = bb.getInt();
            this.filenameLength = boundedNameLength(bb.getInt());
            byte[] nameBytes = new byte[FILENAME_MAX_LEN];
            // All 24 name bytes are consumed so the buffer lands on the payload length.
            bb.get(nameBytes,0,FILENAME_MAX_LEN);
            this.filename = new String(nameBytes, 0, this.filenameLength);
            this.payloadLength = bb.getInt();
        }
    }

    /**
     * Header constructor for an archived (stegz) header
     * @param t type of bitImage
     * @param w width of storage bit-image
     * @param h height of storage bit-image
     * @param fn filename of steganographic file to archive and encrypt
     * @param payLen length of payload in bytes for steganographic file..
     */
    public Header(int t, int w, int h, String fn, int payLen) {
        this(ITS_MAGICZ, t, w, h, fn, payLen);
    }
    /**
     * Header constructor which specifies size of payload
     * @param stegType whether or not steg header (magic, stegz, stege)
     * @param t type of bitImage
     * @param w width of storage bit-image
     * @param h height of storage bit-image
     * @param fn filename of steganographic file to archive and encrypt
     * @param payLen length of payload in bytes for steganographic file..
     */
    public Header(int stegType, int t, int w, int h, String fn, int payLen) {
        this(stegType, t, w, h, fn, payLen, null);
    }

    /**
     * Header parameterized constructor what takes optional initialization vector
     * @param stegType whether or not steg header (magic, stegz, stege)
     * @param t type of bitImage
     * @param w width of storage bit-image
     * @param h height of storage bit-image
     * @param fn filename of steganographic file to archive and encrypt
     * @param payLen length of payload in bytes for steganographic file..
     * @param iv initialization vector for steg header to XOR'ed header
     */
    public Header(int stegType, int t, int w, int h, String fn, int payLen, byte[] iv) {
        switch (stegType) {
            case ITS_MAGIC:
                this.magic = MAGIC;
                break;
            case ITS_MAGICZ:
                this.magic = MAGICZ;
                break;
            case ITS_MAGICE:
                this.magic = MAGICE;
                break;
            default:
                // An unknown stegType leaves magic null, which getStegType reports as 0.
                break;
        }
        this.type = t;
        this.width = w;
        this.height = h;
        this.filename = fn;
        // shorten long names to the FILENAME_MAX_LEN bytes of the header field, dropping a character
        // before the extension at a time; with no name left before it, or an extension longer than
        // the field, the last character goes instead
        while (this.filename.getBytes().length > FILENAME_MAX_LEN) {
            int pos = filename.lastIndexOf('.');
            if (pos < 1 || filename.length() - pos > FILENAME_MAX_LEN) pos = filename.length();
            // A 30-character name ending ".txt" keeps its first 20 characters plus ".txt", giving
            // 24.
            this.filename = filename.substring(0, pos - 1) + filename.substring(pos);
        }
        this.filenameLength = this.filename.length();
        this.payloadLength = payLen;
        this.iv = iv;
    }

    /**
     * boundedNameLength - limit a stored filename length to the fixed header field
     * @param len filename length read from a header
     * @return len limited to the range 0..FILENAME_MAX_LEN
     */
    private static int boundedNameLength(int len) {
        return Math.max(0, Math.min(len, FILENAME_MAX_LEN));
    }

    /**
     * isSteg - determine if steg get magic value
     * @return boolean - true if magic is className.magic
     */
    @Deprecated
    public boolean isSteg() {
        // Only plain MAGIC counts here, while getStegType also recognises the archived and
        // encrypted kinds.
        return Arrays.equals(magic, Header.MAGIC);
    }

    /**
     * truncate - utility method for handling fixed length header fields
     * @param b byte[] to be truncated
     * @param n length of array to truncate
     * @return byte[] of length 'n' from 'b'
     */
    public static byte[] truncateBytes(byte b[], int n) {
        byte r[] = new byte[n];
        System.arraycopy(b, 0, r, 0, n);
        return r;
    }

    /**
     * getStegType - get steg type
     * @return 0 as NO_MAGIC, 1 as MAGIC, 2 as MAGICZ, 3 as MAGICE
     */
    public int getStegType() {
        if (Arrays.equals(magic, Header.MAGIC)) return ITS_MAGIC;

        else if (Arrays.equals(magic, Header.MAGICZ)) return ITS_MAGICZ;

        else if (Arrays.equals(magic, Header.MAGICE)) return ITS_MAGICE;

        else return 0;
    }


    public byte[] headerAsByteArray() {
        byte[] bType = Steg.intToByteArray(type);
        byte[] bWidth = Steg.intToByteArray(width);
        byte[] bHeight = Steg.intToByteArray(height);

        // Encoded with the platform default charset, as the constructors decode it.
        byte[] bName = filename.getBytes();
        // The stored length is the encoded byte count, and the pad fills the name field to 24
        // bytes, so "cat.png" gets 17 zero bytes.
        this.filenameLength = bName.length;
        byte[] bFilenameLen = Steg.intToByteArray(this.filenameLength);
        byte[] bNamePad = new byte[FILENAME_MAX_LEN - this.filenameLength];
        byte[] bPayLen = Steg.intToByteArray(this.payloadLength);

        // The iv is not written here.
        byte[] b = Steg.concatAll(this.magic, bType, bWidth, bHeight, bFilenameLen, bName, bNamePad, bPayLen);
        return b;
    }

    /**
     * extractHeader - extract the XOR'ed header and the xorMask
     * @param b byte[] to decode the header parts from
     * @return byte[][] array containing the un-XOR'ed header and the XOR mask
     */
    public static byte[][] extractHeader(byte[] b) {
        byte[][] r = new byte[2][];
        byte[] h = Steg.decodeBytes(b, 0, Header.HEADER_LEN, payloadBit);
        r[1] = Steg.decodeBytes(b, 0, Header.HEADER_LEN, ivBit);
        // XOR is its own inverse, so the mask that hides the header also recovers it.
        r[0] = xorByteArrays(h, r[1]);
        return r;
    }

    public static byte[] xorByteArrays(byte[] a, byte[] b) {
        byte[] c;
        if (a.length != b.length) {
            System.err.println( "xorBytesArray error: array lengths don't match." );
            // Callers must handle null on a length mismatch.
            return null;
        }
        c = new byte[a.length];
        int i=0;
        for ( byte bb : a )
            c[i] = (byte) (bb ^ b[i++]);
        return c;
    }


    /**
     * toString method for debugging
     * @return the header fields as text
     */
    @Override
    public String toString() {
        String s = "magic:" + new String(magic) +
                " type:" + type + " width:" + width + " height:" + height +
                " nameLen:" + filenameLength + " name:" + filename + " payLen:" + payloadLength;
        return s;
    }
}

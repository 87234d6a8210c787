/*
 * Computes the MD5 digest of a string and returns it as 32 lowercase hex characters. hash pads the
 * string's bytes to a multiple of 64 bytes, splits them into little-endian 32-bit words and passes
 * each 16-word block to processBlock. processBlock runs 64 steps through the four round helpers
 * and adds the result onto the four static registers. All working state lives in static fields,
 * and each hash call rebuilds the sine table and resets the registers before use, so nothing from
 * one call carries into the next.
 */
package boot;

public final class Md5Hasher {
    private static int regA;
    private static int regB;
    private static int regC;
    private static int regD;
    /**
     * Stored as long because the constants reach up to 2^32, which does not fit a signed int; the
     * round helpers keep only the low 32 bits.
     */
    private static long[] sineTable = new long[0];
    private static byte[] paddedMessage;
    private static int[] wordBlocks;
    private static String input;

    public Md5Hasher() {
        initSineTable();
    }

    /**
     * The constructor is called only for its side effect of filling sineTable before any block is
     * processed.
     */
    public static String hash(final String s) {
        new Md5Hasher();
        Md5Hasher.input = s;
        Md5Hasher.paddedMessage = null;
        Md5Hasher.regD = 0;
        Md5Hasher.regC = 0;
        Md5Hasher.regB = 0;
        Md5Hasher.regA = 0;
        // Zeroing first and then OR-ing loads the four fixed starting values of the digest.
        Md5Hasher.regA |= 1732584193;
        Md5Hasher.regB |= -271733879;
        Md5Hasher.regC |= -1732584194;
        Md5Hasher.regD |= 271733878;
        // getBytes uses the platform default charset, so text outside ASCII can hash differently
        // on different devices.
        final byte[] bytes = Md5Hasher.input.getBytes();
        final int length = bytes.length;
        final int remainder = length % 64;
        int padLength;
        // Padding makes the length 8 bytes short of a multiple of 64. For example, 3 bytes get 53
        // bytes of padding (3+53+8 = 64). 60 bytes get 120-60 = 60 (total 128). At least one
        // padding byte is always added, so the marker byte below always exists.
        if (remainder < 56) {
            padLength = 56 - remainder;
        }
        else {
            padLength = 120 - remainder;
        }
        final byte[] padding = new byte[padLength];
        boolean first = true;
        for (int i = 0; i < padding.length; ++i) {
            if (first) {
                first = false;
                // Only the first padding byte carries the 0x80 marker; all the rest are zero.
                padding[i] |= 0x80;
            }
            else {
                padding[i] = 0;
            }
        }
        // The message length in bits goes into the last 8 bytes, lowest byte first.
        final long bitLength = (long) length << 3;
        final byte[] lengthBytes = new byte[8];
        for (int j = 0; j < 8; ++j) {
            lengthBytes[j] = (byte)((bitLength >>> (j << 3)) & 0xFFL);
        }
        final byte[] paddedMessage = new byte[length + padding.length + lengthBytes.length];
        System.arraycopy(bytes, 0, paddedMessage, 0, length);
        System.arraycopy(padding, 0, paddedMessage, length, padding.length);
        System.arraycopy(lengthBytes, 0, paddedMessage, length + padding.length, lengthBytes.length);
        Md5Hasher.paddedMessage = paddedMessage;
        Md5Hasher.wordBlocks = bytesToWords(paddedMessage);
        // Each 64-byte block starts from the registers the one before left.
        for (int offset = 0; offset < Md5Hasher.wordBlocks.length; offset += 16) {
            processBlock(offset);
        }
        // Registers hold little-endian words, so their bytes are reversed before printing to give
        // the digest bytes in order; 0x01234567 becomes 0x67452301.
        Md5Hasher.regA = swapEndian(Md5Hasher.regA);
        Md5Hasher.regB = swapEndian(Md5Hasher.regB);
        Md5Hasher.regC = swapEndian(Md5Hasher.regC);
        Md5Hasher.regD = swapEndian(Md5Hasher.regD);
        // Each register is printed as exactly 8 hex digits, so leading zero nibbles are not lost.
        return new String(new StringBuffer().append(padHex(Integer.toHexString(Md5Hasher.regA), 8)).append(padHex(Integer.toHexString(Md5Hasher.regB), 8)).append(padHex(Integer.toHexString(Md5Hasher.regC), 8)).append(padHex(Integer.toHexString(Md5Hasher.regD), 8)).toString());
    }

    /**
     * Works on a copy of 16 words starting at offset. It keeps the incoming registers so they can
     * be added back after the 64 steps.
     */
    private static void processBlock(final int offset) {
        final int[] block = new int[16];
        System.arraycopy(Md5Hasher.wordBlocks, offset, block, 0, 16);
        final int savedA = Md5Hasher.regA;
        final int savedB = Md5Hasher.regB;
        final int savedC = Md5Hasher.regC;
        final int savedD = Md5Hasher.regD;
        int a = Md5Hasher.regA;
        int b = Md5Hasher.regB;
        int c = Md5Hasher.regC;
        int d = Md5Hasher.regD;
        a = roundF(a, b, c, d, block[0], 7, 1);
        d = roundF(d, a, b, c, block[1], 12, 2);
        c = roundF(c, d, a, b, block[2], 17, 3);
        b = roundF(b, c, d, a, block[3], 22, 4);
        a = roundF(a, b, c, d, block[4], 7, 5);
        d = roundF(d, a, b, c, block[5], 12, 6);
        c = roundF(c, d, a, b, block[6], 17, 7);
        b = roundF(b, c, d, a, block[7], 22, 8);
        a = roundF(a, b, c, d, block[8], 7, 9);
        d = roundF(d, a, b, c, block[9], 12, 10);
        c = roundF(c, d, a, b, block[10], 17, 11);
        b = roundF(b, c, d, a, block[11], 22, 12);
        a = roundF(a, b, c, d, block[12], 7, 13);
        d = roundF(d, a, b, c, block[13], 12, 14);
        c = roundF(c, d, a, b, block[14], 17, 15);
        b = roundF(b, c, d, a, block[15], 22, 16);
        a = roundG(a, b, c, d, block[1], 5, 17);
        d = roundG(d, a, b, c, block[6], 9, 18);
        c = roundG(c, d, a, b, block[11], 14, 19);
        b = roundG(b, c, d, a, block[0], 20, 20);
        a = roundG(a, b, c, d, block[5], 5, 21);
        d = roundG(d, a, b, c, block[10], 9, 22);
        c = roundG(c, d, a, b, block[15], 14, 23);
        b = roundG(b, c, d, a, block[4], 20, 24);
        a = roundG(a, b, c, d, block[9], 5, 25);
        d = roundG(d, a, b, c, block[14], 9, 26);
        c = roundG(c, d, a, b, block[3], 14, 27);
        b = roundG(b, c, d, a, block[8], 20, 28);
        a = roundG(a, b, c, d, block[13], 5, 29);
        d = roundG(d, a, b, c, block[2], 9, 30);
        c = roundG(c, d, a, b, block[7], 14, 31);
        b = roundG(b, c, d, a, block[12], 20, 32);
        a = roundH(a, b, c, d, block[5], 4, 33);
        d = roundH(d, a, b, c, block[8], 11, 34);
        c = roundH(c, d, a, b, block[11], 16, 35);
        b = roundH(b, c, d, a, block[14], 23, 36);
        a = roundH(a, b, c, d, block[1], 4, 37);
        d = roundH(d, a, b, c, block[4], 11, 38);
        c = roundH(c, d, a, b, block[7], 16, 39);
        b = roundH(b, c, d, a, block[10], 23, 40);
        a = roundH(a, b, c, d, block[13], 4, 41);
        d = roundH(d, a, b, c, block[0], 11, 42);
        c = roundH(c, d, a, b, block[3], 16, 43);
        b = roundH(b, c, d, a, block[6], 23, 44);
        a = roundH(a, b, c, d, block[9], 4, 45);
        d = roundH(d, a, b, c, block[12], 11, 46);
        c = roundH(c, d, a, b, block[15], 16, 47);
        b = roundH(b, c, d, a, block[2], 23, 48);
        a = roundI(a, b, c, d, block[0], 6, 49);
        d = roundI(d, a, b, c, block[7], 10, 50);
        c = roundI(c, d, a, b, block[14], 15, 51);
        b = roundI(b, c, d, a, block[5], 21, 52);
        a = roundI(a, b, c, d, block[12], 6, 53);
        d = roundI(d, a, b, c, block[3], 10, 54);
        c = roundI(c, d, a, b, block[10], 15, 55);
        b = roundI(b, c, d, a, block[1], 21, 56);
        a = roundI(a, b, c, d, block[8], 6, 57);
        d = roundI(d, a, b, c, block[15], 10, 58);
        c = roundI(c, d, a, b, block[6], 15, 59);
        b = roundI(b, c, d, a, block[13], 21, 60);
        a = roundI(a, b, c, d, block[4], 6, 61);
        d = roundI(d, a, b, c, block[11], 10, 62);
        c = roundI(c, d, a, b, block[2], 15, 63);
        b = roundI(b, c, d, a, block[9], 21, 64);
        // Addition wraps at 2^32 through int overflow, which is the modular sum the digest needs.
        Md5Hasher.regA = a + savedA;
        Md5Hasher.regB = b + savedB;
        Md5Hasher.regC = c + savedC;
        Md5Hasher.regD = d + savedD;
    }

    /**
     * The b & c | ~b & d part takes each bit from c where b has a 1 and from d where it has a 0.
     * index counts from 1, hence index - 1 into the table.
     */
    private static int roundF(final int a, final int b, final int c, final int d, final int word, final int shift, final int index) {
        return rotateLeft(a + (b & c | ~b & d) + word + (int)Md5Hasher.sineTable[index - 1], shift) + b;
    }

    /**
     * The b & d | c & ~d part takes each bit from b where d has a 1 and from c otherwise.
     */
    private static int roundG(final int a, final int b, final int c, final int d, final int word, final int shift, final int index) {
        return rotateLeft(a + (b & d | c & ~d) + word + (int)Md5Hasher.sineTable[index - 1], shift) + b;
    }

    /**
     * Uses the bitwise parity of b, c and d.
     */
    private static int roundH(final int a, final int b, final int c, final int d, final int word, final int shift, final int index) {
        return rotateLeft(a + (b ^ c ^ d) + word + (int)Md5Hasher.sineTable[index - 1], shift) + b;
    }

    /**
     * Mixes c with b OR the complement of d by exclusive or.
     */
    private static int roundI(final int a, final int b, final int c, final int d, final int word, final int shift, final int index) {
        return rotateLeft(a + (c ^ (b | ~d)) + word + (int)Md5Hasher.sineTable[index - 1], shift) + b;
    }

    /**
     * Shifts in use range from 4 to 23, so neither shift amount here is 0 or 32.
     */
    private static int rotateLeft(final int value, final int shift) {
        return value << shift | value >>> 32 - shift;
    }

    /**
     * Entry i is the integer part of 2^32 * |sin(i+1)| with the argument in radians, giving the 64
     * per-step constants.
     */
    private static void initSineTable() {
        Md5Hasher.sineTable = new long[64];
        for (int i = 0; i < Md5Hasher.sineTable.length; ++i) {
            Md5Hasher.sineTable[i] = (long)(4.294967296E9 * Math.abs(Math.sin(i + 1)));
        }
    }

    /**
     * Prepends zeros until the text is 8 characters, e.g. "abc" becomes "00000abc"; longer text is
     * left as it is.
     */
    private static String padHex(final String s, final int width) {
        final StringBuffer sb = new StringBuffer(s);
        while (sb.length() < 8) {
            sb.insert(0, "0");
        }
        return sb.toString();
    }

    /**
     * Packs each group of four bytes lowest-first into one int, e.g. bytes 01 02 03 04 give
     * 0x04030201. The masks strip the sign extension of negative bytes. Bytes past the last full
     * group of four are ignored.
     */
    private static int[] bytesToWords(final byte[] bytes) {
        final int[] words = new int[bytes.length / 4];
        for (int i = 0; i < words.length; ++i) {
            words[i] = ((bytes[i << 2] & 0xFF) | (bytes[(i << 2) + 1] << 8 & 0xFF00) | (bytes[(i << 2) + 2] << 16 & 0xFF0000) | (bytes[(i << 2) + 3] << 24 & 0xFF000000));
        }
        return words;
    }

    /**
     * Writes n's bytes highest-first and repacks them lowest-first, which reverses the byte order.
     */
    private static int swapEndian(final int n) {
        final byte[] bytes = new byte[4];
        bytes[3] = (byte)n;
        bytes[2] = (byte)(n >>> 8);
        bytes[1] = (byte)(n >>> 16);
        bytes[0] = (byte)(n >>> 24);
        return bytesToWords(bytes)[0];
    }
}

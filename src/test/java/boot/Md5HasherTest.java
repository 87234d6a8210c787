package boot;

import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;

import org.junit.Test;

public class Md5HasherTest
{
    /** MessageDigest's MD5 of the text's bytes in the default encoding, as Md5Hasher reads them. */
    static String digest(String text) throws Exception
    {
        StringBuilder hex = new StringBuilder();
        // Bytes in the default charset, so the multi-byte test checks that every byte of the
        // encoded letters is hashed.
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes()))
        {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void hashesAsMessageDigestDoesForTextsOfSeveralBlocks() throws Exception
    {
        // texts of one, two and three 64-byte blocks once padded
        for (int length = 5; length <= 120; length += 23)
        {
            String text = "0123456789abcdefghijklmnopqrstuvwxyz:0123456789abcdefghijklmnopqrstuvwxyz:0123456789abcdefghijklmnopqrstuvwxyz:0123456789".substring(0, length);
            assertEquals(text, digest(text), Md5Hasher.hash(text));
        }
    }

    @Test
    public void hashesEveryByteOfTextWithLettersOfSeveralBytes() throws Exception
    {
        String text = "ключ:1200";
        assertEquals(digest(text), Md5Hasher.hash(text));
    }
}

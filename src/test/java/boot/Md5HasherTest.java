package boot;

import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;

import org.junit.Test;

public class Md5HasherTest
{
    @Test
    public void hashesAsMessageDigestDoesForTheScoreChecksums() throws Exception
    {
        // the game hashes "key:score", which stays within the one block it computes
        for (String text : new String[] { "", "abs:0", "qwerty:1234567", "abcdefghij:2147483647", "x123456789x123456789x123456789x123456789x123456789x1234" })
        {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
            {
                hex.append(String.format("%02x", b));
            }
            assertEquals(text, hex.toString(), Md5Hasher.hash(text));
        }
    }
}

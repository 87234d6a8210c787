/*
 * Runs the online screens of one game against a local ScoreServer: registering and logging in,
 * submitting a score and reading it back, and the error shown when the server is gone. Tests run
 * in name order and share the game and the account, so b_ relies on the login of a_, and c_ stops
 * the server the others need, so it must run last.
 */
package boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import scoreserver.ScoreServer;

/** The online screens against the score-server stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest
{
    static ScoreServer server = new ScoreServer();

    @BeforeClass
    public static void start() throws Exception
    {
        // The port the server returns goes into ServerURL, replacing that line of carm.jad or
        // adding it, before the game starts.
        int port = server.start(0);
        Game.startAtMenu(Game.descriptor("ServerURL: http://127.0.0.1:" + port + "/"));
    }

    @AfterClass
    public static void stop() throws Exception
    {
        Game.stop();
    }

    /** Sends a request with the left soft key and waits for the screen its reply leads to. */
    static void request(int key) throws Exception
    {
        Game.key(key);
        do
        {
            // Each pass waits for the running request to end, failing after 5 seconds, then paints
            // so the menu reads the reply; the loop goes on while that paint has started another
            // request.
            assertTrue(Game.waitFor(() -> !(Boolean) Game.call("ServerRequest", "isRunning"), 5000));
            Game.painted();
        }
        while ((Boolean) Game.call("ServerRequest", "isRunning"));
    }

    @Test
    public void a_registerWithAWrongPasswordThenLogInAndUnlockCarFive() throws Exception
    {
        for (int i = 0; i < 4; i++)
        {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
        assertEquals(12, Game.screen());
        Game.key(Game.FIRE);
        assertEquals(17, Game.screen());
        Game.key(Game.FIRE);
        assertEquals(10, Game.screen());
        Game.key(Game.FIRE);
        Game.type("racer1");
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.type("12345");
        request(Game.SOFT_LEFT);
        assertEquals(21, Game.screen());
        String text = Game.text();
        assertTrue(text, text.startsWith("REGISTERED"));
        // The greedy .* strips everything up to the last ": ", so a text such as "PASSWORD: abc"
        // yields "abc", the password used for the later login.
        String password = ((String) Game.get("GameMenu", "errorText")).replaceAll(".*: ", "");

        Game.key(Game.FIRE);
        assertEquals(11, Game.screen());
        Game.key(Game.FIRE);
        Game.type("nope");
        request(Game.SOFT_LEFT);
        assertEquals(13, Game.screen());
        assertTrue(Game.text(), Game.text().startsWith("WRONG NAME OR PASSWORD"));
        // The Byte unboxes to int for the mask; bit 0x10 must still be clear after the failed
        // login.
        assertEquals(0, (Byte) Game.get("Profile", "unlockMask") & 0x10);

        Game.key(Game.SOFT_RIGHT);
        assertEquals(12, Game.screen());
        Game.key(Game.FIRE);
        assertEquals(17, Game.screen());
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertEquals(10, Game.screen());
        Game.key(Game.SOFT_LEFT);
        assertEquals(11, Game.screen());
        Game.key(Game.FIRE);
        Game.type(password);
        request(Game.SOFT_LEFT);
        assertEquals(12, Game.screen());
        assertEquals(0x10, (Byte) Game.get("Profile", "unlockMask") & 0x10);
    }

    @Test
    public void b_submitAScoreAndReadItInItsTable() throws Exception
    {
        // Writes the score that the submit sends; it reappears in the table below as 1234.
        Game.set("Profile", "totalScore", 1234);
        request(Game.FIRE);
        assertEquals(14, Game.screen());
        assertEquals("Easy", ((String[]) Game.get("GameMenu", "scoreNames"))[0]);
        request(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.screen() == 20, 5000));
        assertTrue(Game.text(), Game.text().startsWith("SCORE ADDED"));
        request(Game.SOFT_LEFT);
        // The name typed in a_, racer1, is expected in capitals next to the submitted score.
        assertTrue(Game.text(), Game.text().contains("1. RACER1 1234"));
    }

    @Test
    public void c_withNoServerTheConnectionErrorShows() throws Exception
    {
        // With the server stopped the next request cannot connect; nothing starts the server
        // again, so this test must stay last.
        server.stop();
        Game.key(Game.SOFT_RIGHT);
        assertEquals(12, Game.screen());
        Game.key(Game.DOWN);
        request(Game.FIRE);
        assertEquals(13, Game.screen());
        assertEquals(Game.text(61), Game.text());
        Game.key(Game.SOFT_RIGHT);
        assertEquals(12, Game.screen());
    }
}

/*
 * Clears the records, then checks that a first start opens screen 8 and that choosing the language
 * leads to screen 0. It then checks that a second start goes straight to screen 0 in the saved
 * language.
 */
package boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class FirstStartTest
{
    @After
    public void stop() throws Exception
    {
        Game.stop();
    }

    @Test
    public void languageIsChosenOnceAndReadBackOnTheNextStart() throws Exception
    {
        Game.clearRecords();
        Game.start();
        assertEquals(8, Game.screen());
        assertEquals(2, Game.getInt("GameMenu", "pageCount"));
        // the key sequence typed on the language screen lists page 0 too
        for (int code : new int[] { 54, 54, 50, 52, 54, 54 })
        {
            Game.key(code);
        }
        assertTrue((Boolean) Game.get("GameScreen", "cheatOne"));
        // Steps the cursor down until it reads 0, wherever the key sequence left it.
        while (Game.getInt("GameMenu", "cursor") != 0)
        {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
        assertEquals(0, Game.screen());
        assertEquals(0, Game.getInt("BitmapText", "language"));
        Game.stop();

        // No records are cleared before this start, so the choice saved above is read back.
        Game.start();
        assertEquals(0, Game.screen());
        assertEquals(0, Game.getInt("BitmapText", "language"));
        assertEquals("НОВАЯ ИГРА", Game.text(2));
    }
}

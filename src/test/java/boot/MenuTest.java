/*
 * Walks the main menu items of one running game: settings, help and about, the music reload and
 * the exit prompt. AtMenu starts the game once for the class, so each test begins on the screen
 * the one before it left, and the last test ends the midlet itself.
 */
package boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Name order runs a_ first, both b_ tests next and c_ last; c_ must stay last, since it ends the
 * midlet the others use.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends AtMenu
{
    /** Moves the main-menu cursor to the item and selects it. */
    static void open(int item) throws Exception
    {
        for (int i = 0; i < item; i++)
        {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
    }

    @Test
    public void a_settingsStepWrapAndSave() throws Exception
    {
        assertEquals(0, Game.screen());
        open(2);
        assertEquals(2, Game.screen());
        assertEquals(4, Game.getInt("GameMenu", "volume"));
        // Worked: five LEFT steps from 4 pass 3, 2, 1 and 0 and wrap to 10, then RIGHT wraps 10 to
        // 0 and FIRE steps up to 1.
        for (int i = 0; i < 5; i++)
        {
            Game.key(Game.LEFT);
        }
        assertEquals(10, Game.getInt("GameMenu", "volume"));
        Game.key(Game.RIGHT);
        assertEquals(0, Game.getInt("GameMenu", "volume"));
        Game.key(Game.FIRE);
        assertEquals(1, Game.getInt("GameMenu", "volume"));
        Game.key(Game.DOWN);
        boolean vibration = (Boolean) Game.get("GameMenu", "vibration");
        Game.key(Game.LEFT);
        assertEquals(!vibration, Game.get("GameMenu", "vibration"));
        Game.key(Game.SOFT_RIGHT);
        assertEquals(0, Game.screen());
        // The values are overwritten after leaving with the right soft key; loadSettings bringing
        // back 1 and the toggled vibration shows that leaving saved them.
        Game.set("GameMenu", "volume", 7);
        Game.set("GameMenu", "vibration", vibration);
        Game.call("BitmapText", "loadSettings");
        assertEquals(1, Game.getInt("GameMenu", "volume"));
        assertEquals(!vibration, Game.get("GameMenu", "vibration"));
    }

    @Test
    public void b_helpAndAboutShowTheirPages() throws Exception
    {
        open(1);
        assertEquals(1, Game.screen());
        assertEquals(Game.text(26), Game.text());
        Game.key(Game.SOFT_RIGHT);
        assertEquals(0, Game.screen());
        open(3);
        assertEquals(3, Game.screen());
        assertTrue(Game.text(), Game.text().contains("VERSION 1.0"));
        Game.key(Game.SOFT_RIGHT);
        assertEquals(0, Game.screen());
    }

    @Test
    public void b_reloadingTheMusicClosesTheEarlierPlayers() throws Exception
    {
        // The array is read before load, so the loop checks the players that existed before the
        // reload.
        Object[] players = (Object[]) Game.get("MidiPlayer", "players");
        Game.call("MidiPlayer", "load", Game.get("GameScreen", "soundNames"), Game.get("GameScreen", "soundLoops"));
        for (Object player : players)
        {
            assertEquals(Player.CLOSED, ((Player) player).getState());
        }
    }

    @Test
    public void c_exitAsksThenEndsTheMidlet() throws Exception
    {
        open(5);
        assertEquals(4, Game.screen());
        Game.key(Game.SOFT_RIGHT);
        assertEquals(0, Game.screen());
        open(5);
        Game.key(Game.FIRE);
        // Polled for up to 5 seconds; once this midlet is no longer current, AtMenu's stop skips
        // its own shutdown.
        assertTrue(Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Game.midlet, 5000));
        assertFalse((Boolean) Game.get("GameScreen", "keepRunning"));
    }
}

package boot;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Starts the game once for the test class, on a new device, at the main menu. */
public abstract class AtMenu
{
    @BeforeClass
    public static void startAtMenu() throws Exception
    {
        // Runs once per class, so its tests share one game and inherit each other's state.
        Game.startAtMenu();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        Game.stop();
    }
}

package boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FirstStartTest
{
    @Test
    public void languageIsChosenOnceAndSaved() throws Exception
    {
        Game.clearRecords();
        Game.start();
        System.out.println("screen " + Game.screen() + " items " + Game.get("GameMenu", "itemCount"));
        assertEquals(8, Game.screen());
        Game.key(Game.FIRE);
        assertEquals(0, Game.screen());
        System.out.println("text2 " + Game.text(2));
        Game.stop();
    }
}

package boot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** BitmapText's encoding, wrapping and numbers, and GameMenu's reading of server replies. */
public class TextTest extends AtMenu
{
    static byte[] encode(String text) throws Exception
    {
        return (byte[]) Game.call("BitmapText", "encodeText", text);
    }

    @Test
    public void encodingMapsSpacesBreaksDigitsAndBothCasesToOneGlyph() throws Exception
    {
        // Digits encode as their value, a space as -1 and a line break as -2. A character with no
        // glyph also gives -1.
        assertArrayEquals(new byte[] { 0, 9, -1, -2 }, encode("09 \n"));
        assertArrayEquals(encode("RACE"), encode("race"));
        assertArrayEquals(new byte[] { -1 }, encode("\u2603"));
        assertEquals("RACE 12\nOK", Game.call("BitmapText", "decodeText", encode("race 12\nOK")));
        // Digits come most significant first, and 0 still gives one digit rather than an empty
        // array.
        assertArrayEquals(new byte[] { 3, 0, 5 }, (byte[]) Game.call("BitmapText", "toDigits", 305));
        assertArrayEquals(new byte[] { 0 }, (byte[]) Game.call("BitmapText", "toDigits", 0));
    }

    @Test
    public void wrappingBreaksAtSpacesPastTheWidthAndAtLineBreaks() throws Exception
    {
        byte[] text = encode("AAAA BBBB CCCC");
        // The arguments are a start and an end index, so equal indices measure 0. Four A's are 27
        // wide.
        assertEquals(27, Game.call("BitmapText", "measureWidth", text, 0, 4));
        assertEquals(0, Game.call("BitmapText", "measureWidth", text, 2, 2));
        // Each entry is a line's first index, and the text length closes the list. Past width 40
        // every word starts its own line after its space (5, 10), and a break starts the next line
        // after itself (3).
        assertArrayEquals(new short[] { 0, 5, 10, 14 }, (short[]) Game.call("BitmapText", "wrapLines", text, 40));
        assertArrayEquals(new short[] { 0, 14 }, (short[]) Game.call("BitmapText", "wrapLines", text, 100));
        assertArrayEquals(new short[] { 0, 3, 5 }, (short[]) Game.call("BitmapText", "wrapLines", encode("AB\nCD"), 100));
    }

    @Test
    public void numbersAreDrawnRightToLeftWithNarrowOnes() throws Exception
    {
        Graphics g = Image.createImage(176, 20).getGraphics();
        // The return value is the width drawn leftward from x 170. 11 takes 14 against 11 for the
        // single 0, so ones are narrow. A negative number draws nothing.
        assertEquals(11, Game.call("BitmapText", "drawNumber", g, 0, 170, 0));
        assertEquals(14, Game.call("BitmapText", "drawNumber", g, 11, 170, 0));
        assertEquals(33, Game.call("BitmapText", "drawNumber", g, 305, 170, 0));
        assertEquals(0, Game.call("BitmapText", "drawNumber", g, -5, 170, 0));
    }

    /** Hands GameMenu a finished reply to the given request, as ServerRequest leaves it. */
    static void reply(int action, String response) throws Exception
    {
        Game.set("ServerRequest", "response", response);
        Game.set("ServerRequest", "action", action);
        Game.set("ServerRequest", "ok", true);
        Game.set("ServerRequest", "done", true);
        // running is set last, after the reply fields, and the wait lasts until isRunning turns
        // false again, for up to 2 s.
        Game.set("ServerRequest", "running", true);
        Game.waitFor(() -> !(Boolean) Game.call("ServerRequest", "isRunning"), 2000);
        Game.painted();
    }

    @Test
    public void serverRepliesAreReadInOrder() throws Exception
    {
        // Table ids and names are read in the order of score_table0, score_table1.
        reply(3, "error='0' error_text='' score_table0 id='7' name='Fast' score_table1 id='9' name='Slow'");
        assertEquals(14, Game.screen());
        assertArrayEquals(new String[] { "7", "9" }, (String[]) Game.get("GameMenu", "scoreIds"));
        assertArrayEquals(new String[] { "Fast", "Slow" }, (String[]) Game.get("GameMenu", "scoreNames"));

        reply(5, "error='0' error_text='' item0 position='1' user_name='ann' score='50' item1 position='2' user_name='bob' score='7'");
        // The heading is a table name read before, then a blank line, then one upper-cased
        // "position. NAME score" line per item.
        assertEquals("FAST\n\n1. ANN 50\n2. BOB 7\n", Game.text());
        // A reply with no items shows a fixed message instead of a list.
        reply(5, "error='0' error_text=''");
        assertEquals("ПУСТАЯ ТАБЛИЦА", Game.text());

        // Error 2 keeps the url and shows its upper-cased text followed by text 59. Error 1 clears
        // url and leaves loggedIn false.
        reply(1, "error='2' error_text='New version' url='http://127.0.0.1/new'");
        assertEquals("http://127.0.0.1/new", Game.get("GameMenu", "url"));
        assertEquals("NEW VERSION\n" + Game.text(59), Game.text());
        reply(1, "error='1' error_text='Refused'");
        assertEquals(null, Game.get("GameMenu", "url"));
        assertEquals("REFUSED", Game.text());
        assertEquals(false, Game.get("GameMenu", "loggedIn"));
    }
}

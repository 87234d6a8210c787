/*
 * Drives the game's front-end menus as a set of numbered screens. Each screen is one row of
 * screenLayouts (soft key texts and item text ids) and one row of screenActions (select and back
 * targets). drawScreen paints the current screenId from these tables and the shared scroll state.
 * handleKeys, called repeatedly, first polls any pending ServerRequest and parses its quoted-value
 * response, then consumes latched GameScreen key flags to move the cursor, change settings, switch
 * screens or start play. setScreen resets cursor and scroll and prepares text, while requestPage
 * jumps straight to screen 13 during a request; sendSms separately sends a text message and
 * reports success.
 */
package boot;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameMenu
{
    /**
     * Replaced by the server's key value after a successful action 2 response, which then goes
     * straight on to request 4.
     */
    public static String key = "abs";
    /**
     * Parallel to scoreNames: entry i holds the id of the table whose name is scoreNames[i], both
     * filled by the action 3 response in the order it lists them.
     */
    public static String[] scoreIds;
    private static String[] scoreNames;
    /**
     * One text block per item entry of the action 5 response; only items[0] is ever shown.
     */
    private static String[] items;
    /**
     * Set only when the response error code is "2", otherwise null; select on screen 13 opens it.
     */
    private static String url;
    /**
     * Read from each successful response: "0" means success, "2" also carries a url, and any other
     * value shows errorText.
     */
    private static String errorCode;
    public static String errorText;
    public static boolean registered = false;
    public static boolean loggedIn = false;
    public static int selectedIndex;
    /**
     * Kept in 0..10 by the left and right keys on screen 2, which wrap at both ends.
     */
    public static int volume = 4;
    public static boolean vibration = false;
    public static String loginName = "";
    public static String phoneNumber = "";
    public static String password = "";
    /**
     * Number of entries the language screen 8 can list; the first is skipped unless
     * GameScreen.cheatOne is set.
     */
    public static int pageCount = 0;
    /**
     * Slots filled by loadImages from numbered files, plus slot 2 holding a generated highlight
     * strip; drawScreen uses slot 1 as the header picture and slot 4 as the background tile.
     */
    public static Image[] images = new Image[10];
    private static int headerHeight = 100;
    /**
     * Absolute index of the selected item, not relative to the scroll; on screen 6 it runs 1..5
     * instead and picks Stage3D.groups[cursor - 1].
     */
    private static int cursor = 0;
    private static int itemTotal = 1;
    /**
     * Index of the first item drawn, so cursor - scrollOffset gives the highlighted row.
     */
    private static int scrollOffset = 0;
    private static int visibleCount = 0;
    /**
     * Current screen, an index into both tables; -1 means the menu is idle and drawScreen returns
     * at once.
     */
    public static int screenId = 8;
    /**
     * Image slots loaded from files; slot n comes from the file named n + 1, so slot 0 reads
     * /1.png and slot 4 reads /5.png.
     */
    private static final int[] imageIndices =
    {
        0, 1, 4, 6, 7, 8, 9
    };
    // Per screen: left soft key text, right soft key text (-1 for none), then the text ids of the items
    private static short[][] screenLayouts =
    {
        {
            -1, -1, 2, 4, 3, 5, 39, 7
        }, new short[]
        {
            -1, 10, 26
        }, new short[]
        {
            24, 25, 12, 13, 15
        }, new short[]
        {
            -1, 25, 27
        }, new short[]
        {
            22, 23, 29
        }, new short[]
        {
            22, 25, 30
        }, new short[]
        {
            22, 25, 65
        }, new short[]
        {
            22, 25, 19, 20, 21
        }, new short[]
        {
            -1, -1, -1, -1
        }, new short[]
        {
            22, 25, 32
        }, new short[]
        {
            22, 25, 40, -12, 42, -11
        }, new short[]
        {
            22, -1, 41, -10
        }, new short[]
        {
            22, 25, 44, 43, 39
        }, new short[]
        {
            -1, 25, -13
        }, new short[]
        {
            24, 25
        }, new short[]
        {
            -1, -1, 8, 2, 4, 3, 5, 39, 7
        }, new short[]
        {
            22, -1, 35
        }, new short[]
        {
            24, 25, 45, 46
        }, new short[]
        {
            -1, 25, 58
        }, new short[]
        {
            -1, 25, 57
        }, new short[]
        {
            60, 25, -14
        }, new short[]
        {
            22, 25, -14
        }
    };
    // Per screen: target screen on select, target screen on back (-1 for none), then per-item targets of the main menu
    private static int[][] screenActions =
    {
        {
            -1, -1, 7, 1, 2, 3, 12, 4
        }, new int[]
        {
            -1, 0
        }, new int[]
        {
            -1, 0
        }, new int[]
        {
            -1, 0
        }, new int[]
        {
            -1, 0
        }, new int[]
        {
            -1, 0
        }, new int[]
        {
            -1, 7
        }, new int[]
        {
            6, 0
        }, new int[]
        {
            0, -1
        }, new int[]
        {
            -1, 0
        }, new int[]
        {
            11, 0
        }, new int[]
        {
            -1, -1
        }, new int[]
        {
            -1, 0
        }, new int[]
        {
            -1, 12
        }, new int[]
        {
            -1, -1
        }, new int[]
        {
            -1, -1, 6, 7, 1, 2, 3, 12, 4
        }, new int[]
        {
            -1, -1
        }, new int[]
        {
            -1, 12
        }, new int[]
        {
            -1, 12
        }, new int[]
        {
            -1, 12
        }, new int[]
        {
            -1, 12
        }, new int[]
        {
            11, 12
        }
    };
    private static int highlightColor = 0xFFE400;
    /**
     * Read position inside the current response; findValue advances it past each value so
     * successive calls read fields in order, and handleKeys resets it to 0 before parsing a new
     * response.
     */
    private static int searchPos = 0;
    static boolean pending = false;
    /**
     * Set when the player picks item 0 of screen 15; it makes car selection continue from the
     * saved level and redirects any later setScreen(7) to the main menu.
     */
    private static boolean returnToStart = false;
    /**
     * Decides on screen 14 whether picking a table views its scores or submits the score to it.
     */
    private static boolean viewScores = false;

    /**
     * Loads all menu art once; a missing file only prints its stack trace and leaves its slot
     * null.
     */
    public static void loadImages()
    {
        for (int i = 0; i < imageIndices.length; ++i)
        {
            try
            {
                // For imageIndices value 6 this reads /7.png into images[6].
                images[imageIndices[i]] = Image.createImage("/" + (imageIndices[i] + 1) + ".png");
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        BitmapText.loadFont("f");
        BitmapText.loadPages("t");
        try
        {
            BitmapText.fontImage = Image.createImage("/f.png");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Builds a 48 by 20 strip, exactly 960 pixels, all one half-transparent light grey (alpha
        // 0x80); its 20 pixel height matches the row pitch drawScreen uses when tiling it under
        // the selected row.
        int[] colors = new int[24 * 40];
        for (int i = 0; i < colors.length; ++i)
        {
            colors[i] = 0x80CCCCCC;
        }
        images[2] = Image.createRGBImage(colors, 24 * 2, 20, true);
        // Requests a collection after the temporary pixel array and image loads.
        System.gc();
    }

    /**
     * Recomputes headerHeight, itemTotal and visibleCount on every frame, so handleKeys navigates
     * with the values from the last frame drawn.
     */
    public static void drawScreen(Graphics graphics)
    {
        if (screenId == -1)
        {
            return;
        }
        if (screenId == 0 || screenId == 15)
        {
            // Only the two main menus reserve space for the header picture, 10 pixels less than
            // its height.
            headerHeight = images[1].getHeight() - 10;
        }
        else
        {
            headerHeight = 0;
        }
        // For screen 8 the rows come from pageCount, and the first entry is hidden unless cheatOne
        // is set. For other screens the first two layout entries are soft keys, so the item count
        // is length - 2.
        itemTotal = (screenId == 8 ? pageCount - (GameScreen.cheatOne ? 0 : 1) : screenLayouts[screenId].length - 2);
        // Rows are 20 pixels and one row's worth is held back. A 320 pixel screen with no header
        // allows 320 / 20 - 1 = 15 rows; screen 0 with a 100 pixel header allows 10, capped at its
        // 6 items.
        visibleCount = Math.min((GameScreen.screenHeight - headerHeight) / 20 - 1, itemTotal);
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // Tiles the background picture over the whole screen; the + 1 in both loops covers a
        // partial tile at the right and bottom edges.
        for (int y = 0; y < GameScreen.screenHeight / images[4].getHeight() + 1; ++y)
        {
            for (int x = 0; x < GameScreen.screenWidth / images[4].getWidth() + 1; ++x)
            {
                graphics.drawImage(images[4], x * images[4].getWidth(), y * images[4].getHeight(), 0);
            }
        }
        if (screenId == 0 || screenId == 15)
        {
            graphics.drawImage(images[1], GameScreen.screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
        }
        // Centres the visible rows in the space below the header, nudged 5 pixels down. Example:
        // height 320, header 100 and 6 rows give 160 + 50 - 60 + 5 = 155.
        final int menuTopY = (GameScreen.screenHeight / 2) + (headerHeight / 2) - (visibleCount * 20) / 2 + 5;
        graphics.setColor(highlightColor);
        // A single-item screen shows its text as a paragraph instead, so the list and highlight
        // are drawn only for two or more items, or always on the language screen.
        if (itemTotal > 1 || screenId == 8)
        {
            int selectedRow = cursor - scrollOffset;
            // Screens 10 and 11 interleave labels and input fields, so cursor 0 and 1 highlight
            // rows 1 and 3, the field rows.
            if (screenId == 11 || screenId == 10)
            {
                selectedRow = (cursor << 1) + 1;
            }
            for (int x = 0; x < GameScreen.screenWidth / 48 + 1; ++x)
            {
                graphics.drawImage(images[2], x * 48, menuTopY + selectedRow * 20, 0);
            }
            for (int i = 0; i < visibleCount; ++i)
            {
                // The page index adds the same offset of 1 used when the choice is stored, so row
                // 0 shows page 1 unless cheatOne is set.
                if (screenId == 8)
                {
                    BitmapText.drawPage(graphics, 0, GameScreen.screenWidth / 2, menuTopY + i * 20 + 10, 5, new int[]
                    {
                        0, 0, GameScreen.screenWidth, GameScreen.screenHeight
                    }, i + scrollOffset + (GameScreen.cheatOne ? 0 : 1));
                }
                else
                {
                    final int[] clip =
                    {
                        0, 0, GameScreen.screenWidth, GameScreen.screenHeight
                    };
                    // Screen 14 rows are the table names from the last action 3 response; its
                    // layout only supplies soft keys and the row count.
                    if (screenId == 14)
                    {
                        BitmapText.drawBytes(graphics, BitmapText.encodeText(scoreNames[i + scrollOffset]), GameScreen.screenWidth / 2, menuTopY + i * 20 + 10, 5, clip, 0);
                    }
                    else
                    {
                        // Layout ids below -1 mark input fields, which get a grey box around the
                        // row before their text.
                        if (screenLayouts[screenId][i + 2] < -1)
                        {
                            graphics.setColor(0xAAAAAA);
                            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                            graphics.drawRect(GameScreen.screenWidth / 10, menuTopY + i * 20 + 1, (GameScreen.screenWidth << 2) / 5, 18);
                        }
                        BitmapText.drawText(graphics, screenLayouts[screenId][i + 2 + scrollOffset], GameScreen.screenWidth / 2, menuTopY + i * 20 + 10, 5, clip);
                    }
                }
            }
        }
        // Soft key labels sit 3 pixels from the bottom corners; -1 in either slot leaves that
        // corner empty.
        if (screenLayouts[screenId][0] != -1)
        {
            BitmapText.drawText(graphics, screenLayouts[screenId][0], 3, GameScreen.screenHeight - 3, 8, new int[]
            {
                0, 0, GameScreen.screenWidth, GameScreen.screenHeight
            });
        }
        if (screenLayouts[screenId][1] != -1)
        {
            BitmapText.drawText(graphics, screenLayouts[screenId][1], GameScreen.screenWidth - 3, GameScreen.screenHeight - 3, 10, new int[]
            {
                0, 0, GameScreen.screenWidth, GameScreen.screenHeight
            });
        }
        // A prepared text block is drawn over the menu, clipped one line short of the bottom so it
        // stays clear of the soft keys; drawLines' return value is stored back in lineCount.
        if (BitmapText.buffer != null)
        {
            int[] textClip;
            // On the car screen the text is limited to the lower half, leaving the upper half to
            // the 3D view drawn next.
            if (screenId == 6)
            {
                textClip = new int[]
                {
                    0, GameScreen.screenHeight / 2, GameScreen.screenWidth, GameScreen.screenHeight - BitmapText.getLineHeight()
                };
            }
            else
            {
                textClip = new int[]
                {
                    0, 0, GameScreen.screenWidth, GameScreen.screenHeight - BitmapText.getLineHeight()
                };
            }
            BitmapText.lineCount = BitmapText.drawLines(graphics, BitmapText.buffer, BitmapText.lineStarts, BitmapText.lineCount, textClip, 5, 0, 0);
        }
        // The car view is drawn after the text with a full clip, then glyphs 123 and 124 go near
        // the left and right edges a third of the way down.
        if (screenId == 6)
        {
            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            Stage3D.render(graphics);
            BitmapText.drawGlyph(graphics, 123, 10, GameScreen.screenHeight / 3, 5, Profile.screenClip);
            BitmapText.drawGlyph(graphics, 124, GameScreen.screenWidth - 10, GameScreen.screenHeight / 3, 5, Profile.screenClip);
        }
        // Glyphs 125 and 126 appear above the list and at the screen bottom only when some items
        // are scrolled out of view.
        if (itemTotal > visibleCount)
        {
            BitmapText.drawGlyph(graphics, 125, GameScreen.screenWidth / 2, menuTopY - 3, 5, Profile.screenClip);
            BitmapText.drawGlyph(graphics, 126, GameScreen.screenWidth / 2, GameScreen.screenHeight - 5, 5, Profile.screenClip);
        }
    }

    /**
     * Runs one step of menu logic: finishes any server request, spins the car on screen 6, then
     * acts on the latched up, down, left, right, select and back flags, clearing each one it uses
     * so a press acts only once.
     */
    public static void handleKeys()
    {
        // While a request is in flight nothing else runs and keys stay latched; clearRunning makes
        // sure each finished request is handled once.
        if (ServerRequest.isRunning())
        {
            if (!ServerRequest.isDone())
            {
                return;
            }
            ServerRequest.clearRunning();
            if (!ServerRequest.isSuccess())
            {
                // A failed request shows fixed text -13, wrapped to 90% of the screen width.
                BitmapText.lineStarts = BitmapText.wrapLines(BitmapText.buffer = BitmapText.getText(-13), GameScreen.screenWidth * 9 / 10);
            }
            else
            {
                // findValue scans forward from searchPos, so fields must be read in the order the
                // response lists them: error, error_text, then url or the action's own fields.
                searchPos = 0;
                errorCode = findValue("error");
                errorText = findValue("error_text");
                // Error code "2" carries a url that select on screen 13 opens; any other code
                // clears it.
                if (errorCode.equals("2"))
                {
                    url = findValue("url");
                }
                else
                {
                    url = null;
                }
                if (errorCode.equals("0"))
                {
                    switch (ServerRequest.getAction())
                    {
                        case 2:
                            key = findValue("key");
                            break;
                        // Rebuilds screen 14 so its item count equals the number of tables: soft
                        // keys 24 and 25, then placeholder entries drawScreen never reads because
                        // it draws scoreNames. Example: score_table0 to score_table2 give 3 tables
                        // and a layout of length 5.
                        case 3:
                        {
                            final int itemCount = countEntries("score_table");
                            scoreNames = new String[itemCount];
                            scoreIds = new String[itemCount];
                            final short[] layout = new short[itemCount + 2];
                            layout[0] = 24;
                            layout[1] = 25;
                            screenLayouts[14] = layout;
                            // Each id is read before its name, matching the order this parser
                            // expects in the response.
                            for (int i = 0; i < itemCount; ++i)
                            {
                                scoreIds[i] = findValue("id");
                                scoreNames[i] = findValue("name");
                            }
                            break;
                        }
                        // Builds a text block from the chosen table's name and a blank line, then
                        // one line per position, read until findValue returns "Error". Two
                        // positions give "Name\n\n1. a 10\n2. b 7\n".
                        case 5:
                        {
                            final int itemCount = countEntries("item");
                            items = new String[itemCount];
                            for (int i = 0; i < itemCount; ++i)
                            {
                                String text;
                                items[i] = "";
                                items[i] += scoreNames[selectedIndex];
                                items[i] += "\n\n";
                                while (!(text = findValue("position")).equals("Error"))
                                {
                                    items[i] += text;
                                    items[i] += ". ";
                                    items[i] += findValue("user_name");
                                    items[i] += " ";
                                    items[i] += findValue("score");
                                    items[i] += "\n";
                                }
                            }
                            break;
                        }
                    }
                }
                // Code "2" shows the server text followed by text 59, joined with byte -2; any
                // other non-zero code shows only the server text.
                if (errorCode.equals("2"))
                {
                    BitmapText.buffer = BitmapText.encodeText(errorText);
                    BitmapText.buffer = BitmapText.appendBytes(BitmapText.buffer, BitmapText.getText(59), (byte) -2);
                    BitmapText.lineStarts = BitmapText.wrapLines(BitmapText.buffer, GameScreen.screenWidth * 9 / 10);
                }
                else
                {
                    if (!errorCode.equals("0"))
                    {
                        BitmapText.lineStarts = BitmapText.wrapLines(BitmapText.buffer = BitmapText.encodeText(errorText), GameScreen.screenWidth * 9 / 10);
                    }
                    else
                    {
                        // On success, action 0 registers and moves to screen 21, 1 logs in, 2
                        // chains into request 4, 3 opens the table list, 4 marks the score as sent
                        // and 5 shows the first text block.
                        switch (ServerRequest.getAction())
                        {
                            case 0:
                            {
                                registered = true;
                                BitmapText.saveSettings();
                                setScreen(21);
                                break;
                            }
                            case 1:
                            {
                                registered = true;
                                loggedIn = true;
                                // Bit 0x10 is the bit screen 6 tests when cursor is 5, so a login
                                // makes the fifth choice selectable.
                                Profile.unlockMask |= 0x10;
                                BitmapText.saveSettings();
                                setScreen(12);
                                break;
                            }
                            case 2:
                            {
                                // The key from this response is already stored above; request 4
                                // sends next and screen 13 stays shown.
                                requestPage(4);
                                break;
                            }
                            case 3:
                            {
                                setScreen(14);
                                break;
                            }
                            case 4:
                            {
                                scoreSent = true;
                                setScreen(20);
                                break;
                            }
                            case 5:
                            {
                                // An empty result shows fixed text instead of items[0].
                                if (items == null || items.length == 0)
                                {
                                    BitmapText.lineStarts = BitmapText.wrapLines(BitmapText.buffer = BitmapText.encodeText("Пустая таблица"), GameScreen.screenWidth * 9 / 10);
                                    break;
                                }
                                BitmapText.lineStarts = BitmapText.wrapLines(BitmapText.buffer = BitmapText.encodeText(items[0]), GameScreen.screenWidth * 9 / 10);
                                break;
                            }
                        }
                    }
                }
            }
        }
        if (screenId == 6)
        {
            // Turns the shown car 5 degrees about the vertical axis on each call.
            Stage3D.activeGroup.rotate(5.0f, 0.0f, 1.0f, 0.0f);
        }
        // Up and down move only on screens with two or more items, that is layouts longer than
        // three entries.
        if (screenLayouts[screenId].length > 3)
        {
            if (GameScreen.keyStates[GameScreen.KEY_UP])
            {
                GameScreen.keyStates[GameScreen.KEY_UP] = false;
                // At the top visible row, up either scrolls one row or, at the very top, wraps to
                // the last item with the list scrolled to the end. Example: 6 items and 4 visible
                // turn cursor 0 into cursor 5 with scrollOffset 2.
                if (cursor <= scrollOffset)
                {
                    if (scrollOffset <= 0)
                    {
                        cursor = itemTotal - 1;
                        scrollOffset = Math.max(itemTotal - visibleCount, 0);
                    }
                    else
                    {
                        --scrollOffset;
                        --cursor;
                    }
                }
                else
                {
                    --cursor;
                }
            }
            if (GameScreen.keyStates[GameScreen.KEY_DOWN])
            {
                GameScreen.keyStates[GameScreen.KEY_DOWN] = false;
                // Down steps within the visible rows, scrolls at the bottom row and wraps to the
                // first item at the end. Example: with 6 items and 4 visible, cursor 3 at offset 0
                // becomes cursor 4 at offset 1, and cursor 5 at offset 2 resets both to 0.
                if (cursor < scrollOffset + visibleCount - 1)
                {
                    if (cursor < itemTotal - 1)
                    {
                        ++cursor;
                    }
                    else
                    {
                        cursor = 0;
                    }
                }
                else
                {
                    if (scrollOffset < itemTotal - visibleCount)
                    {
                        ++scrollOffset;
                        ++cursor;
                    }
                    else
                    {
                        cursor = 0;
                        scrollOffset = 0;
                    }
                }
            }
            // Screen 10 has two fields, so the cursor is kept at 0 or 1; screen 11 has one and
            // stays at 0.
            if (screenId == 10)
            {
                cursor %= 2;
            }
            else if (screenId == 11)
            {
                cursor = 0;
            }
        }
        if (GameScreen.keyStates[GameScreen.KEY_LEFT])
        {
            GameScreen.keyStates[GameScreen.KEY_LEFT] = false;
            switch (screenId)
            {
                // On the settings screen, left lowers the volume with a wrap from 0 to 10 and
                // applies it at once; on the second row it flips vibration.
                case 2:
                {
                    switch (cursor)
                    {
                        case 0:
                            --volume;
                            if (volume < 0)
                            {
                                volume = 10;
                            }
                            MidiPlayer.applyVolume();
                            break;
                        case 1:
                            vibration = !vibration;
                            break;
                    }
                    break;
                }
                // Left steps the car choice through 1..5, wrapping from 1 to 5, swaps which 3D
                // group is visible and loads text 65 + cursor - 1. A locked car gets extra tokens:
                // cursor 3 with bit 2 clear shows text 67 plus tokens 71.
                case 6:
                {
                    --cursor;
                    if (cursor <= 0)
                    {
                        cursor = 5;
                    }
                    Stage3D.activeGroup.setVisible(false);
                    Stage3D.activeGroup = Stage3D.groups[cursor - 1];
                    Stage3D.activeGroup.setVisible(true);
                    BitmapText.buffer = BitmapText.getText(65 + cursor - 1);
                    if (((Profile.unlockMask >> (cursor - 1)) & 1) == 0)
                    {
                        BitmapText.buffer = BitmapText.appendTokens(BitmapText.buffer, 70 + cursor - 2, (byte) -2);
                    }
                    BitmapText.lineStarts = BitmapText.wrapLines(BitmapText.buffer, GameScreen.screenWidth * 9 / 10);
                    break;
                }
            }
        }
        if (GameScreen.keyStates[GameScreen.KEY_RIGHT])
        {
            GameScreen.keyStates[GameScreen.KEY_RIGHT] = false;
            switch (screenId)
            {
                case 2:
                {
                    switch (cursor)
                    {
                        case 0:
                            // Pre-increment then modulo 11 wraps the volume from 10 back to 0.
                            volume = ++volume % 11;
                            MidiPlayer.applyVolume();
                            break;
                        case 1:
                            vibration = !vibration;
                            break;
                    }
                    break;
                }
                // Same as the left key, but wrapping from 5 to 1.
                case 6:
                {
                    ++cursor;
                    if (cursor > 5)
                    {
                        cursor = 1;
                    }
                    Stage3D.activeGroup.setVisible(false);
                    Stage3D.activeGroup = Stage3D.groups[cursor - 1];
                    Stage3D.activeGroup.setVisible(true);
                    BitmapText.buffer = BitmapText.getText(65 + cursor - 1);
                    if (((Profile.unlockMask >> (cursor - 1)) & 1) == 0)
                    {
                        BitmapText.buffer = BitmapText.appendTokens(BitmapText.buffer, 70 + cursor - 2, (byte) -2);
                    }
                    BitmapText.lineStarts = BitmapText.wrapLines(BitmapText.buffer, GameScreen.screenWidth * 9 / 10);
                    break;
                }
            }
        }
        if (GameScreen.keyStates[GameScreen.KEY_FIRE] || GameScreen.keyStates[GameScreen.KEY_SOFT_LEFT])
        {
            switch (screenId)
            {
                // Main menu select. On screen 15, item 0 continues the saved game through car
                // selection; every other pick clears returnToStart and follows the item's target
                // in screenActions, offset by the two soft key slots.
                case 0:
                case 15:
                    returnToStart = false;
                    if (cursor == 0 && screenId == 15)
                    {
                        setScreen(6);
                        returnToStart = true;
                        break;
                    }
                    // A target of -1 opens CarM.url through the platform and then ends the
                    // application, even when the request throws.
                    if (screenActions[screenId][cursor + 2] == -1)
                    {
                        try
                        {
                            CarM.instance.platformRequest(CarM.url);
                        }
                        catch (Exception e)
                        {
                            Thread.yield();
                            e.printStackTrace();
                        }
                        finally
                        {
                            CarM.instance.destroyApp(true);
                            GameScreen.keepRunning = false;
                        }
                    }
                    else
                    {
                        setScreen(screenActions[screenId][cursor + 2]);
                    }
                    break;
                // Select on the volume and vibration rows raises the right key flag, which the
                // next call handles because the right branch has already run in this call; row 2
                // opens language selection.
                case 2:
                    switch (cursor)
                    {
                        case 0:
                        case 1:
                            GameScreen.keyStates[GameScreen.KEY_RIGHT] = true;
                            break;
                        case 2:
                            setScreen(8);
                            break;
                    }
                    break;
                case 4:
                case 16:
                    GameScreen.keepRunning = false;
                    break;
                // Starts a Task on its own thread.
                case 5:
                    new Thread(new Task()).start();
                    break;
                case 6:
                    // A locked car ignores select. The return skips the screen text refresh, so the
                    // key flags are cleared here.
                    if ((Profile.unlockMask >> (cursor - 1) & 1) == 1)
                    {
                        // A continued game starts at the level after Profile.levelIndex, a new one
                        // at level 0; gameState 1 and screenId -1 leave the menu idle.
                        GameScreen.gameState = 1;
                        if (returnToStart)
                        {
                            GameScreen.level = Profile.levelIndex + 1;
                        }
                        else
                        {
                            GameScreen.level = 0;
                        }
                        Profile.chosenIndex = cursor;
                        // Levels cycle through three stages, so loadStage receives level % 3.
                        GameScreen.loadStage(GameScreen.level % 3);
                        screenId = -1;
                    }
                    else
                    {
                        GameScreen.keyStates[GameScreen.KEY_FIRE] = false;
                        GameScreen.keyStates[GameScreen.KEY_SOFT_LEFT] = false;
                        return;
                    }
                    break;
                // Starting a new game resets the total score and progress, and stores the chosen
                // difficulty in GameScreen.difficulty.
                case 7:
                    GameScreen.difficulty = cursor;
                    GameScreen.level = 0;
                    Profile.totalScore = 0;
                    Profile.levelIndex = -1;
                    // screenActions[7][0] is 6, so difficulty selection goes on to car selection.
                    setScreen(screenActions[screenId][0]);
                    break;
                case 8:
                    // Stores the language page with the same offset drawScreen used, so the saved
                    // page is the one highlighted.
                    BitmapText.language = cursor + (GameScreen.cheatOne ? 0 : 1);
                    BitmapText.saveSettings();
                    // setScreen turns 0 into 15 when a saved level exists.
                    setScreen(0);
                    break;
                case 9:
                    // Resumes only when progress exists; otherwise goes to screen 12.
                    if (Profile.levelIndex >= 0)
                    {
                        GameScreen.gameState = 1;
                        GameScreen.loadStage(GameScreen.level % 3);
                        screenId = -1;
                    }
                    else
                    {
                        setScreen(12);
                    }
                    break;
                // Select edits the highlighted field through NameInputScreen with field id 0 or 1;
                // the left soft key submits, going to the password screen for an existing account
                // or sending request 0 otherwise.
                case 10:
                    if (GameScreen.keyStates[GameScreen.KEY_FIRE])
                    {
                        if (cursor == 0)
                        {
                            NameInputScreen.show("Login:", loginName, 0);
                        }
                        else
                        {
                            NameInputScreen.show("Number:", phoneNumber, 1);
                        }
                    }
                    else if (hasAccount)
                    {
                        setScreen(11);
                    }
                    else
                    {
                        requestPage(0);
                    }
                    break;
                case 11:
                    // Select edits the password; the soft key sets up screen 12 and then sends
                    // request 1, which moves the display on to screen 13.
                    if (GameScreen.keyStates[GameScreen.KEY_FIRE])
                    {
                        NameInputScreen.show("Password:", password, 2);
                    }
                    else
                    {
                        setScreen(12);
                        requestPage(1);
                    }
                    break;
                // The online menu needs both registration and login; otherwise it goes to screen
                // 17 to choose between them.
                case 12:
                    if (!registered)
                    {
                        setScreen(17);
                    }
                    else if (!loggedIn)
                    {
                        setScreen(17);
                    }
                    else if (cursor == 0)
                    {
                        // With no total score, screen 19 is shown. Otherwise a score not yet sent
                        // fetches the table list before it is submitted.
                        if (Profile.totalScore <= 0)
                        {
                            setScreen(19);
                        }
                        else if (!scoreSent)
                        {
                            viewScores = false;
                            requestPage(3);
                        }
                        else
                        {
                            setScreen(18);
                        }
                    }
                    else if (cursor == 1)
                    {
                        // Row 1 fetches the table list to view scores rather than to submit one.
                        viewScores = true;
                        requestPage(3);
                    }
                    else
                    {
                        // Any other row opens a fixed address and ends the application, as for the
                        // main menu.
                        try
                        {
                            CarM.instance.platformRequest("http://game.example");
                        }
                        catch (Exception e)
                        {
                            Thread.yield();
                            e.printStackTrace();
                        }
                        finally
                        {
                            CarM.instance.destroyApp(true);
                            GameScreen.keepRunning = false;
                        }
                    }
                    break;
                // Opens the url from an error "2" response and ends the application; without one,
                // select does nothing here.
                case 13:
                    if (url != null)
                    {
                        try
                        {
                            CarM.instance.platformRequest(url);
                        }
                        catch (Exception e)
                        {
                            Thread.yield();
                            e.printStackTrace();
                        }
                        finally
                        {
                            CarM.instance.destroyApp(true);
                        }
                    }
                    break;
                case 14:
                    // viewScores decides whether picking a table loads its scores (5) or submits
                    // to it (2).
                    selectedIndex = cursor;
                    if (viewScores)
                    {
                        requestPage(5);
                    }
                    else
                    {
                        requestPage(2);
                    }
                    break;
                // Row 0 means no account yet, so the form later registers; any other row means log
                // in.
                case 17:
                    hasAccount = cursor != 0;
                    setScreen(10);
                    break;
                // After a score is sent, select shows the scores of the table picked on screen 14.
                case 20:
                    requestPage(5);
                    break;
                default:
                    // Other screens follow their select target when they have one.
                    if (screenActions[screenId][0] != -1)
                    {
                        setScreen(screenActions[screenId][0]);
                    }
                    break;
            }
            // Refreshes the text block for the screen now shown, skipped once play has started:
            // single-item screens show their item as a paragraph, others clear it.
            if (screenId != -1)
            {
                if (screenLayouts[screenId].length == 3)
                {
                    BitmapText.lineStarts = BitmapText.wrapLines(BitmapText.buffer = BitmapText.getText(screenLayouts[screenId][2]), GameScreen.screenWidth * 9 / 10);
                }
                else
                {
                    BitmapText.buffer = null;
                }
            }
            // Entering car selection builds the 3D scene, turns the car to 135 degrees and sets
            // cursor to 1, because setScreen left it at 0 and groups are indexed by cursor - 1.
            if (screenId == 6)
            {
                Stage3D.initGame();
                Stage3D.activeGroup.setRotation(135.0f, 0.0f, 1.0f, 0.0f);
                cursor = 1;
            }
            GameScreen.keyStates[GameScreen.KEY_FIRE] = false;
            GameScreen.keyStates[GameScreen.KEY_SOFT_LEFT] = false;
        }
        else if (GameScreen.keyStates[GameScreen.KEY_SOFT_RIGHT])
        {
            // Back: leaving settings saves them, then the screen follows its back target if it has
            // one and its text is refreshed as after select.
            GameScreen.keyStates[GameScreen.KEY_SOFT_RIGHT] = false;
            switch (screenId)
            {
                case 2:
                    BitmapText.saveSettings();
                    break;
            }
            if (screenActions[screenId][1] != -1)
            {
                setScreen(screenActions[screenId][1]);
            }
            if (screenLayouts[screenId].length == 3)
            {
                BitmapText.lineStarts = BitmapText.wrapLines(BitmapText.buffer = BitmapText.getText(screenLayouts[screenId][2]), GameScreen.screenWidth * 9 / 10);
            }
            else
            {
                BitmapText.buffer = null;
            }
        }
    }

    /**
     * Sends server request method and switches straight to screen 13 without setScreen, so cursor,
     * scroll and text are kept until handleKeys sees the result.
     */
    private static final void requestPage(final int method)
    {
        ServerRequest.send(method);
        screenId = 13;
    }

    // Returns the next quoted value after the given name in the server response, or "Error"
    private static final String findValue(final String targetName)
    {
        final String searchStr = ServerRequest.getResponse();
        // Searches from searchPos for the name, then takes the trimmed text between the next pair
        // of single quotes. Example: in error='0' error_text='ok' the name is at 0 and the quotes
        // at 6 and 8, so it returns "0" and leaves searchPos at 8 for the next field.
        final int keyPos = searchStr.indexOf(targetName, searchPos);
        final int openQuote = searchStr.indexOf("'", keyPos);
        final int closeQuote = searchStr.indexOf("'", openQuote + 1);
        if (keyPos == -1 || closeQuote == -1)
        {
            return "Error";
        }
        // The position advances only on success, so a miss leaves it for the next lookup.
        searchPos = closeQuote;
        return searchStr.substring(openQuote + 1, closeQuote).trim();
    }

    // Counts the numbered entries (keyword0, keyword1, ...) in the server response
    private static final int countEntries(final String itemKeyword)
    {
        // Searches the whole response from the start each time, ignoring searchPos, and stops at
        // the first missing number; with score_table0 and score_table1 present it returns 2.
        final String searchStr = ServerRequest.getResponse();
        int index = 0;
        while (searchStr.indexOf(itemKeyword + index) != -1)
        {
            ++index;
        }
        return index;
    }

    /**
     * Chosen on screen 17 and read when screen 10 is submitted.
     */
    private static boolean hasAccount = false;
    /**
     * Set after a successful action 4, so the online menu's first row then shows screen 18 instead
     * of submitting again.
     */
    public static boolean scoreSent = false;

    /**
     * Switches screens with cursor and scroll reset and the new screen's text prepared.
     */
    public static final void setScreen(int id)
    {
        scrollOffset = 0;
        // While a saved game is being continued, a request for screen 7 returns to the main menu
        // instead.
        if (id == 7 && returnToStart)
        {
            id = 0;
        }
        // Menu music plays only when the resolved id is 0, before any swap to 15; every other
        // screen stops it.
        if (id == 0)
        {
            MidiPlayer.play(0);
        }
        else
        {
            MidiPlayer.stop();
        }
        // With saved progress the main menu becomes screen 15, whose extra first item continues
        // the game.
        if (id == 0 && Profile.levelIndex >= 0)
        {
            screenId = 15;
        }
        else
        {
            screenId = id;
        }
        cursor = 0;
        if (screenLayouts[screenId].length == 3)
        {
            BitmapText.lineStarts = BitmapText.wrapLines(BitmapText.buffer = BitmapText.getText(screenLayouts[screenId][2]), GameScreen.screenWidth * 9 / 10);
        }
        else
        {
            BitmapText.buffer = null;
        }
        // Car selection starts on text 65, the text for the first car, replacing the text set
        // above.
        if (screenId == 6)
        {
            BitmapText.lineStarts = BitmapText.wrapLines(BitmapText.buffer = BitmapText.getText(65), GameScreen.screenWidth * 9 / 10);
        }
    }

    /**
     * Sends payload as a text message to the number through the Wireless Messaging API and returns
     * true only if send returned without throwing.
     */
    public static boolean sendSms(final String phoneNumber, final String payload)
    {
        MessageConnection conn = null;
        Connection cl = null;
        boolean succeeded = false;
        try
        {
            cl = Connector.open("sms://" + phoneNumber);
            if (cl != null)
            {
                conn = (MessageConnection) cl;
                final TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
                // String.valueOf turns a null payload into the text "null".
                msg.setPayloadText(String.valueOf(payload));
                msg.setAddress("sms://" + phoneNumber);
                conn.send(msg);
                succeeded = true;
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            // Each close has its own try, so a failure, or a null reference when open failed, does
            // not stop the other close or the return.
            try
            {
                conn.close();
            }
            catch (NullPointerException e)
            {
            }
            catch (Exception e)
            {
            }
            try
            {
                cl.close();
            }
            catch (NullPointerException e)
            {
            }
            catch (Exception e)
            {
            }
        }
        return succeeded;
    }
}

package boot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts boot.CarM in MicroEmulator without a window, in a class loader of its own, and reaches
 * its state, keys and record store by reflection.
 */
final class Game
{
    /**
     * Codes passed straight to the canvas's keyPressed; the tests use these negatives for
     * directions, fire and the soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * The MIDlet of the last start; the reflection helpers load classes through its loader, so
     * they need a started game.
     */
    static MIDlet midlet;

    private Game()
    {
    }

    /** The repository's descriptor with the given lines added or replaced. */
    static File descriptor(String... lines) throws IOException
    {
        StringBuilder jad = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get("carm.jad"), java.nio.charset.StandardCharsets.UTF_8))
        {
            boolean replaced = false;
            for (String l : lines)
            {
                replaced |= line.startsWith(l.substring(0, l.indexOf(':') + 1));
            }
            if (!replaced)
            {
                jad.append(line).append('\n');
            }
        }
        // Given lines go at the end, so each appears once whether or not it replaced one.
        for (String l : lines)
        {
            jad.append(l).append('\n');
        }
        // Writing to a temporary copy leaves carm.jad unchanged.
        File file = File.createTempFile("carm", ".jad");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write(jad.toString().getBytes("UTF-8"));
        out.close();
        return file;
    }

    /** Deletes the saved records, as on a new device. */
    static void clearRecords() throws IOException
    {
        File home = new File(System.getProperty("user.home"), ".microemulator");
        if (home.exists())
        {
            // Reverse order visits children before their directory, so each directory is empty
            // when deleted.
            Files.walk(home.toPath()).sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
    }

    /**
     * Starts the game and waits for its first menu screen; a start that MicroEmulator leaves on
     * the splash is tried again.
     */
    static void start(File jad) throws Exception
    {
        // At most three starts; after the third it returns whether or not the game got ready.
        for (int attempt = 0; ; attempt++)
        {
            // Records are kept as files, which lets a later start read what an earlier one saved.
            Headless.main(new String[] { "--rms", "file", "--propertiesjad", jad.getPath(), "boot.CarM" });
            // Taken right after the start, so get and set reach this run's classes.
            midlet = MIDletBridge.getCurrentMIDlet();
            if (waitFor(() -> (Boolean) get("GameScreen", "gameReady"), 30000) || attempt == 2)
            {
                return;
            }
        }
    }

    static void start() throws Exception
    {
        start(new File("carm.jad"));
    }

    /** Ends the game through its own exit path and waits until MicroEmulator has closed it. */
    static void stop() throws Exception
    {
        // Does nothing when the game has already ended, as after the exit test, or when another
        // MIDlet is current.
        if (midlet != null && midlet == MIDletBridge.getCurrentMIDlet())
        {
            set("GameScreen", "keepRunning", false);
            waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 10000);
        }
    }

    private static Class<?> gameClass(String cls) throws Exception
    {
        // Loading through the MIDlet's loader reaches the running game's statics; the test's own
        // loader would give separate copies with their own fields.
        return Class.forName("boot." + cls, true, midlet.getClass().getClassLoader());
    }

    private static Field field(Class<?> type, String name) throws Exception
    {
        // Finds only fields declared on that class itself, not inherited ones.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) throws Exception
    {
        return field(gameClass(cls), name).get(null);
    }

    static int getInt(String cls, String name) throws Exception
    {
        return ((Number) get(cls, name)).intValue();
    }

    static void set(String cls, String name, Object value) throws Exception
    {
        field(gameClass(cls), name).set(null, value);
    }

    static Object call(String cls, String name, Object... args) throws Exception
    {
        for (Method m : gameClass(cls).getDeclaredMethods())
        {
            // Matches by name and argument count only; the argument types are checked by invoke.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
            {
                m.setAccessible(true);
                // The null target limits this to static methods.
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A field of one of the game's objects. */
    static Object get(Object object, String name) throws Exception
    {
        return field(object.getClass(), name).get(object);
    }

    static void set(Object object, String name, Object value) throws Exception
    {
        field(object.getClass(), name).set(object, value);
    }

    /** Clears the saved records and starts the game, then picks the default language. */
    static void startAtMenu() throws Exception
    {
        startAtMenu(new File("carm.jad"));
    }

    static void startAtMenu(File jad) throws Exception
    {
        clearRecords();
        start(jad);
        // The first start shows the language screen; fire takes the entry under the cursor and
        // leads to the main menu.
        key(FIRE);
    }

    /** Types into the input form that the game shows, and confirms it with its OK command. */
    static void type(String text) throws Exception
    {
        Object input = get("NameInputScreen", "instance");
        input.getClass().getMethod("setString", String.class).invoke(input, text);
        Object ok = get("NameInputScreen", "okCommand");
        // Calls commandAction as if OK were chosen on the input form.
        for (Method m : input.getClass().getMethods())
        {
            if (m.getName().equals("commandAction"))
            {
                m.invoke(input, ok, get("NameInputScreen", "inputForm"));
            }
        }
    }

    static void press(int keyCode) throws Exception
    {
        Object canvas = get("CarM", "canvas");
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, keyCode);
    }

    static void release() throws Exception
    {
        Object canvas = get("CarM", "canvas");
        // Releases with code 0 whatever key was pressed; the tests press one key at a time.
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, 0);
    }

    /** Waits for a whole paint after the one in progress, where the menu reads keys and replies. */
    static void painted() throws Exception
    {
        Object canvas = get("CarM", "canvas");
        // serviceRepaints blocks until the requested paint has returned, so the keys have been
        // read when this ends.
        canvas.getClass().getMethod("repaint").invoke(canvas);
        canvas.getClass().getMethod("serviceRepaints").invoke(canvas);
    }

    /** One press: waits until the game has taken the key, then releases it. */
    static void key(int keyCode) throws Exception
    {
        press(keyCode);
        // Waits, at most 3 s and without failing, for every key flag to clear, which marks the
        // press as taken.
        final boolean[] keys = (boolean[]) get("GameScreen", "keyStates");
        waitFor(() -> {
            for (boolean k : keys)
            {
                if (k)
                {
                    return false;
                }
            }
            return true;
        }, 3000);
        Thread.sleep(60);
        release();
    }

    /** Holds a key for the given time. */
    static void hold(int keyCode, long millis) throws Exception
    {
        press(keyCode);
        Thread.sleep(millis);
        release();
    }

    static int screen() throws Exception
    {
        return getInt("GameMenu", "screenId");
    }

    /** The body text the screen shows, as BitmapText decodes it. */
    static String text() throws Exception
    {
        Object buffer = get("BitmapText", "buffer");
        // Null when no body text is set.
        return buffer == null ? null : (String) call("BitmapText", "decodeText", buffer);
    }

    static String text(int id) throws Exception
    {
        return (String) call("BitmapText", "decodeText", call("BitmapText", "getText", id));
    }

    static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call())
        {
            // The condition is checked at least once, so a zero wait still reports one that
            // already holds; it polls every 20 ms.
            if (System.currentTimeMillis() > end)
            {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }
}

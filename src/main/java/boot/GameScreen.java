/*
 * Runs a full-screen game canvas whose own thread shows three timed splash images, loads menu
 * images, sounds and saved settings, then drives a repaint loop until keepRunning is cleared.
 * paint branches on gameReady and gameState. In the menu (state 0) it reads keys and draws through
 * GameMenu. In play (state 1) it advances Profile, ObstacleLanes and CarPhysics by one frame time
 * before rendering. While gameReady is false it draws the splash or a loading bar. Key events only
 * set flags in the shared keyStates array, which other classes read. loadStage rebuilds the world
 * only when the level differs from the last one loaded, repainting the bar between its steps
 * through advanceProgress.
 */
package boot;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.FigureNode;

public final class GameScreen extends Canvas implements Runnable {
    /**
     * Parallel to soundLoops: entry i of each array describes the same sound when both are handed
     * to MidiPlayer.load.
     */
    private static String[] soundNames;
    private static int[] soundLoops;
    /**
     * Set by loadStage to true for levels 2, 5, 6 and any level above 9, and false for the rest.
     */
    public static boolean isSpecialMode;
    private static Image splashImage;
    /**
     * Counts splash images already shown. At 0 and 1 paint centres the image on white, at 2 it
     * anchors it to the bottom on black, and from 3 on it draws the loading bar.
     */
    private static int splashStage;
    /**
     * Lets the static advanceProgress reach the canvas to force a repaint; it is assigned in the
     * constructor.
     */
    private static GameScreen instance;
    public static int gameState;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * While false, paint ignores gameState and draws the splash or loading screen instead.
     */
    public static boolean gameReady;
    private static long splashDeadline;
    public static boolean flipping;
    public static int flipAngle;
    public static int mode;
    public static int difficulty;
    public static int level;
    public static int progress;
    public static int progressMax;
    public static float frameTime;
    public static int lastLevel;
    public static boolean keepRunning;
    /**
     * Together with mode 1, this decides whether paint updates and draws the snow layers.
     */
    private boolean showEffects;
    /**
     * One flag per action, indexed by the KEY_ constants 0 to 6; keyPressed sets a single flag and
     * any key release clears them all.
     */
    public static boolean[] keyStates;
    public static int KEY_UP;
    public static int KEY_DOWN;
    public static int KEY_LEFT;
    public static int KEY_RIGHT;
    public static int KEY_FIRE;
    public static int KEY_SOFT_LEFT;
    public static int KEY_SOFT_RIGHT;
    public static boolean cheatOne;
    public static boolean cheatTwo;
    /**
     * Number of keys of cheatCodeA typed in a row so far; cheatIndexB does the same for
     * cheatCodeB.
     */
    private static int cheatIndexA;
    private static int cheatIndexB;
    private static int[] cheatCodeA;
    private static int[] cheatCodeB;

    protected final void paint(final Graphics g) {
        if (GameScreen.gameReady) {
            switch (GameScreen.gameState) {
                case 0: {
                    // pending is set by hideNotify while the menu is not visible, so both key
                    // handling and drawing are skipped until showNotify clears it.
                    if (!GameMenu.pending) {
                        GameMenu.handleKeys();
                    }
                    if (!GameMenu.pending) {
                        GameMenu.drawScreen(g);
                        return;
                    }
                    break;
                }
                case 1: {
                    // When paused, time, obstacles and physics stand still, but the frozen scene
                    // and the HUD are still drawn each pass.
                    if (!Profile.paused) {
                        GameScreen.frameTime = Profile.updateFrame();
                        ObstacleLanes.advance(GameScreen.frameTime);
                        CarPhysics.step(GameScreen.frameTime);
                    }
                    Stage3D.render(g);
                    // Snow falls only in mode 1; while paused the flakes are drawn in place
                    // without moving.
                    if (GameScreen.mode == 1 && this.showEffects) {
                        if (!Profile.paused) {
                            SnowEffect.updateFlakes();
                        }
                        SnowEffect.renderSmallFlakes(g);
                        SnowEffect.renderLargeFlakes(g);
                    }
                    Profile.paint(g);
                    break;
                }
            }
            return;
        }
        // splash images first, then the loading progress bar
        g.setColor((GameScreen.splashStage < 2) ? 16777215 : 0);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (GameScreen.splashStage < 2) {
            if (GameScreen.splashImage != null) {
                // Anchor 3 is HCENTER|VCENTER, so the image is centred on the screen.
                g.drawImage(GameScreen.splashImage, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 3);
            }
            return;
        }
        if (GameScreen.splashStage == 2) {
            if (GameScreen.splashImage != null) {
                // Anchor 33 is HCENTER|BOTTOM, so the third image sits on the bottom edge.
                g.drawImage(GameScreen.splashImage, GameScreen.screenWidth / 2, GameScreen.screenHeight, 33);
            }
            return;
        }
        g.setColor(16777215);
        // Bar width scales with progress, e.g. a 176-pixel screen at progress 5 of 10 gives
        // (176-20)*5/10 = 78 pixels; the integer multiply happens before the divide.
        g.fillRect(10, GameScreen.screenHeight - 30, (GameScreen.screenWidth - 20) * GameScreen.progress / GameScreen.progressMax, 20);
        try {
            BitmapText.drawText(g, 18, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 5, Profile.screenClip);
            BitmapText.drawBytes(g, BitmapText.toDigits(GameScreen.progress), GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 + 20, 5, Profile.screenClip, 0);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the thread started by the constructor and holds the canvas lock for the whole game
     * loop. The order matters: the screen size must be known before SnowEffect is first touched,
     * because its arrays are sized from screenHeight when the class loads.
     */
    public final synchronized void run() {
        new Profile();
        GameScreen.screenWidth = this.getWidth();
        GameScreen.screenHeight = this.getHeight();
        FigureNode.centerY = GameScreen.screenHeight / 2;
        FigureNode.centerX = GameScreen.screenWidth / 2;
        new SnowEffect();
        SnowEffect.initFlakes();
        try {
            for (int i = 0; i < 3; ++i) {
                // Each image from /l0.png to /l2.png stays up for 3 seconds while the thread
                // repaints without pause; splashStage then moves on, reaching 3 after the last
                // one.
                GameScreen.splashImage = Image.createImage("/l" + i + ".png");
                GameScreen.splashDeadline = System.currentTimeMillis() + 3000L;
                while (GameScreen.splashDeadline > System.currentTimeMillis()) {
                    this.repaint();
                }
                ++GameScreen.splashStage;
            }
            // The last splash image is dropped and memory collected before the menu images load.
            GameScreen.splashImage = null;
            System.gc();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        GameMenu.loadImages();
        // On screens narrower than 176 pixels, the bitmap font is packed one pixel tighter.
        if (GameScreen.screenWidth < 176) {
            --BitmapText.letterSpacing;
        }
        // With a saved settings record the menu opens at screen 0; without one it opens at screen
        // 8, the only screen where keyPressed watches for the cheat sequences.
        if (BitmapText.recordExists("LR3DG")) {
            BitmapText.loadSettings();
            new MidiPlayer();
            MidiPlayer.load(GameScreen.soundNames, GameScreen.soundLoops);
            GameMenu.setScreen(0);
        }
        else {
            new MidiPlayer();
            MidiPlayer.load(GameScreen.soundNames, GameScreen.soundLoops);
            GameMenu.setScreen(8);
        }
        // From here paint draws the menu or the game instead of the loading screen.
        GameScreen.gameReady = true;
        while (GameScreen.keepRunning) {
            this.repaint();
            this.serviceRepaints();
            // Only the menu sleeps 25 ms between frames; during play frames are drawn back to back
            // and pacing comes from the frame time that Profile.updateFrame returns.
            if (GameScreen.gameState == 0) {
                try {
                    Thread.sleep(25L);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached once keepRunning is false; it asks the midlet to shut down.
        CarM.instance.destroyApp(false);
    }

    public GameScreen() {
        this.showEffects = true;
        // Full-screen mode is set before the size is read so width and height cover the whole
        // display.
        this.setFullScreenMode(true);
        GameScreen.screenWidth = this.getWidth();
        GameScreen.screenHeight = this.getHeight();
        new Thread(this).start();
        GameScreen.instance = this;
    }

    /**
     * Any release clears every action flag, not only the released key's, so a held key stops
     * counting as soon as another key is released.
     */
    public final void keyReleased(final int keyCode) {
        for (int i = 0; i < GameScreen.keyStates.length; ++i) {
            GameScreen.keyStates[i] = false;
        }
    }

    public final void keyPressed(final int keyCode) {
        // key sequences typed on screen 8 unlock the cheats
        if (GameMenu.screenId == 8) {
            // Each sequence advances by one on a matching key and restarts from 0 on a wrong one.
            // A wrong key does not count as the first key of a new attempt. After a full match the
            // flag is set and the index restarts.
            if (keyCode == GameScreen.cheatCodeA[GameScreen.cheatIndexA]) {
                if (++GameScreen.cheatIndexA == GameScreen.cheatCodeA.length) {
                    GameScreen.cheatIndexA = 0;
                    GameScreen.cheatOne = true;
                }
            }
            else {
                GameScreen.cheatIndexA = 0;
            }
            if (keyCode == GameScreen.cheatCodeB[GameScreen.cheatIndexB]) {
                if (++GameScreen.cheatIndexB == GameScreen.cheatCodeB.length) {
                    GameScreen.cheatIndexB = 0;
                    GameScreen.cheatTwo = true;
                }
            }
            else {
                GameScreen.cheatIndexB = 0;
            }
        }
        // Each action accepts a keypad digit or a negative game-key code.
        if (keyCode == KEY_NUM6 || keyCode == -4) {
            GameScreen.keyStates[GameScreen.KEY_RIGHT] = true;
            return;
        }
        if (keyCode == KEY_NUM4 || keyCode == -3) {
            GameScreen.keyStates[GameScreen.KEY_LEFT] = true;
            return;
        }
        if (keyCode == KEY_NUM2 || keyCode == -1) {
            GameScreen.keyStates[GameScreen.KEY_UP] = true;
            return;
        }
        if (keyCode == KEY_NUM8 || keyCode == -2) {
            GameScreen.keyStates[GameScreen.KEY_DOWN] = true;
            return;
        }
        // Keys 9, 3, 1 and # are consumed here with no action.
        if (keyCode == KEY_NUM9 || keyCode == KEY_NUM3 || keyCode == KEY_NUM1 || keyCode == KEY_POUND) {
            return;
        }
        // Key '7' shows or hides the HUD in any state.
        if (keyCode == KEY_NUM7) {
            Profile.hudVisible = !Profile.hudVisible;
            return;
        }
        if (keyCode == KEY_NUM5 || keyCode == -5) {
            GameScreen.keyStates[GameScreen.KEY_FIRE] = true;
            return;
        }
        // The left soft key sets its flag. During play while paused, it instead leaves the game
        // and opens menu screen 0.
        if (keyCode == -6) {
            GameScreen.keyStates[GameScreen.KEY_SOFT_LEFT] = true;
            if (GameScreen.gameState == 1 && Profile.paused) {
                GameScreen.keyStates[GameScreen.KEY_SOFT_LEFT] = false;
                GameScreen.gameState = 0;
                GameMenu.setScreen(0);
            }
        }
        else if (keyCode == -7) {
            GameScreen.keyStates[GameScreen.KEY_SOFT_RIGHT] = true;
            // Right soft key closes the pause menu. It opens the menu only when Profile.finishing is
            // false.
            if (GameScreen.gameState == 1) {
                GameScreen.keyStates[GameScreen.KEY_SOFT_RIGHT] = false;
                if (Profile.paused) {
                    Profile.paused = false;
                    Profile.lastFrameTime = 0L;
                }
                else if (!Profile.finishing) {
                    Profile.paused = true;
                }
            }
        }
    }

    /**
     * Called when the canvas is hidden: a running game is paused, and in the menu paint stops
     * handling keys and drawing.
     */
    public final void hideNotify() {
        if (GameScreen.gameState == 1) {
            Profile.paused = true;
        }
        else {
            GameMenu.pending = true;
        }
    }

    /**
     * Only the menu flag is cleared; a paused game stays paused until the right soft key resumes
     * it.
     */
    public final void showNotify() {
        GameMenu.pending = false;
    }

    /**
     * Prepares a race for the current level. Because lastLevel starts at -1, the first call always
     * rebuilds the world. Later calls for the same level only reset the cars. Both paths then
     * restart timing and the intro.
     */
    public static final void loadStage(int mode) {
        if (GameScreen.lastLevel != GameScreen.level) {
            if (GameScreen.level == 2 || GameScreen.level == 5 || GameScreen.level == 6 || GameScreen.level > 9) {
                GameScreen.isSpecialMode = true;
            }
            else {
                GameScreen.isSpecialMode = false;
            }
            // Clearing gameReady makes paint show the progress bar while the blocking load steps
            // below run.
            GameScreen.gameReady = false;
            GameScreen.progress = 0;
            GameScreen.progressMax = 10;
            GameScreen.mode = mode;
            Stage3D.clearWorld();
            advanceProgress();
            Stage3D.preloadTextures(GameScreen.mode);
            advanceProgress();
            Stage3D.loadStage(GameScreen.mode);
            advanceProgress();
            advanceProgress();
            Stage3D.resetCars();
            advanceProgress();
            Stage3D.initCamera();
            advanceProgress();
            final int level = GameScreen.level;
            Profile.stageThresholds = new int[12];
            // Distance step grows with level as (level+1)^2/(level+2)^2 times 28 times the top
            // gear speed. For example, a top speed of 10 gives 10*28*1/2/2 = 70 at level 0, so
            // thresholds 0, 70, ..., 770. At level 1 it gives 10*28*4/3/3 = 124.4, truncated to
            // 124.
            final int n = (int)(Profile.gearSpeeds[Profile.gearSpeeds.length - 1] * 28.0f * (level + 1) * (level + 1) / (level + 2) / (level + 2));
            for (int i = 0; i < 12; ++i) {
                Profile.stageThresholds[i] = n * i;
            }
            Profile.nextStep = Profile.stageThresholds[0];
            Stage3D.resetParticles();
        }
        else {
            // Same level as last time: the loaded world is kept and only each car's state is
            // reset.
            for (int j = 0; j < CarPhysics.carCount; ++j) {
                CarPhysics.cars[j].reset();
            }
        }
        Profile.calibrating = true;
        Stage3D.activeGroup.setRotation(0.0f, 0.0f, 0.0f, 0.0f);
        System.gc();
        Profile.reset();
        // These values start the 5-second intro at double time scale.
        Profile.timeScale = 2.0f;
        Profile.introEndTime = System.currentTimeMillis() + 5000L;
        GameScreen.gameReady = true;
        Profile.paused = false;
        Profile.calibrationFrames = 0;
        // finishing set to true means the right soft key cannot pause the game until Profile
        // clears it.
        Profile.finishing = true;
        // Recording the level here is what lets the next call for the same level skip the rebuild.
        GameScreen.lastLevel = GameScreen.level;
    }

    /**
     * Adds one step to the loading bar and paints it at once through serviceRepaints, so the bar
     * moves between load steps that would otherwise block drawing.
     */
    public static final void advanceProgress() {
        ++GameScreen.progress;
        GameScreen.instance.repaint();
        GameScreen.instance.serviceRepaints();
        System.gc();
    }

    static {
        GameScreen.soundNames = new String[] { "intro", "win", "loose", "boom", "chpoint" };
        GameScreen.soundLoops = new int[] { 10, 1, 1, 1, 1 };
        GameScreen.isSpecialMode = false;
        GameScreen.splashStage = 0;
        GameScreen.gameState = 0;
        GameScreen.gameReady = false;
        GameScreen.splashDeadline = 0L;
        GameScreen.flipping = false;
        GameScreen.flipAngle = 0;
        GameScreen.mode = 0;
        GameScreen.difficulty = 0;
        GameScreen.level = 0;
        GameScreen.progress = 0;
        GameScreen.progressMax = 10;
        GameScreen.frameTime = 0.0f;
        GameScreen.lastLevel = -1;
        GameScreen.keepRunning = true;
        // Seven flags, one per KEY_ index assigned below.
        GameScreen.keyStates = new boolean[7];
        GameScreen.KEY_UP = 0;
        GameScreen.KEY_DOWN = 1;
        GameScreen.KEY_LEFT = 2;
        GameScreen.KEY_RIGHT = 3;
        GameScreen.KEY_FIRE = 4;
        GameScreen.KEY_SOFT_LEFT = 5;
        GameScreen.KEY_SOFT_RIGHT = 6;
        GameScreen.cheatOne = false;
        GameScreen.cheatTwo = false;
        GameScreen.cheatIndexA = 0;
        GameScreen.cheatIndexB = 0;
        // Each sequence is matched against raw key codes by keyPressed while menu screen 8 is
        // shown.
        GameScreen.cheatCodeA = new int[] { KEY_NUM6, KEY_NUM6, KEY_NUM2, KEY_NUM4, KEY_NUM6, KEY_NUM6 };
        GameScreen.cheatCodeB = new int[] { KEY_NUM6, KEY_NUM6, KEY_NUM2, KEY_NUM4, KEY_NUM6, KEY_NUM6 };
    }
}

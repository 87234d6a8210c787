/*
 * Keeps two layers of snowflakes in screen coordinates and draws them over the 3D scene. The
 * arrays are sized from GameScreen.screenHeight when the class loads. updateFlakes moves each
 * flake down and sideways under a slowly changing wind. The two render methods draw the flakes
 * shifted against Profile.position, with a per-flake wobble. GameScreen calls initFlakes once at
 * startup. In mode 1, each frame it calls updateFlakes (skipped while paused), then
 * renderSmallFlakes, then renderLargeFlakes.
 */
package boot;

import javax.microedition.lcdui.Graphics;

public final class SnowEffect {
    /**
     * Sideways wobble offsets with periods of 12 and 32 ticks; each flake reads them at index (i +
     * tick), so neighbouring flakes are out of phase.
     */
    private static final short[] waveShortA = {0, 0, 0, -1, -1, -1, 0, 0, 0, 1, 1, 1};
    private static final short[] waveShortB = {0, 0, 0, -1, -1, -1, -1, -2, -2, -2, -2, -2, -1, -1, -1, -1, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 1, 1, 1, 1};
    /**
     * Sizes are fixed when the class loads: screenHeight/2 large flakes and screenHeight small
     * ones. screenHeight must be set before this class is first used.
     */
    private static final short[] largeFlakeX = new short[1 * GameScreen.screenHeight / 2];
    private static final short[] largeFlakeY = new short[1 * GameScreen.screenHeight / 2];
    /**
     * A per-flake shade brightens the flake's colour and speeds its fall and sideways drift.
     */
    private static final byte[] largeFlakeShade = new byte[1 * GameScreen.screenHeight / 2];
    private static final short[] smallFlakeX = new short[1 * GameScreen.screenHeight];
    private static final short[] smallFlakeY = new short[1 * GameScreen.screenHeight];
    private static final byte[] smallFlakeShade = new byte[1 * GameScreen.screenHeight];
    /**
     * Ranges from -2 to 2; its sign sets the direction of the drift.
     */
    private static int windStrength = 0;
    private static int tick = 0;

    public static void renderLargeFlakes(final Graphics g) {
        // Large flakes shift by a tenth of the screen width per unit of Profile.position, twice as
        // far as small flakes, which gives the layers a depth effect.
        final int n = (int) (-Profile.position * GameScreen.screenWidth / 10.0f);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        for (int i = 0; i < 1 * GameScreen.screenHeight / 2; ++i) {
            // Shade lifts red, green and blue together, e.g. shade 20 gives (211, 191, 191).
            g.setColor(SnowEffect.largeFlakeShade[i] + 191, SnowEffect.largeFlakeShade[i] + 171, SnowEffect.largeFlakeShade[i] + 171);
            // ((v % W) + W) % W brings any sum back onto the screen, e.g. v = -10 with W = 176
            // gives 166 and v = 180 gives 4.
            final int x = ((SnowEffect.largeFlakeX[i] + n + SnowEffect.waveShortB[(i + SnowEffect.tick) % SnowEffect.waveShortB.length]) % GameScreen.screenWidth + GameScreen.screenWidth) % GameScreen.screenWidth;
            // For any stored y from 1 to height-1 this gives back y unchanged.
            final int y = (SnowEffect.largeFlakeY[i] - GameScreen.screenHeight) % GameScreen.screenHeight + GameScreen.screenHeight;
            g.fillRect(x, y, 2, 2);
        }
    }

    /**
     * Same steps as renderLargeFlakes, with half the position shift, the 12-step wobble and 1x1
     * dots.
     */
    public static void renderSmallFlakes(final Graphics g) {
        final int n = (int) (-Profile.position * GameScreen.screenWidth / 20.0f);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        for (int i = 0; i < 1 * GameScreen.screenHeight; ++i) {
            g.setColor(SnowEffect.smallFlakeShade[i] + 191, SnowEffect.smallFlakeShade[i] + 171, SnowEffect.smallFlakeShade[i] + 171);
            final int x = ((SnowEffect.smallFlakeX[i] + n + SnowEffect.waveShortA[(i + SnowEffect.tick) % SnowEffect.waveShortA.length]) % GameScreen.screenWidth + GameScreen.screenWidth) % GameScreen.screenWidth;
            final int y = (SnowEffect.smallFlakeY[i] - GameScreen.screenHeight) % GameScreen.screenHeight + GameScreen.screenHeight;
            g.fillRect(x, y, 1, 1);
        }
    }

    public static void updateFlakes() {
        // every 200 ticks the wind drifts by -1, 0 or +1, clamped to [-2, 2]
        if (++SnowEffect.tick % 200 == 0) {
            SnowEffect.windStrength += BitmapText.randomInt(2) - 1;
            if (SnowEffect.windStrength < -2) {
                SnowEffect.windStrength = -2;
            }
            if (SnowEffect.windStrength > 2) {
                SnowEffect.windStrength = 2;
            }
        }
        for (int i = 0; i < 1 * GameScreen.screenHeight / 2; ++i) {
            // Large flakes fall 2 pixels plus one per 21 of shade each update, e.g. shade 42 falls
            // 4 pixels; passing the bottom wraps them back to the top.
            SnowEffect.largeFlakeY[i] += 2 + SnowEffect.largeFlakeShade[i] / 21;
            if (SnowEffect.largeFlakeY[i] >= GameScreen.screenHeight) {
                SnowEffect.largeFlakeY[i] = (short) (SnowEffect.largeFlakeY[i] % GameScreen.screenHeight);
            }
            // Drift is windStrength*(1+shade)/32, e.g. wind 2 with shade 20 gives 42/32 = 1 pixel.
            // The remainder can be negative, which the render methods bring back onto the screen.
            SnowEffect.largeFlakeX[i] = (short) ((SnowEffect.largeFlakeX[i] + SnowEffect.windStrength * (1 + SnowEffect.largeFlakeShade[i]) / 32) % GameScreen.screenWidth);
        }
        for (int j = 0; j < 1 * GameScreen.screenHeight; ++j) {
            // Small flakes fall 1 pixel plus one per 32 of shade.
            SnowEffect.smallFlakeY[j] += 1 + SnowEffect.smallFlakeShade[j] / 32;
            if (SnowEffect.smallFlakeY[j] >= GameScreen.screenHeight) {
                SnowEffect.smallFlakeY[j] = (short) (SnowEffect.smallFlakeY[j] % GameScreen.screenHeight);
            }
            // Without the +1 used for large flakes, a small flake with wind 2 and shade below 16
            // gets 0 drift and falls straight down.
            SnowEffect.smallFlakeX[j] = (short) ((SnowEffect.smallFlakeX[j] + SnowEffect.windStrength * (0 + SnowEffect.smallFlakeShade[j]) / 32) % GameScreen.screenWidth);
        }
    }

    public static void initFlakes() {
        for (int i = 0; i < 1 * GameScreen.screenHeight / 2; ++i) {
            SnowEffect.largeFlakeX[i] = (short) BitmapText.randomInt(GameScreen.screenWidth - 1);
            SnowEffect.largeFlakeY[i] = (short) BitmapText.randomInt(GameScreen.screenHeight - 1);
            // Shade is the distance of a two-draw average from 64.
            SnowEffect.largeFlakeShade[i] = (byte) Math.abs((BitmapText.randomInt(127) + BitmapText.randomInt(127)) / 2 - 64);
        }
        for (int j = 0; j < 1 * GameScreen.screenHeight; ++j) {
            SnowEffect.smallFlakeX[j] = (short) BitmapText.randomInt(GameScreen.screenWidth);
            SnowEffect.smallFlakeY[j] = (short) BitmapText.randomInt(GameScreen.screenHeight);
            SnowEffect.smallFlakeShade[j] = (byte) Math.abs((BitmapText.randomInt(128) + BitmapText.randomInt(128)) / 2 - 64);
        }
    }
}

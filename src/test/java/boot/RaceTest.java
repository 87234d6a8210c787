/*
 * Plays one race session on the game AtMenu starts, in name order, so each test continues from the
 * state the previous one left. a_ starts a race that b_ and c_ drive and d_ ends, e_ to g_ play
 * and resume the next level, and h_ and i_ test traffic and obstacles. State is changed by writing
 * fields through Game's reflection, mostly while paused, and checked in the same fields after the
 * game's own frames have run.
 */
package boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game, the race, its results, pause and continue, and the traffic, in the order a player
 * meets them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest extends AtMenu
{
    static float f(String cls, String name) throws Exception
    {
        return ((Number) Game.get(cls, name)).floatValue();
    }

    /** Waits for the start sequence to end, so that the car drives and the race can pause. */
    static void waitForDriving() throws Exception
    {
        // Fails the test if finishing is still set after 15 seconds; the crash at the end of h_
        // sets it too, which is why i_ starts by waiting here.
        assertTrue(Game.waitFor(() -> !(Boolean) Game.get("Profile", "finishing"), 15000));
    }

    /** Pauses with the right soft key, runs the change, and resumes. */
    static void whilePaused(Callable change) throws Exception
    {
        // Only keyPressed is sent: the right soft key toggles the pause on press, and the assert
        // right after shows the toggle has taken effect by the time keyPressed returns.
        Game.press(Game.SOFT_RIGHT);
        assertTrue((Boolean) Game.get("Profile", "paused"));
        Game.painted();
        change.run();
        Game.press(Game.SOFT_RIGHT);
        assertFalse((Boolean) Game.get("Profile", "paused"));
    }

    /**
     * java.util.concurrent.Callable must return a value; this one returns nothing and may throw,
     * which fits the lambdas that set fields and press keys.
     */
    interface Callable
    {
        void run() throws Exception;
    }

    /** Shifts up while paused with the given rpm, and returns the gear taken. */
    static int shiftAt(final float rpm) throws Exception
    {
        whilePaused(() -> {
            Game.set("Profile", "rpm", rpm);
            Game.press(Game.UP);
        });
        final boolean[] keys = (boolean[]) Game.get("GameScreen", "keyStates");
        // Waits up to 2 seconds for the first key state to clear, showing the press was taken,
        // before the gear is read.
        assertTrue(Game.waitFor(() -> !keys[0], 2000));
        return Game.getInt("Profile", "gear");
    }

    static void newRace() throws Exception
    {
        // Three FIREs go from the main menu through difficulty and the car screen into the race,
        // keeping each cursor where it was, as in a_.
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        assertEquals(1, Game.getInt("GameScreen", "gameState"));
        waitForDriving();
    }

    @Test
    public void a_newGameTakesDifficultyThenAnUnlockedCar() throws Exception
    {
        // FIRE on the main menu gives screen 7; DOWN then FIRE picks difficulty 1 and leads to car
        // screen 6.
        Game.key(Game.FIRE);
        assertEquals(7, Game.screen());
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertEquals(1, Game.getInt("GameScreen", "difficulty"));
        assertEquals(6, Game.screen());
        Game.key(Game.RIGHT);
        // RIGHT moves to a car whose text ends with text 70, the one held select is tried on
        // below.
        assertTrue(Game.text(), Game.text().endsWith(Game.text(70)));
        // select held on the locked car does not start the unlocked one that left leads to
        Game.press(Game.FIRE);
        Game.painted();
        Game.press(Game.LEFT);
        Game.painted();
        Game.release();
        // Screen 6, gameState 0 and text 65 show the held select started nothing; a fresh FIRE
        // then starts the race on level 0, mode 0 and car 1.
        assertEquals(6, Game.screen());
        assertEquals(0, Game.getInt("GameScreen", "gameState"));
        assertEquals(Game.text(65), Game.text());
        Game.key(Game.FIRE);
        assertEquals(-1, Game.screen());
        assertEquals(1, Game.getInt("GameScreen", "gameState"));
        assertEquals(0, Game.getInt("GameScreen", "level"));
        assertEquals(0, Game.getInt("GameScreen", "mode"));
        assertEquals(1, Game.getInt("Profile", "chosenIndex"));
    }

    @Test
    public void b_carWarnsAtTheTopOfTheBandShiftsUpOnlyPastTheRpmRuleSteersAndBrakes() throws Exception
    {
        waitForDriving();
        // holding the top of the band fires event 56 with its text
        whilePaused(() -> Game.set("Profile", "rpm", 160F));
        assertTrue(Game.waitFor(() -> Game.getInt("Profile", "pendingEvent") == 56 && Game.text().equals(Game.text(56)), 2000));
        // Worked: in gear 1 an rpm of 30 leaves the gear at 1 while 100 takes it to 2; in gear 2,
        // 200 keeps it and 250 takes it to 3, so each shift point lies between those pairs.
        assertEquals(1, shiftAt(30));
        assertTrue(f("Profile", "rpm") < 64);
        assertEquals(2, shiftAt(100));
        assertEquals(2, shiftAt(200));
        assertTrue(f("Profile", "rpm") < 160);
        assertEquals(3, shiftAt(250));

        float position = f("Profile", "position");
        Game.hold(Game.LEFT, 600);
        assertTrue(f("Profile", "position") < position);
        position = f("Profile", "position");
        Game.hold(Game.RIGHT, 1200);
        Thread.sleep(300);
        assertTrue(f("Profile", "position") > position);

        assertTrue(Game.waitFor(() -> f("Profile", "velocityX") > 3, 10000));
        float speed = f("Profile", "velocityX");
        Game.hold(Game.DOWN, 1000);
        assertTrue(f("Profile", "velocityX") < speed / 2);
    }

    @Test
    public void c_checkpointAddsScoreAndRefillsTheTime() throws Exception
    {
        // The meter count is set 0.01 short of the current stage's threshold while the race runs,
        // so the game's next frames cross it, adding at least 100 points and refilling timeLeft
        // above 29000.
        final int stage = Game.getInt("Profile", "stage");
        final int score = Game.getInt("Profile", "score");
        int[] thresholds = (int[]) Game.get("Profile", "stageThresholds");
        Game.set("Profile", "metersComplete", thresholds[stage] - 0.01F);
        assertTrue(Game.waitFor(() -> Game.getInt("Profile", "stage") == stage + 1 && Game.getInt("Profile", "pendingEvent") == 48, 2000));
        assertTrue(Game.getInt("Profile", "score") >= score + 100);
        assertTrue(Game.getInt("Profile", "timeLeft") > 29000);
    }

    @Test
    public void d_runningOutOfTimeEndsOnTheResults() throws Exception
    {
        // 1 is the smallest positive time left, so the next frames run it out and end the race on
        // results screen 9.
        Game.set("Profile", "timeLeft", 1);
        assertTrue(Game.waitFor(() -> Game.screen() == 9 && Game.getInt("Profile", "stage") == 1, 2000));
        assertEquals(0, Game.getInt("GameScreen", "gameState"));
        assertTrue(Game.text(), Game.text().startsWith(Game.text(33)));
        assertEquals(-1, Game.getInt("Profile", "levelIndex"));
        Game.key(Game.SOFT_RIGHT);
        assertEquals(0, Game.screen());
    }

    @Test
    public void e_twelfthCheckpointCompletesTheLevelAndSavesIt() throws Exception
    {
        newRace();
        int[] thresholds = (int[]) Game.get("Profile", "stageThresholds");
        assertEquals(12, thresholds.length);
        // Written while paused, so the first frames after resuming cross the twelfth and last
        // threshold, index 11.
        whilePaused(() -> {
            Game.set("Profile", "stage", 11);
            Game.set("Profile", "metersComplete", thresholds[11] - 0.01F);
        });
        // the race is reset to stage 1 once the results are written and saved
        assertTrue(Game.waitFor(() -> Game.screen() == 9 && Game.getInt("Profile", "stage") == 1, 2000));
        assertTrue(Game.text(), Game.text().startsWith(Game.text(32) + "1/12"));
        assertEquals(0, Game.getInt("Profile", "levelIndex"));
        int total = Game.getInt("Profile", "totalScore");
        assertTrue(total > 0);
        // Both values are overwritten, then loadSettings must restore 0 and the total, which shows
        // the results were saved.
        Game.set("Profile", "levelIndex", -1);
        Game.set("Profile", "totalScore", 0);
        Game.call("BitmapText", "loadSettings");
        assertEquals(0, Game.getInt("Profile", "levelIndex"));
        assertEquals(total, Game.getInt("Profile", "totalScore"));
    }

    @Test
    public void f_nextLevelSnowsAndPausesResumesHidesTheDialsAndLeaves() throws Exception
    {
        Game.key(Game.FIRE);
        assertEquals(1, Game.getInt("GameScreen", "gameState"));
        assertEquals(1, Game.getInt("GameScreen", "mode"));
        waitForDriving();
        final int tick = Game.getInt("SnowEffect", "tick");
        assertTrue(Game.waitFor(() -> Game.getInt("SnowEffect", "tick") > tick, 1000));

        Game.press(Game.SOFT_RIGHT);
        assertTrue((Boolean) Game.get("Profile", "paused"));
        float meters = f("Profile", "metersComplete");
        Thread.sleep(300);
        assertEquals(meters, f("Profile", "metersComplete"), 0);
        Game.press(Game.SOFT_RIGHT);
        assertFalse((Boolean) Game.get("Profile", "paused"));
        assertTrue(Game.waitFor(() -> f("Profile", "metersComplete") > meters, 1000));

        // Each press of key code 55 toggles hudVisible.
        Game.key(55);
        assertFalse((Boolean) Game.get("Profile", "hudVisible"));
        Game.key(55);
        assertTrue((Boolean) Game.get("Profile", "hudVisible"));

        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.SOFT_LEFT);
        assertEquals(0, Game.getInt("GameScreen", "gameState"));
        assertEquals(15, Game.screen());
    }

    @Test
    public void g_continueResumesAtTheNextLevelAfterARestart() throws Exception
    {
        // Restarted without clearing records, the game opens on screen 15; FIRE leads to car
        // screen 6 and FIRE again starts level 1 in mode 1, after the level saved in e_.
        Game.stop();
        Game.start();
        assertEquals(15, Game.screen());
        Game.key(Game.FIRE);
        assertEquals(6, Game.screen());
        Game.key(Game.FIRE);
        assertEquals(1, Game.getInt("GameScreen", "gameState"));
        assertEquals(1, Game.getInt("GameScreen", "level"));
        assertEquals(1, Game.getInt("GameScreen", "mode"));
    }

    static Object car(int i) throws Exception
    {
        return ((Object[]) Game.get("CarPhysics", "cars"))[i];
    }

    /** Places a traffic car on the road, driving at the given speed. */
    static void place(Object car, int direction, float lateral, float forward, float speed) throws Exception
    {
        Game.set(car, "retired", false);
        Game.set(car, "direction", direction);
        Game.set(car, "lateralPos", lateral);
        Game.set(car, "forwardPos", forward);
        Game.set(car, "forwardSpeed", speed);
        Game.set(car, "speed", speed);
        Game.set(car, "lateralSpeed", 0F);
        // rivalIndex is set to -2, a value none of the checks expect, so a 1, 0 or -1 read later
        // was written by the game after placement.
        Game.set(car, "rivalIndex", -2);
        java.util.Arrays.fill((boolean[]) Game.get(car, "carFlags"), false);
    }

    @Test
    public void h_trafficRespawnsAndCollidesByTheRules() throws Exception
    {
        waitForDriving();
        final Object car0 = car(0), car1 = car(1), car2 = car(2), car3 = car(3);
        // a car that has left the road section comes back at the far end of it
        whilePaused(() -> Game.set(car2, "forwardPos", 20F));
        assertTrue(Game.waitFor(() -> ((Number) Game.get(car2, "forwardPos")).floatValue() < 8, 3000));

        // a car shunted from behind: the one ahead speeds up, the one behind slows down
        whilePaused(() -> {
            // car2 and car3 go to lateral -2.5 in the opposite direction, at -45 and 5, away from
            // the pair tested; car0 at -20 with speed 8 runs into car1 at -19 with speed 4.
            place(car2, -1, -2.5F, -45, 2);
            place(car3, -1, -2.5F, 5, 2);
            place(car0, 1, 0, -20, 8);
            place(car1, 1, 0, -19, 4);
        });
        assertTrue(Game.waitFor(() -> (Integer) Game.get(car0, "rivalIndex") == 1 && ((Number) Game.get(car0, "forwardSpeed")).floatValue() < 7.5F, 2000));
        assertEquals(0, (int) (Integer) Game.get(car1, "rivalIndex"));
        assertTrue(((Number) Game.get(car1, "forwardSpeed")).floatValue() > 4.5F);

        // two cars of one mass that stay in contact swap their speeds on the first frame only
        for (final int direction : new int[] { 1, -1 })
        {
            whilePaused(() -> {
                // Worked: direction 1 puts car0 at -20 and car1 at -19; direction -1 puts car0 at
                // -19 and car1 at -20, so in both cases car0 trails by 1 and is the faster one.
                place(car0, direction, 0, -19.5F - direction / 2F, 8);
                place(car1, direction, 0, -19.5F + direction / 2F, 4);
                Game.set(car0, "mass", 100F);
                Game.set(car1, "mass", 100F);
                Game.set("Profile", "frameDelta", 0F);
                for (int frame = 0; frame < 2; frame++)
                {
                    Game.call("CarPhysics", "step", 0F);
                    // Worked: equal masses of 100 turn speeds 8 and 4 into 4 and 8 on the first
                    // step; a second swap would give car0 8 again, so 4 after both steps shows
                    // only the first contact frame swaps.
                    assertEquals("direction " + direction, 4F, ((Number) Game.get(car0, "forwardSpeed")).floatValue(), 0.01);
                }
            });
        }

        // a car turned 45 degrees reaches the one ahead with the corner of its footprint
        whilePaused(() -> {
            // car1 starts 1.35 ahead of car0; its speed parts of 2.83 forward and 2.83 sideways
            // give a heading of 45 degrees at about 4, since 2.83 times the square root of 2 is
            // about 4.0.
            place(car0, 1, 0, -20, 4);
            place(car1, 1, 0, -18.65F, 4);
            Game.set(car1, "forwardSpeed", 2.83F);
            Game.set(car1, "lateralSpeed", 2.83F);
            for (Object car : new Object[] { car0, car1 })
            {
                Game.set(car, "minX", 0.7F);
                Game.set(car, "maxX", 1.5F);
            }
            Game.set("Profile", "frameDelta", 0F);
            Game.call("CarPhysics", "step", 0F);
            assertEquals(1, (int) (Integer) Game.get(car0, "rivalIndex"));
        });

        // the player running into a wrecked car crashes
        whilePaused(() -> {
            // car0 is a retired car on the player's own position and cameraZ; car1 is moved to -40
            // and the player's carHit flags are cleared, so a crash can come only from car0.
            place(car0, 1, f("Profile", "position"), f("Profile", "cameraZ"), 5);
            place(car1, 1, 0, -40, 4);
            Game.set(car0, "retired", true);
            java.util.Arrays.fill((boolean[]) Game.get("Profile", "carHit"), false);
        });
        assertTrue(Game.waitFor(() -> (Boolean) Game.get("Profile", "finishing"), 2000));
        assertEquals(-1, (int) (Integer) Game.get(car0, "rivalIndex"));
    }

    @Test
    public void i_obstacleLanesRespawnWithDistinctModelsAndAFlaggedOneStopsTheCar() throws Exception
    {
        waitForDriving();
        whilePaused(() -> {
            // on the third stage's rules the flagged obstacle, in whichever lane, stops the car
            for (int k = 0; k < 4; k++)
            {
                // The four traffic cars go to lateral -2.5 at -45, -41, -37 and -33, so none
                // stands where the player is placed below.
                place(car(k), 1, -2.5F, -45 + 4 * k, 4);
            }
            Game.set("GameScreen", "mode", 2);
            for (int lane = 0; lane < 3; lane++)
            {
                // For each lane: all flags -1 but this lane's 1, the lane at the camera's z, the
                // player centred at position 0 with speed 5 and flipping cleared; one step must
                // then set flipping.
                int[] flag = (int[]) Game.get("ObstacleLanes", "laneFlag");
                java.util.Arrays.fill(flag, -1);
                flag[lane] = 1;
                ((float[]) Game.get("ObstacleLanes", "lanePos"))[lane] = f("Profile", "cameraZ");
                Game.set("Profile", "position", 0F);
                Game.set("Profile", "velocityY", 0F);
                Game.set("Profile", "velocityX", 5F);
                Game.set("Profile", "speed", 5F);
                Game.set("GameScreen", "flipping", false);
                Game.call("CarPhysics", "step", 0F);
                assertTrue("lane " + lane, (Boolean) Game.get("GameScreen", "flipping"));
            }
            // Back on mode 0, reset must lay the lanes out at 3, -15 and -33, 18 apart, with each
            // lane group's forward translation matching its position.
            Game.set("GameScreen", "mode", 0);
            Game.set("GameScreen", "flipping", false);
            Game.call("ObstacleLanes", "reset");
            int[] kind = (int[]) Game.get("ObstacleLanes", "laneKind");
            int[] column = (int[]) Game.get("ObstacleLanes", "laneColumn");
            int[] row = (int[]) Game.get("ObstacleLanes", "laneRow");
            float[] pos = (float[]) Game.get("ObstacleLanes", "lanePos");
            assertEquals(3F, pos[0], 0);
            assertEquals(-15F, pos[1], 0);
            assertEquals(-33F, pos[2], 0);
            Object[] groups = (Object[]) Game.get("Stage3D", "laneGroups");
            for (int lane = 0; lane < 3; lane++)
            {
                assertEquals(pos[lane], translation(groups[lane]), 0.01);
            }
            for (int lane = 0; lane < 3; lane++)
            {
                for (int other = lane + 1; other < 3; other++)
                {
                    assertTrue(kind[lane] != kind[other] && column[lane] != column[other] && row[lane] != row[other]);
                }
            }
            // a lane that passes 21 is sent 54 back with new models
            Game.call("ObstacleLanes", "advance", 18.5F);
            pos = (float[]) Game.get("ObstacleLanes", "lanePos");
            // Worked: advancing 18.5 takes lane 0 from 3 to 21.5, past 21, so it is sent 54 back
            // to -32.5; lane 1 goes from -15 to 3.5 and stays.
            assertEquals(21.5F - 54, pos[0], 0.001);
            assertEquals(3.5F, pos[1], 0.001);
            Object lane0 = groups[0];
            int children = (Integer) lane0.getClass().getMethod("getChildCount").invoke(lane0);
            assertTrue(children >= 3);

            // the checkpoint marker stands at each boundary that a respawned lane reaches
            int[] thresholds = (int[]) Game.get("Profile", "stageThresholds");
            Object marker = ((Object[]) Game.get("Stage3D", "ballModels"))[0];
            for (int index = 1; index <= 2; index++)
            {
                // Worked: for index 1 the meters fall 44 short of threshold 1 and the marker must
                // stand at -8; for index 2 they fall 48 short and it must stand at -12, so each
                // further 4 meters puts it 4 further back.
                Game.set("Profile", "metersComplete", thresholds[index] - 40F - 4F * index);
                ((float[]) Game.get("ObstacleLanes", "lanePos"))[2] = 21F;
                Game.call("ObstacleLanes", "advance", 0F);
                assertEquals(-4F - 4F * index, translation(marker), 0.01);
            }
        });
    }

    /** A scene node's forward translation. */
    static float translation(Object node) throws Exception
    {
        // Returns element 2 of the three values getTranslation fills, the one compared with
        // lanePos above.
        float[] at = new float[3];
        node.getClass().getMethod("getTranslation", float[].class).invoke(node, (Object) at);
        return at[2];
    }
}

/*
 * Plays background MIDI tracks on a low-priority worker thread that the constructor starts and
 * that runs until close. Callers never start a Player directly: load builds one player per name,
 * and play and stop only write the shared volatile indices pendingIndex and playingIndex. On each
 * pass, run first stops and rewinds the marked track, then starts the requested one. A new start
 * is held back until 200 ms after the previous one. GameMenu.volume decides whether requests are
 * accepted and serviced, and applyVolume also uses it to set every player's level.
 */
package boot;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer
implements Runnable {
    private static final String mimeTypes[] = new String[]{"audio/midi"};
    private static final String fileExtensions[] = new String[]{".mid"};
    /**
     * One player per loaded name; an entry stays null when no resource with that name and
     * extension exists or creating the player threw.
     */
    private static Player players[];
    private static boolean loopFlags[];
    private static int playerCount;
    /**
     * Index of the track run last started, or -1; play and stop copy it into playingIndex to ask
     * the worker to stop that track.
     */
    private static volatile int activeIndex;
    /**
     * Track requested by play and waiting for the worker to start it; -1 means no request is
     * queued.
     */
    private static volatile int pendingIndex;
    /**
     * Track the worker must stop and rewind on its next pass; -1 means there is nothing to stop.
     */
    private static volatile int playingIndex;
    /**
     * Earliest time in ms for the next start, set to 200 ms after each start; two play calls 100
     * ms apart leave the second waiting about 100 ms more.
     */
    private static long nextStartTime;
    private static volatile boolean running = false;
    private static boolean playbackEnabled = false;
    /**
     * Set after a failed start; from then on every stop in run also deallocates all players, and
     * nothing in this class clears it.
     */
    private static boolean needsReset = false;
    private static Thread playerThread;
    private static MidiPlayer instance;

    /**
     * Must run before play has any effect, because only the thread started here consumes requests;
     * each new instance starts another such thread and replaces instance.
     */
    public MidiPlayer() {
        MidiPlayer.pendingIndex = -1;
        MidiPlayer.playingIndex = -1;
        MidiPlayer.running = true;
        MidiPlayer.playbackEnabled = false;
        instance = this;
        MidiPlayer.playerThread = new Thread(instance);
        MidiPlayer.playerThread.setPriority(Thread.MIN_PRIORITY);
        MidiPlayer.playerThread.start();
    }

    public static final void load(String names[], int loopCounts[]) {
        // The players of an earlier load are closed first, which also stops a playing track.
        for (int i = 0; i < MidiPlayer.playerCount; ++i) {
            try {
                players[i].close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A name array of length 0 leaves no players, so every later loop over playerCount does
        // nothing.
        MidiPlayer.playerCount = names.length;
        MidiPlayer.players = new Player[MidiPlayer.playerCount];
        MidiPlayer.loopFlags = new boolean[MidiPlayer.playerCount];
        StringBuffer nameBuilder = new StringBuffer();
        for (int i = 0; i < MidiPlayer.playerCount; ++i) {
            nameBuilder.append(names[i]);
            int baseNameLength = nameBuilder.length();
            // Pairs each extension with the MIME type at the same index; with the single pair
            // defined, this body runs once per name.
            for (int j = 0; j <= 0; ++j) {
                nameBuilder.append(fileExtensions[j]);
                if (BitmapText.resourceExists(nameBuilder.toString())) {
                    try {
                        players[i] = Manager.createPlayer(BitmapText.openResource(nameBuilder.toString()), mimeTypes[j]);
                        // Realizing and prefetching here does the loading up front, so the start
                        // call in run only has to begin playback.
                        players[i].realize();
                        players[i].prefetch();
                        players[i].realize();
                        players[i].setLoopCount(loopCounts[i]);
                        // Only loop counts above 1 set the flag; a count of 1 or -1 leaves it
                        // false.
                        loopFlags[i] = loopCounts[i] > 1;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Trims back to the bare name, so the next extension is appended to the name and
                // not to the previous extension.
                nameBuilder.setLength(baseNameLength);
            }
            nameBuilder.setLength(0);
        }
        System.gc();
        // Reset so that a later play or stop has no index from the old array to stop.
        MidiPlayer.activeIndex = -1;
        MidiPlayer.applyVolume();
    }

    public static final void close() {
        MidiPlayer.running = false;
        MidiPlayer.playbackEnabled = false;
        for (int i = 0; i < MidiPlayer.playerCount; ++i) {
            try {
                players[i].close();
                players[i] = null;
                continue;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        System.gc();
    }

    /**
     * At volume 0 the request is dropped rather than queued; otherwise the active track is marked
     * for stopping and index is queued, so play(2) while track 0 plays stops 0 and then starts 2
     * on a later pass.
     */
    public static final void play(int index) {
        if (GameMenu.volume > 0) {
            MidiPlayer.playingIndex = MidiPlayer.activeIndex;
            MidiPlayer.pendingIndex = index;
        }
    }

    /**
     * Only marks the track run last started; when none is active, activeIndex is -1 and nothing is
     * stopped.
     */
    public static final void stop() {
        MidiPlayer.playingIndex = MidiPlayer.activeIndex;
    }

    @Override
    public final void run() {
        while (MidiPlayer.running) {
            // While volume is 0, queued stop and start requests wait untouched until the volume
            // becomes nonzero.
            if (GameMenu.volume != 0) {
                if (MidiPlayer.playingIndex != -1) {
                    try {
                        players[MidiPlayer.playingIndex].stop();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // Rewinds so that the next start of this track plays from the beginning
                        // instead of resuming.
                        players[MidiPlayer.playingIndex].setMediaTime(0L);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (MidiPlayer.needsReset) {
                        for (int i = 0; i < MidiPlayer.playerCount; ++i) {
                            try {
                                players[i].deallocate();
                                continue;
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    MidiPlayer.playingIndex = -1;
                    MidiPlayer.activeIndex = -1;
                }
                // A start waits until 200 ms have passed since the previous one, checked once per
                // 50 ms pass.
                if (MidiPlayer.pendingIndex != -1 && nextStartTime < System.currentTimeMillis()) {
                    try {
                        players[MidiPlayer.pendingIndex].start();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        // After a failed start, every player is deallocated to release its
                        // resources before a single retry; a second failure is only printed.
                        for (int i = 0; i < MidiPlayer.playerCount; ++i) {
                            try {
                                players[i].deallocate();
                                continue;
                            }
                            catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                        Thread.yield();
                        try {
                            players[MidiPlayer.pendingIndex].start();
                        }
                        catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        MidiPlayer.needsReset = true;
                    }
                    nextStartTime = System.currentTimeMillis() + 200L;
                    // The request is consumed even when both attempts failed, so the index still
                    // becomes active and a later stop will stop and rewind it.
                    MidiPlayer.activeIndex = MidiPlayer.pendingIndex;
                    MidiPlayer.pendingIndex = -1;
                }
            }
            // Polls every 50 ms, and also while volume is 0, so the loop keeps running until
            // close is called.
            try {
                Thread.sleep(50L);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            Thread.yield();
        }
    }

    public static final void applyVolume() {
        for (int i = 0; i < MidiPlayer.playerCount; ++i) {
            try {
                VolumeControl volControl = (VolumeControl)players[i].getControl("VolumeControl");
                // The level is volume times 10, so volume 7 gives 70 on the 0 to 100 VolumeControl
                // scale; a null player or a missing control only skips that entry.
                volControl.setLevel(10 * GameMenu.volume);
                continue;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static final void vibrate() {
        if (GameMenu.vibration) {
            // Vibrates for 100 ms, and only when vibration is switched on in the menu.
            CarM.display.vibrate(100);
        }
    }
}

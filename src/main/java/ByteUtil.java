/*
 * Runs the game: the constructor loads resources, builds the canvas and engine and shows the
 * canvas, and run() loops until stop() sets its flag. Each pass polls one key, ticks the music
 * delay, engine and canvas by the elapsed milliseconds, renders, then sleeps. It also owns the
 * single MIDI player, whose start is held back by a countdown in tick. Sound flags and static
 * helpers for unsigned bytes and random numbers live here too.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class ByteUtil implements Runnable {

    private static final int NO_KEY = 12;
    private static final int KEY_COUNT = 13;
    /**
     * Milliseconds counted down in tick between creating a player and starting it; at 20 ms passes
     * that is about 75 passes.
     */
    private static final int MUSIC_START_DELAY = 1500;
    /**
     * Caps the step given to tick, so after a 900 ms stall the game advances by only 200 ms.
     */
    private static final int MAX_FRAME_STEP = 200;
    private boolean stopRequested;
    private int sleepMillis;
    public GameCanvas screen;
    public GameEngine game;
    public ImageUtil resources;
    private GameMIDlet midlet;
    private static final Random random = new Random(System.currentTimeMillis());
    private int lastKey;
    private boolean[] keyOnce;
    public boolean soundOn;
    public boolean musicAllowed;
    public boolean vibrationOn;
    /**
     * Kept even while sound is off, so that setSound(true) can start the last requested track.
     */
    private int requestedTrack;
    private Player player;
    private int startDelay;

    /**
     * Game data is loaded before the canvas is built, menu data after it, and the engine last; the
     * canvas's renderer is then made current.
     */
    public ByteUtil(GameMIDlet m) {
        sleepMillis = 20;
        lastKey = NO_KEY;
        soundOn = false;
        musicAllowed = true;
        midlet = m;
        keyOnce = new boolean[KEY_COUNT];
        resources = new ImageUtil(this);
        resources.loadGameData();
        screen = new GameCanvas(this);
        resources.loadMenuData();
        game = new GameEngine(this);
        Display.getDisplay(m).setCurrent(screen.renderer);
    }

    public final void run() {
        stopRequested = false;
        long lastTime = System.currentTimeMillis();
        do {
            if (stopRequested)
                break;
            // Any exception from a pass is swallowed and the loop goes on with the next pass.
            try {
                long currentTime = System.currentTimeMillis();
                int elapsed = (int)(currentTime - lastTime);
                lastTime = currentTime;
                // A zero or negative gap, from a clock that has not advanced or was set back,
                // skips input, update and render but still sleeps.
                if (elapsed > 0) {
                    pollKey();
                    if (elapsed > MAX_FRAME_STEP)
                        elapsed = MAX_FRAME_STEP;
                    tick(elapsed);
                    screen.render();
                }
                Thread.sleep(sleepMillis);
            } catch (Exception e) {}
        } while (true);
    }

    public final void setKeyOnce(int key, boolean once) {
        keyOnce[key] = once;
    }

    private void pollKey() {
        int key = screen.readKey();
        // handleInput runs when the key changes, and on every pass for keys whose flag is unset, so
        // those repeat while held. The key indexes keyOnce, so it must be below 13.
        if (key == lastKey && keyOnce[key])
            return;
        lastKey = key;
        game.handleInput(key);
    }

    private void tick(int elapsed) {
        if (startDelay > 0) {
            startDelay -= elapsed;
            // Reaching zero starts the prefetched player once, since later ticks see a
            // non-positive delay; a null player, left by a failed createPlayer, is skipped.
            if (startDelay <= 0 && player != null)
                try {
                    player.start();
                } catch (MediaException e) {}
        }
        game.update(elapsed);
        screen.update(elapsed);
    }

    /**
     * run() sees the flag at its next pass and returns.
     */
    public final void stop() {
        stopMusic();
        stopRequested = true;
        midlet.quit();
    }

    public static final int toUnsigned(byte c) {
        return c & 0xff;
    }

    /**
     * Big-endian: bytes 0x01 and 0xFF give 0x01FF, which is 511.
     */
    public static final int toUnsignedShort(byte c1, byte c2) {
        return ((c1 & 0xff) << 8) | (c2 & 0xff);
    }

    public static final int randomBelow(int to) {
        return randomRange(0, to);
    }

    /**
     * Gives a value in [from, to) when to > from, e.g. (4, 6) gives 4 or 5; equal bounds give 0,
     * not from.
     */
    public static final int randomRange(int from, int to) {
        return (to - from) != 0 ? from + Math.abs(random.nextInt()) % (to - from) : 0;
    }

    public final void pause() {
        screen.renderer.keyReleased = true;
        if (player != null)
            stopMusic();
    }

    public final void resumeMusic() {
        game.syncState();
    }

    /**
     * soundOn is set before playMusic, which returns early while sound is off.
     */
    public final void setSound(boolean b) {
        if (soundOn && !b)
            stopMusic();
        if (!soundOn && b) {
            soundOn = b;
            playMusic(requestedTrack);
        }
        soundOn = b;
    }

    public final void stopMusic() {
        try {
            if (player != null) {
                player.stop();
                player.deallocate();
                player.close();
            }
            player = null;
        } catch (Exception e) {}
    }

    /**
     * Asking again for the loaded track does nothing, so the music is not restarted; with sound
     * off the track is only remembered.
     */
    public final void playMusic(int track) {
        if (player != null && requestedTrack == track)
            return;
        requestedTrack = track;
        if (!soundOn)
            return;
        stopMusic();
        player = createPlayer(track);
        startDelay = MUSIC_START_DELAY;
    }

    /**
     * Loads resource "<track>.mid", e.g. "2.mid" for track 2, prefetches it and loops it endlessly
     * (-1); any failure returns null.
     */
    private Player createPlayer(int track) {
        try {
            Player mPlayer = Manager.createPlayer(getClass().getResourceAsStream((new StringBuffer()).append(track).append(".mid").toString()), "audio/midi");
            mPlayer.prefetch();
            mPlayer.setLoopCount(-1);
            return mPlayer;
        } catch (Exception e) {
            return null;
        }
    }
}

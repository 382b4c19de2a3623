import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real GameMIDlet in MicroEmulator without a window, stops its game thread and then
 * runs the frames itself through the game's own input, update and render calls.
 */
public abstract class GameTestBase {

    protected GameMIDlet midlet;
    protected ByteUtil system;
    protected GameEngine engine;
    private boolean keepSave;

    /** A test that continues a saved game calls this; all others start without the "game" store. */
    protected void keepSave() {
        keepSave = true;
    }

    @Before
    public void startGame() throws Exception {
        // The system class loader lets the test read and set the game's classes directly, without
        // MicroEmulator's own loader in between.
        Headless.main(new String[] {"--usesystemclassloader", "GameMIDlet"});
        midlet = (GameMIDlet)MIDletBridge.getCurrentMIDlet();
        system = (ByteUtil)get(midlet, "game");
        engine = system.game;
        // Tests step frames themselves, so the game thread must be stopped before any test touches
        // state it would also change.
        stopGameThread();
        if (!keepSave) {
            try {
                // With no "game" store, RecordStore throws; that case is ignored on purpose, as
                // there is then nothing to delete.
                RecordStore.deleteRecordStore("game");
            } catch (Exception e) {
            }
        }
    }

    /** The game's own thread runs ByteUtil.run; it is asked to stop once it runs. */
    private void stopGameThread() throws Exception {
        // Tries for about 2 s (400 rounds of 5 ms). If no thread runs ByteUtil.run by then, the
        // method returns without stopping anything.
        for (int i = 0; i < 400; i++) {
            java.util.Iterator it = Thread.getAllStackTraces().entrySet().iterator();
            while (it.hasNext()) {
                java.util.Map.Entry e = (java.util.Map.Entry)it.next();
                StackTraceElement[] stack = (StackTraceElement[])e.getValue();
                for (int j = 0; j < stack.length; j++) {
                    if (stack[j].getClassName().equals("ByteUtil") && stack[j].getMethodName().equals("run")) {
                        set(system, "stopRequested", Boolean.TRUE);
                        ((Thread)e.getKey()).join();
                        return;
                    }
                }
            }
            Thread.sleep(5);
        }
    }

    // ------------------------------------------------------------------ frames and keys

    protected void frame(int dt) throws Exception {
        // Same order as one game loop step: read input, advance time by dt ms, then draw.
        call(system, "pollKey", new Class[0]);
        call(system, "tick", new Class[] {int.class}, Integer.valueOf(dt));
        system.screen.render();
    }

    protected void frames(int ms) throws Exception {
        // ms is rounded up to whole 20 ms frames: 30 ms runs 2 frames.
        for (int t = 0; t < ms; t += 20) {
            frame(20);
        }
    }

    /** A short press: the key is read on the next frame, then released. */
    protected void press(int keyCode) throws Exception {
        system.screen.renderer.keyPressed(keyCode);
        // The press is released before any frame runs, so the game must latch it; the second frame
        // lets the reaction settle.
        system.screen.renderer.keyReleased(keyCode);
        frame(20);
        frame(20);
    }

    protected void hold(int keyCode, int ms) throws Exception {
        system.screen.renderer.keyPressed(keyCode);
        frames(ms);
        system.screen.renderer.keyReleased(keyCode);
        frame(20);
        frame(20);
    }

    // ------------------------------------------------------------------ game steps

    protected int scene() throws Exception {
        return getInt(engine.scene, "sceneId");
    }

    protected int mode() throws Exception {
        return getInt(engine, "mode");
    }

    /** From the logo, without sound, through the splash to the main menu. */
    protected void toMainMenu() throws Exception {
        frames(2100);
        press(SOFT_RIGHT);
        press(K5);
    }

    /** Runs frames until play mode runs with its wipe over; the map loads on its own thread. */
    protected void waitForPlay() throws Exception {
        InputHandler wipe = (InputHandler)get(engine, "input");
        // Waits for mode 0 and for the wipe to end, at most 500 frames; the short sleep gives the
        // loader thread time to run.
        for (int i = 0; i < 500 && (mode() != 0 || wipe.running); i++) {
            frame(20);
            Thread.sleep(2);
        }
        // Extra 100 ms so the first play frames have run before the test checks anything.
        frames(100);
    }

    protected Board player() {
        return engine.level;
    }

    protected void newGame() throws Exception {
        toMainMenu();
        press(SELECT);
        waitForPlay();
    }

    /** Runs toward x, lets the player brake to a stop, then steps until it stands within 4 pixels. */
    protected void runTo(int x) throws Exception {
        // Up to 20 tries, as braking can overshoot and the next try turns back.
        for (int i = 0; i < 20 && Math.abs(player().tileX - x) > 4; i++) {
            int key = player().tileX < x ? K6 : K4;
            system.screen.renderer.keyPressed(key);
            // The key is let go 16 pixels early, as the runner keeps moving while it brakes.
            for (int f = 0; f < 500 && (key == K6 ? player().tileX < x - 16 : player().tileX > x + 16); f++) {
                frame(20);
            }
            frame(20);
            system.screen.renderer.keyReleased(key);
            frame(20);
            // Waits for a full stop, so the next try measures from rest.
            for (int f = 0; f < 100 && player().speedX != 0; f++) {
                frame(20);
            }
        }
    }

    /** The actor of the current map with this id (the "anim" byte of its record). */
    protected Actor actor(int id) {
        Actor[] all = engine.actors.sprites;
        // Slots can be null, and actor ids come from animFrame, not the array index.
        for (int i = 0; i < all.length; i++) {
            if (all[i] != null && all[i].animFrame == id) {
                return all[i];
            }
        }
        return null;
    }

    /** Walks to the actor with this id and presses the action key (5) there. */
    protected void use(int id) throws Exception {
        // actor(id) must exist on the current map, or this throws a NullPointerException.
        runTo(actor(id).tileX);
        press(K5);
    }

    // ------------------------------------------------------------------ reflection

    protected static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    protected static int getInt(Object o, String name) throws Exception {
        // The field must be an int; any other type fails the Integer cast.
        return ((Integer)get(o, name)).intValue();
    }

    protected static void set(Object o, String name, Object value) throws Exception {
        field(o.getClass(), name).set(o, value);
    }

    private static Field field(Class c, String name) throws Exception {
        // Walks up the superclasses, as many fields are declared on a parent class.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    protected static Object call(Object o, String name, Class[] types, Object... args) throws Exception {
        // Only methods declared on the object's own class are found, not inherited ones.
        Method m = o.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(o, args);
    }

    /**
     * Negative codes for arrow, select and soft keys, kept apart from the positive digit codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int K0 = Canvas.KEY_NUM0, K1 = Canvas.KEY_NUM1, K2 = Canvas.KEY_NUM2, K3 = Canvas.KEY_NUM3,
        K4 = Canvas.KEY_NUM4, K5 = Canvas.KEY_NUM5, K6 = Canvas.KEY_NUM6, K7 = Canvas.KEY_NUM7,
        K8 = Canvas.KEY_NUM8, K9 = Canvas.KEY_NUM9, POUND = Canvas.KEY_POUND, STAR = Canvas.KEY_STAR;
}

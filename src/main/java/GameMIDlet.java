/*
 * MIDlet entry point: the first startApp reads the version property, with a fallback string, and
 * runs a new ByteUtil on its own thread. Later starts only resume music. pauseApp pauses the game
 * before notifying the platform, and quit requests garbage collection, then reports the MIDlet
 * destroyed.
 */
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    private ByteUtil game;
    public static String appVersion;

    // @override
    public void startApp() {
        if (this.game == null) {
            GameMIDlet.appVersion = this.getAppProperty("MIDlet-Version");
            if (GameMIDlet.appVersion == null) {
                GameMIDlet.appVersion = "1.0n";
            }
            this.game = new ByteUtil(this);
            final Thread t = new Thread(this.game);
            t.start();
        }
        else {
            this.game.resumeMusic();
        }
    }
    
    // @override
    public void pauseApp() {
        this.game.pause();
        this.notifyPaused();
    }
    
    // @override
    public void destroyApp(final boolean b) {
    }
    
    public final void quit() {
        System.gc();
        this.destroyApp(false);
        this.notifyDestroyed();
    }
}

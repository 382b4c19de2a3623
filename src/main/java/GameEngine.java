/*
 * Runs the top-level loop, with update, handleInput and render each branching on mode: 0 is play,
 * 1 is scenes, 3 loads a map, and 4 has no update case and only shows the loading text. An
 * InputHandler wipe can run over any mode and, when blocking, swallows input and mode updates.
 * reset makes a fresh Board and queues map 0 for mode 3, whose update loads it, waits for
 * ImageUtil to finish and calls startLevel to enter play. Saved state is the sprite registry
 * followed by the board, kept as record 1 of the record store "game".
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameEngine {

    public ByteUtil system;
    public ActorManager actors;
    public GameScene scene;
    public Board level;
    /**
     * Shared by all instances; saves always write the full 4000 bytes, whatever the state's size.
     */
    public static final byte[] saveBuffer;
    private int mode;
    private InputHandler input;
    /**
     * Registry of persistent actors keyed by animFrame and typeId, with spriteCount entries in
     * use; it is saved, restored and replayed by startLevel.
     */
    public Actor[] sprites;
    private int spriteCount;
    private boolean loading;
    /**
     * Set by startLevel so the first frame after entering play draws nothing.
     */
    private boolean skipNextRender;
    /**
     * -1 means no map is queued for mode 3.
     */
    public int pendingMapId;

    static {
        saveBuffer = new byte[4000];
    }

    public GameEngine() {
        // Only the registry is allocated; system, actors, scene and input stay null.
        this.sprites = new Actor[100];
    }

    public GameEngine(ByteUtil byteUtil) {
        this.system = byteUtil;
        // actors and scene are built before input, and scene 0 starts with music 0 before any
        // update.
        this.actors = new ActorManager(this);
        this.scene = new GameScene(this);
        this.scene.startScene(0);
        this.system.playMusic(0);
        this.input = new InputHandler(this);
        this.sprites = new Actor[100];
    }

    public void update(int dt) {
        if (this.input.running) {
            this.input.tick(dt);
            // A blocking wipe only rebuilds the actor lists and skips mode processing for this
            // frame.
            if (this.input.enabled) {
                this.actors.updateVisible();
                return;
            }
        }
        switch (this.mode) {
            case 0:
                this.actors.update(dt);
                return;
            case 1:
                this.scene.update(dt);
                break;
            case 3:
                // The queued map is loaded once and then cleared, so later frames only poll
                // loading progress.
                if (this.pendingMapId != -1) {
                    this.actors.load(this.pendingMapId, true);
                    this.pendingMapId = -1;
                }
                // Play starts only on the frame the bytes read reach loadProgress.
                if (ImageUtil.bytesRead == ImageUtil.loadProgress) {
                    this.startLevel();
                    break;
                }
                break;
        }
    }

    public void reset() {
        this.system.stopMusic();

        for (int i = 0; i < this.sprites.length; ++i) {
            this.sprites[i] = null;
        }

        this.spriteCount = 0;
        this.level = null;
        this.level = new Board(this.actors);
        this.actors.mapId = -1;
        // 0 rather than -1, so the next mode-3 update loads map 0.
        this.pendingMapId = 0;
        this.setMode(3);
    }

    public void handleInput(int event) {
        // While a blocking wipe runs, key events are dropped; modes other than 0 and 1 ignore
        // keys.
        if (this.input.running && this.input.enabled) {
            return;
        }
        switch (this.mode) {
            case 0:
                this.level.handleInput(event);
                break;
            case 1:
                this.scene.onKey(event);
                break;
        }
    }

    public void render(GameCanvas canvas) {
        if (this.skipNextRender) {
            this.skipNextRender = false;
            return;
        }
        switch (this.mode) {
            case 0:
                canvas.clearScreen(0);
                this.actors.drawSprites(canvas);
                // The wipe hides the player's HUD (renderHud) only while it runs as effect 3.
                if (this.input == null || this.input.effectType != 3 || !this.input.running) {
                    this.level.renderHud(canvas);
                }
                this.input.render(canvas);
                break;
            case 1:
                canvas.clearScreen(0);
                this.scene.render(canvas);
                break;
            case 3:
            case 4:
                canvas.clearScreen(0);
                final BitmapFont font = this.system.screen.getFont(0);
                final byte[] text = this.system.resources.getText(5);
                // The loading text is centred. For example, screen width 240 and text width 100
                // give x 70.
                canvas.drawText(font.fontId, text, (GameCanvas.screenWidth - font.measure(text)) / 2, GameCanvas.screenHeight / 2 - font.lineHeight / 2);
                break;
        }
    }

    public final void setMode(final int n) {
        // Every key is first set to act once per press, so no previous mode's setting carries
        // over; play mode then lets the four direction keys repeat while held.
        this.system.setKeyOnce(4, true);
        this.system.setKeyOnce(1, true);
        this.system.setKeyOnce(0, true);
        this.system.setKeyOnce(2, true);
        this.system.setKeyOnce(8, true);
        this.system.setKeyOnce(3, true);
        this.system.setKeyOnce(5, true);
        this.system.setKeyOnce(6, true);
        this.system.setKeyOnce(7, true);
        this.system.setKeyOnce(11, true);
        this.system.setKeyOnce(10, true);
        switch (n) {
            case 0:
                this.system.setKeyOnce(1, false);
                this.system.setKeyOnce(3, false);
                this.system.setKeyOnce(5, false);
                this.system.setKeyOnce(7, false);
                // Only entering play unloads the actor manager; other modes just reset the keys.
                this.actors.unload();
                break;
        }
        this.mode = n;
    }

    public final void addSprite(final Actor actor) {
        final Actor sprite;
        // The findSprite call only decides whether to search again for the slot; a match is
        // replaced in place, and otherwise the actor is appended.
        if ((sprite = this.findSprite(actor.animFrame, actor.typeId)) != null) {
            for (int i = 0; i < this.spriteCount; ++i) {
                if (this.sprites[i].animFrame == actor.animFrame && this.sprites[i].typeId == actor.typeId) {
                    this.sprites[i] = actor;
                    return;
                }
            }
        }
        this.sprites[this.spriteCount++] = actor;
    }

    public final Actor findSprite(final int frame, final int typeId) {
        for (int i = 0; i < this.spriteCount; ++i) {
            if (this.sprites[i].animFrame == frame && this.sprites[i].typeId == typeId) {
                return this.sprites[i];
            }
        }
        return null;
    }

    public void startLevel() {
        for (int i = 0; i < this.spriteCount; ++i) {
            // Only live actors registered for the current mapId are placed back into the level.
            if (!this.sprites[i].dead && this.sprites[i].typeId == this.actors.mapId) {
                this.actors.addSprite(this.sprites[i], this.sprites[i].tileX, this.sprites[i].tileY, null);
            }
        }

        final Position cursor;

        (cursor = this.system.screen.stage).bindLevel(this.actors);
        cursor.setTarget(this.level);
        cursor.followingTarget = true;
        cursor.snapPan();

        // A blocking wipe (effect 2) starts before the board is set up and play mode begins.
        this.startWipe(2, true);
        this.level.setup(null);
        this.level.simulating = true;
        this.level.setTier(0);
        this.setMode(0);
        this.skipNextRender = true;
    }

    public final void startWipe(final int effect, final boolean blocking) {
        this.input.start(effect);
        this.input.enabled = blocking;
    }

    public final void writeState(final byte[] array, final int n) {
        final int writeSprites = this.writeSprites(array, n);
        this.level.writeTo(array, writeSprites);
    }

    public final int writeSprites(final byte[] array, int off) {
        // Layout is a count byte, then each actor's kind byte and its getSize bytes, with the
        // board written from the returned offset.
        array[off++] = (byte)this.spriteCount;
        for (int i = 0; i < this.spriteCount; ++i) {
            array[off++] = (byte)this.sprites[i].kind;
            this.sprites[i].writeTo(array, off);
            off += this.sprites[i].getSize();
        }
        return off;
    }

    public final int readSprites(final byte[] data, int off) {
        // The count and kinds are read as unsigned bytes, and each actor is rebuilt by
        // Actor.create before reading its fields, mirroring writeSprites.
        this.spriteCount = ByteUtil.toUnsigned(data[off++]);
        for (int i = 0; i < this.spriteCount; ++i) {
            final int kind = ByteUtil.toUnsigned(data[off++]);
            (this.sprites[i] = Actor.create(kind, this.actors)).readFrom(data, off);
            off += this.sprites[i].getSize();
        }
        return off;
    }

    public final void restoreState(final byte[] array, final int offset) {
        final int readSprites = this.readSprites(array, offset);
        this.level.readFrom(array, readSprites);
        // After reading, the engine shows the loading text (mode 4) and moves the actor manager to
        // the board's map and position.
        this.setMode(4);
        this.actors.moveTo(this.level.typeId, this.level.tileX, this.level.tileY, true);
    }

    public final void saveToStore() {
        try {
            final RecordStore store = RecordStore.openRecordStore("game", true);
            this.writeState(GameEngine.saveBuffer, 0);
            // An empty store gets the buffer added first, which becomes record 1 in the record
            // store, and setRecord then writes it again. Any exception is ignored, so a failed
            // save leaves the previous record in place.
            if (store.getNumRecords() <= 0) {
                store.addRecord(GameEngine.saveBuffer, 0, GameEngine.saveBuffer.length);
            }
            store.setRecord(1, GameEngine.saveBuffer, 0, GameEngine.saveBuffer.length);
            store.closeRecordStore();
        } catch (Exception ex) {}
    }

    public final void loadFromStore() {
        this.loading = true;
        try {
            RecordStore store;
            // A missing store, or one without record 1, throws and resets through the catches
            // below, so loading stays true only after a successful restore.
            if ((store = RecordStore.openRecordStore("game", false)) == null) {
                this.reset();
            }
            final byte[] record = store.getRecord(1);
            store.closeRecordStore();
            this.level = new Board(this.actors);
            this.restoreState(record, 0);
        } catch (RecordStoreNotFoundException ex) {
            this.reset();
            this.loading = false;
        } catch (RecordStoreFullException ex2) {
            // A full store keeps the current state with no reset.
            this.loading = false;
        } catch (RecordStoreException ex3) {
            this.reset();
            this.loading = false;
        }
    }

    public final void syncState() {
        // A mapVariant of 255 means the current music is left unchanged.
        if (this.actors != null && this.actors.mapVariant != 255) {
            this.system.playMusic(this.actors.mapVariant);
        }
    }
}

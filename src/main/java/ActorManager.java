/*
 * Holds one map's tile layers and actors and drives their loading, updating and drawing. load
 * reads a map resource, on a new thread or inline, into layers, a collision layer and actor arrays
 * sized from the header, then places the player. update advances layer animations, rebuilds the
 * visible, drawn and interactive lists through updateVisible, and updates the visible actors.
 * drawSprites draws the layers in order, putting the sorted actors in place of each mode-1 layer.
 * moveTo either moves the player within the current map or stores a target that the next load
 * uses. Between clearLayers and the loader's reassignment the actor arrays are null, so update,
 * updateVisible and drawSprites need a finished load.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ActorManager
{
    /**
     * Starts at -1 until load sets it. moveTo compares it with the target map, and the loader uses
     * it to choose the resource name and whether to call saveToStore.
     */
    public int mapId;

    /**
     * Slot array for all actors on the map, where null marks a free slot. The loader sizes it at
     * the header's reserve plus 10. addSprite always puts a KIND_PLAYER actor in the last slot.
     */
    public Actor[] sprites;

    /**
     * Number of filled entries in visibleSprites after the last updateVisible. update walks only
     * this many.
     */
    public int visibleCount;

    public int movingCount;

    public int interactiveCount;

    /**
     * Actors that are fixed or inside the camera margin, rebuilt on each updateVisible. update
     * calls update on each of them.
     */
    public Actor[] visibleSprites;

    /**
     * In-range actors whose visible flag is set, sorted by updateVisible. drawSprites renders them
     * in this order.
     */
    public Actor[] movingSprites;

    /**
     * In-range actors that have blocking or pending set.
     */
    public Actor[] interactiveSprites;

    public GameEngine game;

    /**
     * Runnable built by load to read the map. load and unload both reset it to null first.
     */
    private Runnable loader;

    /**
     * One TileMap per layer record, in file order. drawSprites uses the same order to draw.
     */
    public TileMap[] layers;

    /**
     * The last mode-1 layer that loadLayer read. getCollision reads its cells.
     */
    private TileMap collisionLayer;

    /**
     * pendingX, pendingY and pendingDepth hold the target stored by moveTo. The loader uses them
     * in place of the file's start position.
     */
    private int pendingX;

    private int pendingY;

    private int pendingDepth;

    /**
     * Set by moveTo for a map change, but left false when either pending coordinate is negative.
     * The loader clears it once it has used the target.
     */
    private boolean hasTarget;

    /**
     * When true, the loader does not call dropToGround on the player. It is reset to false after
     * every load.
     */
    private boolean immediate;

    /**
     * Indexed as [type][col][row]. Each type is a 16 by 16 table that isMaskSolid fills.
     */
    public boolean[][][] visibleMask;

    /**
     * Shares its slices with visibleMask, except that types 5 and 6 point at the slices for types
     * 2 and 3.
     */
    public boolean[][][] maskNear;

    /**
     * Shares its slices with visibleMask, except that types 2 and 3 both point at the all-true
     * slice of type 4.
     */
    public boolean[][][] maskFar;

    public int mapVariant;

    /**
     * mapCols and mapRows count tiles. tileWidth and tileHeight are in pixels. All four come from
     * the map header.
     */
    private int mapCols;

    private int mapRows;

    private int tileWidth;

    public int tileHeight;

    /**
     * Only the mask tables are built here. layers and the actor arrays stay null until a load, so
     * getCollision, update and drawSprites cannot run before then.
     */
    public ActorManager(GameEngine gameEngine)
    {
        this.hasTarget = false;
        this.mapId = -1;
        this.game = gameEngine;
        this.visibleMask = new boolean[16][16][16];
        for (int i = 0; i < this.visibleMask.length; ++i)
        {
            // Types 7 to 15 share the slice of type 0. That slice is all false because
            // isMaskSolid has no case for 0, so writing through any one of them changes all of
            // them.
            if (i > 6)
            {
                this.visibleMask[i] = this.visibleMask[0];
            }
            else
            {
                for (int j = 0; j < 16; ++j)
                {
                    for (int k = 0; k < 16; ++k)
                    {
                        // j is the row and k the column. For example, type 3 marks [3][5][5] and
                        // type 2 marks [2][15][0], because 16 - 0 - 1 = 15.
                        this.visibleMask[i][k][j] = isMaskSolid(i, j, k, 16, 16);
                    }
                }
            }
        }
        this.maskNear = new boolean[16][16][16];
        this.maskFar = new boolean[16][16][16];
        // Only references are copied, so writing a cell through maskNear or maskFar also changes
        // visibleMask.
        for (int i = 0; i < this.visibleMask.length; ++i)
        {
            this.maskNear[i] = this.visibleMask[i];
            this.maskFar[i] = this.visibleMask[i];
        }
        // These four assignments must come after the loop, or the loop would overwrite them.
        this.maskNear[6] = this.visibleMask[3];
        this.maskNear[5] = this.visibleMask[2];
        this.maskFar[3] = this.visibleMask[4];
        this.maskFar[2] = this.visibleMask[4];
    }

    /**
     * Places an existing actor, such as the player object, and returns it, or returns null when no
     * slot is free. expired and dead are cleared so that an actor removed earlier can be added
     * again. setup runs last, after the map link and tile position are set.
     */
    public final Actor addSprite(Actor sprite, int tileX, int tileY, byte[] variantData)
    {
        sprite.expired = false;
        sprite.dead = false;
        int slot = -1;
        if (sprite.kind != Actor.KIND_PLAYER)
        {
            for (int i = 0; i < this.sprites.length; ++i)
            {
                if (this.sprites[i] == null)
                {
                    slot = i;
                    break;
                }
            }
        }
        else
        {
            // kind 0 always takes the last slot
            slot = this.sprites.length - 1;
        }
        if (slot == -1)
        {
            return null;
        }
        this.sprites[slot] = sprite;
        this.sprites[slot].setMap(this);
        this.sprites[slot].tileX = tileX;
        this.sprites[slot].tileY = tileY;
        this.sprites[slot].setup(variantData);
        return sprite;
    }

    public final Actor createSprite(int kind, int typeId, int animLoop, int tileX, int tileY)
    {
        return this.createSprite(kind, typeId, animLoop, tileX, tileY, null);
    }

    /**
     * Creates an actor of typeId through Actor.create in the first free slot, and returns null
     * when all slots are full. The kind field is set to typeId, not to the kind argument, which is
     * used only in the duplicate check below. A loop count of 255 becomes Integer.MAX_VALUE before
     * play.
     */
    public final Actor createSprite(int kind, int typeId, int animLoop, int tileX, int tileY, byte[] variantData)
    {
        int slot = -1;
        for (int i = 0; i < this.sprites.length; ++i)
        {
            if (this.sprites[i] == null)
            {
                slot = i;
                break;
            }
        }
        if (slot == -1)
        {
            return null;
        }
        this.sprites[slot] = Actor.create(typeId, this);
        this.sprites[slot].kind = typeId;
        this.sprites[slot].setMap(this);
        this.sprites[slot].tileX = tileX;
        this.sprites[slot].tileY = tileY;
        // 255 means loop forever
        if (animLoop == 255)
        {
            animLoop = Integer.MAX_VALUE;
        }
        this.sprites[slot].sprite.play(animLoop, true);
        this.sprites[slot].setup(variantData);
        // The actor is created and set up before this check. When the engine already holds a
        // sprite for (kind, typeId), the slot is emptied again and the method returns null.
        if (this.game.findSprite(kind, this.sprites[slot].typeId) != null)
        {
            this.sprites[slot] = null;
        }
        return this.sprites[slot];
    }

    /**
     * Returns whether cell (row, col) of a mask type is solid. Types -1 and 4 are solid
     * everywhere, type 1 only in column 0, type 3 on the diagonal and type 2 on the anti-diagonal.
     * Types 5 and 6 are types 2 and 3 without the last column. With 16 columns, type 5 row 0 gives
     * col 15, which fails 15 < 15, while row 1 col 14 is solid. Any other type gives false.
     */
    private static boolean isMaskSolid(int maskType, int row, int col, int maxCol, int rowCount)
    {
        switch (maskType)
        {
            case -1:
            case 4:
                return true;

            case 1:
                if (col == 0)
                {
                    return true;
                }
                break;

            case 2:
                if (col == maxCol - row - 1)
                {
                    return true;
                }
                break;

            case 3:
                if (col == row)
                {
                    return true;
                }
                break;

            case 5:
                if (col == maxCol - row - 1 && col < rowCount - 1)
                {
                    return true;
                }
                break;

            case 6:
                if (col == row && col < rowCount - 1)
                {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Needs a loaded map with at least one mode-1 layer, since collisionLayer is set only by
     * loadLayer.
     */
    public final int getCollision(int tileX, int tileY)
    {
        return this.collisionLayer.getCell(tileX, tileY);
    }

    /**
     * Layers animate first. The actor lists are then rebuilt, so only actors that are currently
     * visible receive the update.
     */
    public final void update(int deltaTime)
    {
        for (int i = 0; i < this.layers.length; ++i)
        {
            this.layers[i].advanceAnimation(deltaTime);
        }
        updateVisible();
        for (int j = 0; j < this.visibleCount; ++j)
        {
            this.visibleSprites[j].update(deltaTime);
        }
    }

    /**
     * Rebuilds all three lists from scratch and frees the slot of any dead actor. In-range means
     * strictly inside the screen rectangle widened by 60 on each side. For example, with cameraX
     * 100 and screenWidth 240, tileX must lie between 40 and 400, exclusive. A fixed actor outside
     * that range goes into visibleSprites only, so it is updated but neither drawn nor
     * interactive.
     */
    public final void updateVisible()
    {
        this.visibleCount = 0;
        this.movingCount = 0;
        this.interactiveCount = 0;
        Position cameraPosition;
        int cameraTileX = (cameraPosition = this.game.system.screen.stage).cameraX;
        int cameraTileY = cameraPosition.cameraY;
        for (int j = 0; j < this.sprites.length; ++j)
        {
            Actor sprite;
            if ((sprite = this.sprites[j]) == null)
            {
                continue;
            }
            if (sprite.dead)
            {
                // Nulling the slot here is the only place a dead actor is removed and its slot
                // freed.
                this.sprites[j] = null;
                continue;
            }
            int spriteVisible = 0;
            if (sprite.fixed)
            {
                spriteVisible = 1;
            }
            if (sprite.tileX > cameraTileX - 60
                    && sprite.tileX < cameraTileX + GameCanvas.screenWidth + 60
                    && sprite.tileY > cameraTileY - 60
                    && sprite.tileY < cameraTileY + 60 + GameCanvas.screenHeight)
            {
                spriteVisible = 1;
                if (sprite.visible)
                {
                    this.movingSprites[this.movingCount++] = sprite;
                }
                if (sprite.blocking || sprite.pending)
                {
                    this.interactiveSprites[this.interactiveCount++] = sprite;
                }
            }
            if (spriteVisible != 0)
            {
                this.visibleSprites[this.visibleCount++] = sprite;
            }
        }
        // bubble sort of the drawn sprites by sort key and vertical position
        for (int k = 0; k < this.movingCount; ++k)
        {
            // spriteVisible is reused here as a flag for a pass that made no swap. Such a pass
            // ends the whole method early.
            int spriteVisible = 1;
            for (int i = 0; i < this.movingCount - 1 - k; ++i)
            {
                // Swaps when the left actor has a higher renderLayer, or when its top edge (tileY
                // minus boxHeight) lies below the next actor's tileY.
                if (this.movingSprites[i].renderLayer > this.movingSprites[i + 1].renderLayer
                        || this.movingSprites[i].tileY - this.movingSprites[i].boxHeight > this.movingSprites[i + 1].tileY)
                {
                    Actor tmpSprite = this.movingSprites[i];
                    this.movingSprites[i] = this.movingSprites[i + 1];
                    this.movingSprites[i + 1] = tmpSprite;
                    spriteVisible = 0;
                }
            }
            if (spriteVisible != 0)
            {
                return;
            }
        }
    }

    /**
     * Any mode-1 layer's own tiles are never rendered. At that layer's position in the order, the
     * sorted moving actors are drawn instead, so a map with two mode-1 layers draws the actors
     * twice.
     */
    public final void drawSprites(GameCanvas canvas)
    {
        for (int i = 0; i < this.layers.length; ++i)
        {
            if (this.layers[i].mode == 1)
            {
                for (int j = 0; j < this.movingCount; ++j)
                {
                    this.movingSprites[j].render(canvas);
                }
                continue;
            }
            this.layers[i].render(canvas);
        }
    }

    /**
     * For example, 100 columns of 16-pixel tiles give 1600. The value is zero before the first
     * load.
     */
    public final int getPixelWidth()
    {
        return this.mapCols * this.tileWidth;
    }

    public final int getPixelHeight()
    {
        return this.mapRows * this.tileHeight;
    }

    /**
     * The player's current depth is always kept as pendingDepth. Within the same map and without
     * immediate, the player moves at once, offset by 9 in x, falls to the ground and becomes the
     * camera target. Otherwise the position is stored for the loader, and the engine gets the
     * target map id and mode 3. In both cases the player's setup runs again with no variant data.
     */
    public final void moveTo(int targetMapId, int tileX, int tileY, boolean immediate)
    {
        this.immediate = immediate;
        Board player = this.game.level;
        this.pendingDepth = player.depth;
        if (this.mapId == targetMapId && !immediate)
        {
            player.tileX = tileX + 9;
            player.tileY = tileY;
            dropToGround(player);
            (this.game.system.screen.stage).setTarget(player);
        }
        else
        {
            this.pendingX = tileX;
            this.pendingY = tileY;
            this.hasTarget = true;
            // A negative coordinate drops the target, so the next load keeps the start position
            // and depth from the map file.
            if (this.pendingX < 0 || this.pendingY < 0)
            {
                this.hasTarget = false;
            }
            this.game.pendingMapId = targetMapId;
            this.game.setMode(3);
        }
        player.setup(null);
    }

    /**
     * Drops the loader and calls load on each existing layer. It then rebuilds the actor lists and
     * points the camera back at the player.
     */
    public final void unload()
    {
        this.loader = null;
        if (this.layers != null)
        {
            for (int i = 0; i < this.layers.length; ++i)
            {
                this.layers[i].load();
            }
            updateVisible();
        }
        this.game.system.screen.stage.setTarget(this.game.level);
    }

    /**
     * The engine's sprites are written to saveBuffer at offset 0, every engine slot is nulled, and
     * they are then read back from the same buffer. The loader's initializer opens the map
     * resource and reads its first field on the calling thread. When loadNow is true, the rest
     * runs on a new thread and this method returns before the layers exist. Otherwise it runs
     * inline.
     */
    public final void load(int mapId, boolean loadNow)
    {
        this.mapId = mapId;
        this.loader = null;
        clearLayers();
        this.game.writeSprites(GameEngine.saveBuffer, 0);
        for (int i = 0; i < this.game.sprites.length; ++i)
        {
            this.game.sprites[i] = null;
        }
        System.gc();
        System.gc();
        System.gc();
        this.game.readSprites(GameEngine.saveBuffer, 0);
        // reads the map file and rebuilds the layers and sprites
        this.loader = new Runnable()
        {
            // manager and owner both refer to the enclosing ActorManager.
            private ActorManager manager;
            private DataInputStream input;
            private int mapFlags;
            private final ActorManager owner;

            {
                this.owner = ActorManager.this;
                this.manager = ActorManager.this;
                this.input = null;
                System.gc();
                // The resource name is built from mapId, so for map 4 it is "/map4.bin".
                InputStream stream = this.getClass().getResourceAsStream("/map" + ActorManager.this.mapId + ".bin");
                this.input = new DataInputStream(stream);
                try
                {
                    // The first unsigned short becomes loadProgress until loading finishes. A read
                    // failure here is ignored, and loadMap then reads from whatever the stream
                    // holds.
                    ImageUtil.loadProgress = this.readUnsignedShort();
                }
                catch (IOException exception)
                {
                }
            }

            private int readUnsignedByte() throws IOException
            {
                return ByteUtil.toUnsigned(this.readSignedByte());
            }

            private int readUnsignedShort() throws IOException
            {
                return ByteUtil.toUnsignedShort(this.readSignedByte(), this.readSignedByte());
            }

            // Every byte read raises the shared bytesRead counter. This method does not reset it.
            private byte readSignedByte() throws IOException
            {
                ImageUtil.bytesRead++;
                return this.input.readByte();
            }

            public final void run()
            {
                this.loadMap();
            }

            // Header order: cols and rows (u16), tile width and height, layer count, actor
            // reserve, start x and y in tiles, depth, variant, then three flag bytes (all u8).
            // Layers follow. Any exception stops loading silently, and loadProgress becomes
            // bytesRead either way.
            public final void loadMap()
            {
                try
                {
                    setMapCols(this.owner, this.readUnsignedShort());
                    setMapRows(this.owner, this.readUnsignedShort());
                    setTileWidth(this.owner, this.readUnsignedByte());
                    setTileHeight(this.owner, this.readUnsignedByte());
                    int layerCount = this.readUnsignedByte();
                    int spriteReserve = this.readUnsignedByte();
                    int tmpX = this.readUnsignedByte();
                    // Start positions are stored in tiles and converted to pixels here. For
                    // example, x 5 with 16-pixel tiles gives 80, and y 3 gives 3 * 16 - 1 = 47.
                    int cameraTileX = tmpX * getTileWidth(this.owner);
                    int tmpY = this.readUnsignedByte();
                    int cameraTileY = tmpY * getTileHeight(this.owner) - 1;
                    int startDepth = this.readUnsignedByte();
                    this.manager.mapVariant = this.readUnsignedByte();
                    this.owner.game.syncState();
                    // The three bytes combine big-endian into one 24-bit value, so 0x12, 0x34 and
                    // 0x56 give 0x123456. It is passed to each layer as backColor.
                    this.mapFlags = this.readUnsignedByte() << 16 | this.readUnsignedByte() << 8 | this.readUnsignedByte();
                    this.owner.layers = new TileMap[layerCount];
                    // All four actor arrays get the same length, so a reserve of 20 gives 30 slots
                    // each, and the lists can never overflow.
                    this.owner.sprites = new Actor[spriteReserve + 10];
                    this.owner.movingSprites = new Actor[spriteReserve + 10];
                    this.owner.interactiveSprites = new Actor[spriteReserve + 10];
                    this.owner.visibleSprites = new Actor[spriteReserve + 10];
                    for (int i = 0; i < layerCount; ++i)
                    {
                        this.loadLayer(i, this.mapFlags);
                    }
                    Board player;
                    player = this.owner.game.level;
                    // A target stored by moveTo replaces the file's start and depth once, then is
                    // cleared.
                    if (getHasTarget(this.owner))
                    {
                        cameraTileX = getPendingX(this.owner);
                        cameraTileY = getPendingY(this.owner);
                        startDepth = getPendingDepth(this.owner);
                        setHasTarget(this.owner, false);
                    }
                    // The player is added after all layers and their actors, into the last slot.
                    // updateVisible runs before the drop so that the lists exist.
                    this.owner.addSprite(player, cameraTileX, cameraTileY, null);
                    this.owner.updateVisible();
                    if (!isImmediate(this.owner))
                    {
                        dropToGround(player);
                    }
                    setImmediate(this.owner, false);
                    // The depth is applied after the drop, using either the header's value or the
                    // stored pendingDepth.
                    player.setDepth(startDepth);
                    this.input.close();
                    this.input = null;
                    System.gc();
                    // The engine saves its state after maps below 12, except map 1.
                    if (this.manager.mapId < 12 && this.manager.mapId != 1)
                    {
                        this.owner.game.saveToStore();
                    }
                }
                catch (Exception exception)
                {
                }
                // This runs even when loading failed, so progress always ends at the byte counter.
                ImageUtil.loadProgress = ImageUtil.bytesRead;
            }

            // Reads one layer record: mode, tileset, unsigned-short width and height, then an
            // animation count. Only mode 0 goes on to read delays, then a type and frame count per
            // animation, then the signed frame bytes. Every mode then reads the cells. Mode 1 also
            // reads an actor list and becomes the collision layer. The layer is stored at
            // layerIndex only after everything has been read.
            private void loadLayer(int layerIndex, int mapFlags) throws IOException
            {
                int mode = this.readUnsignedByte();
                int tileset = this.readUnsignedByte();
                int tileMapWidth = this.readUnsignedShort();
                int tileMapHeight = this.readUnsignedShort();
                TileMap tileMap;
                (tileMap = new TileMap(this.manager, tileMapWidth, tileMapHeight, tileset)).backColor = mapFlags;
                tileMap.mode = mode;
                // This byte is read for every mode, but only mode 0 uses it.
                int animationCount = this.readUnsignedByte();
                if (mode == 0)
                {
                    int[] animationDelays = new int[animationCount];
                    for (int i = 0; i < animationCount; ++i)
                    {
                        animationDelays[i] = this.readUnsignedByte();
                    }
                    tileMap.animTypes = new int[animationCount];
                    int[][] animationFrames = new int[animationCount][];
                    for (int i = 0; i < animationCount; ++i)
                    {
                        tileMap.animTypes[i] = this.readUnsignedByte();
                        animationFrames[i] = new int[this.readUnsignedByte()];
                    }
                    for (int i = 0; i < animationCount; ++i)
                    {
                        for (int j = 0; j < animationFrames[i].length; ++j)
                        {
                            animationFrames[i][j] = this.readSignedByte();
                        }
                    }
                    tileMap.animFrames = animationFrames;
                    tileMap.animDelays = animationDelays;
                }
                for (int y = 0; y < tileMapHeight; ++y)
                {
                    for (int x = 0; x < tileMapWidth; ++x)
                    {
                        // Cells are read row by row as signed bytes, so stored values above 127
                        // come back negative.
                        tileMap.setCell(x, y, this.readSignedByte());
                    }
                }
                if (mode == 1)
                {
                    // Each actor record is 16 fixed bytes followed by its variant data. Every
                    // record is read in full even when no actor is made, so the stream stays
                    // aligned.
                    int spriteCount = this.readUnsignedByte();
                    for (int i = 0; i < spriteCount; ++i)
                    {
                        int spriteKind = this.readUnsignedByte();
                        int spriteTileX = this.readUnsignedShort();
                        int spriteTileY = this.readUnsignedShort();
                        int spriteDepth = this.readUnsignedByte();
                        int spriteAnim = this.readUnsignedByte();
                        int spriteWidth = this.readUnsignedByte();
                        int spriteHeight = this.readUnsignedByte();
                        byte boxLeft = this.readSignedByte();
                        byte boxTop = this.readSignedByte();
                        byte drawX = this.readSignedByte();
                        byte drawY = this.readSignedByte();
                        byte flags = (byte) this.readUnsignedByte();
                        int loopCount = this.readUnsignedByte();
                        byte[] variantData = new byte[this.readUnsignedByte()];
                        for (int j = 0; j < variantData.length; ++j)
                        {
                            variantData[j] = this.readSignedByte();
                        }
                        Actor spawned;
                        // spriteAnim goes in as the kind argument and spriteKind as typeId. A null
                        // result, from a full array or a duplicate, skips the field setup.
                        if ((spawned = this.owner.createSprite(spriteAnim, spriteKind, loopCount, spriteTileX, spriteTileY, variantData)) != null)
                        {
                            spawned.setDepth(spriteDepth);
                            spawned.boxWidth = spriteWidth;
                            spawned.boxHeight = spriteHeight;
                            spawned.boxLeft = boxLeft;
                            spawned.boxTop = boxTop;
                            spawned.drawX = drawX;
                            spawned.drawY = drawY;
                            spawned.animFrame = spriteAnim;
                            // Flag bits 0 to 4 set active, visible, pending, blocking and paused,
                            // and a clear bit 5 makes the actor fixed. For example, 0x22 gives
                            // visible true and fixed false.
                            spawned.active = (flags & 0x1) != 0;
                            spawned.visible = (flags & 0x2) != 0;
                            spawned.pending = (flags & 0x4) != 0;
                            spawned.blocking = (flags & 0x8) != 0;
                            spawned.paused = (flags & 0x10) != 0;
                            spawned.fixed = (flags & 0x20) == 0;
                        }
                    }
                    // When several mode-1 layers exist, the last one read becomes the collision
                    // layer.
                    setCollisionLayer(this.owner, tileMap);
                }
                this.manager.layers[layerIndex] = tileMap;
            }
        };
        if (loadNow)
        {
            Thread loaderThread;
            (loaderThread = new Thread(this.loader)).start();
            return;
        }
        this.loader.run();
    }

    /**
     * Switches the actor to move mode 2, moves it 16384 down and restores its previous mode. Where
     * it stops depends on moveBy.
     */
    public static void dropToGround(Actor sprite)
    {
        int oldMode = sprite.moveMode;
        sprite.moveMode = 2;
        sprite.moveBy(0, 16384);
        sprite.moveMode = oldMode;
    }

    /**
     * Until the loader reassigns these, updateVisible, update and drawSprites cannot run.
     */
    public final void clearLayers()
    {
        this.layers = null;
        this.sprites = null;
        this.movingSprites = null;
        this.interactiveSprites = null;
        this.visibleSprites = null;
    }

    /**
     * Static accessors through which the loader reads and writes the private map fields. Each
     * setter returns the value it stored.
     */
    public static int setMapCols(ActorManager manager, int mapCols)
    {
        return manager.mapCols = mapCols;
    }

    public static int setMapRows(ActorManager manager, int mapRows)
    {
        return manager.mapRows = mapRows;
    }

    public static int setTileWidth(ActorManager manager, int tileWidth)
    {
        return manager.tileWidth = tileWidth;
    }

    public static int setTileHeight(ActorManager manager, int tileHeight)
    {
        return manager.tileHeight = tileHeight;
    }

    public static int getTileWidth(ActorManager manager)
    {
        return manager.tileWidth;
    }

    public static int getTileHeight(ActorManager manager)
    {
        return manager.tileHeight;
    }

    public static boolean getHasTarget(ActorManager manager)
    {
        return manager.hasTarget;
    }

    public static int getPendingX(ActorManager manager)
    {
        return manager.pendingX;
    }

    public static int getPendingY(ActorManager manager)
    {
        return manager.pendingY;
    }

    public static int getPendingDepth(ActorManager manager)
    {
        return manager.pendingDepth;
    }

    public static boolean setHasTarget(ActorManager manager, boolean hasTarget)
    {
        return manager.hasTarget = hasTarget;
    }

    public static boolean isImmediate(ActorManager manager)
    {
        return manager.immediate;
    }

    public static boolean setImmediate(ActorManager manager, boolean immediate)
    {
        return manager.immediate = immediate;
    }

    public static TileMap setCollisionLayer(ActorManager manager, TileMap collisionLayer)
    {
        return manager.collisionLayer = collisionLayer;
    }
}

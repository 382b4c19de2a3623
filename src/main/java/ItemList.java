/**
 * Runs a timed note battle as a GameEngine mode. reset pauses the world's actors, loads the battle
 * map, chooses music and a levelTable row, and starts a countdown. update then fires the first
 * wave after 3000 ms and a new wave each waveTime, advancing the battle map with both cameras
 * zeroed. Each wave clears unfinished notes and spawns new ones in unused lanes, and handleInput
 * takes one key per wave. applyDamage moves charge and opponent hp and starts a 1000 ms end
 * sequence once either reaches zero, after which finishLevel settles the result; the static tables
 * must be filled before reset.
 */
public final class ItemList extends GameEngine {

    private static final int TIME_START_LEVEL = 3000;
    private ActorManager battleMap;
    /**
     * Lane use flags: speed lanes count up from index 0 and defense lanes from index 4.
     */
    private boolean[] triggered;
    private int levelIndex;
    private int waveTime;
    private int waveSpeed;
    /**
     * -1 until the first wave sets it from levelTable column 2; from then on each wave applies
     * that spawnTable row's columns 6 and 7 as damage.
     */
    private int pendingSpawn;
    /**
     * Kind of the last note spawned by spawnWave; the next pick must differ from it.
     */
    private int currentEnemy;
    private AnimatedSprite countdown;
    private boolean victory;
    private boolean defeated;
    private boolean active;
    private int endTimer;
    private int phaseTimer;
    private int spawnTimer;
    /**
     * Set once a key has been handled, and cleared at the next wave.
     */
    private boolean spawnBlocked;
    public static int[][] enemyTypes;
    public static int[][] spawnTable;
    private int kindCount;
    private byte[] spawnData;
    /**
     * Each row holds wave time, note speed, the pending spawnTable row, kind count, the number of
     * lane flags to clear, the note kinds, then one spawnTable row per lane.
     */
    public static int[][] levelTable;

    public ItemList(ByteUtil system) {
        triggered = new boolean[30];
        spawnData = new byte[7];
        this.system = system;
        battleMap = new ActorManager(this);
        countdown = new AnimatedSprite(null);
    }

    public final void startLevel() {}

    public final void reset() {
        level = new GameData(battleMap);
        active = true;
        // World actors are paused for the battle and unpaused in update when the end timer runs
        // out.
        Actor[] sprites = system.game.actors.sprites;
        for (int i = 0; i < sprites.length; i++)
            if (sprites[i] != null)
                sprites[i].onPauseChanged(true);

        battleMap.load(1, false);
        level = system.game.level;
        levelIndex = level.opponent.danceLevel;
        // Track 2 for the guardian, track 3 otherwise.
        if (level.opponent.kind == Actor.KIND_GUARDIAN)
            system.playMusic(2);
        else
            system.playMusic(3);
        pendingSpawn = -1;
        currentEnemy = -1;
        waveTime = levelTable[levelIndex][0];
        waveSpeed = levelTable[levelIndex][1];
        for (int i = 0; i < levelTable[levelIndex][4]; i++)
            triggered[i] = false;

        countdown.stop();
        countdown.setSpeed(1000);
        countdown.play(3, false);
        phaseTimer = TIME_START_LEVEL;
        spawnTimer = 0;
    }

    /**
     * Unfinished notes from the last wave are flagged dead before the next wave spawns.
     */
    private void nextWave() {
        spawnBlocked = false;
        flagEnemies();
        spawnTimer = waveTime;
        countdown.play(5, false);
        spawnWave();
    }

    private void flagEnemies() {
        Actor[] sprites = battleMap.sprites;
        for (int i = 0; i < sprites.length; i++)
            if (sprites[i] != null && sprites[i].kind == Actor.KIND_NOTE)
                if (!((Hopper)sprites[i]).finished)
                    sprites[i].dead = true;

    }

    private void spawnWave() {
        kindCount = levelTable[levelIndex][3];
        Board g = system.game.level;
        int speedLanes = g.speedPower;
        int defenseLanes = g.defensePower;
        int span = g.attackPower;
        // One to attackPower notes, e.g. 1 to 3 for attackPower 3; randomBelow gives 0 for a span
        // of 0, so at least one note comes.
        int count = ByteUtil.randomBelow(span) + 1;
        int eventCount = levelTable[levelIndex][4];
        int i = 0;
        do {
            if (i >= count)
                break;
            do {
                boolean done = true;
                for (int j = 0; j < speedLanes; j++)
                    if (!triggered[j]) {
                        done = false;
                        break;
                    }

                boolean done2 = true;
                for (int j = 0; j < defenseLanes; j++)
                    if (!triggered[j + 4]) {
                        done2 = false;
                        break;
                    }

                // every lane has been used: start over
                if (done && done2)
                    for (int j = 0; j < eventCount; j++)
                        triggered[j] = false;

                // About 30 percent of picks go to a defense lane and the rest to a speed lane; a
                // used lane is retried until a free one is found.
                int col = ByteUtil.randomRange(0, speedLanes);
                if (ByteUtil.randomBelow(100) < 30)
                    col = ByteUtil.randomRange(4, 4 + defenseLanes);
                int tableID = levelTable[levelIndex][5 + kindCount + col];
                if (!triggered[col]) {
                    triggered[col] = true;
                    int type;
                    // Rerolls until the kind differs from the previous spawn.
                    while ((type = chooseSpawnType()) == currentEnemy) {}
                    currentEnemy = type;
                    spawnEnemy(type, tableID);
                    break;
                }
            } while (true);
            i++;
        } while (true);
        if (pendingSpawn != -1)
            applyDamage((byte)spawnTable[pendingSpawn][6], (byte)spawnTable[pendingSpawn][7]);
        else
            pendingSpawn = levelTable[levelIndex][2];
    }

    /**
     * Picks random kinds from the level row until one has no note or effect on the map.
     */
    private int chooseSpawnType() {
        Actor[] enemies = battleMap.sprites;
        int type;
        boolean canUse;
        do {
            // Picks again while any note or effect of that kind is present.
            type = levelTable[levelIndex][5 + ByteUtil.randomRange(0, kindCount)];
            canUse = true;
            for (int i = 0; i < enemies.length; i++)
                if (enemies[i] != null && (enemies[i].kind == Actor.KIND_NOTE || enemies[i].kind == Actor.KIND_EFFECT) && ((Hopper)enemies[i]).noteKind == type)
                    canUse = false;
        } while (!canUse);
        return type;
    }

    /**
     * Copies spawnTable columns 1 to 7 into spawnData; column 0 gives the sprite type, and
     * enemyTypes columns 2 and 3 of the given kind are also passed to createSprite.
     */
    private Hopper spawnEnemy(int i, int id) {
        int type = spawnTable[id][0];
        for (int j = 0; j < spawnData.length; j++)
            spawnData[j] = (byte)spawnTable[id][j + 1];

        Hopper p = (Hopper)battleMap.createSprite(0, type, 0, enemyTypes[i][2], enemyTypes[i][3], spawnData);
        p.setSpeed(waveSpeed);
        p.noteKind = i;
        int companionRow = p.companionRow;
        // A non-negative companionRow names a spawnTable row for a companion of a different kind,
        // which may chain further companions.
        if (companionRow >= 0) {
            int span = levelTable[levelIndex][3];
            do {
                // The companion's kind is rerolled until it differs from this note's kind.
                int companionKind = levelTable[levelIndex][5 + ByteUtil.randomRange(0, span)];
                if (companionKind == i)
                    continue;
                spawnEnemy(companionKind, companionRow);
                break;
            } while (true);
        }
        return p;
    }

    /**
     * Charge is tested before hp, so when both reach zero the battle counts as a defeat; e.g.
     * charge 5 with playerChange -8 clamps charge to 0 and loses. Ending clears unfinished notes,
     * stops the wave timer and plays countdown animation 6.
     */
    public final void applyDamage(int opponentChange, int playerChange) {
        level.charge += playerChange;
        level.opponent.hp += opponentChange;
        boolean flag = false;
        if (level.charge > level.maxCharge)
            level.charge = level.maxCharge;
        if (level.opponent.hp > level.opponent.maxHp)
            level.opponent.hp = level.opponent.maxHp;
        if (level.charge <= 0) {
            level.charge = 0;
            defeated = true;
            victory = false;
            flag = true;
        } else if (level.opponent.hp <= 0) {
            level.opponent.hp = 0;
            flag = true;
            defeated = false;
            victory = true;
        }
        if (flag) {
            flagEnemies();
            endTimer = 1000;
            spawnTimer = 0;
            countdown.stop();
            countdown.setSpeed(1000);
            countdown.play(6, false);
        }
    }

    public final void update(int elapsed) {
        if (!active)
            return;
        countdown.tick(elapsed);
        // When the end timer runs out, actors resume, the mode is set to 0 with lockTimer 1100,
        // and finishLevel runs before any wave logic.
        if (endTimer > 0) {
            endTimer -= elapsed;
            if (endTimer <= 0) {
                Actor[] sprites = system.game.actors.sprites;
                for (int i = 0; i < sprites.length; i++)
                    if (sprites[i] != null)
                        sprites[i].onPauseChanged(false);

                active = false;
                battleMap.clearLayers();
                system.game.setMode(0);
                system.game.level.lockTimer = 1100;
                finishLevel();
                return;
            }
        }
        if (phaseTimer > 0) {
            phaseTimer -= elapsed;
            if (phaseTimer <= 0)
                nextWave();
        }
        if (spawnTimer > 0) {
            spawnTimer -= elapsed;
            if (spawnTimer <= 0) {
                nextWave();
                return;
            }
            // In the last third of a wave, e.g. under 1000 ms of a 3000 ms wave, the countdown
            // switches to looping animation 2 at the note speed.
            if (spawnTimer < waveTime / 3 && countdown.currentAnim != 2) {
                countdown.setSpeed(waveSpeed);
                countdown.play(2, true);
            }
        }
        // Both cameras are zeroed so the battle map updates in screen coordinates, then restored
        // for the world.
        Position stage = battleMap.game.system.screen.stage;
        int cx = stage.cameraX;
        int cy = stage.cameraY;
        stage.setPosition(0, 0);
        int cx2 = GameCanvas.cameraX;
        int cy2 = GameCanvas.cameraY;
        GameCanvas.cameraX = 0;
        GameCanvas.cameraY = 0;
        battleMap.update(elapsed);
        stage.cameraX = cx;
        stage.cameraY = cy;
        GameCanvas.cameraX = cx2;
        GameCanvas.cameraY = cy2;
    }

    private void finishLevel() {
        level.opponent.endBattle(victory);
        // Beating the guardian marks the guardian battle as won and levels up.
        if (victory && level.opponent.kind == Actor.KIND_GUARDIAN) {
            Board.guardianBattleOver = true;
            Board.guardianBeaten = true;
            level.levelUp();
        }
        // A loss to any opponent but the guardian returns early, leaving hp and
        // visibility as they are.
        if (defeated && level.opponent.kind != Actor.KIND_GUARDIAN) {
            level.respawn();
            level.opponent.setState(7);
            return;
        }
        // After a win, or a loss to the guardian, the opponent returns at half its maximum hp, the
        // camera follows again and the world level is shown.
        level.opponent.hp = level.opponent.maxHp / 2;
        system.screen.stage.followingTarget = true;
        system.game.level.visible = true;
        system.game.syncState();
        if (defeated && level.opponent.kind == Actor.KIND_GUARDIAN) {
            Board.guardianBattleOver = true;
            Board.guardianBeaten = false;
        }
    }

    private void refreshEnemies() {
        // Once the battle has ended, input can no longer clear notes.
        if (!active)
            return;
        flagEnemies();
    }

    public final void render(GameCanvas g) {
        // The countdown and battle sprites draw with the cameras zeroed; the HUD and the
        // opponent's hp bar at the right edge draw after the cameras are restored.
        Position stage = g.stage;
        int cx = stage.cameraX;
        int cy = stage.cameraY;
        stage.setPosition(0, 0);
        int cx2 = GameCanvas.cameraX;
        int cy2 = GameCanvas.cameraY;
        GameCanvas.cameraX = 0;
        GameCanvas.cameraY = 0;
        g.setColor(9474192);
        countdown.draw(g, GameCanvas.screenWidth / 2, GameCanvas.screenHeight);
        battleMap.drawSprites(g);
        stage.cameraX = cx;
        stage.cameraY = cy;
        GameCanvas.cameraX = cx2;
        GameCanvas.cameraY = cy2;
        system.game.level.renderHud(g);
        Board.drawBar(g, GameCanvas.screenWidth - 28, 8, level.opponent.hp, level.opponent.maxHp, false);
    }

    /**
     * index is matched against column 0 of each kind's enemyTypes row. A match with an unfinished
     * note of that kind lets it through; otherwise a new enemy of that kind is spawned and row
     * 0 damage applied. Only one input is taken per wave.
     */
    public final void handleInput(int index) {
        if (spawnBlocked)
            return;
        boolean b = true;
        int id = -1;
        int noteKey = -1;
        int span = levelTable[levelIndex][3];
        for (int i = 0; i < span; i++) {
            int noteKind = levelTable[levelIndex][5 + i];
            noteKey = enemyTypes[noteKind][0];
            if (noteKey == index) {
                Actor[] enemies = battleMap.movingSprites;
                if (noteKey == index)
                    id = noteKind;
                for (int j = 0; j < battleMap.movingCount; j++) {
                    if (enemies[j] == null || enemies[j].kind != Actor.KIND_NOTE)
                        continue;
                    Hopper p1;
                    if (!(p1 = (Hopper)enemies[j]).finished && p1.noteKind == noteKind) {
                        p1.setCollisionMode(4);
                        // All unfinished notes are flagged dead first and then this one is
                        // revived, so it alone survives.
                        refreshEnemies();
                        p1.dead = false;
                        b = false;
                        spawnBlocked = true;
                    }
                }
            }
        }
        // A key that matches no kind leaves id at -1 and does nothing, so it does not use up the
        // wave's input.
        if (b && id != -1) {
            refreshEnemies();
            spawnEnemy(id, 0);
            applyDamage((byte)spawnTable[0][6], (byte)spawnTable[0][7]);
            spawnBlocked = true;
        }
    }
}

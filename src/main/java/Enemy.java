/**
 * Runs one enemy as a timed state machine. Each update counts stateTimeout down and, when it runs
 * out, calls setState(nextState); setState sets the next timeout, animation and message for the
 * new state. Between those steps, update looks for the player, faces the enemy toward its target
 * and picks maskNear or maskFar on ramp tiles. The chaseFlag, set while the player is linked,
 * enables the capture (7) and grab (6) checks. Guardian kinds use their own states 13 to 16, and
 * the static pendingEscape is shared by every Enemy until the pause ends.
 */
public final class Enemy extends Actor {

    /**
     * Animation ids played by setState; the constructor sets defaults, which setup replaces for
     * KIND_ENEMY3 and partly for KIND_GUARDIAN.
     */
    private int captureAnim;
    private int walkAnim;
    private int idleAnim;
    private int alertAnim;
    private int attackAnim;
    private int hurtAnim;
    /**
     * Four attack animations; a repeat of state 8 picks one at random.
     */
    private int[] attackAnims;
    /**
     * Set while the player is linked and cleared on unlink; update clears it each frame and sets
     * it again only when neither capture nor grab happened.
     */
    private boolean chaseFlag;
    private int state;
    /**
     * Milliseconds left before nextState is applied; zero or below means nothing is pending.
     */
    private int stateTimeout;
    private int nextState;
    /**
     * Assigned in setup from map.game.level, the same Board that trigger and the capture check
     * read.
     */
    private Board player;
    /**
     * Recorded at the end of setup; patrol states use it to bias facing and ramp choice back
     * toward the start.
     */
    private int spawnX;
    private int spawnY;
    public int maxHp;
    public int hp;
    /**
     * Mirrors the pause flag from onPauseChanged; while set, update and render do nothing unless
     * the state is 8 or 12.
     */
    public boolean engaged;
    public int danceLevel;
    /**
     * Together with prevTile, holds the tile and facing of the last ramp decision, so the random
     * roll happens once per change.
     */
    private int lastDirection;
    /**
     * Set by kind in setup: 0 by default, 1 for KIND_ENEMY2 and 2 for KIND_ENEMY3.
     */
    public int direction;
    /**
     * Guardian attack animation, chosen once in setup and played in state 12.
     */
    private int specialAnim;
    /**
     * Read from data field 0 with 20 as the default; capture sets it to 0.
     */
    private int speed;
    private int prevTile;

    /**
     * Horizontal reach, measured from the camera's cameraX, inside which the player counts as
     * in range; the static block sets it to 99% of the screen width.
     */
    private static final int chaseRange;

    /**
     * Static, so one enemy's grab (states 6 and 11) affects every other chasing enemy until the
     * pause ends.
     */
    private static boolean pendingEscape;

    public Enemy(ActorManager manager) {
        super(manager);
        this.captureAnim = 18;
        this.walkAnim = 17;
        this.idleAnim = 70;
        this.alertAnim = 29;
        this.attackAnim = 35;
        this.hurtAnim = 8;
        this.attackAnims = new int[4];
        this.spare = 1;
        this.moveMode = 1;
    }

    public final void update(int dt) {
        if (this.engaged && this.state != 8 && this.state != 12) {
            return;
        }
        // speedX is rebuilt from speed every frame, and depth 1 negates it, so facing alone sets
        // the direction of travel.
        this.speedX = this.speed;
        if (this.depth == 1) {
            this.speedX = -this.speedX;
        }

        // Only a positive countdown fires. For example, 40 left with dt 50 becomes -10, and
        // setState(nextState) runs before the state switch below, so that switch sees the new
        // state.
        if (this.stateTimeout > 0) {
            this.stateTimeout -= dt;
            if (this.stateTimeout <= 0) {
                this.setState(this.nextState);
            }
        }

        boolean playerBelow = false;
        boolean playerAbove = false;
        int collisionChanceModifier = 0;
        // Tiles 7 and 8 force facing 1 and 0.
        if (this.lastTile == 7) {
            this.setDepth(1);
        } else if (this.lastTile == 8) {
            this.setDepth(0);
        }
        // which states look out for the player and which states stop moving
        boolean checkRange = false;
        boolean stopMoving = false;
        switch (this.state) {
            case 1:
            case 9:
                // Biases the later ramp choice toward the spawn row: 40 below spawn gives a 10%
                // chance of taking maskNear, above it gives 90%.
                if (this.tileY > this.spawnY) {
                    collisionChanceModifier = -40;
                } else if (this.tileY < this.spawnY) {
                    collisionChanceModifier = 40;
                }
                checkRange = true;
                stopMoving = true;
                break;
            case 2:
            case 6:
            case 8:
                stopMoving = true;
                break;
            case 3:
                checkRange = true;
                stopMoving = true;
                break;
            case 4:
                // Rows more than 10 apart mark the player as below or above. For example, player
                // row 130 and enemy row 115 give 15, so playerBelow.
                if ((this.player.tileY - this.tileY) > 10) {
                    playerBelow = true;
                } else if ((this.player.tileY - this.tileY) < -10) {
                    playerAbove = true;
                }

                boolean isAligned = !playerAbove && !playerBelow;
                // A chaser turns toward the player only on tile 0, with the player in range and
                // within 10 rows.
                if (this.lastTile == 0 && this.isPlayerInRange() && isAligned) {
                    this.setDepth(this.player.tileX > this.tileX ? 0 : 1);
                }
                break;
            case 5:
            case 10:
                this.speedX = 0;
                break;
            default:
                break;
        }

        // Spotting the player from look-out states 1, 9 or 3 starts the alert (5), which becomes
        // chase (4) after 2000.
        if (checkRange && this.isPlayerInRange()) {
            this.setState(5);
        }

        // Patrol states 1 and 9 keep walking; the other flagged states halt, as does state 5 when
        // it was just set above.
        if (stopMoving && this.state != 1 && this.state != 9) {
            this.speedX = 0;
        }

        // Movement runs after speedX is final and before the ramp choice, which reads the tile
        // reached.
        super.update(dt);

        boolean isActive;
        // The ramp choice runs only when the tile under the enemy or its facing changed since the
        // last choice.
        if (this.lastTile != this.prevTile || this.depth != this.lastDirection) {
            this.prevTile = this.lastTile;
            this.lastDirection = this.depth;
            switch (this.lastTile) {
                case 10:
                case 11:
                    isActive = false;
                    if (this.lastTile == 10) {
                        isActive = true;
                    }
                    // On tile 10 facing 1, or tile 11 facing 0, maskNear is taken if the player is
                    // above, or else on a roll below 50 plus the modifier (for example 40 gives
                    // 90%). It is never taken with the player below, and in chase (4) only when
                    // the player is above.
                    if (this.depth == (isActive ? 1 : 0) && (playerAbove || ByteUtil.randomBelow(100) < 50 + collisionChanceModifier) && !playerBelow && (this.state != 4 || playerAbove)) {
                        this.collisionMap = super.map.maskNear;
                    } else {
                        this.collisionMap = super.map.maskFar;
                    }
                    break;
                case 12:
                case 13:
                    isActive = false;
                    if (this.lastTile == 12) {
                        isActive = true;
                    }
                    // Mirror of the rule above with above and below swapped, for tiles 12 and 13.
                    if (this.depth == (isActive ? 1 : 0) && (playerBelow || ByteUtil.randomBelow(100) < 50 + collisionChanceModifier) && !playerAbove && (this.state != 4 || playerBelow)) {
                        this.collisionMap = super.map.maskNear;
                    } else {
                        this.collisionMap = super.map.maskFar;
                    }
                    break;
                case 14:
                    // Tiles 14 and 15 choose by facing alone, with no roll.
                    if (this.depth == 0) {
                        this.collisionMap = super.map.maskNear;
                    } else {
                        this.collisionMap = super.map.maskFar;
                    }
                    break;
                case 15:
                    if (this.depth == 1) {
                        this.collisionMap = super.map.maskNear;
                    } else {
                        this.collisionMap = super.map.maskFar;
                    }
                    break;
            }
        }
        // Capture and grab checks need the player linked, and are skipped in state 2 and guardian
        // state 13.
        if (!this.chaseFlag || this.state == 2 || this.state == 13) {
            return;
        }

        this.chaseFlag = false;

        final Board level = super.map.game.level;
        // Capture happens when the player is visible, not spinning, and the enemy's row is at or
        // below a third of the player's box height above the player's row. For example, player row
        // 100 and boxHeight 30 give 90, so an enemy at row 95 captures.
        if (level.visible && !level.isSpinning && this.tileY >= level.tileY - level.boxHeight / 3) {
            this.setState(7);
            return;
        }
        if (level.isSpinning) {
            isActive = false;
            if (this.depth == 0) {
                isActive = true;
            }

            // The player's tile-aligned x, plus one tileWidth when the enemy faces 0, minus the
            // enemy's x. For example, tileWidth 16, player x 37 and facing 0 give 32 + 16 = 48, so
            // an enemy at x 46 gets 2.
            final int offset = (isActive ? 1 : 0) * tileWidth + level.tileX / tileWidth * tileWidth - this.tileX;
            // Only a chaser within 5 of that point reacts: it returns to patrol (1) if another
            // enemy already grabbed the player, and otherwise starts the grab (6).
            if (Math.abs(offset) < 5 && this.state == 4) {
                if (pendingEscape) {
                    this.setState(1);
                } else {
                    this.setState(6);
                }
            } else {
                this.chaseFlag = true;
            }
        } else {
            this.chaseFlag = true;
        }
    }

    private boolean isPlayerInRange() {
        final Position cursor = super.map.game.system.screen.stage;
        // The player must lie on the side the enemy faces: larger tileX for depth 0, smaller for
        // depth 1. Equal x never counts unless the state is 3 or 4.
        boolean facingPlayer = (this.player.tileX > this.tileX && this.depth == 0) || (this.player.tileX < this.tileX && this.depth == 1);
        if (this.state == 3 || this.state == 4) {
            facingPlayer = true;
        }
        // The enemy must also be within one box height of the player's row and inside the
        // horizontal window from cursor.cameraX up to chaseRange.
        return !this.player.isSpinning && Math.abs(this.player.tileY - this.tileY) < this.boxHeight && this.tileX > cursor.cameraX && this.tileX - cursor.cameraX < Enemy.chaseRange && facingPlayer;
    }

    public final void onBlockedLeft() {
        // Being blocked on the left turns the enemy toward larger x, and being blocked on the
        // right turns it toward smaller x.
        this.setDepth(0);
    }

    public final void onBlockedRight() {
        this.setDepth(1);
    }

    public final void setup(byte[] data) {
        super.setup(data);
        this.direction = 0;
        // Data fields 0 to 4 give speed, the starting collision map (0 for maskFar, anything else
        // for maskNear), maxHp, danceLevel and targetTile.
        this.speed = Actor.intAt(data, 0, 20);
        int behavior = Actor.intAt(data, 1, 0);
        if (behavior == 0) {
            this.collisionMap = super.map.maskFar;
        } else {
            this.collisionMap = super.map.maskNear;
        }
        this.player = super.map.game.level;
        this.maxHp = Actor.intAt(data, 2, 20);
        this.danceLevel = Actor.intAt(data, 3, 0);
        this.targetTile = Actor.intAt(data, 4, -1);
        // KIND_ENEMY2 and KIND_ENEMY3 start idle in state 3. The guardian starts in 13 if already
        // beaten, or else waits in 15, and takes maxHp from the board; other kinds get no setState
        // call here.
        switch (this.kind) {
            case KIND_ENEMY2: {
                this.direction = 1;
                this.attackAnims[0] = 22;
                this.attackAnims[1] = 23;
                this.attackAnims[2] = 24;
                this.attackAnims[3] = 25;
                this.setState(3);
                break;
            }
            case KIND_ENEMY3: {
                this.direction = 2;
                this.captureAnim = 113;
                this.walkAnim = 102;
                this.idleAnim = 104;
                this.alertAnim = 103;
                this.attackAnim = 107;
                this.hurtAnim = 106;
                this.attackAnims[0] = 109;
                this.attackAnims[1] = 110;
                this.attackAnims[2] = 111;
                this.attackAnims[3] = 112;
                this.setState(3);
                break;
            }
            case KIND_GUARDIAN: {
                this.idleAnim = Board.guardianAnims[3];
                this.hurtAnim = Board.guardianAnims[4];
                this.attackAnims[0] = Board.guardianAnims[0];
                this.attackAnims[1] = Board.guardianAnims[0];
                this.attackAnims[2] = Board.guardianAnims[1];
                this.attackAnims[3] = Board.guardianAnims[2];
                // Slots 0 and 1 share guardianAnims[0], so that frame is picked half the time.
                this.specialAnim = this.attackAnims[ByteUtil.randomBelow(4)];
                this.attackAnim = this.specialAnim;
                if (Board.guardianBeaten) {
                    this.setState(13);
                } else {
                    this.setState(15);
                }
                this.maxHp = this.player.guardianHp;
                break;
            }
        }
        // hp is filled after the guardian's maxHp override, so it starts full either way.
        this.hp = this.maxHp;
        this.spawnX = this.tileX;
        this.spawnY = this.tileY;
    }

    public final void notifyLinked(Actor other) {
        // Only the player matters. A waiting guardian (15) shows message 39, and other kinds set
        // chaseFlag for update.
        if (other.kind == KIND_PLAYER) {
            if (this.kind == KIND_GUARDIAN) {
                if (this.state == 15) {
                    this.sendMessage(39);
                }
            } else {
                this.chaseFlag = true;
            }
        }
    }

    public final void notifyUnlinked(Actor other) {
        if (other.kind == KIND_PLAYER) {
            if (this.kind == KIND_GUARDIAN) {
                if (this.state == 15) {
                    this.sendMessage(AN_NONE);
                }
            } else {
                this.chaseFlag = false;
            }
        }
    }

    public final void onAnimEnd(int anim) {
        // Healing waits until the capture animation finishes.
        if (anim == this.captureAnim) {
            this.player.heal();
        }
    }

    public final void setState(int newState) {
        // Leaving the hurt state (2) restores renderLayer 3, which hurt lowered to 2.
        if (this.state != newState && this.state == 2) {
            this.renderLayer = 3;
        }
        // Every transition first clears the message. The timeouts then chain states, for example 5
        // → 4 → 3 → 1 → 3, or 10 → 9 → 3 → 2 → 3.
        this.sendMessage(AN_NONE);
        switch (newState) {
            case 10: {
                // After a battle, the enemy idles for 3000 to 5999 before wandering briefly in
                // state 9.
                this.stateTimeout = 3000 + ByteUtil.randomBelow(3000);
                this.nextState = 9;
                this.sprite.play(this.idleAnim, true);
                break;
            }
            case 9: {
                int collisionChanceModifier = 0;
                if (this.tileX > this.spawnX) {
                    collisionChanceModifier = -40;
                } else if (this.tileX < this.spawnX) {
                    collisionChanceModifier = 40;
                }
                // Facing is biased toward spawn: right of spawn gives only a 10% chance of facing
                // 0 (toward larger x), and left of spawn gives 90%.
                this.setDepth(ByteUtil.randomBelow(100) < 50 + collisionChanceModifier ? 0 : 1);
                this.stateTimeout = 10000 + ByteUtil.randomBelow(7000);
                // Always true in this branch, so the short wander lasts 1 to 3 seconds; the same
                // check in case 1 never holds.
                if (newState == 9) {
                    this.stateTimeout = 1000 + ByteUtil.randomBelow(2000);
                }
                this.nextState = 3;
                this.sprite.play(this.walkAnim, true);
                break;
            }
            case 1: {
                int collisionChanceModifier = 0;
                if (this.tileX > this.spawnX) {
                    collisionChanceModifier = -40;
                } else if (this.tileX < this.spawnX) {
                    collisionChanceModifier = 40;
                }
                this.setDepth(ByteUtil.randomBelow(100) < 50 + collisionChanceModifier ? 0 : 1);
                // A patrol walks for 10000 to 16999 before idling.
                this.stateTimeout = 10000 + ByteUtil.randomBelow(7000);
                if (newState == 9) {
                    this.stateTimeout = 1000 + ByteUtil.randomBelow(2000);
                }
                this.nextState = 3;
                this.sprite.play(this.walkAnim, true);
                break;
            }
            case 3: {
                // When leaving a chase, the enemy retries in 500 if it is off tile 0, or keeps
                // watching for 10000 if the player is still in range. Both paths return before
                // state is assigned, so the enemy stays in chase (4).
                if (this.state == 4) {
                    if (this.lastTile != 0) {
                        this.stateTimeout = 500;
                        this.nextState = 3;
                        return;
                    }
                    if (this.isPlayerInRange()) {
                        this.stateTimeout = 10000;
                        this.nextState = 3;
                        return;
                    }
                }
                // The normal idle lasts 10000 to 19999 and then patrols. After the short wander
                // (9), it idles 7000 and then enters state 2.
                this.stateTimeout = 10000 + ByteUtil.randomBelow(10000);
                this.nextState = 1;
                if (this.state == 9) {
                    this.stateTimeout = 7000;
                    this.nextState = 2;
                }
                this.sprite.play(this.idleAnim, true);
                break;
            }
            case 4: {
                this.stateTimeout = 20000;
                this.nextState = 3;
                this.sprite.play(this.walkAnim, true);
                break;
            }
            case 5: {
                // Alert shows message 31, turns the enemy toward the player and plays once, then
                // chases after 2000.
                this.stateTimeout = 2000;
                this.nextState = 4;
                this.sendMessage(31);
                this.setDepth(this.player.tileX > this.tileX ? 0 : 1);
                this.sprite.play(this.alertAnim, false);
                break;
            }
            case 7: {
                // Capture has no timeout and no next state; it ends only through external calls
                // such as endBattle.
                this.stateTimeout = 0;
                this.renderLayer = 3;
                this.sendMessage(AN_NONE);
                this.setDepth(this.player.tileX > this.tileX ? 0 : 1);
                // Capture clears guardianBeaten, respawns and hides the player, stops the enemy
                // and moves the camera to it without following.
                Board.guardianBeaten = false;
                this.player.respawn();
                this.player.visible = false;
                this.player.sendMessage(AN_NONE);
                this.speed = 0;
                this.sprite.play(this.captureAnim, false);
                final Position cursor;
                (cursor = super.map.game.system.screen.stage).startTransition(this.tileX, this.tileY - this.boxHeight / 2, 1000, true, false, false);
                cursor.followingTarget = false;
                break;
            }
            case 8:
            case 12: {
                // Only the first entry respawns the player, waits 3000, starts scene 11 and
                // assigns state itself before returning. Repeats from the state's own timeout fall
                // through to the code below.
                if (this.state != newState) {
                    this.player.respawn();
                    this.stateTimeout = 3000;
                    this.nextState = 8;
                    if (newState == 12) {
                        this.nextState = 12;
                    }
                    int animIndex = this.attackAnims[0];
                    if (newState == 12) {
                        animIndex = this.specialAnim;
                    }
                    this.sprite.play(animIndex, true);
                    this.state = newState;
                    super.map.game.scene.startScene(11);
                    return;
                }
                // Each repeat lasts 1000 to 1999, and non-guardians turn around 10% of the time.
                if (this.kind != KIND_GUARDIAN && ByteUtil.randomBelow(100) < 10) {
                    this.setDepth(this.depth == 0 ? 1 : 0);
                }
                this.stateTimeout = 1000 + ByteUtil.randomBelow(1000);
                this.nextState = 8;
                if (newState == 12) {
                    this.nextState = 12;
                    this.sprite.play(this.specialAnim, true);
                    break;
                }
                this.sprite.play(this.attackAnims[ByteUtil.randomBelow(4)], true);
                break;
            }
            case 2: {
                // Lasts 15000 with message 38, drawn on layer 2, then returns to idle (3).
                this.stateTimeout = 15000;
                this.nextState = 3;
                this.sprite.play(this.hurtAnim, true);
                this.renderLayer = 2;
                this.sendMessage(38);
                break;
            }
            case 6:
            case 11: {
                // The grab hides the player, sets its lockTimer to 20000 and blocks other grabs,
                // then enters battle after 2000: 8 from state 6, or 12 from state 11.
                this.player.visible = false;
                this.player.lockTimer = 20000;
                Enemy.pendingEscape = true;
                this.stateTimeout = 2000;
                this.nextState = 8;
                if (newState == 11) {
                    this.nextState = 12;
                }
                this.sprite.play(this.attackAnim, false);
                // snap to the centre of the current tile
                this.tileX = (this.tileX / tileWidth) * tileWidth + tileWidth / 2;
                final Position cursor;
                (cursor = super.map.game.system.screen.stage).startTransition(this.tileX, this.tileY - this.boxHeight / 2 - ((GameCanvas.screenHeight > 130) ? 16 : 32), 1000, true, false, false);
                break;
            }
            case 13: {
                // States 13, 14 and 16 repeat themselves every 15000, with messages 38, 33 and 40.
                this.stateTimeout = 15000;
                this.nextState = 13;
                this.sprite.play(this.hurtAnim, true);
                this.renderLayer = 2;
                this.sendMessage(38);
                break;
            }
            case 14: {
                this.stateTimeout = 15000;
                this.nextState = 14;
                this.sprite.play(this.idleAnim, true);
                this.renderLayer = 2;
                this.sendMessage(33);
                break;
            }
            case 15: {
                // Effectively never expires; kind 12 leaves state 15 only through trigger() or
                // endBattle().
                this.stateTimeout = Integer.MAX_VALUE;
                this.nextState = 15;
                this.sprite.play(this.idleAnim, true);
                this.renderLayer = 2;
                this.sendMessage(AN_NONE);
                break;
            }
            case 16: {
                this.stateTimeout = 15000;
                this.nextState = 16;
                this.sprite.play(this.idleAnim, true);
                this.renderLayer = 2;
                this.sendMessage(40);
                break;
            }
        }
        this.state = newState;
    }

    public final void render(GameCanvas canvas) {
        // Drawing is skipped under the same engaged rule as update; the sprite is drawn at tile
        // position plus draw offset only while visible.
        if (this.engaged && this.state != 8 && this.state != 12) {
            return;
        }
        super.render(canvas);
        if (super.visible) {
            this.sprite.draw(canvas, this.tileX + this.drawX, this.tileY + this.drawY);
        }
    }

    public final void endBattle(boolean won) {
        // The guardian goes to 16 on a win and 14 on a loss; other kinds rest in 10 whatever the
        // result.
        if (this.kind == KIND_GUARDIAN) {
            if (won) {
                this.setState(16);
            } else {
                this.setState(14);
            }
        } else {
            this.setState(10);
        }
    }

    public final void onPauseChanged(boolean isPaused) {
        this.engaged = isPaused;
        boolean shouldChase = this.state == 8 || this.state == 12;
        // While paused in a battle state, the enemy registers as the player's opponent; unpausing
        // frees grabs for every enemy.
        if (isPaused && shouldChase) {
            this.player.opponent = this;
        }
        if (!isPaused) {
            Enemy.pendingEscape = false;
        }
    }

    public final void trigger() {
        final Board target = super.map.game.level;
        if (this.kind == KIND_GUARDIAN) {
            // A guardian that won (14) ignores triggers, and its reward tile always replaces
            // targetTile.
            if (this.state == 14) {
                return;
            }
            this.targetTile = target.guardianReward;
        }
        // Non-guardians, and guardians in 13 or 16, spawn their effect when targetTile is above 0.
        // A guardian in any other state reloads maxHp and danceLevel from the board and starts the
        // battle approach (11).
        if (this.kind != KIND_GUARDIAN || this.state == 13 || this.state == 16) {
            if (this.targetTile > 0) {
                target.spawnEffect(this.targetTile);
            }
        } else {
            this.maxHp = target.guardianHp;
            this.danceLevel = target.guardianLevel;
            this.setState(11);
        }
    }

    static {
        // With screenWidth 240 this gives 237.
        chaseRange = GameCanvas.screenWidth * 990 / 1000;
        Enemy.pendingEscape = false;
    }
}

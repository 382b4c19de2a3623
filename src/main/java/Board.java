/**
 * Player actor driven by a state machine in collisionMode: 0 and 1 are on the ground (1 once a run
 * starts), 2 is the rising part of a jump and 3 the fall. Each update counts down the shield, lock
 * and charge timers. While simulating, it then derives speedY from the mode and elapsed time,
 * accelerates or brakes speedX and follows any carrier before Actor.update runs. handleInput turns
 * input codes into jump, run and attack calls, and the onAnimEnd, onStop and onBlocked callbacks
 * finish mode changes. writeTo and readFrom store the state as bytes, and renderHud draws the
 * overlay.
 */
public class Board extends Actor
{
    /**
     * Scales the jump curve: in modes 2 and 3, speedY grows by accelLimit*elapsed/2048.
     */
    private int accelLimit;
    private int maxSpeed;
    private boolean brakeLocked;
    public static int defaultBoostAccel;
    public static int defaultBaseAccel;
    public static int defaultJumpStart;
    public static int defaultMaxSpeed;
    public static int defaultAccelLimit;
    /**
     * The carrier's tileX at the last update, so each frame moves the board only by the carrier's
     * shift since then.
     */
    private int lastTargetX;
    private int boostAccel;
    private int baseAccel;
    /**
     * Time since the current rise or fall began; it is reset whenever mode 2 or mode 3 is entered.
     */
    private int elapsed;
    private int jumpStart;
    /**
     * Input is ignored while this is nonzero. update counts down only positive values, so the -1
     * set by respawn holds until setup or a finished charge clears it.
     */
    public int lockTimer;
    public boolean simulating;
    /**
     * Set on entering mode 3. While it is true, setCollisionMode refuses every change until onStop
     * or setup clears it.
     */
    private boolean transitioning;
    private Actor nextTarget;
    /**
     * Mode that the next setup applies once; readFrom sets it to 3.
     */
    private int pendingMode;
    private AnimatedSprite dustAnim;
    /**
     * Makes the first handleInput after setup do nothing.
     */
    private boolean skipNextUpdate;
    /**
     * Marks a jump begun from mode 0, which decides how landing goes in setCollisionMode.
     */
    private boolean pressedJump;
    private AnimatedSprite bodyAnim;
    public boolean isSpinning;
    /**
     * tileX when the spin began; update ends the spin as soon as tileX differs.
     */
    private int spinStartX;
    public int returnMapId;
    public int returnCol;
    public int returnRow;
    private int cooldown;
    /**
     * lastTile seen at the previous update, so the tile 9 messages fire only on a change.
     */
    private int prevTile;
    public boolean spinDone;
    public Actor effectSprite;
    public Enemy opponent;
    public int charge;
    /**
     * Remaining refill time, at most 10000; update turns it into charge.
     */
    private int chargeTimer;
    public int maxCharge;
    public int guardianLevel;
    public int guardianHp;
    public int guardianReward;
    public int rank;
    private int tier;
    private int xp;
    /**
     * Triples of attack, defense and speed per tier, read from index tier*3.
     */
    private static int[] statTiers;
    /**
     * Pairs of (xp threshold, maxCharge) in rising order.
     */
    private static int[] levelCaps;
    private static int[] bodyColors;
    /**
     * Entries 0 to 3 fill a bar that grows right, 4 to 7 one that grows left.
     */
    private static int[] flameColors;
    /**
     * Per-row width adjustments in drawBar: offsetX for the fill rows, offsetY for the back rows.
     */
    private static int[] offsetX;
    private static int[] offsetY;
    public int attackPower;
    public int defensePower;
    public int speedPower;
    private boolean shielded;
    private int shieldTimer;
    public static int gateId;
    public static boolean guardianBeaten;
    public static int[] guardianAnims;
    public static boolean guardianBattleOver;
    
    public Board(final ActorManager map) {
        super(map);
        this.lockTimer = 0;
        this.simulating = true;
        this.transitioning = false;
        this.returnMapId = -1;
        this.returnCol = -1;
        this.returnRow = -1;
        this.maxCharge = 10;
        super.moveMode = 2;
        super.animFrame = 255;
        super.boxWidth = 15;
        super.boxHeight = 39;
        super.boxLeft = -8;
        super.boxTop = -39;
        this.setCollisionMode(0);
        this.pendingMode = 0;
        (this.dustAnim = new AnimatedSprite(null)).screenSpace = true;
        this.dustAnim.play(1, true);
        super.fixed = true;
        (this.bodyAnim = new AnimatedSprite(this)).play(15, true);
        super.renderLayer = 4;
        super.targetTile = -1;
        this.charge = 10;
    }
    
    // @override
    public void update(final int delta) {
        // When the timer set by message 32 runs out, AN_NONE is sent; shieldTimer is no longer
        // positive then, so sendMessage lets it through.
        if (this.shieldTimer > 0) {
            this.shieldTimer -= delta;
            if (this.shieldTimer <= 0) {
                this.sendMessage(AN_NONE);
            }
        }
        this.bodyAnim.tick(delta);
        // Once the sprite from spawnEffect has died, shielded turns on, which renderHud shows and
        // writeTo saves.
        if (this.effectSprite != null && this.effectSprite.dead) {
            this.effectSprite = null;
            this.shielded = true;
        }
        if (this.chargeTimer > 0) {
            this.chargeTimer -= delta;
            // Charge rises linearly as the timer runs down: maxCharge 10 with 4000 left gives 10 -
            // 10*4000/10000 = 6.
            this.charge = this.maxCharge - this.maxCharge * this.chargeTimer / 10000;
            // Refill done: charge is full and input is unlocked.
            if (this.chargeTimer <= 0) {
                this.charge = this.maxCharge;
                this.lockTimer = 0;
                super.sprite.play(19, true);
                this.setIdleAnim();
            }
        }
        if (this.lockTimer > 0) {
            this.lockTimer -= delta;
            if (this.lockTimer <= 0) {
                this.lockTimer = 0;
            }
        }
        if (this.cooldown > 0) {
            this.cooldown -= delta;
        }
        if (this.simulating) {
            this.elapsed += delta;
            if (super.collisionMode == 2) {
                // Rise: with the defaults, speedY starts at -112 and reaches 0 at elapsed 574
                // (400*574/2/1024 = 112), where mode 3 begins with elapsed reset.
                super.speedY = this.accelLimit * this.elapsed / 2 / 1024 - this.jumpStart;
                if (super.speedY >= 0) {
                    this.setCollisionMode(3);
                }
            }
            else if (super.collisionMode == 3) {
                // The fall speed grows from 0 at the same rate, with no cap in this code.
                super.speedY = this.accelLimit * this.elapsed / 2 / 1024;
            }
            else {
                // On the ground a constant downward speed applies, 40 with the defaults.
                super.speedY = this.accelLimit / 10;
            }
            if (super.carrier != null) {
                // Moves by the carrier's shift since the last update: a carrier going from 100 to
                // 103 adds 3 to tileX. On the ground the board then takes the carrier's tileY;
                // while rising it lets go.
                super.tileX -= this.lastTargetX - super.carrier.tileX;
                if (super.collisionMode != 2) {
                    super.tileY = super.carrier.tileY;
                    this.lastTargetX = super.carrier.tileX;
                }
                else {
                    this.setCarrier(null);
                }
            }
            // n is this frame's speed change: baseAccel on the ground, boostAccel in the air only
            // while locked, otherwise 0. When unlocked, n is negated to brake. With delta 64 and
            // 160, n is 10: running gains 10 per frame up to maxSpeed 70, and released loses 10
            // toward 0.
            int n = 0;
            if (super.collisionMode != 2 && super.collisionMode != 3) {
                n = this.baseAccel * delta / 1024;
            }
            else if (super.locked) {
                n = this.boostAccel * delta / 1024;
            }
            if (!super.locked) {
                n = -n;
            }
            // The magnitude is clamped to maxSpeed, and braking stops at 0 rather than reversing.
            // A speedX of 0 never accelerates here, which is why startRun seeds 1 or -1.
            if (super.speedX > 0) {
                super.speedX += n;
                if (super.speedX > this.maxSpeed) {
                    super.speedX = this.maxSpeed;
                }
                if (super.speedX < 0) {
                    super.speedX = 0;
                }
            }
            else if (super.speedX < 0) {
                super.speedX -= n;
                if (-super.speedX > this.maxSpeed) {
                    super.speedX = -this.maxSpeed;
                }
                if (super.speedX > 0) {
                    super.speedX = 0;
                }
            }
            // Any horizontal movement ends a spin.
            if (this.isSpinning && this.spinStartX != super.tileX) {
                this.endSpin();
            }
            // Entering tile 9 sends 37 (unless spinDone is set), and leaving it sends 69, once per
            // change.
            if (super.lastTile != this.prevTile) {
                if (super.lastTile == 9 && !this.spinDone) {
                    this.sendMessage(AN_OPEN);
                }
                else if (this.prevTile == 9) {
                    this.sendMessage(AN_NONE);
                }
                this.prevTile = super.lastTile;
            }
        }
        super.update(delta);
    }
    
    /**
     * spinDone is set and 69 sent even when moving, but the spin itself only starts at speedX 0.
     */
    private void beginSpin() {
        this.spinDone = true;
        this.sendMessage(AN_NONE);
        if (super.speedX != 0) {
            return;
        }
        // Centres the drawing on the current tile: with tileWidth 16 and tileX 37, 32 + 8 - 37 =
        // 3. It is then shifted +10 at depth 0 and -10 otherwise.
        super.drawX = super.tileX / Actor.tileWidth * Actor.tileWidth + Actor.tileWidth / 2 - super.tileX;
        if (super.depth == 0) {
            super.drawX += 10;
        }
        else {
            super.drawX -= 10;
        }
        this.spinStartX = super.tileX;
        this.isSpinning = true;
        super.renderLayer = 2;
        super.sprite.play(47, false);
    }
    
    public final void endSpin() {
        super.drawX = 0;
        super.target = null;
        super.renderLayer = 4;
        this.isSpinning = false;
        // Setting -1 first keeps setCollisionMode from skipping the same mode, so that mode's
        // setup, such as resetting maxSpeed, runs again.
        final int collisionMode = super.collisionMode;
        super.collisionMode = -1;
        this.setCollisionMode(collisionMode);
        if (collisionMode == 0) {
            super.sprite.play(19, true);
        }
    }
    
    /**
     * Codes 0 and 2 set depth 1 or 0, full speed that way, and jump. 1 jumps in place, 3 and 5 set
     * depth and run, and 4 attacks in mode 0. 10 starts scene 3, 6 does nothing, and the rest go
     * idle. While spinning, 1, 3 and 5 do nothing beyond the depth change.
     */
    public final void handleInput(final int n) {
        if (this.skipNextUpdate) {
            this.skipNextUpdate = false;
            return;
        }
        if (this.lockTimer != 0) {
            return;
        }
        switch (n) {
            case 0: {
                this.setDepth(1);
                super.speedX = -this.maxSpeed;
                this.jump();
                return;
            }
            case 2: {
                this.setDepth(0);
                super.speedX = this.maxSpeed;
                this.jump();
                return;
            }
            case 1: {
                if (!this.isSpinning) {
                    this.jump();
                    return;
                }
                break;
            }
            case 3: {
                this.setDepth(1);
                if (!this.isSpinning) {
                    this.startRun();
                    return;
                }
                break;
            }
            case 5: {
                this.setDepth(0);
                if (!this.isSpinning) {
                    this.startRun();
                    return;
                }
                break;
            }
            case 4: {
                if (super.collisionMode == 0) {
                    this.attack();
                }
                else {
                    this.setIdleAnim();
                }
                return;
            }
            case 10: {
                super.map.game.scene.startScene(3);
                return;
            }
            case 6: {
                return;
            }
            case 7: {
                this.setIdleAnim();
                return;
            }
            default: {
                this.setIdleAnim();
                return;
            }
        }
    }
    
    /**
     * Works in mode 0 only, in this order: a running spin ends, tile 9 starts one, and otherwise
     * the sprite from findTarget is triggered.
     */
    public final void attack() {
        if (super.collisionMode != 0) {
            return;
        }
        if (this.isSpinning) {
            this.endSpin();
            return;
        }
        if ((super.collisionMode == 1 || super.collisionMode == 0) && super.lastTile == 9) {
            this.beginSpin();
            return;
        }
        this.nextTarget = this.findTarget();
        if (this.nextTarget != null) {
            this.nextTarget.trigger();
        }
    }
    
    /**
     * Among active, non-expired sprites other than this one that overlap it, returns the one with
     * the largest spare. Ties keep the lowest index, and null means none; starting at
     * Integer.MIN_VALUE lets any spare value win.
     */
    public final Actor findTarget() {
        int n = Integer.MIN_VALUE;
        Actor actor = null;
        final Actor[] sprites = super.map.sprites;
        for (int i = 0; i < super.map.sprites.length; ++i) {
            if (sprites[i] != null && sprites[i].active && sprites[i] != this && !sprites[i].expired && this.overlaps(sprites[i])) {
                if (n < sprites[i].spare) {
                    n = sprites[i].spare;
                    actor = sprites[i];
                }
            }
        }
        return actor;
    }
    
    // @override
    public final void setup(final byte[] data) {
        this.skipNextUpdate = true;
        super.setup(data);
        this.setPaused(false);
        this.boostAccel = Board.defaultBoostAccel;
        this.maxSpeed = Board.defaultMaxSpeed;
        this.accelLimit = Board.defaultAccelLimit;
        this.baseAccel = Board.defaultBaseAccel;
        // Applied once and cleared, bypassing setCollisionMode's checks and animations, so only
        // the setup right after readFrom starts in mode 3.
        super.collisionMode = this.pendingMode;
        if (this.pendingMode != 0) {
            this.pendingMode = 0;
        }
        super.lastTile = 0;
        this.transitioning = false;
        super.visible = true;
        super.drawY = 1;
        this.lockTimer = 0;
        super.sprite.play(19, true);
    }
    
    /**
     * In mode 1, moving with a run held plays 20, whose end switches to 19; otherwise mode 1 goes
     * straight to 19. locked is cleared in every case, so update brakes from the next frame.
     */
    public final void setIdleAnim() {
        if (super.speedX != 0 && super.locked && super.collisionMode == 1) {
            super.sprite.play(20, false);
        }
        else if (super.collisionMode == 1) {
            super.sprite.play(19, true);
        }
        super.locked = false;
    }
    
    /**
     * Blocked while brakeLocked is set. From mode 0 it plays 21 on the first press only and enters
     * mode 1. In modes 1 to 3, speedX is seeded at 1 or -1 along depth, which also reverses a
     * speed the other way: -50 at depth 0 becomes 1.
     */
    public final void startRun() {
        if (this.brakeLocked) {
            return;
        }
        final boolean b = !super.locked;
        super.locked = true;
        if (super.collisionMode == 0) {
            if (b) {
                super.sprite.play(21, false);
            }
            this.setCollisionMode(1);
        }
        if (super.collisionMode == 1 || super.collisionMode == 2 || super.collisionMode == 3) {
            if (super.depth == 0) {
                if (super.speedX <= 0) {
                    super.speedX = 1;
                }
            }
            else if (super.depth == 1 && super.speedX >= 0) {
                super.speedX = -1;
            }
        }
    }
    
    /**
     * Only from modes 0 and 1; a jump from 0 sets pressedJump.
     */
    public final void jump() {
        if (super.collisionMode == 0 || super.collisionMode == 1) {
            this.jumpStart = Board.defaultJumpStart;
            if (super.collisionMode == 0) {
                this.pressedJump = true;
            }
            this.setCollisionMode(2);
        }
    }
    
    /**
     * A new carrier snaps tileY to it and records its tileX as update's baseline. Passing the
     * current carrier again changes nothing, and null detaches.
     */
    public final void setCarrier(final Actor carrier) {
        if (super.carrier != carrier && carrier != null) {
            super.tileY = carrier.tileY;
            this.lastTargetX = carrier.tileX;
        }
        super.carrier = carrier;
    }
    
    public final void setCollisionMode(final int n) {
        // Any request other than 0 clears brakeLocked, even one refused below.
        if (n != 0) {
            this.brakeLocked = false;
        }
        if (super.collisionMode == n || this.transitioning) {
            return;
        }
        switch (n) {
            case 0: {
                // Landing from 3: a jump not begun from mode 0 goes back to running through
                // startRun, which moves on to mode 1. A jump begun from 0 plays 19 and clears
                // pressedJump.
                if (super.collisionMode == 3) {
                    if (!this.pressedJump) {
                        super.collisionMode = n;
                        this.startRun();
                        return;
                    }
                    super.sprite.play(19, true);
                    this.pressedJump = false;
                }
                // While a run is held, the mode is left unchanged.
                if (super.locked) {
                    return;
                }
                super.speedY = 0;
                break;
            }
            case 1: {
                this.maxSpeed = Board.defaultMaxSpeed;
                break;
            }
            case 2: {
                this.maxSpeed = Board.defaultMaxSpeed;
                if (super.collisionMode != 2) {
                    this.elapsed = 0;
                }
                super.sprite.play(13, false);
                break;
            }
            case 3: {
                this.elapsed = 0;
                // Further mode changes stay blocked until onStop.
                this.transitioning = true;
                if (super.collisionMode == 2) {
                    super.sprite.play(14, false);
                }
                break;
            }
        }
        super.collisionMode = n;
    }
    
    /**
     * Screen-space overlay: base effect at bottom centre, the opponent's portrait or the shield
     * effect near the top, and the charge bar at 28, 8.
     */
    public final void renderHud(final GameCanvas gameCanvas) {
        this.dustAnim.drawAt(gameCanvas, GameCanvas.screenWidth / 2, GameCanvas.screenHeight, 1, 0);
        if (this.opponent != null && this.opponent.engaged) {
            this.dustAnim.drawAt(gameCanvas, GameCanvas.screenWidth / 2, 39, 7, this.opponent.direction);
        }
        else if (this.shielded) {
            this.dustAnim.drawAt(gameCanvas, GameCanvas.screenWidth / 2, 39, 4, 0);
        }
        drawBar(gameCanvas, 28, 8, this.charge, this.maxCharge, true);
    }
    
    /**
     * (n, n2) is the bar's left end when b is true and its right end otherwise. Lengths scale 30
     * units to 43 pixels, or 27 on screens narrower than 133: maxCharge 10 gives 14 pixels and
     * charge 6 gives 8. Four rows of height 7, 5, 3 and 1, each one pixel lower, draw the back,
     * then a one-pixel cap at the far end, then the fill.
     */
    public static void drawBar(final GameCanvas gameCanvas, int n, int n2, final int n3, final int n4, final boolean b) {
        ++n2;
        int n5 = 43;
        if (GameCanvas.screenWidth < 133) {
            n5 = 27;
        }
        final int n6 = n4 * n5 / 30;
        final int n7 = n3 * n5 / 30;
        if (b) {
            for (int i = 0; i < 4; ++i) {
                gameCanvas.fillScreenRect(n, n2 + i, n6 + Board.offsetY[i], 7 - 2 * i, Board.bodyColors[i]);
            }
            gameCanvas.fillScreenRect(n + n6, n2 + 2, 1, 3, Board.bodyColors[1]);
            for (int j = 0; j < 4; ++j) {
                gameCanvas.fillScreenRect(n, n2 + j, n7 + Board.offsetX[j], 7 - 2 * j, Board.flameColors[j]);
            }
        }
        else {
            // Growing left, the back starts n6 pixels before n and the fill ends at n.
            n -= n6;
            for (int k = 0; k < 4; ++k) {
                gameCanvas.fillScreenRect(n - Board.offsetY[k], n2 + k, n6 + Board.offsetY[k], 7 - 2 * k, Board.bodyColors[k]);
            }
            gameCanvas.fillScreenRect(n - 1, n2 + 2, 1, 3, Board.bodyColors[1]);
            for (int l = 0; l < 4; ++l) {
                gameCanvas.fillScreenRect(n - Board.offsetX[l] + n6 - n7, n2 + l, n7 + Board.offsetX[l], 7 - 2 * l, Board.flameColors[l + 4]);
            }
        }
    }
    
    /**
     * In mode 1, stops further runs until the depth changes or a mode other than 0 is requested,
     * and goes idle.
     */
    public final void onBlockedLeft() {
        if (super.collisionMode == 1) {
            this.brakeLocked = true;
            this.setIdleAnim();
        }
    }
    
    public final void onBlockedRight() {
        if (super.collisionMode == 1) {
            this.brakeLocked = true;
            this.setIdleAnim();
        }
    }
    
    /**
     * Acts only in mode 3. transitioning is cleared first because setCollisionMode refuses changes
     * while it is set. A moving board runs on with 48, and a still one stands with 19.
     */
    public final void onStop() {
        if (super.collisionMode == 3) {
            this.transitioning = false;
            if (super.speedX != 0) {
                this.startRun();
                this.setCollisionMode(1);
                super.sprite.play(48, true);
            }
            else {
                super.sprite.play(19, true);
                this.setCollisionMode(0);
            }
        }
    }
    
    // @override
    public final void setDepth(final int n) {
        // Changing depth lifts brakeLocked, so a run the other way is allowed.
        if (n != super.depth) {
            this.brakeLocked = false;
        }
        super.setDepth(n);
    }
    
    // @override
    public final void onAnimEnd(final int anim) {
        switch (anim) {
            case 20: {
                super.sprite.stop();
                super.sprite.play(19, true);
                return;
            }
            case 21: {
                super.sprite.stop();
                super.sprite.play(48, true);
                break;
            }
            case 62: {
                this.lockTimer = 10000;
                // After 62, input locks and the refill starts from the current charge: charge 4 of
                // 10 gives 6000. update then computes 10 - 10*6000/10000 = 4 and reaches 10 when
                // the timer ends.
                this.chargeTimer = 10000 - this.charge * 10000 / this.maxCharge;
                return;
            }
        }
    }
    
    public final void respawn() {
        ActorManager.dropToGround(this);
        // -1 keeps input blocked, because update counts down only positive values.
        this.lockTimer = -1;
        this.setIdleAnim();
        this.setCollisionMode(0);
        // Set directly because setCollisionMode(0) can be refused, for example during a
        // transition.
        super.collisionMode = 0;
        super.speedX = 0;
        super.speedY = 0;
    }
    
    public final void heal() {
        this.charge = this.maxCharge;
        super.map.moveTo(0, -1, -1, false);
    }
    
    public final void levelUp() {
        this.applyStage(this.xp + 1);
    }
    
    private void applyStage(final int xp) {
        this.xp = xp;
        final int maxCharge = this.maxCharge;
        // The last pair whose threshold xp reaches wins, which with rising thresholds is the
        // highest: xp 6 passes 0, 2 and 5, giving 16.
        for (int i = 0; i < Board.levelCaps.length / 2; ++i) {
            if (Board.levelCaps[i * 2] <= this.xp) {
                this.maxCharge = Board.levelCaps[i * 2 + 1];
            }
        }
        // A higher cap sends message 32, which sendMessage turns into a 3000-long shield timer.
        if (this.maxCharge > maxCharge) {
            this.sendMessage(32);
        }
    }
    
    public final void spawnEffect(final int n) {
        // Runs only for a value above the one stored in targetTile, so each level fires once.
        // update sets shielded when the launched sprite dies.
        if (super.targetTile >= n) {
            return;
        }
        this.sendMessage(AN_NONE);
        (this.effectSprite = super.map.createSprite(254, 6, 36, super.tileX, super.tileY)).delay = 400;
        this.effectSprite.speedY = -350;
        this.effectSprite.speedX = 100;
        if (super.depth == 0) {
            this.effectSprite.speedX = 300;
        }
        super.targetTile = n;
    }
    
    // @override
    public final void sendMessage(final int n) {
        // Message 32 starts a 3000 timer, during which 69 (AN_NONE) is dropped while the overlay
        // still shows 32. Any other message cancels the timer.
        if (n == 32) {
            this.shieldTimer = 3000;
        }
        else {
            if (this.shieldTimer > 0 && n == 69 && super.overlay.currentAnim == 32) {
                return;
            }
            this.shieldTimer = 0;
        }
        super.sendMessage(n);
    }
    
    public final boolean canCharge() {
        // Only when below the cap. Plays animation 62, whose end is handled in onAnimEnd.
        if (this.charge < this.maxCharge) {
            super.sprite.play(62, false);
            this.sendMessage(AN_NONE);
            return true;
        }
        return false;
    }
    
    public final void setTier(final int n) {
        // Values are offset by 2: 2 selects tier 0, and values of 0 or less are ignored. Here rank
        // only ever rises.
        if (n > 0) {
            this.tier = n - 2;
            if (this.rank < this.tier) {
                this.rank = this.tier;
            }
            this.attackPower = Board.statTiers[this.tier * 3];
            this.defensePower = Board.statTiers[this.tier * 3 + 1];
            this.speedPower = Board.statTiers[this.tier * 3 + 2];
        }
    }
    
    public final void stopShield() {
        this.sendMessage(AN_NONE);
        this.shielded = false;
    }
    
    public final int getSize() {
        return 19;
    }
    
    public final void writeTo(final byte[] array, int n) {
        // The position written is 16 tiles across and down, not the current one, as big-endian
        // pairs: tileWidth 16 gives 256, stored as 1, 0. The zero byte after it comes back as
        // typeId.
        final int n2 = 16 * Actor.tileWidth;
        final int n3 = 16 * Actor.tileHeight;
        array[n++] = (byte)(n2 / 256);
        array[n++] = (byte)(n2 % 256);
        array[n++] = (byte)(n3 / 256);
        array[n++] = (byte)(n3 % 256);
        array[n++] = 0;
        int animFrame = 0;
        // A nonzero carrier animFrame makes readFrom detach and set mode 0; 0 is written when
        // there is no carrier.
        if (super.carrier != null) {
            animFrame = super.carrier.animFrame;
        }
        array[n++] = (byte)animFrame;
        array[n++] = (byte)super.collisionMode;
        array[n++] = (byte)super.depth;
        // The return map, column and row are read back signed, so -1 survives the round trip.
        array[n++] = (byte)this.returnMapId;
        array[n++] = (byte)this.returnCol;
        array[n++] = (byte)this.returnRow;
        array[n] = 0;
        // Flag byte: bit 0 is spinDone, bit 1 is shielded.
        if (this.spinDone) {
            array[n] |= 0x1;
        }
        if (this.shielded) {
            array[n] |= 0x2;
        }
        ++n;
        array[n++] = (byte)this.charge;
        array[n++] = (byte)this.maxCharge;
        array[n++] = (byte)this.tier;
        array[n++] = (byte)this.xp;
        array[n++] = (byte)this.rank;
        // -1 is written as 255, and readFrom maps it back to -1.
        array[n] = (byte)super.targetTile;
    }
    
    public final void readFrom(final byte[] array, int n) {
        super.tileX = ByteUtil.toUnsignedShort(array[n++], array[n++]);
        super.tileY = ByteUtil.toUnsignedShort(array[n++], array[n++]);
        super.typeId = ByteUtil.toUnsigned(array[n++]);
        final byte b = array[n++];
        final byte b2 = array[n++];
        // A nonzero carrier byte detaches and stands. Otherwise a nonzero stored mode makes the
        // next setup start in mode 3.
        if (b != 0) {
            this.setCarrier(null);
            this.setCollisionMode(0);
        }
        else if (b2 != 0) {
            this.pendingMode = 3;
        }
        this.setDepth(array[n++]);
        this.returnMapId = array[n++];
        this.returnCol = array[n++];
        this.returnRow = array[n++];
        this.spinDone = ((array[n] & 0x1) != 0x0);
        this.shielded = ((array[n] & 0x2) != 0x0);
        ++n;
        this.charge = ByteUtil.toUnsigned(array[n++]);
        this.maxCharge = ByteUtil.toUnsigned(array[n++]);
        // Adds back the 2 that setTier subtracts, restoring the stored tier.
        this.setTier(ByteUtil.toUnsigned(array[n++]) + 2);
        // maxCharge is then recomputed from xp by applyStage, which can send message 32.
        this.applyStage(ByteUtil.toUnsigned(array[n++]));
        // Read after setTier, so the stored rank replaces any raise setTier made.
        this.rank = ByteUtil.toUnsigned(array[n++]);
        super.targetTile = array[n] == -1 ? -1 : ByteUtil.toUnsigned(array[n]);
    }
    
    static {
        Board.defaultBoostAccel = 160;
        Board.defaultBaseAccel = 160;
        Board.defaultJumpStart = 112;
        Board.defaultMaxSpeed = 70;
        Board.defaultAccelLimit = 400;
        // 33 entries give 11 tiers, so setTier takes values 2 to 12.
        Board.statTiers = new int[] { 1, 2, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 };
        Board.levelCaps = new int[] { 0, 10, 2, 12, 5, 16, 8, 22, 12, 30 };
        Board.bodyColors = new int[] { 3421236, 4276545, 6908265, 11250603 };
        Board.flameColors = new int[] { 8060928, 9306112, 13041664, 16734720, 1157, 1437, 9727, 5346303 };
        Board.offsetX = new int[] { -1, 0, 0, 0 };
        Board.offsetY = new int[] { -1, 0, 0, -1 };
    }
}

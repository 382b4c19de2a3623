/**
 * Plays frame animations from shared static tables. allFrames[anim] lists frames, each a flat run
 * of (frame id, x offset, y offset) triples, and frameDurations[anim] gives the time each frame
 * stays up. play picks an animation and restarts it only if it is new or has stopped. tick counts
 * frameTimer down and steps frames, and draw sends each triple of the current frame to a
 * GameCanvas, mirrored when setFlipMode asks. When a non-looping animation runs out or is replaced
 * while running, a non-null owner gets onAnimEnd with its number.
 */
public final class AnimatedSprite
{
    private int[][] frames;
    public static int[][][] allFrames;
    public static int[] frameDurations;
    private int frameIndex;
    /**
     * Time left on the current frame; only a positive value lets tick advance, and -1 marks a
     * stopped or finished animation.
     */
    private int frameTimer;
    /**
     * frameDurations of the current animation scaled by speedScale per thousand, e.g. 200 at
     * speedScale 500 gives 100.
     */
    public int frameLength;
    public int currentAnim;
    private boolean looping;
    private Actor owner;
    private int drawFlag;
    private int dirX;
    private int dirY;
    public boolean screenSpace;
    private int speedScale;
    
    public AnimatedSprite(final Actor owner) {
        this.currentAnim = -1;
        this.dirX = 1;
        this.dirY = 1;
        this.owner = owner;
        this.frameLength = -1;
        this.currentAnim = -1;
        this.frameIndex = -1;
        this.play(0, false);
        this.speedScale = 1000;
    }
    
    /**
     * On expiry the timer restarts at a full frameLength and drops any overshoot, so one call
     * steps at most one frame however large n is.
     */
    public final void tick(final int n) {
        if (this.frameTimer > 0) {
            this.frameTimer -= n;
            if (this.frameTimer <= 0) {
                this.frameTimer = this.frameLength;
                this.nextFrame();
            }
        }
    }
    
    private void nextFrame() {
        ++this.frameIndex;
        if (this.frameIndex >= this.frames.length) {
            if (this.looping) {
                this.frameIndex = 0;
            }
            else {
                // -1 halts tick while the index rests on the last frame, which draw keeps showing.
                this.frameTimer = -1;
                this.frameIndex = this.frames.length - 1;
                if (this.owner != null) {
                    this.owner.onAnimEnd(this.currentAnim);
                }
            }
        }
    }
    
    /**
     * Draws one frame of another animation without disturbing playback: the current frames and
     * index are swapped out, drawn and put back.
     */
    public final void drawAt(final GameCanvas gameCanvas, final int n, final int n2, final int currentAnim, final int frameIndex) {
        final int frameIndex2 = this.frameIndex;
        final int[][] frames = this.frames;
        this.frames = AnimatedSprite.allFrames[currentAnim];
        this.frameIndex = frameIndex;
        this.draw(gameCanvas, n, n2);
        this.frames = frames;
        this.frameIndex = frameIndex2;
    }
    
    public final void draw(final GameCanvas gameCanvas, final int n, final int n2) {
        if (this.frameIndex >= 0) {
            for (int n3 = this.frames[this.frameIndex].length / 3, i = 0; i < n3; ++i) {
                final int n4 = i * 3;
                final int n5 = this.frames[this.frameIndex][0 + n4];
                int frameWidth = 0;
                if (this.dirX == -1) {
                    frameWidth = GameCanvas.getFrameWidth(n5);
                }
                // When mirrored, the x offset is negated and the frame width subtracted, so the
                // piece ends where it would have started: n 100, offset 5 and width 12 give 83.
                final int n6 = n + (this.dirX * this.frames[this.frameIndex][1 + n4] - frameWidth);
                final int n7 = n2 + this.dirY * this.frames[this.frameIndex][2 + n4];
                // A screen-space sprite draws through drawFrame, otherwise through drawAtCamera.
                if (this.screenSpace) {
                    gameCanvas.drawFrame(n5, n6, n7, this.drawFlag);
                }
                else {
                    gameCanvas.drawAtCamera(n5, n6, n7, this.drawFlag);
                }
            }
        }
    }
    
    public final void play(final int n, final boolean looping) {
        // Replacing a non-looping animation that is still running counts as its end, so the owner
        // hears about the interrupted one.
        if (!this.looping && n != this.currentAnim && this.frameTimer > 0 && this.owner != null) {
            this.owner.onAnimEnd(this.currentAnim);
        }
        this.looping = looping;
        this.frames = AnimatedSprite.allFrames[n];
        this.frameLength = AnimatedSprite.frameDurations[n] * this.speedScale / 1000;
        // Replaying a running animation keeps its place; one that has finished or stopped
        // restarts.
        if (n != this.currentAnim || this.frameTimer <= 0) {
            this.frameIndex = -1;
            this.frameTimer = this.frameLength;
            this.currentAnim = n;
            this.nextFrame();
        }
        this.currentAnim = n;
    }
    
    /**
     * Freezes on the current frame without calling onAnimEnd; a later play of the same animation
     * restarts it because frameTimer is not positive.
     */
    public final void stop() {
        this.frameTimer = -1;
    }
    
    /**
     * A scale of zero or less is stored but leaves frameLength alone; the next play then gets
     * frameLength 0 or less, so that animation never advances.
     */
    public final void setSpeed(final int speedScale) {
        this.speedScale = speedScale;
        if (speedScale <= 0) {
            return;
        }
        this.frameLength = AnimatedSprite.frameDurations[this.currentAnim] * speedScale / 1000;
    }
    
    /**
     * Only modes 0 and 1 change the mirroring; 2 and 3 set drawFlag alone, and other values change
     * nothing.
     */
    public final void setFlipMode(final int n) {
        switch (n) {
            case 0: {
                this.drawFlag = 2;
                this.dirX = -1;
                return;
            }
            case 1: {
                this.drawFlag = 0;
                this.dirX = 1;
                return;
            }
            case 3: {
                this.drawFlag = 6;
                break;
            }
            case 2: {
                this.drawFlag = 5;
                return;
            }
        }
    }
}

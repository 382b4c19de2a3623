/**
 * Camera offset over a level that either follows a target actor or pans in a straight line to a
 * fixed point. While following, update keeps the target two thirds down the screen (six sevenths
 * on screens under 150 tall). It also leads the target horizontally by panOffset, which drifts
 * toward the target's depth side. startTransition stops following, and update then interpolates to
 * the destination over the given time. Every position passes through setPosition, which clamps to
 * the map size recorded by bindLevel.
 */
public final class Position
{
    private static final int maxOffset;
    private Actor target;
    public int cameraX;
    public int cameraY;
    private int mapWidth;
    private int mapHeight;
    private int destX;
    private int destY;
    private int duration;
    private int startX;
    private int startY;
    public boolean followingTarget;
    private int elapsed;
    private int panOffset;
    private boolean pendingReset;
    
    public Position() {
        this.followingTarget = true;
        this.panOffset = Position.maxOffset;
    }
    
    public final void update(final int n) {
        if (this.target != null && this.followingTarget) {
            final int n2 = this.target.tileX - GameCanvas.screenWidth / 2;
            final int hs = (this.target.depth == 0) ? 1 : -1;
            // horizontal view position uses the pan offset from before this frame's step
            final int targetX = n2 + this.panOffset;
            // Drifts n/10 per update toward the depth side, clamped to plus or minus maxOffset: on
            // a 240-wide screen the limit is 60, and a step of 50 moves it 5.
            this.panOffset += hs * n / 10;
            if (this.panOffset > Position.maxOffset) {
                this.panOffset = Position.maxOffset;
            }
            else if (this.panOffset < -Position.maxOffset) {
                this.panOffset = -Position.maxOffset;
            }
            int n3 = GameCanvas.screenHeight * 2 / 3;
            if (GameCanvas.screenHeight < 150) {
                n3 = GameCanvas.screenHeight * 6 / 7;
            }
            this.setPosition(targetX, this.target.tileY - n3);
        }
        else if (!this.followingTarget) {
            this.elapsed += n;
            if (this.elapsed < this.duration) {
                // Linear: start 0, destination 200, duration 1000 and elapsed 250 give 50. A
                // duration of 0 or less goes straight to the destination, so nothing divides by
                // zero.
                this.setPosition(this.startX + (this.destX - this.startX) * this.elapsed / this.duration, this.startY + (this.destY - this.startY) * this.elapsed / this.duration);
            }
            else {
                this.setPosition(this.destX, this.destY);
                if (this.pendingReset) {
                    this.followingTarget = true;
                    this.panOffset = 0;
                    this.pendingReset = false;
                }
            }
        }
    }
    
    public final void setPosition(final int a, final int b) {
        // The upper bound is applied last, so on a map smaller than the screen the camera goes
        // negative.
        this.cameraX = Math.min(this.mapWidth - GameCanvas.screenWidth, Math.max(0, a));
        this.cameraY = Math.min(this.mapHeight - GameCanvas.screenHeight, Math.max(0, b));
    }
    
    public final void setTarget(final Actor target) {
        if (this.target != null && target != null && this.target != target) {
            // panOffset becomes the new target's tileX minus the old one's, so 160 and 100 give
            // 60, replacing the previous lead; update clamps it.
            this.panOffset = -this.target.tileX + target.tileX;
        }
        this.target = target;
    }
    
    public final void bindLevel(final ActorManager actorManager) {
        this.mapWidth = actorManager.getPixelWidth();
        this.mapHeight = actorManager.getPixelHeight();
        this.cameraX = 0;
        this.cameraY = 0;
        this.target = null;
    }
    
    /**
     * Jumps straight to the full lead on the target's depth side.
     */
    public final void snapPan() {
        if (this.target != null) {
            this.panOffset = Position.maxOffset * ((this.target.depth == 0) ? 1 : -1);
        }
    }
    
    /**
     * (n, n2) is the destination, taken as a centre when b is true; b2 and b3 keep the current x
     * or y.
     */
    public final void startTransition(final int n, final int n2, final int n3, final boolean b, final boolean b2, final boolean b3) {
        this.startX = this.cameraX;
        this.startY = this.cameraY;
        if (!b2) {
            this.destX = n - GameCanvas.screenWidth / 2 * (b ? 1 : 0);
        }
        else {
            this.destX = this.cameraX;
        }
        if (!b3) {
            this.destY = n2 - GameCanvas.screenHeight / 2 * (b ? 1 : 0);
        }
        else {
            this.destY = this.cameraY;
        }
        this.duration = n3;
        this.followingTarget = false;
        this.elapsed = 0;
        this.pendingReset = false;
    }
    
    static {
        // Computed once from GameCanvas.screenWidth when the class loads, so the screen size must
        // be set before Position is first used.
        maxOffset = GameCanvas.screenWidth / 4;
    }
}

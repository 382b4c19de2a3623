/**
 * An actor whose collision mode advances each time its animation ends. Each mode plays an
 * animation chosen from its variant data.
 */
public final class Hopper extends Actor
{
    public int opponentDamage;

    public int playerDamage;

    public int appearAnim;

    public int ripeAnim;

    public int hitAnim;

    public int fadeAnim;

    public int companionRow;

    public int noteKind;

    public boolean finished;

    private int speed;

    public Hopper(ActorManager gameMap)
    {
        super(gameMap);
    }

    /**
     * anim is ignored. The sequence is 1 to 2, 2 to 3, and 3 or 4 to 5. Mode 5 stays, and mode 4
     * is reached only through setCollisionMode.
     */
    public final void onAnimEnd(int anim)
    {
        switch (this.collisionMode)
        {
            case 1:
                this.setCollisionMode(2);
                return;

            case 2:
                this.setCollisionMode(3);
                return;

            case 3:
            case 4:
                this.setCollisionMode(5);
                return;

            case 5:
                return;
        }
    }

    /**
     * Every mode reapplies the speed stored by setSpeed before the base class records the new
     * mode.
     */
    public final void setCollisionMode(int newCollisionMode)
    {
        switch (newCollisionMode)
        {
            default:
                break;

            case 1:
                this.finished = false;
                this.visible = true;
                this.sprite.play(this.appearAnim, false);
                break;

            case 2:
                if (this.kind == KIND_EFFECT)
                {
                    super.dead = true;
                }
                this.sprite.play(this.ripeAnim, false);
                break;

            case 3:
                this.sprite.play(this.fadeAnim, false);
                break;

            case 4:
                this.sprite.stop();
                this.sprite.play(this.hitAnim, false);
                ((ItemList) this.map.game).applyDamage(this.opponentDamage, this.playerDamage);
                this.finished = true;
                break;

            case 5:
            {
                // collisionMode still holds the old mode, so the actor dies only when leaving mode
                // 4.
                switch (this.collisionMode)
                {
                    default:
                        break;

                    case 4:
                        super.dead = true;
                        break;
                }
                this.sprite.setSpeed(this.speed);
                super.setCollisionMode(newCollisionMode);
                return;
            }
        }
        this.sprite.setSpeed(this.speed);
        super.setCollisionMode(newCollisionMode);
    }

    /**
     * Variant bytes: 0, 1, 3 and 2 select the animations for modes 1, 2, 3 and 4. Byte 4 sets
     * companionRow, and bytes 5 and 6 set the damage passed to applyDamage. Setup always ends in
     * mode 1.
     */
    public final void setup(byte[] variantData)
    {
        super.setup(variantData);
        this.appearAnim = intAt(variantData, 0, 3);
        this.ripeAnim = intAt(variantData, 1, 1);
        this.hitAnim = intAt(variantData, 2, 4);
        this.fadeAnim = intAt(variantData, 3, 2);
        this.companionRow = byteAt(variantData, 4, -1);
        this.opponentDamage = byteAt(variantData, 5, 0);
        this.playerDamage = byteAt(variantData, 6, 0);
        this.setCollisionMode(1);
    }

    public final void setSpeed(int speed)
    {
        this.sprite.setSpeed(this.speed = speed);
    }
}

/**
 * An actor whose collision mode advances on hits. Each mode plays an animation chosen from its
 * variant data.
 */
public final class Hopper extends Actor
{
    public int offsetX;

    public int offsetY;

    public int kind2;

    public int flag;

    public int level;

    public int group;

    public int target3;

    public int variant;

    public boolean finished;

    private int pendingIndex;

    public Hopper(ActorManager gameMap)
    {
        super(gameMap);
    }

    /**
     * damage is ignored. The sequence is 1 to 2, 2 to 3, and 3 or 4 to 5. Mode 5 stays, and mode 4
     * is reached only through setCollisionMode.
     */
    public final void onHit(int damage)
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
     * Every mode reapplies the speed stored by setIndex before the base class records the new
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
                this.sprite.play(this.kind2, false);
                break;

            case 2:
                if (this.kind == KIND_EFFECT)
                {
                    super.dead = true;
                }
                this.sprite.play(this.flag, false);
                break;

            case 3:
                this.sprite.play(this.group, false);
                break;

            case 4:
                this.sprite.stop();
                this.sprite.play(this.level, false);
                ((ItemList) this.map.game).applyDamage(this.offsetX, this.offsetY);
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
                this.sprite.setSpeed(this.pendingIndex);
                super.setCollisionMode(newCollisionMode);
                return;
            }
        }
        this.sprite.setSpeed(this.pendingIndex);
        super.setCollisionMode(newCollisionMode);
    }

    /**
     * Variant bytes: 0, 1, 3 and 2 select the animations for modes 1, 2, 3 and 4. Byte 4 sets
     * target3, and bytes 5 and 6 set the offsets passed to applyDamage. Setup always ends in mode
     * 1.
     */
    public final void setup(byte[] variantData)
    {
        super.setup(variantData);
        this.kind2 = intAt(variantData, 0, 3);
        this.flag = intAt(variantData, 1, 1);
        this.level = intAt(variantData, 2, 4);
        this.group = intAt(variantData, 3, 2);
        this.target3 = byteAt(variantData, 4, -1);
        this.offsetX = byteAt(variantData, 5, 0);
        this.offsetY = byteAt(variantData, 6, 0);
        this.setCollisionMode(1);
    }

    public final void setIndex(int newIndex)
    {
        this.sprite.setSpeed(this.pendingIndex = newIndex);
    }
}

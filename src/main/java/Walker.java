/**
 * A map object that opens and closes (resting), animating each change over duration by sliding a
 * looping effect sprite inside its box. When triggered while open it calls the map's moveTo with a
 * destination map id and pixel position. Gates also hand guardian stats to the board before
 * moving, and they carry a wait timer that keeps them shut for 20000 after the board reports a
 * battle over and not beaten. Return portals always travel to the map and spot the board recorded
 * on the previous trip. setup reads the fields from a level chunk, and writeTo and readFrom save
 * and restore them after the base Actor data in one fixed order.
 */
public final class Walker extends Actor
{
    /**
     * Length of an open or close transition, in the units of the frameRate passed to update.
     * elapsed runs from 0 up to it, and elapsed at duration means no transition is playing.
     */
    private int duration = 3000;
    private int elapsed;
    private boolean resting;
    private int actionId;
    private int destCol, destRow;
    private AnimatedSprite effect;
    private int facing, guardianLevel, guardianHp;
    /**
     * Above 0, waitTimer is a countdown that reopens the walker when it runs out. -1 means no
     * countdown, and 0 marks a gate whose guardian was beaten, which trigger passes on as
     * guardianBeaten.
     */
    private int waitTimer;
    private int[] guardianAnims;

    public Walker(ActorManager map)
    {
        super(map);
        this.waitTimer = -1;
        this.guardianAnims = new int[5];
        this.effect = new AnimatedSprite(null);
        this.effect.play(68, true);
    }

    public final void update(int frameRate)
    {
        this.pending = true;

        if (this.waitTimer > 0)
        {
            this.waitTimer -= frameRate;
            if (this.waitTimer <= 0)
            {
                // Clears message 105, which readFrom and notifyLinked show for a waiting gate, but
                // only while it is still the overlay's current animation.
                if (super.map.game.level.overlay.currentAnim == 105)
                {
                    super.map.game.level.sendMessage(AN_NONE);
                }

                // It is set to -1 rather than 0, so a later trigger reports guardianBeaten as
                // false.
                this.waitTimer = -1;
                startRest();
            }
        }

        // When the transition time is used up, the walker becomes active and is no longer fixed.
        if (elapsed < duration)
        {
            elapsed += frameRate;
            if (elapsed >= duration)
            {
                super.active = true;
                super.fixed = false;
            }
        }

        super.update(frameRate);
        this.effect.tick(frameRate);
    }

    private void startRest()
    {
        if (this.resting)
        {
            return;
        }

        // Reversing mid-transition mirrors the progress so the effect continues from where it is.
        // Elapsed 1000 of 3000 becomes 2000, and the length in render stays at 2/3 of the window
        // height before and after. A finished transition starts again from 0.
        if (this.elapsed < duration)
        {
            this.elapsed = (duration - this.elapsed);
        } else
        {
            this.elapsed = 0;
        }

        this.resting = true;
        // Gates and return portals are active as soon as they start opening; other kinds wait for
        // update to finish the transition.
        if ((super.kind == KIND_GATE) || (super.kind == KIND_RETURN_PORTAL))
        {
            super.active = true;
        } else
        {
            super.active = false;
        }

        super.map.game.addSprite(this);
        super.fixed = true;
    }

    private void endRest()
    {
        if (!this.resting)
        {
            return;
        }

        if (this.elapsed < duration)
        {
            this.elapsed = (duration - this.elapsed);
        } else
        {
            this.elapsed = 0;
        }

        this.resting = false;
        // Closing always deactivates the walker until update finishes the transition.
        super.active = false;

        super.map.game.addSprite(this);
        super.fixed = true;
    }

    public final void setup(byte[] chunkBody)
    {
        if (chunkBody == null)
        {
            return;
        }

        super.setup(chunkBody);

        int start = 0;

        // start counts fields, one per field whether byteAt or intAt reads it. The layout is
        // actionId, destCol, destRow, resting, facing, guardianLevel, guardianHp, five
        // guardianAnims, then targetTile.
        this.actionId = Actor.byteAt(chunkBody, start, 0);

        this.destCol = Actor.byteAt(chunkBody, ++start, 0);

        this.destRow = Actor.byteAt(chunkBody, ++start, 0);

        this.resting = (Actor.byteAt(chunkBody, ++start, 1) == 1);
        // Elapsed at duration means a newly loaded walker shows its state without playing a
        // transition.
        this.elapsed = duration;

        this.facing = Actor.byteAt(chunkBody, ++start, -1);
        this.guardianLevel = Actor.intAt(chunkBody, ++start, -1);
        this.guardianHp = Actor.intAt(chunkBody, ++start, -1);

        for (int i = 0; i < 5; i++)
        {
            this.guardianAnims[i] = Actor.intAt(chunkBody, ++start, -1);
        }

        super.targetTile = Actor.intAt(chunkBody, ++start, -1);
    }

    public final void render(GameCanvas canvas)
    {
        // Gates and return portals only switch sprite animation, gates using 11 while resting and
        // 10 otherwise. Only the other kinds draw the sliding effect.
        if (super.kind == KIND_GATE)
        {
            if (this.resting)
            {
                super.sprite.play(11, true);
            } else
            {
                super.sprite.play(10, true);
            }
            super.render(canvas);
            return;
        } else if (super.kind == KIND_RETURN_PORTAL)
        {
            super.sprite.play(27, true);
            super.render(canvas);
            return;
        }

        super.render(canvas);

        // The effect is masked to a window boxHeight - 18 tall, with its bottom at the actor's
        // tileY and its width centred on tileX.
        int height = super.boxHeight - 18;
        int x = super.tileX - canvas.stage.cameraX - super.boxWidth / 2;
        int y = super.tileY - canvas.stage.cameraY - height;
        int length;

        if (this.resting)
        {
            // The effect slides down by length pixels. While resting it sinks out of the window as
            // elapsed grows; otherwise it rises back in. A boxHeight of 50 gives a window 32 tall,
            // and resting at elapsed 1500 of 3000 shifts the effect 16 down.
            length = this.elapsed * height / duration;
        } else
        {
            length = (duration - this.elapsed) * height / duration;
        }

        // tileY is shifted only for this draw and restored right after it.
        super.tileY += length;

        canvas.setViewport(x, y, super.boxWidth, height);
        this.effect.draw(canvas, super.tileX, super.tileY);
        // Restores the full-screen viewport so later draws are not masked.
        canvas.setViewport(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        super.tileY -= length;
    }

    public final void trigger()
    {
        // A gate that is still counting down ignores triggers.
        if (super.kind == KIND_GATE && this.waitTimer > 0)
        {
            return;
        }

        boolean returning = super.kind == KIND_RETURN_PORTAL;

        if (super.active)
        {
            if (this.resting || returning)
            {
                int idAction = actionId;
                // Action 100 starts scene 13 instead of moving.
                if (idAction == 100)
                {
                    super.map.game.scene.startScene(13);
                    return;
                }
                int destX = destCol * Actor.tileWidth;
                int destY = destRow * Actor.tileHeight;

                Board board = super.map.game.level;

                // Kind 11 returns to the map and position the board stored earlier. These are
                // read before the lines below overwrite them with the current spot.
                if (returning)
                {
                    idAction = board.returnMapId;
                    destX = (board.returnCol * Actor.tileWidth + 9) + (board.boxWidth / 2);
                    destY = board.returnRow * Actor.tileHeight;
                }
                board.sendMessage(AN_NONE);
                board.returnMapId = super.map.mapId;
                // The column is taken from the board's left edge, tileX minus half its width. A
                // return portal adds that half width and 9 pixels back when it uses this column.
                board.returnCol = (board.tileX - board.boxWidth / 2) / Actor.tileWidth;
                board.returnRow = board.tileY / Actor.tileHeight;

                if (super.kind == KIND_GATE)
                {
                    // Gates land half a tile further right.
                    destX += Actor.tileWidth / 2;
                    board.guardianLevel = this.guardianLevel;
                    board.guardianHp = this.guardianHp;
                    board.guardianReward = super.targetTile;
                    // animFrame is stored as gateId so that readFrom can pick out this same gate
                    // when the map is restored.
                    board.gateId = super.animFrame;
                    board.guardianBattleOver = false;
                    board.guardianBeaten = (this.waitTimer == 0);
                    board.guardianAnims = this.guardianAnims;

                } else if (super.kind == KIND_PORTAL)
                {
                    board.setTier(idAction);
                }

                if (this.facing != -1)
                {
                    // A facing of -1 leaves the board's depth unchanged.
                    board.setDepth(this.facing);
                }

                super.map.moveTo(idAction, destX, destY, false);

            } else if (super.map.game.level.targetTile == super.map.mapId)
            {
                // A closed walker opens only when the board's targetTile equals this map's id, and
                // the board's shield is stopped first.
                super.map.game.level.stopShield();
                startRest();
            }

            super.map.game.addSprite(this);
        }
    }

    public final void notifyLinked(Actor other)
    {
        // A resting walker shows nothing and a closed gate shows message 105. Other closed walkers
        // show 30 when the board's targetTile equals this map's id, and 34 otherwise.
        if (this.resting || super.kind == KIND_GATE)
        {
            if (!this.resting)
            {
                super.map.game.level.sendMessage(105);
            }

        } else if (super.map.game.level.targetTile == super.map.mapId)
        {
            super.map.game.level.sendMessage(30);
        } else
        {
            super.map.game.level.sendMessage(34);
        }
    }

    public final void notifyUnlinked(Actor other)
    {
        // Clears whatever notifyLinked showed; a resting walker showed nothing.
        if (!this.resting)
        {
            super.map.game.level.sendMessage(AN_NONE);
        }
    }

    public final int getSize()
    {
        int size = super.getSize();
        // Eight single-byte fields, two bytes of waitTimer and five guardianAnims: 15 bytes beyond the
        // base size.
        return size + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 2 + 5;
    }

    public final void writeTo(byte[] buffer, int pos)
    {
        super.writeTo(buffer, pos);
        pos += super.getSize();

        // The byte order here must match readFrom exactly.
        buffer[pos++] = this.resting ? (byte) 1 : (byte) 0;

        buffer[pos++] = (byte) actionId;
        buffer[pos++] = (byte) destCol;
        buffer[pos++] = (byte) destRow;

        buffer[pos++] = (byte) facing;
        buffer[pos++] = (byte) guardianLevel;
        buffer[pos++] = (byte) guardianHp;

        buffer[pos++] = (byte) super.targetTile;
        // waitTimer is split into a high and a low byte, so 20000 becomes 78 and 32. -1 becomes 0
        // and -1, which readFrom reads back as 255 and turns into -1.
        buffer[pos++] = (byte) (this.waitTimer / 256);
        buffer[pos++] = (byte) (this.waitTimer % 256);

        for (int i = 0; i < 5; i++)
        {
            buffer[pos++] = (byte) this.guardianAnims[i];
        }
    }

    public final void readFrom(byte[] buffer, int pos)
    {
        super.readFrom(buffer, pos);
        pos += super.getSize();

        this.resting = (buffer[pos++] == 1);

        this.actionId = ByteUtil.toUnsigned(buffer[pos++]);
        this.destCol = ByteUtil.toUnsigned(buffer[pos++]);
        this.destRow = ByteUtil.toUnsigned(buffer[pos++]);

        // These four fields are read signed so a stored -1 comes back as -1, while the three
        // before them are read unsigned as 0 to 255.
        this.facing = buffer[pos++];
        this.guardianLevel = buffer[pos++];
        this.guardianHp = buffer[pos++];

        super.targetTile = buffer[pos++];

        // Java evaluates the two pos++ arguments left to right, so the high byte is passed first.
        this.waitTimer = ByteUtil.toUnsignedShort(buffer[pos++], buffer[pos++]);
        if (this.waitTimer == 255)
        {
            this.waitTimer = -1;
        }

        this.elapsed = duration;
        Board board = super.map.game.level;

        // Only the kind 2 walker whose animFrame matches board.gateId, which trigger stores for
        // kind 2, restores its open or waiting state here.
        if (super.kind == KIND_GATE && super.animFrame == board.gateId)
        {
            if (board.guardianBattleOver)
            {
                // A beaten guardian leaves the gate open at once with waitTimer 0, and no
                // transition plays because elapsed is at duration. Otherwise the gate closes,
                // shows message 105 and starts the 20000 countdown, after which update reopens it.
                if (board.guardianBeaten)
                {
                    this.waitTimer = 0;
                    this.resting = true;
                } else
                {
                    this.waitTimer = 20000;
                    board.sendMessage(105);
                    endRest();
                }
            }
        }

        // guardianAnims come last, after waitTimer, as in writeTo.
        for (int i = 0; i < 5; i++)
        {
            this.guardianAnims[i] = ByteUtil.toUnsigned(buffer[pos++]);
        }
    }

}

public class Actor {
  // ---------------------------------------------------------------------------
  // Constants
  public static final int
    KIND_PLAYER   = 0,
    KIND_PORTAL   = 1,
    KIND_ENEMY1 = 7,
    KIND_ENEMY2 = 8,
    KIND_ENEMY3 = 9,
    KIND_GUARDIAN = 12,
    KIND_NOTE   = 3,
    KIND_EFFECT    = 5,
    KIND_DOOR   = 6,
    KIND_REST_POINT   = 10,
    KIND_GATE= 2,
    KIND_RETURN_PORTAL = 11;

  // overlay animations sent to touching actors
  public static final int
    AN_OPEN = 37,
    AN_NONE = 69;

  public static final int
    COLL_SPRITE  = 0,
    COLL_TILE    = 1,
    COLL_FALLING = 3;

  // ---------------------------------------------------------------------------

  public boolean dead,
    expired,
    active = true, // inactive actors are skipped by collision tests
    blocking = false, // if true, stops actors moving into it
    visible = true, // is it drawn on the canvas?
    pending = false,
    fixed = false,
    paused, // makes the actor blink and drops its target
    locked;

  public int timerReset = 150;

  public ActorManager map;

  public int depth;
  public static int tileWidth, tileHeight;

  public int delay; // countdown until the actor expires
  private int timer;

  // 0 = free movement
  // 1 = movement tested against the map
  // 2 = movement tested against the map and other actors
  public int moveMode;

  // speed in 1/1024 pixels per frame
  public int speedX,
    speedY;


  public int subX, subY ;  // sub-pixel remainders (1/1024)

  // position in pixels
  public int tileX, tileY;
  public int animFrame;

  public int boxWidth, boxHeight; // width/height of square used for testing collisions
  public int boxLeft, boxTop; // offset of square relative to logical position // used for collisions
  public int drawX, drawY; // offset of sprite image (it's start position) relative to logical position

  public int collisionMode;

  public Actor target=null;

  public Actor carrier=null; // actor carrying this one

  public int lastTile = 0; // map cell reached by the last move

  public AnimatedSprite sprite;

  public int typeId = -1;

  public int spare; // spare field

  public int kind;


  public boolean[][][] collisionMap; // used for collsision testing

  public int renderLayer=2;

  public AnimatedSprite overlay;

  public int targetTile; // read from setup data, released on the board when triggered


  public Actor(ActorManager _map) {
    this.setMap(_map);
    sprite = new AnimatedSprite(this);
    overlay = new AnimatedSprite(null);
    overlay.play(AN_NONE, false);
  }

  public static Actor create(int kind, ActorManager map) {

    Actor actor = null;

    switch (kind) {
      case KIND_ENEMY1:
      case KIND_ENEMY2:
      case KIND_ENEMY3:
      case KIND_GUARDIAN:
          actor = new Enemy(map);
          break;

      case KIND_NOTE:
      case KIND_EFFECT:
          actor = new Hopper(map);
          break;

      case KIND_PORTAL:
      case KIND_GATE:
      case KIND_RETURN_PORTAL:
          actor = new Walker(map);
          actor.renderLayer = 0;
          break;

      case KIND_PLAYER:
          actor = new Board(map);
          break;

      default:
          actor = new Actor(map);
          actor.renderLayer = 1;
          break;
    }

    actor.kind = kind;

    return actor;
  }




  public void update(int frames) {

    sprite.tick(frames);
    overlay.tick(frames);

    // count down the expiry delay
    if(this.delay>0) {
      this.delay-=frames;
      if(this.delay <=0) {
        this.expired=true;
      }
    }

    if (expired) {
      kill();
      return;
    }

    // While the timer runs the actor blinks, flipping visibility every timerReset frames. A timer
    // of -1, set by setup and by unpausing, turns blinking off.
    if (timer > 0) {
      timer -= frames;
      if (timer <= 0) {
        timer = timerReset;
        visible = !visible;
      }
    }

    this.moveBy(speedX * frames, speedY * frames);
    // drop the target when it or this actor is paused
    if((target!=null && target.paused) || paused)
      target = null;
  }

  public final void moveBy(int moveX, int moveY) {

    if (moveMode == 2 || moveMode == 1) {
      int startX = tileX;
      int startY = tileY;

      // The offset inside the current cell and the cell index are kept in step with tileX/tileY as
      // the loops move pixel by pixel, so each test reads collisionMap[tileID][clampY][clampX]
      // without dividing again.
      int clampX = tileX % tileWidth;
      int clampY = tileY % tileHeight;
      int cellX  = tileX / tileWidth;
      int cellY  = tileY / tileHeight;


      // Whole pixels to move this frame, the remainder being kept in subX/subY at the end. With
      // subX 300 and moveX 1500, steps is 1 and subX becomes 776.
      int steps  = (subX + moveX) / 1024;
      int steps2 = (subY + moveY) / 1024;

      int tileID = map.getCollision(cellX, cellY);

      int mapW = map.getPixelWidth();
      int mapH = map.getPixelHeight();

      boolean skip = false;
      boolean hit = false;

      // horizontal movement, one pixel at a time
      for (int i = 0; i < Math.abs(steps); i++) {
        if (steps > 0) {
          clampX++;
          tileX++;

          if (clampX >= tileWidth) {
            clampX = 0;
            cellX++;
            tileID = map.getCollision(cellX, cellY);
          }
        } else {
          clampX--;
          tileX--;
          if (clampX < 0) {
            clampX = tileWidth - 1;
            cellX--;
            tileID = map.getCollision(cellX, cellY);
          }
        }

        // Ground-following only runs while not carried and in sprite or tile mode; once skip is
        // set, the rest of this move has no step-up or fall checks.
        if (!skip && carrier == null && (collisionMode == COLL_SPRITE || collisionMode == COLL_TILE)) {
          // if the new pixel is blocked, try stepping one pixel up
          if (tileY < 0 || tileX < 0 || tileX >= mapW || tileY >= mapH || tileID != -1 && collisionMap[tileID][clampY][clampX]) {
            // add pixel to top
            tileY--;
            clampY--;
            if (clampY < 0) {
              clampY = tileHeight - 1;
              cellY--;
              tileID = map.getCollision(cellX, cellY);
            }
            if (tileY >= 0 && tileX >= 0 && tileX < mapW && tileY < mapH && (tileID == -1 || !collisionMap[tileID][clampY][clampX])) {
              continue;
            }
            // add one pix to bottom, so it gets back to original position
            tileY++;
            clampY++;
            if (clampY >= tileHeight) {
              clampY = 0;
              cellY++;
              tileID = map.getCollision(cellX, cellY);
            }

            hit = true;
          }

          // look one pixel down
          tileY++;
          clampY++;
          if (clampY >= tileHeight) {
            clampY = 0;
            cellY++;
            tileID = map.getCollision(cellX, cellY);
          }
          if (tileY >= 0 && tileX >= 0 && tileX < mapW && tileY < mapH && (tileID == -1 || !collisionMap[tileID][clampY][clampX])) {

            tileY++;
            clampY++;
            if (clampY >= tileHeight) {
              clampY = 0;
              cellY++;
              tileID = map.getCollision(cellX, cellY);
            }
            // nothing to stand on two pixels down: start falling
            if (tileY < 0 || tileX < 0 || tileX >= mapW || tileY >= mapH || tileID == -1 || !collisionMap[tileID][clampY][clampX]) {
              // add one pix to top, so it gets back to original position
              tileY--;
              clampY--;
              if (clampY < 0) {
                clampY = tileHeight - 1;
                cellY--;
                tileID = map.getCollision(cellX, cellY);
              }
              // skip marks that the ground ran out; the position handling after the loops then
              // either undoes the move or switches to falling.
              skip = true;
            }

            tileY--;
            clampY--;
            if (clampY < 0) {
              clampY = tileHeight - 1;
              cellY--;
              tileID = map.getCollision(cellX, cellY);
            }
            continue;
          }

          tileY--;
          clampY--;
          if (clampY < 0) {
            clampY = tileHeight - 1;
            cellY--;
            tileID = map.getCollision(cellX, cellY);
          }
        } else if (tileID != 1 && (tileY < 0 || tileX < 0 || tileX >= mapW || tileY >= mapH || tileID != -1 && collisionMap[tileID][clampY][clampX])) {
          hit = true;
        }


        // On a hit the actor is put back one pixel onto the last free position and the horizontal
        // loop ends, so a blocked move goes only as far as the wall.
        if (hit) {
          if (steps < 0) {
            onBlockedLeft();
            tileX+=1;
            clampX+=1;
            if(clampX >= tileWidth) {
            }
          } else {
            onBlockedRight();
            tileX-=1;
            clampX-=1;
            if(clampX < 0) {
            }
          }

          break;
        }
      }

      // A zero vertical move still counts as downward, though with steps2 at 0 the loop never
      // runs.
      int motion = moveY<0? -1 : 1;

      clampX = tileX % tileWidth;
      clampY = tileY % tileHeight;
      cellX = tileX / tileWidth;
      cellY = tileY / tileHeight;
      tileID = map.getCollision(cellX, cellY);
      hit = false;

      // vertical movement, one pixel at a time
      for (int i = 0; i < Math.abs(steps2); i++) {

        tileY += motion;
        if((clampY += motion) >= tileHeight) {
          clampY = 0;
          cellY += motion;
          tileID = map.getCollision(cellX, cellY);
        }
        else if(clampY < 0) {
          clampY = tileHeight-1;
          cellY += motion;
          tileID = map.getCollision(cellX, cellY);
        }

        boolean blocked = false;


        // In mode 2 each pixel of vertical movement also checks the other actors. The first
        // overlapping actor becomes the target, and the old and new targets are each told of the
        // unlink or link from both sides.
        if (moveMode == 2) {

          Actor[] actors = map.interactiveSprites;
          for (int j = 0; j < map.interactiveCount; j++) {
            if (actors[j].active && !actors[j].expired && actors[j] != this) {
              if (actors[j].overlaps(this)) {

                if(actors[j].blocking && canPass()) {
                  blocked = true;
                  break;
                } else if(this.target != actors[j]) {
                  // if not, then we found new target!
                  if(this.target!=null) {
                    notifyUnlinked(this.target);
                    this.target.notifyUnlinked(this);
                  }
                  this.target = actors[j];
                  notifyLinked(actors[j]);
                  actors[j].notifyLinked(this); // in case we set new target
                  break;
                }
              } else if(this.target == actors[j]) {
                notifyUnlinked(actors[j]);
                actors[j].notifyUnlinked(this);
                this.target = null;
              }
            }
          }

          if (!blocked) {
            if (carrier != null) {
              hit = true;
            }
          }
        }
        else {
          hit=true; // without actor tests every vertical move counts as a hit
        }

        // Only downward motion is stopped by solid tile pixels, so an actor can rise through a
        // solid tile from below.
        if (motion != -1 && tileID != -1 && collisionMap[tileID][clampY][clampX] || blocked) {
          tileY -= motion;

          // make sure changes in tile_y, are reflected to clamp_y
          if((clampY -= motion) >= tileHeight) {
            tileID = map.getCollision(cellX, cellY-motion);
          }
          else if(clampY < 0) {
            tileID = map.getCollision(cellX, cellY-motion);
          }

          setCollisionMode(COLL_SPRITE);
          skip = false;

          onStop();

          break;
        }

        // out of the map, or moving up into tile 4
        if (tileY < 0 || tileX < 0 || tileX >= mapW || tileY >= mapH || motion == -1 && tileID == 4) {

          tileY -= motion;
          // make sure changes in tile_y, are reflected to clamp_y
          if((clampY -= motion) >= tileHeight) {
            tileID = map.getCollision(cellX, cellY-motion);
          }
          else if(clampY < 0) {
            tileID = map.getCollision(cellX, cellY-motion);
          }

          onStop();
          setCollisionMode(COLL_FALLING);

          break;
        }
      }

      this.lastTile = tileID;

      // set new posiiton
      if (skip) {
        // A walking actor that finds no ground and was not hit cancels the whole move and its
        // sub-pixel remainders, so it stays on the edge instead of stepping off. Otherwise it
        // falls and drops its carrier.
        if (!hit && collisionMode == COLL_SPRITE && !locked && speedX != 0) {
          // undo the whole move
          tileX = startX;
          tileY = startY;
          subX = 0;
          subY = 0;
          moveX = 0;
          moveY = 0;
        } else {
          setCollisionMode(COLL_FALLING);
          setCarrier(null);
        }
      } else if (hit) {
        setCollisionMode(COLL_FALLING);
        setCarrier(null);
      }

      // Keeps only the fraction of a pixel. Java's % keeps the sign, so a leftward remainder stays
      // negative.
      subX = (subX + moveX) % 1024;
      subY = (subY + moveY) % 1024;

    } else if (moveMode == 0) {
      subX += moveX;
      subY += moveY;
      int movet_x = subX / 1024;
      int movet_y = subY / 1024;
      tileX += movet_x;
      tileY += movet_y;
      subX %= 1024;
      subY %= 1024;
    }
  }


  public void render(GameCanvas canvas) {
    // The overlay is drawn one box height above the sprite, and even when the sprite is hidden.
    overlay.draw(canvas, tileX + drawX, tileY + drawY - boxHeight );

    if(visible)
      sprite.draw(canvas, tileX + drawX, tileY + drawY );
  }

  public void sendMessage(int msg) {
    overlay.play(msg, true);
  }

  public void setDepth(int depth) {
    sprite.setFlipMode(depth);
    this.depth = depth;
  }

public void setup(byte[] b) {

  collisionMap = map.visibleMask;

  // Tile sizes are static, so the last actor set up decides them for all actors; cells are square.
  tileWidth = map.tileHeight;
  tileHeight = map.tileHeight;

  speedX = 0;
  speedY = 0;

  locked = false;

  timer = -1; // no blinking

  switch(this.kind) {
    case KIND_DOOR:
      // A door reads its tile to release from the first setup byte, or -1 when there is no data.
      targetTile = intAt(b,0,-1);
      break;
  }
}

  public void onStop() {

  }

  public void onBlockedLeft() {

  }

  public void onBlockedRight() {

  }

  public void notifyLinked(Actor a) {
    switch(kind) {
      case KIND_DOOR:
      case KIND_REST_POINT:
        a.sendMessage(AN_OPEN);
        break;
    }
  }

  public void notifyUnlinked(Actor a) {
    switch(kind) {
      case KIND_DOOR:
      case KIND_REST_POINT:
        a.sendMessage(AN_NONE);
        break;
    }
  }

  public void onAnimEnd(int anim) {

  }

  public final void setPaused(boolean paused) {
    if(this.paused==paused)
      return;
    
    if(paused) {
      timer = timerReset;
      visible=false;
    } else {
      timer = -1;
      visible=true;
    }
    
    this.paused=paused;
  }

  public final void kill() {
    dead=true;
  }

  public void setCollisionMode(int setting) {
    collisionMode = setting;
  }

  public void setCarrier(Actor carrier) {
    this.carrier = carrier;
  }


  /**
   * Edges count as touching: boxes that share only a border line still overlap.
   */
  public final boolean overlaps(Actor a) {
    int my_boxL = tileX + boxLeft;
    int my_boxR = my_boxL + boxWidth;
    int my_boxT = tileY + boxTop;
    int my_boxB = my_boxT + boxHeight;

    int oth_boxL = a.tileX + a.boxLeft;
    int oth_boxR = oth_boxL + a.boxWidth;
    int oth_boxT = a.tileY + a.boxTop;
    int oth_boxB = oth_boxT + a.boxHeight;
    boolean ho = !(my_boxL>oth_boxR || oth_boxL>my_boxR);
    boolean vo = !(my_boxT>oth_boxB || oth_boxT>my_boxB);

    if(!ho || !vo) {
      return false;
    }

    return true;
  }

  public final void setMap(ActorManager map) {
    this.map = map;
    // typeId is set to the manager's mapId at the moment the actor is attached.
    typeId = map.mapId;
  }

  public static boolean canPass() {
    return true;
  }

  public void trigger() {
    Board board = map.game.level;

    // A door only opens for target tiles at or above mapId. A final door opens only once the
    // board is clear. Either one leaves pending and is handed back to the engine as a sprite.
    if(kind == KIND_DOOR && targetTile >= map.mapId) {
      board.spawnEffect(targetTile);

      map.game.level.sendMessage(AN_NONE);
      this.pending=false;
      map.game.addSprite(this);

    } else if(kind == KIND_REST_POINT && board.canCharge()) {
      this.pending=false;
      map.game.addSprite(this);
    }
  }

  public static byte byteAt(byte[] b, int index, int def) {
    if(b==null || index<0 || index>=b.length) return (byte)def;
    return b[index];
  }

  public static int intAt(byte[] b, int index, int def) {
    if(b==null || index<0 || index>=b.length) return def;
    return ByteUtil.toUnsigned(b[index]);
  }


  /**
   * Record size in bytes for writeTo/readFrom: typeId, x and y as two bytes each, depth,
   * animFrame, six box and draw bytes, flags and sprite animation.
   */
  public int getSize() {
    return 15;
  }

  public void writeTo(byte[] b, int n) {
    b[n++] = (byte)typeId;
    // Coordinates are stored big-endian in two bytes. For example 300 becomes 1 and 44. Negative
    // values do not round-trip through this split.
    b[n++] = (byte)(tileX / 256);
    b[n++] = (byte)(tileX % 256);
    b[n++] = (byte)(tileY / 256);
    b[n++] = (byte)(tileY % 256);
    b[n++] = (byte)depth;

    b[n++] = (byte)animFrame;
 
    b[n++] = (byte)boxWidth;
    b[n++] = (byte)boxHeight;
    b[n++] = (byte)boxLeft;
    b[n++] = (byte)boxTop;
    b[n++] = (byte)drawX;
    b[n++] = (byte)drawY;

    int i = 0;
    if(active) i|=0x01;
    if(visible) i|=0x02;
    if(pending) i|=0x04;
    if(blocking) i|=0x08;
    if(paused) i|=0x10;
    if(fixed) i|=0x20;

    b[n++] = (byte)i;
    b[n] = (byte)sprite.currentAnim;
  }

  /**
   * Must read fields in the same order and widths as writeTo. Box offsets, draw offsets and depth
   * come back signed, while widths come back unsigned.
   */
  public void readFrom(byte[] b, int n) {
    typeId = ByteUtil.toUnsigned(b[n++]);

    tileX = ByteUtil.toUnsignedShort(b[n++], b[n++]);
    tileY = ByteUtil.toUnsignedShort(b[n++], b[n++]);

    depth = b[n++];

    animFrame = ByteUtil.toUnsigned(b[n++]);

    boxWidth = ByteUtil.toUnsigned(b[n++]);
    boxHeight = ByteUtil.toUnsigned(b[n++]);
    boxLeft = b[n++];
    boxTop = b[n++];
    drawX = b[n++];
    drawY = b[n++];

    byte i = b[n++];
    active = (i&0x01)>0;
    visible = (i&0x02)>0;
    pending = (i&0x04)>0;
    blocking = (i&0x08)>0;
    paused = (i&0x10)>0;
    fixed = (i&0x20)!=0;

    // n is reused for the sprite's current animation, which is played again.
    n = ByteUtil.toUnsigned(b[n]);
    sprite.play(n,true);
  }

  public void onPauseChanged(boolean paused) {

  }

}

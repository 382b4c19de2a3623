/*
 * Holds a byte grid of map cells and, in mode 0, draws it through an off-screen image slightly
 * larger than the screen, built from tiles cut out of a tileset image. load slices the tileset and
 * fills that buffer once. render rebuilds the buffer when the camera leaves its slack area,
 * painting only columns or rows that scroll into view, and repaints animated cells after
 * advanceAnimation steps their frames. A zero cell is empty, a positive cell names a tile and a
 * negative cell names an animation. In any other mode load only marks itself done, and
 * advanceAnimation and render return at once.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
   private ActorManager world;
   private byte[] cells;
   private int mapW;
   private int mapH;
   private int tileSetId;
   private int pixelW;
   private int pixelH;
   /**
    * MAX_VALUE means the buffer has not been placed yet, so the first updateView finds the camera
    * left of and above it.
    */
   private int originX = Integer.MAX_VALUE;
   private int originY = Integer.MAX_VALUE;
   private int tileW;
   private int tileH;
   /**
    * Tiles of slack beyond a screenful: the camera can move this far past the buffer origin before
    * render rebuilds it, and a scroll larger than this forces a full redraw.
    */
   private int extraCols = 1;
   private int extraRows = 1;
   /**
    * When the camera moves left or up, updateView places leftCells - 1 and topCells - 1 extra
    * tiles ahead of it; at 1, none.
    */
   private int leftCells = 1;
   private int topCells = 1;
   public int mode;
   public int backColor;
   private int tilesPerRow;
   private Image bufferImage;
   private Graphics bufferGraphics;
   private Graphics copyGraphics;
   private Image[] tileImages;
   public boolean animAdvanced;
   private boolean loaded;

   private int[] animTimers;
   private int[] animFrameIdx;
   private Image tileImage;
   /**
    * Indexed by animation number. Type 0 cycles its frames every animDelays*10, type 1 shows its
    * first frame, and type 2 stacks all its frames. Frame entries are cell values, not tile
    * indexes.
    */
   public int[] animTypes;
   public int[][] animFrames;
   public int[] animDelays;
   public int bufferW;
   public int bufferH;

   public TileMap(ActorManager world, int w, int h, int tileset) {
      this.tileSetId = tileset;
      cells = new byte[w * h];
      mapW = w;
      mapH = h;
      this.world = world;
      // The caller has to assign the animation arrays before load, because load sizes the timers
      // from animDelays.
      animDelays = new int[0];
      loaded = false;
   }

   public final void load() {
      if (loaded) {
         return;
      }
      if (mode == 0) {
         // Tiles are square, both sides taken from world.tileHeight.
         tileW = world.tileHeight;
         tileH = world.tileHeight;
         pixelW = mapW * tileW;
         pixelH = mapH * tileH;
         try {
            Image source = ImageUtil.loadImage(1, tileSetId);
            tilesPerRow = source.getWidth() / tileW;
            // One screenful plus extraCols plus one more tile, e.g. 176/16 + 1 + 1 = 13 tiles, or
            // 208 pixels.
            bufferW = GameCanvas.screenWidth / tileW + extraCols + 1;
            bufferW *= tileW;
            bufferH = GameCanvas.screenHeight / tileH + extraRows + 1;
            bufferH *= tileH;
            animTimers = new int[animDelays.length];
            animFrameIdx = new int[animDelays.length];
            // Evaluated left to right as (columns * height) / tileH, which is columns * rows when
            // the height is a multiple of the tile size.
            int tileCount = source.getWidth() / tileW * source.getHeight() / tileH;
            tileImages = new Image[tileCount];
            for (int j = 0; j < tileCount; ++j) {
               Image spriteImg = Image.createImage(tileW, tileH);
               Graphics spriteGfx = spriteImg.getGraphics();
               // Java division and remainder truncate toward zero, so these are minus the column
               // and row of tile j; e.g. with 8 tiles per row and 16-pixel tiles, tile 10 shifts
               // the source by -32, -16.
               int tilePosX = -j % tilesPerRow * tileW;
               int tilePosY = -j / tilesPerRow * tileH;
               // Filling first makes every tile opaque, so drawing a tile over an old one fully
               // replaces it.
               spriteGfx.setColor(backColor);
               spriteGfx.fillRect(0, 0, tileW, tileH);
               spriteGfx.drawImage(source, tilePosX, tilePosY, 20);
               tileImages[j] = spriteImg;
            }
            // Builds the whole buffer around the current camera.
            updateView(true, false);
         }
         catch (Exception e) {
         }
      }
      loaded = true;
   }

   public final void advanceAnimation(int delta) {
      if (mode != 0) {
         return;
      }

      animAdvanced = false;
      for (int i = 0; i < animDelays.length; ++i) {
         // Only frame-cycling tiles are timed.
         if (animTypes[i] != 0) {
            continue;
         }
         // Timers start at 0, so each animation steps on the first call with a positive delta and
         // then waits animDelays[i]*10.
         animTimers[i] -= delta;
         if (animTimers[i] >= 0) {
            continue;
         }
         // Advance the frames.
         animFrameIdx[i]++;
         // Makes the next render repaint the animated cells.
         animAdvanced = true;
         if (animFrameIdx[i] >= animFrames[i].length) {
            animFrameIdx[i] = 0;
         }
         animTimers[i] = animDelays[i] * 10;
      }
   }

   public final void render(GameCanvas canvas) {
      if (mode != 0) {
         return;
      }

      int camX = canvas.stage.cameraX;
      int camY = canvas.stage.cameraY;

      // Move the view if we went beyond the available cells.
      if (pixelW > GameCanvas.screenWidth && (camX > originX + extraCols * tileW || camX < originX)
            || pixelH > GameCanvas.screenHeight && (camY > originY + extraRows * tileH || camY < originY)) {
         // An axis where the map fits on screen never triggers a rebuild.
         updateView(false, false);
      }

      if (animAdvanced) {
         updateView(false, true);
      }

      // The buffer's top-left sits at its world origin, so subtracting the camera gives screen
      // coordinates.
      canvas.graphics.drawImage(tileImage, originX + -camX, originY + -camY, 20);
   }

   /**
    * Recomputes the buffer origin from the camera and repaints what changed. fullRedraw repaints
    * everything, and updateAnims repaints only animated cells at the old origin. Otherwise the old
    * contents are shifted and only newly exposed columns and rows are painted.
    */
   private void updateView(boolean fullRedraw, boolean updateAnims) {
      int xOffset = 0;
      int yOffset = 0;
      int camX = world.game.system.screen.stage.cameraX;
      int camY = world.game.system.screen.stage.cameraY;

      // Determine how much we need to offset depending on the scroll direction.
      if (camX < originX) {
         xOffset = leftCells - 1;
      }
      if (camY < originY) {
         yOffset = topCells - 1;
      }

      int oldOriginX = originX;
      int oldOriginY = originY;

      // The origin snaps to the tile holding the camera, e.g. camX 100 with 16-pixel tiles gives
      // column 6 and originX 96.
      int startCol = camX / tileW - xOffset;
      int colCount = GameCanvas.screenWidth / tileW + extraCols + 1;

      int startRow = camY / tileH - yOffset;
      int rowCount = GameCanvas.screenHeight / tileH + extraRows + 1;

      originX = startCol * tileW;
      originY = startRow * tileH;

      // Keep the old origin when only animated tiles are redrawn.
      if (updateAnims) {
         originX = oldOriginX;
         originY = oldOriginY;
         startCol = originX / tileW;
         startRow = originY / tileH;
      }

      // Reset the cell count if we're at the edge.
      if (colCount + startCol >= mapW) {
         colCount = mapW - startCol;
      }
      if (rowCount + startRow >= mapH) {
         rowCount = mapH - startRow;
      }

      // Create the image buffers.
      if (tileImage == null) {
         tileImage = Image.createImage(bufferW, bufferH);
         bufferImage = Image.createImage(bufferW, bufferH);
      }
      if (bufferGraphics == null) {
         bufferGraphics = tileImage.getGraphics();
      }

      bufferGraphics.setColor(backColor);
      int colShift = Math.abs(oldOriginX - originX) / tileW;
      int rowShift = Math.abs(oldOriginY - originY) / tileH;
      // A shift wider than the slack would leave gaps, so the whole buffer is repainted instead.
      if (colShift > extraCols || rowShift > extraRows) {
         fullRedraw = true;
      }

      // Copy image buffer and fill tile image.
      if (!updateAnims) {
         if (!fullRedraw) {
            if (copyGraphics == null) {
               copyGraphics = bufferImage.getGraphics();
            }
            // The old frame is copied aside because tileImage is cleared next; drawing it back,
            // offset by old minus new origin, moves the kept tiles into place.
            copyGraphics.drawImage(tileImage, 0, 0, 20);
         }
         bufferGraphics.fillRect(0, 0, tileImage.getWidth(), tileImage.getHeight());
         if (!fullRedraw) {
            bufferGraphics.drawImage(bufferImage, -originX + oldOriginX, -originY + oldOriginY, 20);
         }
      }

      if (updateAnims) {
         // Check whether any animated tile is in view.
         boolean hasAnimated = false;
         // The origin is unchanged here, so both shifts are 0 and the whole buffer is scanned;
         // with no negative cell in view nothing is repainted.
         for (int row = rowShift; row < rowCount; ++row) {
            for (int col = colShift; col < colCount; ++col) {
               if (cells[(row + startRow) * mapW + col + startCol] < 0) {
                  hasAnimated = true;
                  break;
               }
            }
            if (hasAnimated) {
               break;
            }
         }
         if (!hasAnimated) {
            return;
         }
      }

      // Draw the columns that came into view, or everything on a full redraw.
      if (oldOriginX != originX || fullRedraw || updateAnims) {
         int savedColCount = colCount;
         if (!fullRedraw && !updateAnims) {
            // Scrolling right keeps the left part, so only the last colShift columns are drawn,
            // e.g. 13 columns with a 1-tile shift draw column 12. Scrolling left draws only the
            // first colShift columns.
            if (oldOriginX < originX) {
               colShift = colCount - colShift;
            }
            if (oldOriginX > originX) {
               colCount = colShift;
               colShift = 0;
            }
         }
         else {
            colShift = 0;
            rowShift = 0;
         }

         for (int row = 0; row < rowCount; ++row) {
            for (int col = colShift; col < colCount; ++col) {
               byte cell = cells[(row + startRow) * mapW + col + startCol];
               // In animation mode only negative cells are repainted, over the existing buffer.
               if (!updateAnims || cell < 0) {
                  drawTile(bufferGraphics, cell, col * tileW, row * tileH);
               }
            }
         }
         if (!fullRedraw) {
            colCount = savedColCount;
         }
      }

      // Draw the rows that came into view.
      if (oldOriginY != originY && !fullRedraw && !updateAnims) {
         // Scrolling down paints the bottom rowShift rows and scrolling up the top ones; these
         // rows span every column.
         if (oldOriginY < originY) {
            rowShift = rowCount - rowShift;
            if (!fullRedraw) {
               ++colCount;
               if (colCount + startCol >= mapW) {
                  colCount = mapW - startCol;
               }
            }
         }

         if (oldOriginY > originY) {
            rowCount = rowShift;
            rowShift = 0;
         }

         for (int row = rowShift; row < rowCount; ++row) {
            for (int col = 0; col < colCount; ++col) {
               drawTile(bufferGraphics, cells[(row + startRow) * mapW + col + startCol], col * tileW, row * tileH);
            }
         }
      }
   }

   /**
    * A positive cell c draws tile c-1, and a negative cell c uses animation -c-1, e.g. -1 is
    * animation 0 and -3 is animation 2. Type 0 draws its current frame and type 2 draws all frames
    * in order through this same mapping. Type 1 draws the tile for its first frame value.
    */
   private final void drawTile(Graphics graphics, int i, int x, int y) {
      if (i == 0) {
         return;
      }

      i += -1;
      if (i < 0) {
         // Negative cells refer to animated tiles.
         int animIndex = -i - 2;
         if (animTypes[animIndex] == 0) {
            drawTile(graphics, animFrames[animIndex][animFrameIdx[animIndex]], x, y);
         }
         else if (animTypes[animIndex] == 2) {
            for (int j = 0; j < animFrames[animIndex].length; ++j) {
               drawTile(graphics, animFrames[animIndex][j], x, y);
            }
         }
         else if (animTypes[animIndex] == 1) {
            drawImageTile(graphics, animFrames[animIndex][0] - 1, x, y);
            return;
         }

         return;
      }
      drawImageTile(graphics, i, x, y);
   }

   private final void drawImageTile(Graphics graphics, int i, int x, int y) {
      graphics.drawImage(tileImages[i], x, y, 20);
   }

   public final int getCell(int x, int y) {
      if (x < 0 || y < 0 || x >= mapW || y >= mapH) {
         return -1;
      }
      // Cells are bytes, so values run from -128 to 127.
      return cells[y * mapW + x];
   }

   /**
    * Only the grid changes; the screen shows the new value once updateView next repaints that
    * cell.
    */
   public final void setCell(int x, int y, byte b) {
      if (x < 0 || y < 0 || x >= mapW || y >= mapH) {
         return;
      }
      cells[y * mapW + x] = b;
   }
}

/*
 * Drives the menu and title screens, where each scene id indexes the static tables that give its
 * background color, sprite animation, menu layout, item texts, per-item actions and overlay text.
 * Key presses reach onKey, which moves a selection, scrolls a text panel or runs an action. In
 * runAction a non-negative value pushes that scene onto a ten-slot stack, and a negative value is
 * a command such as going back, starting play, saving, loading or toggling sound. update advances
 * the timed scenes 0 and 4 and the list in scene 11, and render draws the background, overlay,
 * scene-specific elements and then the menu. textMetrics is set only by pushScene, so render's
 * menu and prompt drawing rely on a scene having been started first.
 */
import javax.microedition.lcdui.Image;

public final class GameScene {
   public GameEngine game;
   private int sceneId;
   private int selectedIndex;
   /**
    * Stack of the scenes beneath the current one and the selection each had; startScene and
    * resumePlay empty it by zeroing stackDepth.
    */
   private int[] savedScenes;
   private int[] savedIndices;
   /**
    * Countdown in the same units as update's delta: 2000 for scene 0 when it follows construction,
    * and reset to 10000 each time scene 4 starts.
    */
   private int timeLeft;
   /**
    * While set, onKey ignores every key and render leaves out the menu text.
    */
   private boolean inputLocked;
   private Image overlayImage;
   private boolean blinkOn = false;
   private int blinkTimer;
   private int overlayX;
   private int overlayY;
   /**
    * Per-scene tables indexed by sceneId. overlays hold {text id, x offset from centre, y} or
    * null. modes[0] picks layout 0 (one row), 1 (column with arrows) or 2 (column without arrows).
    * resources hold one text id per item, and actions hold the matching runAction codes. layouts
    * hold {x offset, y, gap or stagger, and for panels width and height}. menus hold {background
    * color, sprite animation or 0}.
    */
   public static int[][] sceneOverlays;
   public static int[][] sceneModes;
   public static int[][] sceneResources;
   public static int[][] sceneActions;
   public static int[][] sceneLayouts;
   public static int[][] sceneMenus;
   private BitmapFont textMetrics;
   private AnimatedSprite sprite;
   private int pendingAction;
   private int rowSpacing;
   private int stackDepth;
   private ChoicePanel choicePanel;
   private ItemList itemList;
   /**
    * initScene sets this on entering scene 4; update consumes it.
    */
   private boolean skipNextTick;

   public GameScene(GameEngine g) {
      this.game = g;
      selectedIndex = 0;
      savedScenes = new int[10];
      savedIndices = new int[10];
      timeLeft = 2000;
      sprite = new AnimatedSprite(null);
      sprite.screenSpace = true;
      itemList = new ItemList(g.system);
      choicePanel = new ChoicePanel();
   }

   public final void update(int delta) {
      // Animate scene sprite.
      if (sceneMenus[sceneId][1] != 0) {
         sprite.play(sceneMenus[sceneId][1], true);
         sprite.tick(delta);
      }

      // Execute pending action.
      if (pendingAction < 0) {
         // Runs before any timer logic and returns, so the frame that executes a queued command
         // doesn't also count down the scene timers.
         runAction(pendingAction);
         pendingAction = 0;
         return;
      }

      // Switch to scene 5 once the timer runs out.
      if (sceneId == 0) {
         timeLeft -= delta;
         if (timeLeft <= 0) {
            startScene(5);
            return;
         }
      }

      // Scene with blinking prompt.
      else if (sceneId == 4) {
         // The first update after entering scene 4 changes neither the countdown nor the blink
         // state.
         if (skipNextTick) {
            skipNextTick = false;
            return;
         }
         timeLeft -= delta;
         if (timeLeft <= 0) {
            // When the 10000 countdown ends, the entry at selectedIndex runs as if chosen; the
            // blink step below still runs on this frame.
            runSelected();
         }
         blinkTimer -= delta;
         // blinkTimer starts at 0, so the prompt toggles on the first counted update and every 800
         // after that.
         if (blinkTimer <= 0) {
            blinkOn = !blinkOn;
            blinkTimer = 800;
         }
      }

      // Scene 11 updates the actors and the item list.
      else if (sceneId == 11) {
         game.actors.update(delta);
         itemList.update(delta);
      }
   }

   private void runSelected() {
      runAction(sceneActions[sceneId][selectedIndex]);
   }

   /**
    * Non-negative codes are scene ids to push; negative codes are commands, and any negative code
    * without a case below, like -13 and -14, does nothing.
    */
   private void runAction(int action) {
      switch (action) {
         default:
            if (action > -1) {
               pushScene(action);
            }
            return;

         case -14:
         case -13:
            return;

         case -2:
            popScene();
            return;

         case -3:
            game.system.stop();
            return;

         case -4:
            // Starts a new game; resumePlay sets mode 0, which setMode(3) then replaces.
            game.reset();
            resumePlay();
            game.setMode(3);
            return;

         case -5:
            resumePlay();
            return;

         case -7:
            resumePlay();
            game.saveToStore();
            return;

         case -8:
            game.loadFromStore();
            return;

         // The -10 and -11 commands differ only in the sound setting and when it is applied. Both
         // switch to mode 3 around preloading images, go back to mode 1 and restart the menu at
         // scene 4 with an empty stack.
         case -10:
            game.system.setSound(false);
            game.setMode(3);
            game.system.screen.preloadImages();
            game.setMode(1);
            startScene(4);
            return;

         case -11:
            game.setMode(3);
            game.system.screen.preloadImages();
            game.setMode(1);
            game.system.setSound(true);
            startScene(4);
            return;

         case -15:
            game.system.setSound(!game.system.soundOn);
            // initScene rewrites scene 9's labels from the new setting, which is why both toggles
            // call it.
            this.initScene();
            return;

         case -16:
            game.system.vibrationOn = !game.system.vibrationOn;
            this.initScene();
            return;

         case -17:
            game.setMode(3);
            game.system.screen.preloadImages();
            game.setMode(1);
            startScene(1);
            // Draws the new scene at once instead of waiting for the next frame.
            game.system.screen.render();
            return;
      }
   }

   /**
    * Moves the selection down with wraparound, e.g. with 3 items index 2 becomes 0; mode-0 scenes
    * and the text-panel scenes 2 and 12 keep their selection.
    */
   private void selectNext() {
      if (sceneModes[sceneId][0] == 0 || sceneId == 2 || sceneId == 12) {
         return;
      }
      if (++selectedIndex >= sceneResources[sceneId].length) {
         selectedIndex = 0;
      }
   }

   /**
    * Mirror of selectNext that wraps index 0 to the last item; it does nothing in mode-0 scenes
    * and scene 2, but does move in scene 12.
    */
   private void selectPrevious() {
      if (sceneModes[sceneId][0] == 0 || sceneId == 2) {
         return;
      }
      if (--selectedIndex < 0) {
         selectedIndex = sceneResources[sceneId].length - 1;
      }
   }

   /**
    * In mode-0 scenes this always runs the first entry; in other scenes it runs the highlighted
    * one.
    */
   private void resetSelection() {
      if (sceneModes[sceneId][0] == 0) {
         selectedIndex = 0;
      }
      runSelected();
   }

   /**
    * Runs the second entry in mode-0 scenes, goes back from scene 9, resumes play from scene 3,
    * and does nothing elsewhere.
    */
   private void onActivate() {
      if (sceneModes[sceneId][0] == 0) {
         selectedIndex = 1;
         runSelected();
      }
      else if (sceneId == 9) {
         runAction(-2);
      }
      else if (sceneId == 3) {
         resumePlay();
      }
   }

   private void moveUp() {
      if (sceneModes[sceneId][0] == 0) {
         selectPrevious();
      }
      // In the text-panel scenes, up returns to the last saved panel position if one exists.
      if (sceneId == 2 || sceneId == 12) {
         if (choicePanel.hasSavedPosition()) {
            choicePanel.popPosition();
         }
      }
   }

   private void moveDown() {
      if (sceneModes[sceneId][0] == 0) {
         selectNext();
      }
      // While the panel reports more text, down pushes the current position so that moveUp can pop
      // back to it.
      if (sceneId == 2 | sceneId == 12) {
         if (choicePanel.hasMoreText()) {
            choicePanel.pushPosition();
         }
      }
   }

   public final void onKey(int key) {
      if (inputLocked) {
         return;
      }

      // Handle scene-specific overrides.
      switch (sceneId) {
         case 11:
            itemList.handleInput(key);
            return;
         case 4:
            if (key != 12) {
               runSelected();
               return;
            }
      }

      switch (key) {
         case 3:
            moveUp();
            return;
         case 5:
            moveDown();
            return;
         case 1:
            selectPrevious();
            return;
         case 7:
            selectNext();
            return;
         case 11:
            resetSelection();
            return;
         case 10:
            onActivate();
            return;
         case 4:
            if (sceneModes[sceneId][0] == 0) {
               resetSelection();
            }
            else {
               runSelected();
            }
            return;
      }
   }

   private void resumePlay() {
      // Empties the scene stack before handing control to mode 0, so the next pushScene starts at
      // depth 0.
      stackDepth = 0;
      game.setMode(0);
   }

   public final void render(GameCanvas canvas) {
      canvas.fillScreenRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, sceneMenus[sceneId][0]);
      if (overlayImage != null) {
         // Anchor 20 is TOP|LEFT, so overlayX and overlayY are the top-left corner that setOverlay
         // centered.
         canvas.graphics.drawImage(overlayImage, overlayX, overlayY, 20);
      }

      // Draw custom scene elements.
      switch (sceneId) {
         default:
            sprite.drawAt(canvas, GameCanvas.screenWidth / 2, GameCanvas.screenHeight, 0, sceneMenus[sceneId][1]);
            break;

         case 4:
            if (blinkOn) {
               byte[] bs = game.system.resources.getText(31);
               int w = textMetrics.measure(bs);
               // The prompt is centered horizontally and sits 12 pixels plus one line height above
               // the bottom edge.
               canvas.drawText(0, bs, (GameCanvas.screenWidth - w) / 2, GameCanvas.screenHeight + -12 - textMetrics.lineHeight);
            }
            break;

         case 2:
         case 12: {
            sprite.drawAt(canvas, GameCanvas.screenWidth / 2, GameCanvas.screenHeight, 0, sceneMenus[sceneId][1]);

            // Draw the text panel.
            choicePanel.render(canvas);

            // Frame 6 is drawn when both directions can scroll, 7 when only back, 8 when only
            // forward, and none when neither.
            boolean left = choicePanel.hasSavedPosition();
            boolean right = choicePanel.hasMoreText();

            // Draw the frame that shows which directions can still be scrolled.
            if (left && right) {
               sprite.drawAt(canvas, GameCanvas.screenWidth / 2, GameCanvas.screenHeight, 0, 6);
            }
            else if (left) {
               sprite.drawAt(canvas, GameCanvas.screenWidth / 2, GameCanvas.screenHeight, 0, 7);
            }
            else if (right) {
               sprite.drawAt(canvas, GameCanvas.screenWidth / 2, GameCanvas.screenHeight, 0, 8);
            }
            break;
         }

         case 11:
            game.actors.drawSprites(canvas);
            sprite.drawAt(canvas, GameCanvas.screenWidth / 2, GameCanvas.screenHeight, 0, sceneMenus[sceneId][1]);
            itemList.render(canvas);
            break;
      }

      // Draw scene overlay text.
      if (sceneOverlays[sceneId] != null) {
         // The text is centered, shifted by entry 1 and drawn at the y from entry 2.
         byte[] bs = game.system.resources.getText(sceneOverlays[sceneId][0]);
         int w = canvas.getFont(0).measure(bs);
         canvas.drawText(0, bs, (GameCanvas.screenWidth - w) / 2 + sceneOverlays[sceneId][1], sceneOverlays[sceneId][2]);
      }

      // With input locked, only the background, sprites and overlays are drawn.
      if (inputLocked) {
         return;
      }

      // Draw the menu text.
      switch (sceneModes[sceneId][0]) {
         case 1:
         case 2: {
            if (sceneResources[sceneId] == null) {
               return;
            }
            for (int i = 0; i < sceneResources[sceneId].length; ++i) {
               // The extra row spacing is -5 on screens up to 208 pixels wide and -2 on wider ones,
               // so rows overlap a little.
               int y = sceneLayouts[sceneId][1] + (textMetrics.lineHeight + rowSpacing) * i;

               byte[] text = game.system.resources.getText(sceneResources[sceneId][i]);
               int width = textMetrics.measure(text);
               int x = (GameCanvas.screenWidth - width) / 2 + sceneLayouts[sceneId][0];

               // Alternate the horizontal offset on odd rows.
               int j = sceneLayouts[sceneId][2];
               // E.g. on a 176-wide screen a 60-wide text with layout x 0 gets x 58; a stagger of
               // 4 then draws it at 62 on even rows and 54 on odd rows.
               if (i % 2 == 1) {
                  j = -j;
               }

               // Draw the text.
               canvas.drawText(textMetrics.fontId, text, x + j, y);

               // Draw arrows mark around selected item.
               if (selectedIndex == i && sceneModes[sceneId][0] != 2) {
                  // The marks sit 9 pixels left of the text and 8 pixels past its end, 5 pixels
                  // above the bottom of the line.
                  sprite.drawAt(canvas, x + -9 + j, y + textMetrics.lineHeight - 5, 71, 0);
                  sprite.drawAt(canvas, x + width + j + 8, y + textMetrics.lineHeight - 5, 71, 1);
               }
            }
            break;
         }

         // Items sit in one row at a fixed y, each one after the previous width plus the gap in
         // entry 2; e.g. widths 40 and 50 with gap 10 starting at x 4 put them at 4 and 54.
         case 0: {
            if (sceneResources[sceneId] == null) {
               return;
            }

            // Text X, Y.
            int x = sceneLayouts[sceneId][0];
            for (int i = 0; i < sceneResources[sceneId].length; ++i) {
               int y = sceneLayouts[sceneId][1];

               // Draw the text.
               byte[] text = game.system.resources.getText(sceneResources[sceneId][i]);
               int width = textMetrics.measure(text);
               canvas.drawText(textMetrics.fontId, text, x, y);

               // Increase X position for next item.
               x += width + sceneLayouts[sceneId][2];
            }
            break;
         }
      }
   }

   public final void startScene(int sc) {
      inputLocked = false;
      game.setMode(1);
      stackDepth = 0;
      pushScene(sc);
   }

   /**
    * Saves the current scene and selection in the next stack slot, switches to sc with selection 0
    * and sets up the new scene; the stack has ten slots.
    */
   private void pushScene(int sc) {
      if (sc == 1) {
         game.system.playMusic(0);
      }
      // pushScene clears the overlay first; initScene loads a new one only for scenes 0 and 4.
      setOverlay(null);
      rowSpacing = -5;
      if (GameCanvas.screenWidth > 208) {
         rowSpacing = -2;
      }

      // Font 0 is fetched again on each push and used for all menu and prompt measuring.
      textMetrics = game.system.screen.getFont(0);

      // Push the current scene to the stack.
      savedIndices[stackDepth] = selectedIndex;
      selectedIndex = 0;
      savedScenes[stackDepth] = sceneId;
      ++stackDepth;
      sceneId = sc;

      initScene();
   }

   /**
    * Prepares per-scene state after a push or a settings toggle.
    */
   private void initScene() {
      if (sceneMenus[sceneId][1] != 0) {
         sprite.play(sceneMenus[sceneId][1], true);
      }

      // Set an overlay image for certain scenes.
      switch (sceneId) {
         default:
            return;
         case 0:
            setOverlay(ImageUtil.loadImage(0, 0));
            return;
         case 4:
            timeLeft = 10000;
            skipNextTick = true;
            setOverlay(ImageUtil.loadImage(3, 0));
            // Scene 4's overlay stays horizontally centered but is pinned to the top edge.
            overlayY = 0;
            return;
         case 9:
            // This writes into the shared static table, so the new label ids stay in place for
            // every later visit until rewritten.
            sceneResources[sceneId][0] = game.system.soundOn ? 35 : 36;
            sceneResources[sceneId][1] = game.system.vibrationOn ? 37 : 10;
            break;
            // Reset the item list.
         case 11:
            itemList.reset();
            break;
            // Set up the text panel.
         case 12: {
            byte[] bs2 = game.system.resources.getText(2);
            choicePanel.font = game.system.screen.getFont(1);

            // x, y, w, h
            choicePanel.setOrigin(sceneLayouts[sceneId][0], sceneLayouts[sceneId][1]);
            choicePanel.setBoxSize(sceneLayouts[sceneId][2], sceneLayouts[sceneId][3]);

            choicePanel.text = bs2;
            choicePanel.reset();
            break;
         }
         case 2: {
            byte[] bs = game.system.resources.getText(1);
            choicePanel.font = game.system.screen.getFont(1);

            // x, y, w, h
            choicePanel.setOrigin(sceneLayouts[sceneId][0], sceneLayouts[sceneId][1]);
            choicePanel.setBoxSize(sceneLayouts[sceneId][2], sceneLayouts[sceneId][3]);

            choicePanel.text = bs;
            choicePanel.reset();
            break;
         }
      }
   }

   /**
    * Restores only the scene id and selection without rerunning initScene, so the overlay, text
    * panel and timers stay as the popped scene left them.
    */
   private void popScene() {
      --stackDepth;
      selectedIndex = savedIndices[stackDepth];
      sceneId = savedScenes[stackDepth];
   }

   private void setOverlay(Image image) {
      overlayImage = null;
      if (image == null) {
         return;
      }

      overlayImage = image;

      // Center the overlay.
      overlayX = (GameCanvas.screenWidth - image.getWidth()) / 2;
      overlayY = (GameCanvas.screenHeight - image.getHeight()) / 2;
   }
}

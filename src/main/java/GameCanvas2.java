/*
 * Double-buffered full-screen canvas with keypad input. Game code draws into an off-screen image
 * sized to GameCanvas.screenWidth by screenHeight through getGraphics, and flush repaints and
 * waits in serviceRepaints until paint has copied that image to the screen. Key events store one
 * mapped key code that consumeKey hands to the game loop.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2  extends FullCanvas {
  private Image buffer;
  /**
   * 12 is the no-key code, so nothing is reported before the first press.
   */
  private int keyCode = 12;
  public boolean keyReleased;

  public GameCanvas2() {
    buffer = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
  }

  public Graphics getGraphics() {
    return buffer.getGraphics();
  }

  public void paint(Graphics g) {
    g.drawImage(buffer, 0,0, Graphics.LEFT | Graphics.TOP);
  }

  public void flush() {

    this.repaint();
    this.serviceRepaints();
  }

  public void keyPressed(int key) {
    this.keyCode = mapKey(key);
  }

  // keys 1-9 map to 0-8, key 0 to 9, '#' to 10, '*' to 11, 12 means no key
  private int mapKey(int key) {

    this.keyReleased=false;

    switch(key) {
      case Canvas.KEY_NUM0:
        return 9;
        
      case Canvas.KEY_NUM1:
        return 0;
        
      case Canvas.KEY_NUM2:
        return 1;
        
      case Canvas.KEY_NUM3:
        return 2;
        
      case Canvas.KEY_NUM4:
        return 3;
        
      case Canvas.KEY_NUM5:
        return 4;
        
      case Canvas.KEY_NUM6:
        return 5;
        
      case Canvas.KEY_NUM7:
        return 6;
        
      case Canvas.KEY_NUM8:
        return 7;

      case Canvas.KEY_NUM9:
        return 8;

      case Canvas.KEY_STAR:
        return 11;

      case Canvas.KEY_POUND:
        return 10;
        
      case -1: // up arrow
        return 1;
        
      case -4: // right arrow
        return 5;
        
      case -2: // down arrow
        return 7;
        
      case -3: // left arrow
        return 3;
        
      case -5: // select key
        return 4;

      case -6: // left soft key
        return 11;

      case -7: // right soft key
        return 10;
        
      default:
        this.keyReleased=true;
        return 12;
    }
  }

  public void keyReleased(int key) {
    keyReleased=true;
  }
  
  /**
   * A held key is returned on every call until it is released; after release its code is returned
   * once more and then reset to 12. Unmapped keys set keyReleased inside mapKey, so their 12 is
   * reported and stays.
   */
  public int consumeKey() {
    int k = keyCode;
    
    if(keyReleased)
      keyCode=12;
    
    return k;
  }

}

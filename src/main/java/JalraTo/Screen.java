package JalraTo;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** base class for screens (credits, menu, help etc.)
 *  making it possible to easily replace the canvas's current screen
 */
class Screen
{
  Canvas canvas;
  protected Screen parent = null;   // underlying screen, drawn behind the menu
  /**
   * Set by callers to request a full redraw; MenuScreen clears it once background and soft keys
   * are drawn.
   */
  public boolean needsRedraw;
  
  Screen(Canvas canvas)
  {
    this.canvas = canvas;
  }

  void setParent(Screen parent)
  {
  	this.parent = parent;
  }

  /**
   * Default hooks do nothing; subclasses override only the events they use.
   */
  public void handleKey(int key)
  {
  	// handle key events, not paint!
  }

  public void handleKeyRelease(int key)
  {
  	// handle key releases
  }

  public void paintRegion(Graphics g, int x, int y, int w, int h)
  {
    // handle a partial paint event
  }

  public void paint(Graphics g)
  {
    // handle paint event
  }

  public void update()
  {
  	// handle passage of time and changing state for the screen
  }
}

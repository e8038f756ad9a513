/*
 * Shows a credits page over the title image and leaves on any key press. paint draws the whole
 * text block five times: four black passes shifted one pixel diagonally, then a final pass at the
 * true position in white and yellow, giving each line a one-pixel black outline. The static
 * inGameContext flag is handed unchanged to game.showMenu when the screen is left.
 */
package JalraTo;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class CreditsScreen extends Screen
{
	private Game game;

	/**
	 * Static, so every CreditsScreen shares one value; handleKey passes it to game.showMenu.
	 */
	public static boolean inGameContext;
	 
	public CreditsScreen(Game game, Canvas canvas)
	{
		super(canvas);
		this.game = game;
	}

	/**
	 * The key code is ignored: any key returns to the menu.
	 */
	public void handleKey(int key)
	{
		game.showMenu(inGameContext);
	}

	public void paint(Graphics g)
	{
		g.drawImage(game.titleImage, 0, 0, Graphics.TOP|Graphics.LEFT);

       	int xOffs = 0, yOffs = 0, c = 0;
		Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		int startY = 89;

		// Passes 0 to 3 draw in black at offsets (-1,-1), (-1,1), (1,-1) and (1,1); pass 4 draws
		// with c = 1 at offset zero on top, so the coloured text sits inside the black shadows.
		for (int i=0; i<5; i++)
		{
			switch (i)
			{
				case 0:
					xOffs = -1;
					yOffs = -1;
					c = 0;
					break;

				case 1:
					xOffs = -1;
					yOffs = 1;
					c = 0;
					break;

				case 2:
					xOffs = 1;
					yOffs = -1;
					c = 0;
					break;

				case 3:
					xOffs = 1;
					yOffs = 1;
					c = 0;
					break;

				case 4:
					xOffs = 0;
					yOffs = 0;
					c = 1;
					break;
			}
          	g.setFont(largeFont);

			// With c = 0 both colour calls give black; with c = 1 this gives white (255,255,255)
			// and the name colour gives yellow (255,255,0).
			g.setColor(255*c,255*c,255*c);
          	// x 88 is the HCENTER anchor; lines are 15 pixels apart from startY 89, and the last
          	// line sits at +100.
          	g.drawString("Programming:", 88+xOffs, yOffs+startY, g.TOP|g.HCENTER);
          	g.setColor(255*c,255*c,0);
          	g.drawString("Jan Novak",88+xOffs,yOffs+startY+15,g.TOP|g.HCENTER);


	    	g.setColor(255*c,255*c,255*c);
    	    g.drawString("Idea:", 88+xOffs, yOffs+startY+30, g.TOP|g.HCENTER);
        	g.setColor(255*c,255*c,0);
			g.drawString("Erik Lindgren",88+xOffs,yOffs+startY+45,g.TOP|g.HCENTER);


            g.setColor(255*c,255*c,255*c);
          	g.drawString("Sound:", 88+xOffs, yOffs+startY+60, g.TOP|g.HCENTER);
          	g.setColor(255*c,255*c,0);
	        g.drawString("Paul Weber",88+xOffs,yOffs+startY+75,g.TOP|g.HCENTER);


            g.setColor(255*c,255*c,255*c);
			g.drawString("(c) 2003 Example Games",88+xOffs,yOffs+startY+100,g.TOP|g.HCENTER);
		}
	}
}

/*
 * Shows Strings.HELP_TEXT as word-wrapped pages over the title image. Lines hold up to 28
 * characters, except the last line of each 8-line page, which holds 23. Breaks fall after the
 * leftmost '.' or '!', else at the last space or '~', and a '~' break shows as a hyphen. The
 * constructor runs paginate only to count pages. drawPage wraps again from the start on every
 * paint and discards lines of earlier pages. Direction keys flip pages with wraparound; keyLocked
 * blocks further flips until the next paint clears it.
 */
package JalraTo;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class HelpScreen extends Screen
{
	private Game game;

	/**
	 * Static, so the current page and page count are shared by all instances; the constructor
	 * resets page to 0.
	 */
	private static int page = 0,
	              	   charsPerLine = 28,
                       linesPerPage = 8,
		               pageCount;

	private static boolean keyLocked = false;

	public static boolean inGameContext;

	public HelpScreen(Game game, Canvas canvas)
	{
		super(canvas);

		this.game = game;



		paginate();

		page = 0;
	}

	/**
	 * Copies characters one by one with the end clamped to the string length; if beginIndex is not
	 * below the end, the result is empty.
	 */
	private String substring(String source,int beginIndex,int endIndex)
	{
		String dest = "";

		if (endIndex > source.length())
			endIndex = source.length();

		for (int i=beginIndex; i<endIndex; i++)
			dest += source.charAt(i);

		return dest;
	}

	/**
	 * Scans from the end down to index 1, so index 0 is never a break. The rightmost space or '~'
	 * sets r once; each '.' or '!' overwrites r with i+1, so the leftmost one wins. Example "Go.
	 * Now! ok": space at 8 gives 8, '!' at 7 gives 8, '.' at 2 gives 3, so the line is "Go.". With
	 * no such character it returns 0.
	 */
	private int findBreakIndex(String s)
	{
		int r = 0;
		for (int i=s.length()-1; i>0; i--)
		{
			if (r == 0 && s.charAt(i) == ' ') r=i;
			if (r == 0 && s.charAt(i) == '~') r=i;
			if (s.charAt(i) == '.' || s.charAt(i) == '!') r = i+1;
		}

		return r;
	}

	private String removeChar(String s,char c)
	{
		String r="";

		for (int i=0; i<s.length(); i++)
			if (s.charAt(i) != c)
				r+=s.charAt(i);

		return r;
	}

	/**
	 * Runs the same wrapping as drawPage, counting lines in c until a chunk reaches the end of the
	 * text; the wrapped text itself is discarded.
	 */
	private void paginate()
	{
		String[] line = new String[linesPerPage];

		int p=0,n=0,c=0,indx=0;
		String text = Strings.HELP_TEXT;

		boolean finished = false;
		int j = 0;

		while (!finished)
		{
			indx = p;
			// n counts lines from the start of the text, so every eighth line gets the
			// 23-character limit, matching drawPage.
			if (n%linesPerPage == linesPerPage-1)
				j = indx + (charsPerLine-5);
			else
				j = indx + charsPerLine;

			if (j > text.length()-1) {j = text.length(); finished = true;}

			line[0] = "";
			String s = substring(text,indx,j);
			int i=findBreakIndex(s);
			line[0] = substring(s, 0, i);

			if (i < s.length() && s.charAt(i)=='~') line[0] += "-";

			line[0]=removeChar(line[0],'~');

			// Skips the break character itself (a space or '~', or the character after the
			// punctuation).
			p = indx+i+1;

			c++;
			n++;
		}

		// Rounds up: 17 lines give 17/8 = 2 plus 1 for the remainder, 3 pages.
		pageCount = c/linesPerPage;
		if (c%linesPerPage != 0) pageCount++;
	}

	private void drawPage(Graphics g)
	{
		int m=3,yofs=84+m,n=0,c=0;

		// setARGBColor with 0x80000000 makes the filled box half-transparent black, so the title
		// image shows through.
		int trans = 0x80000000;

		String[] line = new String[linesPerPage];

		int j,p=0;
		final int border = 2;
		final String text = Strings.HELP_TEXT;

		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		dg.setARGBColor(trans);
		g.fillRoundRect(border+2,yofs,canvas.getWidth()-border*2-2,canvas.getHeight()-yofs-14,10,10);
		g.setColor(255,255,255);
		Font small=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
		g.drawString("Back",1,196,Graphics.TOP|Graphics.LEFT);
		g.setFont(small);

		g.drawRoundRect(border,yofs,canvas.getWidth()-border*2-2,canvas.getHeight()-yofs-14,10,10);

		// Lines of earlier pages are wrapped into line[i] and then overwritten by i--, so after
		// page*8 skipped lines the array holds exactly this page's eight.
		for (int i=0; i<linesPerPage; i++)
		{
			j= p;
			if (n%linesPerPage == linesPerPage-1)
				j = p + (charsPerLine-5);
			else
				j = p + charsPerLine;

			if (j > text.length()) j = text.length();

			line[i] = "";
			String s = substring(text,p,j);
			int r =findBreakIndex(s);
			line[i] = substring(s, 0, r);

			if (r < s.length() && s.charAt(r)=='~') line[i] += "-";

			line[i]=removeChar(line[i],'~');

			p = r+1+p;
			if (n<page*linesPerPage) i--;
			n++;
		}


		for (int i=0; i<linesPerPage; i++)
		{

			g.drawString(line[i],border+5,yofs+m+c,0);
			c += 12;
		}

		// Draws for example "2/3" in green, right-aligned at x 171 on the row of the last text
		// line.
		String pg = String.valueOf(page+1)+"/"+String.valueOf(pageCount);
		g.setColor(0,255,0);

		g.drawString(pg,171,yofs+6+12*(linesPerPage-1),Graphics.TOP|Graphics.RIGHT);
	}

	public void handleKey(int key)
	{
		int action = canvas.getGameAction(key);
		if (keyLocked) return;

		// Both soft keys act as FIRE and return to the menu.
		if (key == -6 || key == -7) // soft keys
		{
			action = Canvas.FIRE;
		}

		switch(action)
		{
			case Canvas.UP:
			case Canvas.LEFT:
				// Paging before the first page wraps to the last, and past the last back to page
				// 0.
				if (--page < 0) page =  pageCount-1;
				keyLocked = true;
				canvas.repaint();
				break;

			case Canvas.RIGHT:
			case Canvas.DOWN:
				if (++page >= pageCount) page =  0;
				keyLocked = true;
				canvas.repaint();
				break;

			case Canvas.FIRE:
				game.showMenu(inGameContext);
		}
	}

	public void paint(Graphics g)
	{

		g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
		g.drawImage(game.titleImage, 0, 0, Graphics.TOP|Graphics.LEFT);


		Font small=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL);
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		g.setFont(small);

		drawPage(g);

		// Cleared only here, so at most one page flip is accepted per repaint.
		keyLocked = false;
	}
}

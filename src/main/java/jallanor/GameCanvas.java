package jallanor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one canvas of the game. Both screens draw into its off-screen buffer; it shows that buffer,
 * slides a new one in over the last frame, draws text, and hands keys and commands to the screen
 * of the current mode.
 */
public class GameCanvas extends Canvas implements CommandListener
{
	/** Paints a transition takes. */
	private static final int TRANSITION_STEPS = 6;

	/** Font sizes of the six font slots: two slots a size, monospace then proportional. */
	private static final int[] SLOT_SIZES = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };

	/** The owner. */
	private jallaNor game;

	public int screenWidth, screenHeight;
	public Graphics bufferGraphics;

	/** 0 nothing yet, 1 menu, 2 pet. */
	public int mode = 0;
	public int lineSpacing;
	public int[] fontHeights = new int[6];
	public int[] fontWidths = new int[6];
	public boolean transitioning;
	public boolean forceRedraw;

	/** Pixels the new buffer still has to slide; 0 when no transition runs. */
	public int scrollOffset;

	public Command okCommand = new Command("OK", Command.OK, 1);
	public Command backCommand = new Command("Back", Command.BACK, 1);
	public Command exitCommand = new Command("Exit", Command.EXIT, 1);
	public Command selectCommand = new Command("Select", Command.OK, 1);
	public Command shareCommand = new Command("Share", Command.SCREEN, 1);
	public Command editCommand = new Command("Edit", Command.SCREEN, 1);
	public Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
	public Command menuCommand = new Command("Menu", Command.BACK, 1);

	private Image buffer;
	/** The frame on screen, which a transition slides the buffer over. */
	private Image frame;
	private Font font;
	private int normalColor, highlightColor;
	private int firstHighlight = -1, lastHighlight = -1;
	private int contentWidth, contentHeight;
	private int slideX, slideY, slideStep;

	public GameCanvas(jallaNor game)
	{
		this.game = game;
		screenWidth = getWidth();
		screenHeight = getHeight();
		contentWidth = screenWidth;
		contentHeight = screenHeight;
		buffer = Image.createImage(screenWidth, screenHeight);
		bufferGraphics = buffer.getGraphics();
		for (int slot = 5; slot >= 0; slot--)
		{
			setFont(slot, Font.STYLE_PLAIN);
		}
		setCommandListener(this);
	}

	/** Selects the font of a slot in a MIDP font style, and measures it. */
	public void setFont(int slot, int style)
	{
		int face = Font.FACE_MONOSPACE;
		if (slot % 2 == 1)
		{
			face = Font.FACE_PROPORTIONAL;
		}
		font = Font.getFont(face, style, SLOT_SIZES[slot / 2]);
		fontHeights[slot] = font.getHeight();
		fontWidths[slot] = font.charWidth('W');
		bufferGraphics.setFont(font);
	}

	public void setColors(int normal, int highlight)
	{
		normalColor = normal;
		highlightColor = highlight;
	}

	/** Lines firstLine to lastLine of the text drawn next use the highlight colour. */
	public void setHighlight(int firstLine, int lastLine)
	{
		firstHighlight = firstLine;
		lastHighlight = lastLine;
	}

	/** The size of what the screens draw; a transition slides over its extent on the screen. */
	public void setContentSize(int width, int height)
	{
		contentWidth = width;
		contentHeight = height;
	}

	/** Lets go of the last frame; the next paint makes a new one. */
	public void releaseImages()
	{
		frame = null;
	}

	/**
	 * Returns where the line that starts at start ends: at the next '|', or at the last space
	 * before the text gets wider than width.
	 */
	private int lineEnd(String text, int start, int width)
	{
		int end = text.indexOf('|', start);
		if (end < 0)
		{
			end = text.length();
		}
		int fit = start;
		while (fit < end && font.substringWidth(text, start, fit + 1 - start) <= width)
		{
			fit++;
		}
		if (fit < end)
		{
			int space = text.lastIndexOf(' ', fit);
			if (space > start)
			{
				fit = space;
			}
			else
				if (fit == start)
				{
					fit++;
				}
		}
		return fit;
	}

	/**
	 * Draws the text from line firstLine on, within the box. '|' ends a line, a long line wraps
	 * at the box width, and a line that starts with a backquote is a heading. align is 0 for
	 * left, 1 for centred.
	 */
	public void drawText(String text, int x, int y, int w, int h, int firstLine, int align)
	{
		bufferGraphics.setClip(x, y, w, h);
		bufferGraphics.setFont(font);
		layout(text, x, y, w, h, firstLine, align, true);
	}

	/** The number of lines drawText makes of the text in a box of width w. */
	public int countLines(String text, int x, int y, int w, int h)
	{
		return layout(text, x, y, w, h, 0, 0, false);
	}

	/** Breaks the text into lines, draws them if asked to, and returns how many there are. */
	private int layout(String text, int x, int y, int w, int h, int firstLine, int align, boolean draw)
	{
		int top = y;
		int line = 0;
		int start = 0;
		do
		{
			int end = lineEnd(text, start, w);
			if (draw && line >= firstLine && top < y + h)
			{
				String part = text.substring(start, end);
				bufferGraphics.setColor(normalColor);
				if (part.startsWith("`"))
				{
					part = part.substring(1);
					bufferGraphics.setColor(highlightColor);
				}
				if (line >= firstHighlight && line <= lastHighlight)
				{
					bufferGraphics.setColor(highlightColor);
				}
				int left = x;
				if (align == 1)
				{
					left += (w - font.stringWidth(part)) / 2;
				}
				bufferGraphics.drawString(part, left, top, Graphics.TOP | Graphics.LEFT);
				top += font.getHeight() + lineSpacing;
			}
			line++;
			start = end;
			if (start < text.length() && (text.charAt(start) == '|' || text.charAt(start) == ' '))
			{
				start++;
			}
		}
		while (start < text.length());
		return line;
	}

	/** A bar right of the text box that shows which of the total lines are in view. */
	public void drawScrollBar(int total, int perPage, int first, int x, int y, int w, int h)
	{
		if (total > perPage)
		{
			bufferGraphics.setClip(x + w + 2, y, 4, h);
			bufferGraphics.setColor(normalColor);
			bufferGraphics.drawRect(x + w + 2, y, 3, h - 1);
			bufferGraphics.setColor(highlightColor);
			bufferGraphics.fillRect(x + w + 2, y + h * first / total, 4, Math.max(2, h * perPage / total));
		}
	}

	/** A bar in the normal colour with the title centred on it. */
	public void drawTitle(int x, int y, int w, int h, String title)
	{
		bufferGraphics.setClip(x, y, w, h);
		bufferGraphics.setColor(normalColor);
		bufferGraphics.fillRect(x, y, w, h);
		setFont(0, Font.STYLE_BOLD);
		bufferGraphics.setColor(0);
		bufferGraphics.drawString(title, x + w / 2, y + (h - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
	}

	/** A border just inside the box, in the highlight colour or the normal one. */
	public void drawFrame(int x, int y, int w, int h, boolean highlight)
	{
		bufferGraphics.setClip(x, y, w, h);
		bufferGraphics.setColor(highlight ? highlightColor : normalColor);
		bufferGraphics.drawRect(x, y, w - 1, h - 1);
	}

	/** The new buffer slides in from the side of dx, dy (-1, 0 or 1) over the next paints. */
	public void startTransition(int dx, int dy)
	{
		slideX = dx;
		slideY = dy;
		scrollOffset = Math.max(Math.abs(dx) * Math.min(contentWidth, screenWidth),
			Math.abs(dy) * Math.min(contentHeight, screenHeight));
		slideStep = scrollOffset / TRANSITION_STEPS + 1;
		transitioning = scrollOffset > 0;
		repaint();
	}

	protected void paint(Graphics g)
	{
		if (forceRedraw)
		{
			forceRedraw = false;
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		if (frame == null)
		{
			frame = Image.createImage(screenWidth, screenHeight);
		}
		scrollOffset = Math.max(0, scrollOffset - slideStep);
		frame.getGraphics().drawImage(buffer, slideX * scrollOffset, slideY * scrollOffset, Graphics.TOP | Graphics.LEFT);
		g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
		transitioning = scrollOffset > 0;
	}

	protected void keyPressed(int key)
	{
		if (mode == 1)
		{
			game.menuScreen.onKeyPressed(key, getGameAction(key));
		}
		else
			if (mode == 2)
			{
				game.petScreen.keyPressed(key, getGameAction(key));
			}
	}

	public void commandAction(Command cmd, Displayable s)
	{
		if (mode == 1)
		{
			game.menuScreen.commandAction(cmd, s);
		}
		else
			if (mode == 2)
			{
				game.petScreen.commandAction(cmd, s);
			}
	}
}

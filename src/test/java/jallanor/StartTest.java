/*
 * Checks that the game opens in the intro state and that the main menu starts on item 1 and moves
 * with DOWN and UP.
 */
package jallanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest extends MidletTest
{
	@Test
	public void logoThenAKeyBringsTheMainMenu() throws Exception
	{
		assertEquals(1, canvas.mode);
		assertEquals(MenuScreen.STATE_INTRO, game.menuScreen.state);
		toMainMenu();
		assertTrue(commands(canvas).contains(canvas.exitCommand));
		assertEquals(1, field(game.menuScreen, "selectedItem"));
		action(Canvas.DOWN);
		assertEquals(2, field(game.menuScreen, "selectedItem"));
		// From item 2, one UP reaches item 1 and the next wraps round to item 5.
		action(Canvas.UP);
		action(Canvas.UP);
		assertEquals("wraps to ABOUT", 5, field(game.menuScreen, "selectedItem"));
	}
}

/*
 * Drives the menu screens of a headless MIDlet with MidletTest's key, action and command helpers,
 * each of which waits until the host has handled the event. After each step the test checks the
 * menu's state, text and selection, reading private fields by reflection. Every test starts from
 * the intro, which the base class waits for, and reaches the main menu with toMainMenu. open then
 * moves down a given number of items and selects one.
 */
package jallanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest extends MidletTest
{
	/**
	 * How many DOWN presses open makes from the first main-menu item to reach each entry.
	 */
	private static final int OPTIONS = 1, STATS = 2, HELP = 3, ABOUT = 4;

	/**
	 * The cast unboxes the Integer that reflection returns, so a field of another type would fail
	 * the test with a ClassCastException.
	 */
	private int scrollPos()
	{
		return (Integer) field(game.menuScreen, "scrollPos");
	}

	private int subItem()
	{
		return (Integer) field(game.menuScreen, "subItem");
	}

	private String text()
	{
		return (String) field(game.menuScreen, "text");
	}

	@Test
	public void helpScrollsByLineAndPageAndGoesBack() throws Exception
	{
		toMainMenu();
		open(HELP);
		assertEquals(MenuScreen.STATE_HELP, game.menuScreen.state);
		assertTrue(text().contains("`Object:"));
		int page = (Integer) field(game.menuScreen, "linesPerPage");
		key(Canvas.KEY_NUM8);
		action(Canvas.DOWN);
		assertEquals(2, scrollPos());
		key(Canvas.KEY_NUM2);
		assertEquals(1, scrollPos());
		key(Canvas.KEY_NUM9);
		assertEquals(1 + page, scrollPos());
		// KEY_NUM3 and UP together must bring the view to 0 and no lower.
		key(Canvas.KEY_NUM3);
		action(Canvas.UP);
		assertEquals("stops at the top", 0, scrollPos());
		action(Canvas.FIRE);
		waitFor(() -> game.menuScreen.state == MenuScreen.STATE_MAIN_MENU);
	}

	@Test
	public void aboutIsCentredAndGoesBack() throws Exception
	{
		toMainMenu();
		open(ABOUT);
		assertEquals(MenuScreen.STATE_ABOUT, game.menuScreen.state);
		// A leading '|' gives the about text an empty first line in drawText's layout.
		assertTrue(text().startsWith("|"));
		assertTrue(text().contains("MobilePet Monkey"));
		command(canvas.backCommand);
		waitFor(() -> game.menuScreen.state == MenuScreen.STATE_MAIN_MENU);
	}

	@Test
	public void optionRowsSkipTheHeadersAndEditIsOnEditableRows() throws Exception
	{
		toMainMenu();
		open(OPTIONS);
		waitFor(() -> commands(canvas).contains(canvas.editCommand));
		// The selected row expected after each DOWN, then after each UP. Rows 2, 3, 6 and 7 are
		// the headers and are never selected. The selection stops at 9 going down and at 1 going
		// up, and Edit shows on rows 8 and 9 but not on 4 or 5.
		int[] down = { 4, 5, 8, 9, 9 };
		boolean[] edit = { false, false, true, true, true };
		for (int i = 0; i < down.length; i++)
		{
			action(Canvas.DOWN);
			assertEquals(down[i], subItem());
			assertEquals(edit[i], commands(canvas).contains(canvas.editCommand));
		}
		int[] up = { 8, 5, 4, 1, 1 };
		for (int i = 0; i < up.length; i++)
		{
			action(Canvas.UP);
			assertEquals(up[i], subItem());
		}
	}

	@Test
	public void soundIsSwitchedOffAndOn() throws Exception
	{
		// soundOn starts equal to soundSupported. The test then forces both on, so the main menu
		// asks for its "menu" sound.
		assertEquals("no audio device here", game.soundSupported, game.soundOn);
		game.soundSupported = true;
		game.soundOn = true;
		toMainMenu();
		assertEquals("menu", game.soundName);
		open(OPTIONS);
		// Edit on row 1, Sound, switches it off: soundName is cleared and the row reads "Off".
		// RIGHT switches it back on and asks for the menu sound again.
		command(canvas.editCommand);
		assertFalse(game.soundOn);
		assertNull(game.soundName);
		assertTrue(text().contains("Sound:") && text().contains("Off|"));
		action(Canvas.RIGHT);
		assertTrue(game.soundOn);
		assertEquals("menu", game.soundName);
	}

	@Test
	public void loginFormStoresTheEntriesAndDropsTheVerifiedFlag() throws Exception
	{
		game.loginVerified = true;
		toMainMenu();
		open(OPTIONS);
		// UP on row 1 leaves the selection there, and three DOWNs then reach row 8, whose Edit
		// opens the login Form.
		action(Canvas.UP);
		assertEquals("wraps no further than Sound", 1, subItem());
		for (int i = 0; i < 3; i++)
		{
			action(Canvas.DOWN);
		}
		command(canvas.editCommand);
		assertTrue(game.display.getCurrent() instanceof Form);
		((TextField) field(game.menuScreen, "userIdField")).setString(" tester ");
		((TextField) field(game.menuScreen, "passwordField")).setString("secret1");
		// OK trims the id and stores both entries on the pet screen; a changed login clears
		// loginVerified, an unchanged one keeps it, and an empty id is stored as "?".
		command(canvas.okCommand);
		assertSame(canvas, game.display.getCurrent());
		assertEquals("tester", game.petScreen.userId);
		assertEquals("secret1", game.petScreen.password);
		assertFalse(game.loginVerified);
		assertTrue(text().contains("tester"));

		game.loginVerified = true;
		command(canvas.editCommand);
		command(canvas.okCommand);
		assertTrue("the same login stays verified", game.loginVerified);

		command(canvas.editCommand);
		((TextField) field(game.menuScreen, "userIdField")).setString("");
		command(canvas.okCommand);
		assertEquals("?", game.petScreen.userId);
	}

	@Test
	public void petNameFormTakesANameOrQuestionMarkAndCancelKeepsIt() throws Exception
	{
		toMainMenu();
		open(OPTIONS);
		// Four DOWNs from row 1 reach row 9, the pet name. A name of "-" opens the field empty,
		// Cancel keeps the old name, and a blank entry becomes "?".
		for (int i = 0; i < 4; i++)
		{
			action(Canvas.DOWN);
		}
		assertEquals(9, subItem());
		command(canvas.editCommand);
		TextField name = (TextField) field(game.menuScreen, "nameField");
		assertEquals("a '-' name starts empty", "", name.getString());
		name.setString("Bubbles");
		command(canvas.okCommand);
		assertEquals("Bubbles", game.petName);

		command(canvas.editCommand);
		name.setString("Other");
		command(canvas.cancelCommand);
		assertSame(canvas, game.display.getCurrent());
		assertEquals("Bubbles", game.petName);

		command(canvas.editCommand);
		name.setString("  ");
		command(canvas.okCommand);
		assertEquals("?", game.petName);
	}

	@Test
	public void statsShowTheStatistics() throws Exception
	{
		game.petCount = 4;
		game.sickDeaths = 1;
		game.neglectDeaths = 2;
		game.maxAge = 19;
		game.minAge = 3;
		game.totalAge = 30;
		toMainMenu();
		open(STATS);
		assertEquals(MenuScreen.STATE_STATS, game.menuScreen.state);
		assertTrue(commands(canvas).contains(canvas.shareCommand));
		// Each '|'-separated line must end in a '.' followed by the value. The average is totalAge
		// over petCount in whole numbers: 30 / 4 gives 7.
		String[] lines = text().split("\\|");
		String[] expected = { "Pets.*\\.4", "Happy.*\\.1", "Sad.*\\.2", "Oldest.*\\.19", "Youngest.*\\.3", "Average.*\\.7" };
		for (int i = 0; i < expected.length; i++)
		{
			assertTrue(lines[i], lines[i].matches(expected[i]));
		}
	}

	@Test
	public void exitEndsTheProgram() throws Exception
	{
		toMainMenu();
		command(canvas.exitCommand);
		assertNotSame(game, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void cheatKeysOnTheMainMenu() throws Exception
	{
		toMainMenu();
		// Each 5, digit, 5 sequence is one cheat. Together the four enable cheats and take 41 days
		// off birthTime, 6 days off lastCare[0] and one day off lastCare[3].
		long day = 86400000L;
		game.birthTime = 100 * day;
		game.lastCare = new long[] { 5 * day, 5 * day, 5 * day, 5 * day };
		int[] middle = { Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9 };
		for (int i = 0; i < middle.length; i++)
		{
			key(Canvas.KEY_NUM5);
			key(middle[i]);
			key(Canvas.KEY_NUM5);
		}
		assertTrue(game.cheatEnabled);
		assertEquals(100 * day - 40 * day - day, game.birthTime);
		assertEquals(-day, game.lastCare[0]);
		assertEquals(4 * day, game.lastCare[3]);
	}

	@Test
	public void savedDataOutlivesARestart() throws Exception
	{
		toMainMenu();
		game.petName = "Bubbles";
		game.petDead = false;
		game.stats[2] = 42;
		game.lastCare[3] = 1234L;
		game.petCount = 3;
		game.oldestPetName = "Old";
		game.loginVerified = true;
		game.petScreen.userId = "tester";
		game.petScreen.password = "secret1";
		// The exit must save the data; a fresh instance started directly then reads it back from
		// the record store, which this host run keeps in memory.
		command(canvas.exitCommand);

		jallaNor again = new jallaNor();
		again.startApp();
		assertEquals("Bubbles", again.petName);
		assertFalse(again.petDead);
		assertEquals(42, again.stats[2]);
		assertEquals(1234L, again.lastCare[3]);
		assertEquals(3, again.petCount);
		assertEquals("Old", again.oldestPetName);
		assertTrue(again.loginVerified);
		assertEquals("tester", again.petScreen.userId);
		assertEquals("secret1", again.petScreen.password);
		// Stops the second instance's tick thread, which stopMidlet never reaches because it only
		// ends the bridge's current MIDlet.
		again.destroyApp(true);
	}
}

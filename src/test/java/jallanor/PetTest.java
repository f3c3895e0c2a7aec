/*
 * Plays the pet screens of the headless MIDlet. Before play, each test sets the pet's fields
 * directly, so the pet screen's first update finds no pet, a live pet cared for at given times, or
 * one old or neglected enough to die. play enters from the main menu's first item and waits until
 * the pet screen is no longer busy, and care runs one home item and comes back. Assertions read
 * the screen's private state and selection by reflection, and the game's public stats.
 */
package jallanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PetTest extends MidletTest
{
	/**
	 * Milliseconds, the unit of birthTime and lastCare.
	 */
	private static final long HOUR = 3600000L, DAY = 24 * HOUR;

	private int screen()
	{
		return (Integer) field(game.petScreen, "screenState");
	}

	private int selected()
	{
		return (Integer) field(game.petScreen, "selectedItem");
	}

	/** PLAY on the main menu, until the pet screen's transition ends. */
	private void play() throws Exception
	{
		toMainMenu();
		command(canvas.selectCommand);
		waitFor(() -> canvas.mode == 2 && ! (Boolean) field(game.petScreen, "busy"));
	}

	/** A live monkey, 100 in each stat, born and cared for at that time. */
	private void livePet(long born)
	{
		game.petDead = false;
		game.petType = 0;
		game.birthTime = born;
		for (int i = 0; i < 4; i++)
		{
			game.stats[i] = 100;
			// Every care time equals the birth time, so each stat falls only by the time since
			// then.
			game.lastCare[i] = born;
		}
	}

	/** Select on home with that many moves right, then Back. */
	private void care(int moves) throws Exception
	{
		for (int i = 0; i < moves; i++)
		{
			key(Canvas.KEY_NUM6);
		}
		command(canvas.selectCommand);
		waitFor(() -> commands(canvas).contains(canvas.backCommand));
		action(Canvas.FIRE);
		// Waiting for Select on home makes sure the next key reaches the home screen.
		waitFor(() -> screen() == PetScreen.STATE_HOME && commands(canvas).contains(canvas.selectCommand));
	}

	@Test
	public void firstPlayChoosesAMonkeyAndTheApeNeedsAVerifiedLogin() throws Exception
	{
		play();
		assertEquals(PetScreen.STATE_CHOOSE, screen());
		// petDead is still true from the defaults, so play opens the chooser. RIGHT picks type 1,
		// which without a verified login has no Select and ignores FIRE.
		action(Canvas.RIGHT);
		assertEquals(1, game.petType);
		assertFalse("the ape needs a verified login", commands(canvas).contains(canvas.selectCommand));
		action(Canvas.FIRE);
		assertEquals("nor does FIRE choose it", PetScreen.STATE_CHOOSE, screen());
		assertEquals(0, game.petCount);
		action(Canvas.LEFT);
		assertEquals(0, game.petType);
		assertTrue(commands(canvas).contains(canvas.selectCommand));
		command(canvas.selectCommand);
		waitFor(() -> screen() == PetScreen.STATE_HOME);
		assertFalse(game.petDead);
		assertEquals(1, game.petCount);
		for (int i = 0; i < 4; i++)
		{
			assertEquals(100, game.stats[i]);
		}
	}

	@Test
	public void aVerifiedLoginLetsTheApeBeChosen() throws Exception
	{
		game.loginVerified = true;
		play();
		action(Canvas.RIGHT);
		assertTrue(commands(canvas).contains(canvas.selectCommand));
		command(canvas.selectCommand);
		waitFor(() -> screen() == PetScreen.STATE_HOME);
		assertEquals(1, game.petType);
	}

	@Test
	public void homeSelectionWrapsAndMenuReturnsToTheSamePet() throws Exception
	{
		livePet(System.currentTimeMillis());
		game.petCount = 1;
		play();
		assertEquals(PetScreen.STATE_HOME, screen());
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// isDay is expected to be true for local hours 5 to 18 inclusive.
		assertEquals(hour >= 5 && hour <= 18, field(game.petScreen, "isDay"));
		assertEquals(1, selected());
		// The selection runs from 1 to 5 and wraps: LEFT from 1 gives 5, KEY_NUM8 from 5 gives 1,
		// and KEY_NUM2, DOWN and UP end on 5.
		action(Canvas.LEFT);
		assertEquals(5, selected());
		key(Canvas.KEY_NUM8);
		assertEquals(1, selected());
		key(Canvas.KEY_NUM2);
		action(Canvas.DOWN);
		action(Canvas.UP);
		assertEquals(5, selected());
		command(canvas.menuCommand);
		waitFor(() -> canvas.mode == 1 && commands(canvas).contains(canvas.selectCommand));
		command(canvas.selectCommand);
		waitFor(() -> canvas.mode == 2 && screen() == PetScreen.STATE_HOME);
		assertEquals(1, game.petCount);
	}

	@Test
	public void theCareActionsChangeTheStats() throws Exception
	{
		livePet(System.currentTimeMillis());
		game.stats[0] = 40;
		play();
		// Item 1, doctor, raises health from 40 to 100 and costs 10 hunger and 25 rest. Eat caps
		// hunger at 100 and costs 20 cleanliness. Play caps rest and costs 15 hunger and 33
		// cleanliness, so cleanliness goes from 80 to 47.
		care(0);
		assertEquals("doctor", 100, game.stats[0]);
		assertEquals(90, game.stats[1]);
		assertEquals(75, game.stats[2]);
		care(1);
		assertEquals("eat, up to 100", 100, game.stats[1]);
		assertEquals(80, game.stats[3]);
		care(1);
		assertEquals("play, up to 100", 100, game.stats[2]);
		assertEquals(85, game.stats[1]);
		assertEquals(47, game.stats[3]);
		care(1);
		assertEquals("bath, up to 100", 100, game.stats[3]);
		care(1);
		assertEquals(PetScreen.STATE_HOME, screen());
		game.stats[1] = 96;
		// Two moves right from item 5 wrap to item 2, eat; with hunger at 96 it costs 10 health.
		// loadData then finding hunger at 100 shows the action was saved.
		care(2);
		assertEquals("eating when full costs health", 90, game.stats[0]);
		game.loadData();
		assertEquals("saved", 100, game.stats[1]);
	}

	@Test
	public void statsFallByTheHourAndPartHoursCarryOver() throws Exception
	{
		long now = System.currentTimeMillis();
		// Stat 0 falls 1 per 2 hours, so 5 hours and a second take 2 points and lastCare moves on
		// 4 hours. Stat 1 has 2.5 hours at 4 an hour, so it loses 8 and keeps its half hour. Stat
		// 3, with half an hour, is untouched.
		livePet(now - 3 * DAY);
		game.lastCare[0] = now - 5 * HOUR - 1000;
		game.lastCare[1] = now - 5 * HOUR / 2;
		game.lastCare[2] = now - HOUR - 1000;
		game.lastCare[3] = now - HOUR / 2;
		game.age = 3;
		play();
		assertEquals(3, game.age);
		assertEquals("1 per 2 hours", 98, game.stats[0]);
		assertEquals("4 an hour", 92, game.stats[1]);
		assertEquals("3 an hour", 97, game.stats[2]);
		assertEquals(100, game.stats[3]);
		assertEquals(now - HOUR - 1000, game.lastCare[0]);
		assertEquals(now - HOUR / 2, game.lastCare[1]);
		assertEquals(now - HOUR / 2, game.lastCare[3]);
	}

	@Test
	public void neglectKillsAndANewPetFollows() throws Exception
	{
		long now = System.currentTimeMillis();
		livePet(now - 6 * DAY);
		game.age = 6;
		// At 1 per 2 hours, 4 hours would take 2 points from health 1. The dead pet's age of 6
		// goes into totalAge (10 to 16) and into minAge (8 to 6).
		game.stats[0] = 1;
		game.lastCare[0] = now - 4 * HOUR;
		game.totalAge = 10;
		game.minAge = 8;
		game.petCount = 1;
		play();
		assertEquals(PetScreen.STATE_DEAD, screen());
		assertTrue(game.petDead);
		assertEquals(1, game.neglectDeaths);
		assertEquals(16, game.totalAge);
		assertEquals(6, game.minAge);
		assertTrue(commands(canvas).contains(canvas.menuCommand));
		assertFalse(commands(canvas).contains(canvas.backCommand));
		action(Canvas.FIRE);
		waitFor(() -> canvas.mode == 1 && commands(canvas).contains(canvas.selectCommand));
		command(canvas.selectCommand);
		waitFor(() -> canvas.mode == 2 && screen() == PetScreen.STATE_CHOOSE && commands(canvas).contains(canvas.selectCommand));
		command(canvas.selectCommand);
		waitFor(() -> screen() == PetScreen.STATE_HOME);
		assertEquals(2, game.petCount);
	}

	@Test
	public void anOldPetCanDieHappyOnANewDay() throws Exception
	{
		long now = System.currentTimeMillis();
		livePet(now);
		// Born 19 days ago with age stored as 18, the pet meets a new day. The shared Random is
		// swapped for one whose nextInt gives 0 and is restored in finally.
		game.birthTime = now - 19 * DAY;
		game.age = 18;
		game.maxAge = 5;
		game.petName = "Bubbles";
		Random dice = jallaNor.random;
		jallaNor.random = new Random()
		{
			public int nextInt()
			{
				return 0;
			}
		};
		try
		{
			play();
		}
		finally
		{
			jallaNor.random = dice;
		}
		// The happy death counts in sickDeaths, raises maxAge from 5 to 19 under the pet's name,
		// and sets minAge to 19.
		assertEquals(PetScreen.STATE_HEAVEN, screen());
		assertEquals(1, game.sickDeaths);
		assertEquals(0, game.neglectDeaths);
		assertEquals(19, game.maxAge);
		assertEquals("Bubbles", game.oldestPetName);
		assertEquals(19, game.minAge);
	}

	@Test
	public void eachScreenAsksForItsSoundOnlyWhenTheSoundIsOn() throws Exception
	{
		livePet(System.currentTimeMillis());
		game.soundSupported = true;
		game.soundOn = true;
		play();
		// The home sound follows isDay, and Select on item 1 asks for "doctor".
		assertEquals((Boolean) field(game.petScreen, "isDay") ? "day" : "night", game.soundName);
		command(canvas.selectCommand);
		waitFor(() -> "doctor".equals(game.soundName));
		action(Canvas.FIRE);
		waitFor(() -> screen() == PetScreen.STATE_HOME && commands(canvas).contains(canvas.selectCommand));
		// With sound off, a care action leaves no sound name set.
		game.soundOn = false;
		care(1);
		assertNull(game.soundName);
	}
}

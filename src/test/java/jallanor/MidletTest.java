package jallanor;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet the way the host does, headless, and drives it by keys and commands. */
public abstract class MidletTest
{
	jallaNor game;
	GameCanvas canvas;

	@Before
	public void startMidlet() throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "jallanor.jallaNor" });
		game = (jallaNor) MIDletBridge.getCurrentMIDlet();
		canvas = game.canvas;
		waitFor(() -> game.menuScreen != null && game.menuScreen.state == MenuScreen.STATE_INTRO);
	}

	@After
	public void stopMidlet()
	{
		if (MIDletBridge.getCurrentMIDlet() == game)
		{
			jallaNor.exitApp();
		}
	}

	DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess(game).getDisplayAccess();
	}

	/** Presses a key, as the host does. */
	void key(int keyCode) throws InterruptedException
	{
		display().keyPressed(keyCode);
		settle();
	}

	/** Waits until the host has handled the events before this one, while the MIDlet runs. */
	void settle() throws InterruptedException
	{
		if (MIDletBridge.getCurrentMIDlet() != game)
		{
			return;
		}
		CountDownLatch handled = new CountDownLatch(1);
		game.display.callSerially(handled::countDown);
		assertTrue(handled.await(5, TimeUnit.SECONDS));
	}

	void action(int gameAction) throws InterruptedException
	{
		key(canvas.getKeyCode(gameAction));
	}

	/** Chooses a command of the displayable on screen, as its soft key does. */
	void command(Command command) throws InterruptedException
	{
		Displayable current = game.display.getCurrent();
		assertTrue(command.getLabel() + " is not on screen", commands(current).contains(command));
		display().commandAction(command, current);
		settle();
	}

	@SuppressWarnings("unchecked")
	static Vector<Command> commands(Displayable displayable)
	{
		try
		{
			Method method = Displayable.class.getDeclaredMethod("getCommands");
			method.setAccessible(true);
			return (Vector<Command>) method.invoke(displayable);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	/** Reads a private field of a screen. */
	static Object field(Object owner, String name)
	{
		try
		{
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 8000;
		while (! condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** From the logo to the main menu. */
	void toMainMenu() throws InterruptedException
	{
		key(Canvas.KEY_NUM0);
		waitFor(() -> game.menuScreen.state == MenuScreen.STATE_MAIN_MENU);
		waitFor(() -> commands(canvas).contains(canvas.selectCommand));
	}

	/** From the main menu, the item that many places down, selected; back on the canvas once its transition ends. */
	void open(int down) throws InterruptedException
	{
		for (int i = 0; i < down; i++)
		{
			action(Canvas.DOWN);
		}
		command(canvas.selectCommand);
		waitFor(() -> commands(canvas).contains(canvas.backCommand));
	}
}

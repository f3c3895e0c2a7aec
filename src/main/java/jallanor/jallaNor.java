package jallanor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet. It holds the pet, the statistics and the options, saves them to the record store,
 * plays the sounds, and runs the tick that drives the menu and the pet screens.
 */
public class jallaNor extends MIDlet implements Runnable
{
	private static final String STORE_NAME = "jallanor";
	private static final int TICK_MS = 100;

	/** Below this much heap, images are let go between screens. */
	private static final long HIGH_MEMORY = 1024 * 1024;

	public static Random random = new Random();

	/** The running MIDlet, which exitApp ends. */
	private static jallaNor instance;

	public Display display;
	public GameCanvas canvas;
	public MenuScreen menuScreen;
	public PetScreen petScreen;
	public ScoreClient scoreClient;
	public Thread scoreThread;

	/** Device and options. */
	public boolean soundOn;
	public boolean soundSupported;
	public boolean highMemory;
	public boolean repaintOnShow;
	public boolean reducedGraphics;
	public boolean cheatEnabled;
	public long startTime;

	/** The game's id on the scores server. */
	public final int gameId = 1;

	/** The pet. Stats: 0 health, 1 hunger, 2 rest, 3 cleanliness. */
	public String petName = "-";
	public int petType;
	public boolean petDead = true;
	public int[] stats = new int[4];
	public long[] lastCare = new long[4];
	public long birthTime;
	public long age;

	/** Statistics. sickDeaths counts the pets that died happy of old age. */
	public int petCount;
	public int sickDeaths;
	public int neglectDeaths;
	public int maxAge;
	public int minAge;
	public int totalAge;
	public String oldestPetName = "-";

	/** The login, and what the scores server said. */
	public boolean loginVerified;
	public String shareReplyFirst = "", shareReplySecond = "", shareReplyThird = "";

	/** Local fields shown on options. */
	public String playerName = "-";
	public String playerKey = "-";

	/** The sound asked for last, or null when none plays. */
	public String soundName;
	private Player player;
	private boolean running;

	protected void startApp()
	{
		if (canvas != null)
		{
			display.setCurrent(canvas);
			return;
		}
		instance = this;
		display = Display.getDisplay(this);
		canvas = new GameCanvas(this);
		display.setCurrent(canvas);
		highMemory = Runtime.getRuntime().totalMemory() >= HIGH_MEMORY;
		repaintOnShow = ! canvas.isDoubleBuffered();
		reducedGraphics = canvas.screenWidth < 176;
		try
		{
			createPlayer("menu").close();
			soundSupported = true;
		}
		catch (Exception e)
		{
			soundSupported = false;
		}
		soundOn = soundSupported;

		petScreen = new PetScreen(this);
		loadData();
		menuScreen = new MenuScreen(this);
		scoreClient = new ScoreClient(this);
		scoreThread = new Thread(scoreClient);
		scoreThread.start();
		menuScreen.show(true);
		menuScreen.startIntro();

		running = true;
		new Thread(this).start();
	}

	protected void pauseApp()
	{
		stopSound();
	}

	protected void destroyApp(boolean unconditional)
	{
		running = false;
		stopSound();
		saveData();
	}

	/** Ends the running MIDlet. */
	public static void exitApp()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	/** The tick: about every 100 ms it updates the screen of the canvas's mode. */
	public void run()
	{
		while (running)
		{
			if (canvas.mode == 1 && menuScreen != null)
			{
				menuScreen.updateScreen();
			}
			else
				if (canvas.mode == 2)
				{
					petScreen.updateDisplay();
				}
			try
			{
				Thread.sleep(TICK_MS);
			}
			catch (Exception e)
			{
			}
		}
	}

	/** Writes everything that must outlive the program to the record store. */
	public synchronized void saveData()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBoolean(soundOn);
			out.writeUTF(petName);
			out.writeInt(petType);
			out.writeBoolean(petDead);
			for (int i = 0; i < 4; i++)
			{
				out.writeInt(stats[i]);
				out.writeLong(lastCare[i]);
			}
			out.writeLong(birthTime);
			out.writeLong(age);
			out.writeInt(petCount);
			out.writeInt(sickDeaths);
			out.writeInt(neglectDeaths);
			out.writeInt(maxAge);
			out.writeInt(minAge);
			out.writeInt(totalAge);
			out.writeUTF(oldestPetName);
			out.writeBoolean(loginVerified);
			out.writeUTF(petScreen.userId);
			out.writeUTF(petScreen.password);
			out.writeUTF(playerName);
			out.writeUTF(playerKey);
			byte[] data = bytes.toByteArray();

			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			if (store.getNumRecords() == 0)
			{
				store.addRecord(data, 0, data.length);
			}
			else
			{
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** Reads back what saveData wrote; on a first start the defaults stay. */
	void loadData()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			byte[] data = null;
			if (store.getNumRecords() > 0)
			{
				data = store.getRecord(1);
			}
			store.closeRecordStore();
			if (data == null)
			{
				return;
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			soundOn = in.readBoolean() && soundSupported;
			petName = in.readUTF();
			petType = in.readInt();
			petDead = in.readBoolean();
			for (int i = 0; i < 4; i++)
			{
				stats[i] = in.readInt();
				lastCare[i] = in.readLong();
			}
			birthTime = in.readLong();
			age = in.readLong();
			petCount = in.readInt();
			sickDeaths = in.readInt();
			neglectDeaths = in.readInt();
			maxAge = in.readInt();
			minAge = in.readInt();
			totalAge = in.readInt();
			oldestPetName = in.readUTF();
			loginVerified = in.readBoolean();
			petScreen.userId = in.readUTF();
			petScreen.password = in.readUTF();
			playerName = in.readUTF();
			playerKey = in.readUTF();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Plays the sound resource of that name while the sound is on: loopCount as Player takes it
	 * (-1 for ever), from mediaTime (-1 for the start). Unless restart is set, the sound already
	 * playing under that name goes on.
	 */
	public void playSound(String name, int loopCount, long mediaTime, boolean restart)
	{
		if (! soundOn || (! restart && name.equals(soundName)))
		{
			return;
		}
		stopSound();
		soundName = name;
		try
		{
			player = createPlayer(name);
			player.setLoopCount(loopCount);
			if (mediaTime >= 0)
			{
				player.setMediaTime(mediaTime);
			}
			player.start();
		}
		catch (Exception e)
		{
			player = null;
		}
	}

	/** A realized player of the sound resource of that name. */
	private Player createPlayer(String name) throws Exception
	{
		Player sound = Manager.createPlayer(getClass().getResourceAsStream("/" + name + ".wav"), "audio/x-wav");
		sound.realize();
		return sound;
	}

	public void stopSound()
	{
		soundName = null;
		try
		{
			if (player != null)
			{
				player.close();
			}
		}
		catch (Exception e)
		{
		}
		player = null;
	}
}

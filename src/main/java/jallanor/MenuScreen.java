/*
 * Runs the game's main menu and its sub-screens: a state machine over the STATE_ values draws the
 * menu, help, about, options and stats panels into the canvas's off-screen buffer and routes
 * soft-key commands and key presses to them. Commands arrive through commandAction or
 * dispatchCommand and keys through onKeyPressed; each handler redraws into the cached buffer
 * Graphics and may start a canvas transition, and updateScreen notices when that transition ends
 * and adds the soft keys for the new screen. show must run first, because every drawing method
 * relies on the canvas, size and Graphics it caches. Option edits go through LCDUI forms that
 * write back into midlet fields, and sharing stats sends a request through the midlet's score
 * client, whose reply is handled in onScoresResult.
 */
package jallanor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * The menu flow and screen rendering for the main menu.
 */
public class MenuScreen implements CommandListener
{
	/** Screen states. */
	public static final int STATE_INIT = 1, STATE_INTRO = 2, STATE_BUSY = 3, STATE_MAIN_MENU = 4;
	public static final int STATE_HELP = 5, STATE_ABOUT = 6, STATE_OPTIONS = 7;
	public static final int STATE_STATS = 8;
	public static final int STATE_LOADING = 12;

	/**
	 * POINTER_SIZE is both the width and the height of the clip used for the cursor image, and
	 * MENU_COLUMNS times the menu font's character width gives the width of the menu text block.
	 */
	private static final int POINTER_SIZE = 8, MENU_COLUMNS = 8;
	/**
	 * Height of the title strip drawn by drawPanel; the framed text area starts just below it.
	 */
	private static final int LINE_HEIGHT = 13;
	/**
	 * Menu values are 1-based positions in the "PLAY|OPTIONS|STATS|HELP|ABOUT" list, together with
	 * MENU_OPTIONS and MENU_STATS below. selectedItem - 1 gives the highlighted line and the
	 * pointer row, and setMenuItem wraps between MENU_PLAY and MENU_ABOUT, so the values must stay
	 * contiguous from 1 to 5.
	 */
	private static final int MENU_PLAY = 1, MENU_HELP = 4, MENU_ABOUT = 5;

	/**
	 * Line indices in the options text built by buildOptionsText: 0 General header, 1 Sound, 2
	 * blank, 3 Local header, 4 Name, 5 Key, 6 blank, 7 Online header, 8 Login, 9 Pet Name. subItem
	 * holds one of these indices.
	 */
	private static final int ITEM_LOGIN = 8, ITEM_PET_NAME = 9;
	private static final int MENU_OPTIONS = 2, MENU_STATS = 3;

	/**
	 * Length of the post-upload wait in stats mode 2, and the time that fills the progress bar
	 * completely: for example, 2500 ms elapsed fills half the bar's width.
	 */
	private static final int UPLOAD_DELAY_MS = 5000;

	/** The owner. */
	private jallaNor midlet;
	/**
	 * Start time for the intro timeout (set by drawLogo) and for the upload wait (set by
	 * onScoresResult); 0 means the upload wait has already ended.
	 */
	private long lastTime;

	public int state = STATE_INIT;
	/**
	 * 1-based index of the highlighted main-menu entry.
	 */
	private int selectedItem = MENU_PLAY;
	/**
	 * Set by the drawing methods; updateScreen turns it into a single repaint when no transition
	 * is pending.
	 */
	private boolean needsRepaint;
	/**
	 * True while a transition started here is running. updateScreen repaints on every call until
	 * the canvas reports that the transition is over, and onKeyPressed ignores navigation keys in
	 * the meantime.
	 */
	private boolean refreshPending;

	private GameCanvas canvas;
	private int canvasWidth, canvasHeight;
	private Graphics graphics;
	/**
	 * Direction passed to startTransition when a submenu opens; exitSubMenu negates it so the
	 * return slides the other way.
	 */
	private int scrollX, scrollY;

	/** General text/drawing. */
	private int scrollPos;
	/**
	 * True on text screens, so arrow keys go to scrollOrMove instead of moving the menu selection.
	 */
	private boolean textMode;
	/**
	 * True while waitForTransition polls; updateScreen skips its periodic work during that time.
	 */
	private boolean busy;
	private Image logoImage;
	private Image splashImage;
	private Image pointerImage;

	/**
	 * Text area rectangle set by drawPanel; showOptions may move textY down to centre the options
	 * vertically.
	 */
	private int textX, textY, textWidth, textHeight;
	private String text = "";
	private int lineCount;
	private int linesPerPage;
	/**
	 * Alignment passed to canvas.drawText: help uses 0, while about, options and stats use 1.
	 */
	private int textAlign;

	/** Currently editable item. */
	private int subItem;
	private int optionCount;
	/**
	 * While set, a non-navigation key is passed to openEditor; navigation keys and the key-press
	 * path clear it.
	 */
	private boolean keyPending;
	/**
	 * Prefix inserted by buildOptionsText after each label. showOptions rebuilds it as spaces,
	 * showStats as dots and showAbout as '|' line breaks, so buildOptionsText depends on
	 * showOptions having set it last.
	 */
	private String padding = "";
	/**
	 * Lines are separated by '|', so "||" leaves a blank line.
	 */
	private String helpText =
		""
		+ "http://www.acme.example for full help and tips.||"
		+ "`Object:|Take good care of your pet so it will live a long and happy life.||"
		+ "Monitor your pet's status daily and take action when status is low.||"
		+ "Use the left and right arrow keys to choose a pet or an action.||"
		+ "Your pet will die if health goes to zero, so monitor it closely.||"
	// help on stats screen
		+ "`Statistics|You can view various statistics concerning your play on the stats screen."
		+ "  Upload your stats to see how well you rank versus others (no subscription needed)."
		+ "  Use the Name and Key fields on the options screen to customize your screen name on our high scores list."
		+ "  See our website for details.||"
	// help on pet choice
		+ "`Pet Choice|Enter your Acme screen name and password on the options screen,"
		+ " then share your stats (this verifies your userid) to enable the ability to choose the second pet."
		+ "  If you don't have a user id, register at www.acme.example.  It's free!";

	private String aboutText =
		""
		+ "MobilePet Monkey" + "||" + "Version " + "1.1.0.0"
		+ "||" + "\u00A9 2005" + "|" + "Acme, LLC";

	/** State for HELP and STATS */
	private int statsMode = 0;
	private String scoresMessage = ""; // blank indicates not done.
	private String pendingText = "";
	/**
	 * Set just before the request is sent; onScoresResult only processes a reply while this is
	 * set, and exitSubMenu clears it so a late reply is ignored. While it is set, scrollOrMove
	 * does not scroll.
	 */
	private boolean waitingForScores = false;

	/** State for OPTIONS */
	private Form loginForm;
	private TextField userIdField, passwordField;
	private Form nameForm;
	private TextField nameField;
	/**
	 * Counts updateScreen calls; on the fourth call while the text ends in "...", one more dot is
	 * appended and the count restarts.
	 */
	private int dotCounter;

	/** Used for showing logo */
	private boolean showedLogo = false;
	private String lastLabel = "";

	/** Cheating... */
	private int cheatFlags = 2048;

	/**
	 * Stores only the owner; canvas-related fields stay null until show runs.
	 */
	public MenuScreen(jallaNor midlet)
	{
		this.midlet = midlet;
	}

	/**
	 * Caches the canvas, its size and its buffer Graphics for every later draw, so this must
	 * precede any other drawing call. With useLogo, the logo is drawn and lastTime starts the
	 * intro timer.
	 */
	public void show(boolean useLogo)
	{
		canvas = midlet.canvas;
		canvasWidth = canvas.screenWidth;
		canvasHeight = canvas.screenHeight;
		graphics = canvas.bufferGraphics;

		if (useLogo)
		{
			drawLogo();
			canvas.mode = 1;
		}
	}

	/**
	 * updateScreen leaves the intro after 4000 ms, measured from lastTime; onKeyPressed leaves it
	 * on any key.
	 */
	public void startIntro()
	{
		state = STATE_INTRO;
	}

	/**
	 * Forwards to the menu screen held by the midlet, so the form commands and the canvas commands
	 * share one dispatch path.
	 */
	public void commandAction(Command cmd, Displayable s)
	{
		midlet.menuScreen.dispatchCommand(cmd);
	}

	// Misc
	private void drawLogo()
	{
		// Fills the whole canvas white, centres the logo, and forces an immediate paint through
		// repaint plus serviceRepaints. An image load failure is swallowed and leaves a white
		// screen.
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
		graphics.setColor(0xFF, 0xFF, 0xFF);
		graphics.fillRect(0, 0, canvasWidth, canvasHeight);

		try
		{
			if (logoImage == null)
			{
				logoImage = Image.createImage("/logo.png");
			}
			graphics.drawImage(logoImage, canvasWidth / 2, canvasHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
			if (! midlet.highMemory)
			{
				logoImage = null; // be nice on memory
			}
		}
		catch (Exception e)
		{
		}

		canvas.repaint();
		canvas.serviceRepaints();

		lastTime = System.currentTimeMillis();
	}

	private void startGame()
	{
		// Removes every menu soft key so none stays active during play, and records the start time
		// and saves before releasing menu resources and handing over to the pet screen.
		canvas.removeCommand(canvas.okCommand);
		canvas.removeCommand(canvas.backCommand);
		canvas.removeCommand(canvas.exitCommand);
		canvas.removeCommand(canvas.selectCommand);

		midlet.startTime = System.currentTimeMillis();
		midlet.saveData();
		releaseResources();

		midlet.petScreen.resetScreen(); // game
	}

	// Main menu

	private void prepareScreen()
	{
		// Restores the plain text font, no highlight, the text colours and zero spacing, undoing
		// the settings drawMainMenu applies to the menu list.
		canvas.setFont(0, 1);
		canvas.setHighlight(-1, -1);
		canvas.setColors(0xA5C7DB, 0xFAD404);
		canvas.lineSpacing = 0;
	}

	public void showMainMenu(boolean refresh)
	{
		// Resets the selection to PLAY. With refresh, the menu slides in and updateScreen adds the
		// soft keys after the transition; without it, the keys are added at once.
		state = STATE_BUSY;
		canvas.mode = 1;

		prepareScreen();
		selectedItem = MENU_PLAY;
		loadMenuImages();
		drawMainMenu();

		if (refresh)
		{
			refreshPending = true;
			canvas.startTransition(1, 0);
		}
		else
		{
			canvas.addCommand(canvas.selectCommand);
			canvas.addCommand(canvas.exitCommand);
		}

		if (midlet.soundOn)
		{
			midlet.playSound("menu", -1, -1L, true);
		}
	}

	// Transitions

	private void waitForTransition()
	{
		// Polls up to 50 times at 20 ms, about one second at most, for the state to leave
		// STATE_BUSY. It can return with the state still busy.
		busy = true; // we're a modal transition
		int count = 50;
		while (state == STATE_BUSY && count > 0)
		{
			try
			{
				Thread.sleep(20);
				count--;
			}
			catch (Exception e)
			{
			}
		}
		busy = false;
	}

	private void exitSubMenu()
	{
		// Clears the submenu soft keys and text settings, saves, redraws the menu into the buffer,
		// then slides back opposite to the entry direction; updateScreen re-adds Select and Exit
		// once the slide is over.
		waitingForScores = false;

		canvas.removeCommand(canvas.okCommand);
		canvas.removeCommand(canvas.selectCommand);
		canvas.removeCommand(canvas.backCommand);
		canvas.removeCommand(canvas.shareCommand);
		canvas.removeCommand(canvas.editCommand);

		textMode = false;
		scrollPos = 0;
		statsMode = 0;

		midlet.saveData();
		loadMenuImages();
		drawMainMenu();

		refreshPending = true;
		canvas.startTransition(-scrollX, -scrollY);
	}

	/** Activate the selected menu item. */
	private void activateMenuItem()
	{
		// Acts only from the main menu; switching to STATE_BUSY first makes repeated presses do
		// nothing until the target screen is drawn.
		if (state == STATE_MAIN_MENU)
		{
			state = STATE_BUSY; // anti-spam
			boolean apply = true;

			// Low-memory devices drop the menu images before drawing a submenu; loadMenuImages
			// reloads them on return.
			if (! midlet.highMemory)
			{
				splashImage = null;
				pointerImage = null;
				System.gc();
			}
			canvas.removeCommand(canvas.selectCommand);
			canvas.removeCommand(canvas.exitCommand);

			scrollX = 0;
			scrollY = 0;
			// Each branch sets the slide direction for its screen. PLAY sets apply false because
			// the game screen takes over without a menu transition, and the final else handles
			// ABOUT and any other value.
			if (selectedItem == MENU_PLAY)
			{
				subItem = 0;
				scrollX = -1;
				apply = false;
				startGame();
			}
			else
				if (selectedItem == MENU_OPTIONS)
				{
					scrollX = -1;
					scrollY = -1;
					subItem = 1;
					showOptions();
				}
				else
					if (selectedItem == MENU_STATS)
					{
						scrollX = 1;
						scrollY = 1;
						scoresMessage = "";
						statsMode = 0;
						showStats();
					}
					else
						if (selectedItem == MENU_HELP)
						{
							scrollY = -1;
							showHelp();
						}
						else
						{
							scrollY = 1;
							showAbout();
						}
			if (apply)
			{
				refreshPending = true;
				canvas.startTransition(scrollX, scrollY);
			}
		}
	}

	/** Edit command handler. */
	private void onEditCommand()
	{
		// Opens the editor for the current option with no key, unless an edit is already pending.
		if (! keyPending)
		{
			openEditor(0);
		}
	}

	private void saveEditedFields()
	{
		// subItem decides which form the OK came from. The old values are compared with the new
		// trimmed entries before they are overwritten, so any change to the user id or password
		// clears loginVerified; an empty user id or pet name is stored as "?".
		if (subItem == ITEM_LOGIN)
		{
			if (midlet.petScreen.userId.compareTo(userIdField.getString().trim()) != 0
				|| midlet.petScreen.password.compareTo(passwordField.getString().trim()) != 0)
			{
				midlet.loginVerified = false;
			}
			midlet.petScreen.userId = userIdField.getString().trim();
			midlet.petScreen.password = passwordField.getString().trim();
			if (midlet.petScreen.userId.length() == 0)
			{
				midlet.petScreen.userId = "?";
			}
		}
		else
			if (subItem == ITEM_PET_NAME)
			{
				midlet.petName = nameField.getString().trim();
				if (midlet.petName.length() == 0)
				{
					midlet.petName = "?";
				}
			}
		showOptions();
		midlet.saveData(); // save
		returnToCanvas();
	}

	private void returnToCanvas()
	{
		// When the midlet asks for it, or on high-memory devices, the canvas is made to redraw
		// fully after the form closes.
		midlet.display.setCurrent(canvas);
		if (midlet.repaintOnShow || midlet.highMemory)
		{
			canvas.forceRedraw = true;
			canvas.repaint();
		}
	}

	/**
	 * On the first reply after a share, a nonzero syncStats shows its result text with Back
	 * available at once; otherwise the message stays empty and updateScreen adds Back after
	 * UPLOAD_DELAY_MS. Either way lastTime restarts that wait and mode 2 begins.
	 */
	public void onScoresResult()
	{
		// Scores page is done
		statsMode = 0;
		scrollPos = 0;

		if (waitingForScores) // ignore extras
		{
			// Process results
			if (midlet.petScreen.syncStats() != 0)
			{
				canvas.addCommand(canvas.backCommand);
				scoresMessage = midlet.petScreen.resultText;
			}
			else
			{
				scoresMessage = "";
			}

			lastTime = System.currentTimeMillis();
			statsMode = 2;
			midlet.saveData(); // save online userid
			showedLogo = false;
			waitingForScores = false;
		}
	}

	private String buildStatsQuery()
	{
		// Build stats payload
		String query = "&pl=" + midlet.petCount + "|";
		query += midlet.sickDeaths + "|";
		query += midlet.neglectDeaths + "|";
		query += midlet.maxAge + "|";
		query += midlet.minAge + "|";
		query += midlet.totalAge + "|";
		query += midlet.oldestPetName + "~";
		return query;
	}

	// Social

	private void uploadStats()
	{
		// Draws the "connecting" stats screen first (mode 1) so the user sees it before the
		// request goes out.
		canvas.removeCommand(canvas.shareCommand);
		canvas.removeCommand(canvas.backCommand);

		textMode = false;
		statsMode = 1;
		scrollPos = 0;

		showStats();
		updateScreen();

		// Build http query
		String query = "ID=" + midlet.gameId // game id
		+ "&X=" + (textWidth - 2) + "&Y=" + (textHeight - canvas.fontHeights[0] - 2) + "&b="
		+ "YOUR_APP_CODE" + buildStatsQuery();
		// The login goes in the body of an https POST, never in the URL
		String login = "";
		// Login fields are sent only when both user id and password have at least 4 characters;
		// otherwise the body is empty.
		if (midlet.petScreen.userId.length() >= 4 && midlet.petScreen.password.length() >= 4)
		{
			login = "u=" + midlet.petScreen.userId + "&pw=" + midlet.petScreen.password;
		}
		// Set before send so that a reply arriving quickly is still accepted by onScoresResult.
		waitingForScores = true;
		midlet.scoreClient.send(
			"https://scores.acme.example/scores.aspx/u?" + midlet.scoreClient.encode(query), midlet.scoreClient.encode(login), ScoreClient.KIND_SCORES);
	}

	// Command handlers

	public void dispatchCommand(Command cmd)
	{
		// Waits for any running slide so that a command is not applied halfway through a
		// transition. Commands are matched by identity with the canvas's instances; Cancel returns
		// to the canvas without saving.
		waitForTransition();

		if (cmd == canvas.backCommand)
		{
			exitSubMenu();
		}
		else
			if (cmd == canvas.selectCommand)
			{
				activateMenuItem();
			}
			else
				if (cmd == canvas.editCommand)
				{
					onEditCommand();
				}
				else
					if (cmd == canvas.okCommand)
					{
						saveEditedFields();
					}
					else
						if (cmd == canvas.cancelCommand)
						{
							returnToCanvas();
						}
						else
							if (cmd == canvas.shareCommand)
							{
								uploadStats();
							}
							else
								if (cmd == canvas.exitCommand)
								{
									jallaNor.exitApp();
								}
	}

	// Navigation handlers

	private void navigate(int size, int command)
	{
		// size is the step. Text screens pass it with the direction to scrollOrMove; otherwise it
		// moves the menu selection, which setMenuItem ignores outside the main menu.
		keyPending = false;
		if (textMode)
		{
			scrollOrMove(size, command);
		}
		else
		{
			setMenuItem(selectedItem + size);
		}
	}

	/** Key pressed. */
	public void onKeyPressed(int key, int standard)
	{
		// Any key ends the intro.
		if (state == STATE_INTRO)
		{
			showMainMenu(false);
		}
		else
			if (keyPending && key != Canvas.UP && key != Canvas.DOWN && key != Canvas.LEFT && key != Canvas.RIGHT
				&& key != Canvas.FIRE && key != Canvas.GAME_A && key != Canvas.GAME_B && key != Canvas.GAME_C
				&& key != Canvas.GAME_D)
			{
				openEditor(key);
			}
			else if (! refreshPending)
			{
				// Abandons a pending edit and redraws the options text without it.
				if (keyPending)
				{
					keyPending = false;
					buildOptionsText();
					drawText(true);
					updateScreen();
				}
				// Number keys 2, 4, 6 and 8 act as up, left, right and down, and 3 and 9 page up
				// and down by linesPerPage on text screens; any other key falls through to its
				// game action.
				switch (key)
				{
					case Canvas.KEY_NUM2:
						navigate(-1, Canvas.UP);
						break;
					case Canvas.KEY_NUM3:
						if (textMode)
						{
							scrollOrMove(-linesPerPage, key);
						}
						break;
					case Canvas.KEY_NUM4:
						navigate(-1, Canvas.LEFT);
						break;
					case Canvas.KEY_NUM5:
						if (cheatFlags == 1)
						{
							midlet.cheatEnabled = true;
						}
						else
							if (cheatFlags == 8)
							{
								midlet.lastCare[0] = 0;
							}
							else
								if (cheatFlags == 64)
								{
									midlet.birthTime -= 1728000000L;
									midlet.birthTime -= 1728000000L;
								}
								else
									if (cheatFlags == 1024)
									{
										midlet.birthTime -= 86400L * 1000; // deduct 1 day from birth date
										for (int pet = 0; pet < 4; pet++)
										{
											// deduct 1 day from death date
											midlet.lastCare[pet] -= 86400L * 1000;
										}
									}
						cheatFlags = 0;
						break;
					case Canvas.KEY_NUM6:
						cheatFlags += 1;
						navigate(1, Canvas.RIGHT);
						break;
					case Canvas.KEY_NUM7:
						cheatFlags += 8;
						break;
					case Canvas.KEY_NUM8:
						cheatFlags += 64;
						navigate(1, Canvas.DOWN);
						break;
					case Canvas.KEY_NUM9:
						cheatFlags += 1024;
						if (textMode)
						{
							scrollOrMove(linesPerPage, key);
						}
						break;
					default:
						switch (standard)
						{
							case Canvas.UP:
							case Canvas.LEFT:
								navigate(-1, standard);
								break;
							case Canvas.RIGHT:
							case Canvas.DOWN:
								navigate(1, standard);
								break;
							// FIRE selects on the main menu and acts as Back on every other
							// screen.
							case Canvas.FIRE:
								keyPending = false;
								if (state == STATE_MAIN_MENU)
								{
									dispatchCommand(canvas.selectCommand);
									break;
								}
								dispatchCommand(canvas.backCommand);
								break;
						}
						break;
				}
		}
	}

	private void showTextInput(String title, String label, String current, int constraint)
	{
		// One form is reused for all single-field input; later calls relabel it. constraint is
		// passed as the field's maximum size.
		if (nameForm == null)
		{
			nameField = new TextField(label, current, constraint, TextField.ANY);
			nameForm = new Form(title);
			nameForm.append(nameField);
			nameForm.addCommand(canvas.okCommand);
			nameForm.addCommand(canvas.cancelCommand);
			nameForm.setCommandListener(this);
		}
		else
		{
			nameForm.setTitle(title);
			nameField.setLabel(label);
			nameField.setMaxSize(constraint);
			nameField.setString(current);
		}
		midlet.display.setCurrent(nameForm);
	}

	/** Open editor */
	private void openEditor(int key)
	{
		// Sound toggles whatever key arrived, starting or stopping the menu music to match.
		if (subItem == 1)
		{
			midlet.soundOn = ! midlet.soundOn;
			if (! midlet.soundOn)
			{
				midlet.stopSound();
			}
			else
			{
				midlet.playSound("menu", -1, -1L, true);
			}
		}
		if (subItem == ITEM_LOGIN)
		{
			if (loginForm == null)
			{
				userIdField = new TextField("User ID:", midlet.petScreen.userId, 20, TextField.ANY);
				passwordField = new TextField("Password:", midlet.petScreen.password, 12, TextField.PASSWORD);
				loginForm = new Form("Acme Login");
				loginForm.append(userIdField);
				loginForm.append(passwordField);
				loginForm.addCommand(canvas.okCommand);
				loginForm.addCommand(canvas.cancelCommand);
				loginForm.setCommandListener(this);
			}
			else
			{
				userIdField.setString(midlet.petScreen.userId);
				passwordField.setString(midlet.petScreen.password);
			}
			midlet.display.setCurrent(loginForm);
		}
		else
			if (subItem == ITEM_PET_NAME)
			{
				// A pet name of "-" opens the field empty instead of showing the dash.
				if (midlet.petName.compareTo("-") == 0)
				{
					showTextInput("Pet Name", "Name:", "", 12);
				}
				else
				{
					showTextInput("Pet Name", "Name:", midlet.petName, 12);
				}
			}
		// Rebuilds the options text unless an edit is pending, so the new sound state shows up in
		// the redraw.
		if (! keyPending)
		{
			buildOptionsText();
		}
		drawText(true);
		updateScreen();
	}

	/** Scroll the text or move the selected option. */
	private void scrollOrMove(int size, int command)
	{
		waitForTransition();

		boolean moved = false;
		// delta is the scroll step and newPos the candidate scroll position; each branch below may
		// zero or enlarge delta.
		int delta = size, newPos = scrollPos;

		if (waitingForScores)
		{
			delta = 0;
		}
		else
			if (state == STATE_OPTIONS)
			{
				// Left and right do not scroll; they only toggle Sound when it is selected.
				if (command == Canvas.RIGHT || command == Canvas.LEFT)
				{
					delta = 0;
					if (subItem == 1)
					{
						openEditor(command);
					}
				}
				else
				{
					// size is reused here as the target line, clamped to 1..lineCount - 1.
					size = Math.min(Math.max(1, subItem + size), lineCount - 1);
					if (size != subItem)
					{
						// skip the header lines between the groups
						if (size > 1 && size < 4)
						{
							if (delta > 0)
							{
								size = 4;
							}
							else
							{
								size = 1;
							}
							delta *= 3;
						}
						if (size > 5 && size < ITEM_LOGIN)
						{
							if (delta > 0)
							{
								size = ITEM_LOGIN;
							}
							else
							{
								size = 5;
							}
							delta *= 3;
						}
						// The Edit key is removed on the Name and Key lines (4 and 5) and added
						// back when the cursor leaves them.
						if (size == 4 || size == 5)
						{
							if (subItem != 4 && subItem != 5)
							{
								canvas.removeCommand(canvas.editCommand);
							}
						}
						else
						{
							if (subItem == 4 || subItem == 5)
							{
								canvas.addCommand(canvas.editCommand);
							}
						}
						subItem = size;
						canvas.setHighlight(subItem, subItem);
						moved = true;
					}
					// See if scrolled or moved
					if (linesPerPage >= lineCount)
					{
						delta = 0;
					}
					else
						if (delta < 0 && subItem - 2 > scrollPos)
						{
							delta = 0;
						}
						else
							if (delta > 0 && subItem + 2 < scrollPos + linesPerPage)
							{
								delta = 0;
							}
				}
			}
			else
				if (state == STATE_STATS && statsMode != 0)
				{
					delta = 0;
				}

		// Scroll
		if (lineCount > linesPerPage)
		{
			// Example: with 20 lines, 8 per page and scrollPos 10, paging down by 8 clamps to 12.
			newPos = Math.min(Math.max(0, scrollPos + delta), lineCount - linesPerPage);
		}
		// Redraws only when the view scrolled or the cursor moved.
		if (newPos != scrollPos || moved)
		{
			scrollPos = newPos;
			drawText(true);
			updateScreen();
		}
	}

	private void setMenuItem(int number)
	{
		// Wraps the selection: 0 becomes ABOUT and 6 becomes PLAY.
		if (state == STATE_MAIN_MENU)
		{
			if (number < MENU_PLAY)
			{
				number = MENU_ABOUT;
			}
			else
				if (number > MENU_ABOUT)
				{
					number = MENU_PLAY;
				}
			selectedItem = number;

			drawMainMenu();
			updateScreen();
		}
	}

	public int isSelected(int item)
	{
		if (item == selectedItem)
		{
			return 1;
		}
		return 0;
	}

	// Refreshing screens

	/** Update the screen if we are doing refresh. */
	public void updateScreen()
	{
		// While a transition runs, each call repaints until it finishes, then enables the soft
		// keys that belong to the current screen.
		if (refreshPending)
		{
			canvas.repaint();
			canvas.serviceRepaints();
			if (! canvas.transitioning)
			{
				// Transition done
				refreshPending = false;

				// Enable soft keys
				if (state == STATE_MAIN_MENU)
				{
					canvas.addCommand(canvas.selectCommand);
					canvas.addCommand(canvas.exitCommand);
				}
				else
					if (state == STATE_OPTIONS)
					{
						canvas.addCommand(canvas.editCommand);
						canvas.addCommand(canvas.backCommand);
					}
					else
						if (state == STATE_STATS)
						{
							canvas.addCommand(canvas.shareCommand);
							canvas.addCommand(canvas.backCommand);
						}
						else
						{
							canvas.addCommand(canvas.backCommand);
						}
			}
		}
		else
			if (! busy)
			{
				// Process dots
				if (state == STATE_LOADING || state == STATE_STATS)
				{
					if (text.endsWith("..."))
					{
						dotCounter++;
						if (dotCounter > 3)
						{
							text = text + ".";
							dotCounter = 0;
							drawText(true);
						}
					}
				}

				// Time passes...
				if (state == STATE_STATS && statsMode == 2 && lastTime > 0)
				{
					if (System.currentTimeMillis() - lastTime > UPLOAD_DELAY_MS)
					{
						canvas.addCommand(canvas.backCommand);
						lastTime = 0;
					}

					// Redraw stats
					if (state == STATE_STATS)
					{
						showStats();
					}
				}

				switch (state)
				{
					case STATE_INTRO:
						if (System.currentTimeMillis() - lastTime > 4000L)
						{
							showMainMenu(false);
						}
						break;
					default:
						if (needsRepaint)
						{
							needsRepaint = false;
							canvas.repaint();
							canvas.serviceRepaints();
						}
						break;
				}
			}
	}

	// Display drawing for menu
	private void loadMenuImages()
	{
		// Low-memory devices free the canvas images before loading the menu images. setContentSize
		// matches the fixed 176x220 layout that drawMainMenu and drawPanel centre.
		if (! midlet.highMemory)
		{
			canvas.releaseImages();
			System.gc();
		}

		try
		{
			if (splashImage == null)
			{
				splashImage = Image.createImage("/splash.png");
			}
			if (pointerImage == null)
			{
				pointerImage = Image.createImage("/pointer.png");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		canvas.setContentSize(176, 220);
		textMode = false;
	}

	private void drawMainMenu()
	{
		state = STATE_BUSY;
		// Centres a 176x220 area: on a 240x320 canvas, left is 32 and top is 50, while a smaller
		// canvas uses all of itself from 0.
		int left = Math.max(0, (canvasWidth - 176) / 2);
		int top = Math.max(0, (canvasHeight - 220) / 2);
		int width = Math.min(176, canvasWidth);
		int height = Math.min(220, canvasHeight);

		int iconLeft = (canvasWidth - splashImage.getWidth()) / 2;
		int iconTop = Math.max(0, (canvasHeight - splashImage.getHeight()) / 2);

		graphics.setClip(left, top, width, height);
		graphics.setColor(0xA4, 0xCF, 0xFF);
		graphics.fillRect(left, top, width, height); // bg
		graphics.setClip(iconLeft, iconTop, splashImage.getWidth(), splashImage.getHeight());
		graphics.drawImage(splashImage, iconLeft, iconTop, Graphics.TOP | Graphics.LEFT);

		canvas.setFont(3, 4);
		canvas.lineSpacing = 2;
		canvas.setHighlight(selectedItem - 1, selectedItem - 1);
		int menuWidth = canvas.fontWidths[3] * MENU_COLUMNS;
		int menuHeight = (canvas.fontHeights[3] + canvas.lineSpacing) * 5;
		int menuX = iconLeft + splashImage.getWidth() / 2 + POINTER_SIZE + 2;
		int menuY = top + height / 2 + canvas.fontHeights[3];
		// If the five-line list would run past the bottom, spacing drops to 1 and the block is
		// anchored to the bottom using a six-line height.
		if (menuY + menuHeight > top + height)
		{
			canvas.lineSpacing = 1;
			menuHeight = (canvas.fontHeights[3] + canvas.lineSpacing) * 6;
			menuY = top + height - menuHeight;
		}
		canvas.drawText("PLAY|OPTIONS|STATS|HELP|ABOUT", menuX, menuY, menuWidth, menuHeight, 0, 0);

		// Row offset of the pointer: with item 3, a font height of 12 and spacing 2, it is -1 + 2
		// * 14 = 27.
		int pointerOffset = -1 + (selectedItem - 1) * (canvas.lineSpacing + canvas.fontHeights[3]);
		graphics.setClip(menuX - POINTER_SIZE - 2, menuY + pointerOffset, POINTER_SIZE, POINTER_SIZE); // draw cursor for menu
		graphics.drawImage(pointerImage, menuX - POINTER_SIZE - 2, menuY + pointerOffset, Graphics.TOP | Graphics.LEFT);

		needsRepaint = true; // draw ASAP
		state = STATE_MAIN_MENU;
	}

	private void releaseResources()
	{
		// Stops sound and waits for any slide before freeing the images and forms on low-memory
		// devices.
		midlet.stopSound();
		waitForTransition();

		state = STATE_BUSY;
		textMode = false;

		if (! midlet.highMemory)
		{
			splashImage = null;
			pointerImage = null;
			canvas.releaseImages();

			userIdField = null;
			passwordField = null;
			loginForm = null;
			nameField = null;
			nameForm = null;
		}

		System.gc();
	}

	/** Draw the scrolling text. */
	private void drawText(boolean scrolling)
	{
		// Clears the text area to black, draws the scroll bar and the visible lines from
		// scrollPos, then restores the caller's state; the repaint itself is left to updateScreen.
		int prevState = state;
		state = STATE_BUSY;

		graphics.setColor(0, 0, 0);
		graphics.setClip(textX, textY, textWidth, textHeight);
		graphics.fillRect(textX, textY, textWidth, textHeight); // bg
		canvas.setFont(0, 1);
		if (scrolling)
		{
			canvas.drawScrollBar(lineCount, linesPerPage, scrollPos, textX, textY, textWidth, textHeight);
		}
		canvas.drawText(text, textX, textY, textWidth, textHeight, scrollPos, textAlign);
		needsRepaint = true; // defer for efficiency

		state = prevState;
	}

	/** Draw the menu screen for a text item. */
	private void drawPanel(String title, boolean showText)
	{
		// As a side effect, sets the text rectangle: in a 176x220 area it starts 16 pixels below
		// the top and 3 from the left, with a width of 164 and a height of 201, and linesPerPage
		// is that height divided by the plain font height.
		int left = Math.max(0, (canvasWidth - 176) / 2);
		int top = Math.max(0, (canvasHeight - 220) / 2);
		int width = Math.min(176, canvasWidth);
		int height = Math.min(220, canvasHeight);

		graphics.setColor(0, 0, 0);
		graphics.setClip(left, top, width, height);
		graphics.fillRect(left, top, width, height); // bg

		if (title.length() > 0)
		{
			canvas.drawTitle(left, top, width, LINE_HEIGHT, title);
		}

		if (showText)
		{
			top += LINE_HEIGHT;
			height -= LINE_HEIGHT;

			textX = left + 3;
			textWidth = width - 4 - 8;
			textY = top + 3;
			textHeight = height - 6;
			linesPerPage = textHeight / canvas.fontHeights[0];

			canvas.drawFrame(left, top, width, height, true);
		}
	}

	/** Draw the help screen. */
	private void showHelp()
	{
		// The line count is measured with the plain font set by prepareScreen, and the help opens
		// at scrollPos 0 or wherever it was left.
		state = STATE_BUSY;
		drawPanel("HELP", true);
		prepareScreen();

		text = helpText;
		textAlign = 0;
		textMode = true;
		lineCount = canvas.countLines(text, textX, textY, textWidth, textHeight);
		drawText(true);

		needsRepaint = true;
		state = STATE_HELP;
	}

	/** Show the about menu. */
	private void showAbout()
	{
		state = STATE_BUSY;
		drawPanel("ABOUT", true);
		prepareScreen();

		text = aboutText;
		textAlign = 1;
		textMode = true;
		lineCount = canvas.countLines(text, textX, textY, textWidth, textHeight);
		// Centres the text vertically by prepending blank lines: 6 lines on a 15-line page give 4
		// leading '|' characters, and the lines are then counted again.
		int marginTop = Math.max(0, (linesPerPage - lineCount) / 2);

		// Vertical buffer
		padding = "";
		for (int line = 0; line < marginTop; line++)
		{
			padding += "|";
		}
		text = padding + text;
		lineCount = canvas.countLines(text, textX, textY, textWidth, textHeight);
		drawText(true);

		needsRepaint = true;
		state = STATE_ABOUT;
	}

	/**
	 * Truncates a long text to len - 1 characters plus '~', and otherwise pads it on the left:
	 * padLeft("Rover", 3, ' ') gives "Ro~" and padLeft("42", 5, '.') gives "...42".
	 */
	public String padLeft(String text, int len, char padder)
	{
		text.trim();
		String padded = text;
		if (text.length() > len)
		{
			padded = text.substring(0, len - 1) + "~";
		}
		else
		{
			while (padded.length() < len)
			{
				padded = padder + padded;
			}
		}
		return padded;
	}

	private void buildOptionsText()
	{
		// Sound values all take three characters (" On", "Off", "n/a") so the column stays
		// aligned.
		text = "--- General ---|Sound:   " + padding;
		if (! midlet.soundSupported)
		{
			text += "n/a|";
		}
		else
			if (midlet.soundOn)
			{
				text += " On|";
			}
			else
			{
				text += "Off|";
			}

		text += "|---  Local  ---|";
		text += "Name:" + padding + this.padLeft(midlet.playerName, 7, ' ') + "|";
		text += "Key:" + padding + this.padLeft(midlet.playerKey, 8, ' ') + "|";

		text += "|--- Online ---|";
		text += "Login:" + padding + this.padLeft(midlet.petScreen.userId, 6, ' ') + "|";
		text += "Pet Name:" + padding + this.padLeft(midlet.petName, 3, ' ') + "|";
	}

	/** Show the options screen. */
	private void showOptions()
	{
		state = STATE_BUSY;
		drawPanel("OPTIONS", true);

		// Horizontal buffer
		int marginLeft = Math.max(0, (textWidth - 13 * canvas.fontWidths[0]) / canvas.fontWidths[0]);
		padding = "";
		for (int col = 0; col < marginLeft; col++)
		{
			padding += " ";
		}
		buildOptionsText();

		// Draw it
		textAlign = 1;
		textMode = true;
		lineCount = canvas.countLines(text, textX, textY, textWidth, textHeight);

		// Spread it vertically and re-layout
		if (lineCount < linesPerPage)
		{
			// Spreads short content over the page: 11 lines on a 16-line page with 12-pixel font
			// give a spacing of 48 / 11 = 4 and a top shift of (201 - 176) / 2 = 12.
			int vpad = canvas.fontHeights[0] * (linesPerPage - lineCount - 1) / lineCount;
			int topDelta = (textHeight - (canvas.fontHeights[0] + vpad) * lineCount) / 2;
			textY += topDelta;
			textHeight -= topDelta;
			canvas.lineSpacing = vpad;

			// Rebuild content
			buildOptionsText();
		}
		else
		{
			canvas.lineSpacing = 0;
		}

		canvas.setHighlight(subItem, subItem);
		drawText(true);

		needsRepaint = true;
		state = STATE_OPTIONS;
	}

	private void drawLoadingBar(String title, String message)
	{
		int height = canvas.fontHeights[0] + 2;
		int top = textY + textHeight - height - 4;
		int width = textWidth - 16;
		int left = textX + 8;

		// Draws only while no result message is present; the panel and mood image are drawn once,
		// and the image reference is then cleared.
		if (scoresMessage.length() == 0)
		{
			if (midlet.petScreen.moodImages[0] != null && ! showedLogo)
			{
				showedLogo = true;
				drawPanel(title, true);

				// BG and logo
				if (midlet.petScreen.moodImages[0] != null)
				{
					graphics.setClip(textX + (textWidth - midlet.petScreen.moodImages[0].getWidth()) / 2,
						textY + (textHeight - height - midlet.petScreen.moodImages[0].getHeight()) / 2, midlet.petScreen.moodImages[0].getWidth(),
						midlet.petScreen.moodImages[0].getHeight());
					graphics.drawImage(midlet.petScreen.moodImages[0], textX
						+ (textWidth - midlet.petScreen.moodImages[0].getWidth()) / 2, textY
						+ (textHeight - height - midlet.petScreen.moodImages[0].getHeight()) / 2,
						Graphics.TOP | Graphics.LEFT);
					midlet.petScreen.moodImages[0] = null; // let GC this away
				}
			}

			// Loading pulse
			if (scoresMessage.length() == 0)
			{
				// Give it a stroke and a progress bar.
				graphics.setClip(left, top, 1 + width, 1 + height);

				// Draw filled part
				graphics.setColor(0xA4, 0xC6, 0xDA); // filled color
				// The bar fills in proportion to the time elapsed since lastTime, and is full when
				// lastTime is 0.
				int progress = (int) (System.currentTimeMillis() - lastTime);
				if (lastTime == 0)
				{
					progress = UPLOAD_DELAY_MS;
				}
				graphics.fillRect(left, top, progress * width / UPLOAD_DELAY_MS, height);

				// Draw outer rect
				graphics.setColor(0xFA, 0xD4, 0x04); // outer rectangle color
				graphics.drawRect(left, top, width, height); // outline

				// Draw text
				canvas.setFont(0, 0);
				canvas.drawText(message, left, top + 1, width, height, 0, 1);
			}
		}
	}

	/** Show stats */
	private void showStats()
	{
		state = STATE_BUSY;

		// Describe mode
		if (statsMode == 1)
		{
			text = "SHARING STATS";
		}
		else
		{
			text = "PET STATS";
		}

		// Draw panel with no content yet
		if (statsMode != 2)
		{
			drawPanel(text, true);
		}
		else
			if (scoresMessage.length() == 0)
			{
				drawLoadingBar("SHARING STATS", "Uploading");
			}

		prepareScreen();

		// Draw message or stats
		textAlign = 1;
		textMode = true; // note: must call AFTER drawLoadingBar
		if (scoresMessage.length() != 0)
		{
			text = "||" + scoresMessage;
		}
		else
			if (statsMode == 1)
			{
				text = "||" + "Connecting to scores server" + "|" + "...";
			}
			else
				if (statsMode == 2)
				{
					if (scoresMessage.length() > 0)
					{
						text = "|" + scoresMessage;
					}
					else
					{
						text = "";
					}
				}
				else
				{
					// Horizontal padding (vertical not needed)
					int marginLeft = Math.max(0, (textWidth - 13 * canvas.fontWidths[0]) / canvas.fontWidths[0]);
					padding = "";
					for (int col = 0; col < marginLeft; col++)
					{
						padding += ".";
					}

					// Stats
					textAlign = 1;
					int averageAge = 0;
					if (midlet.petCount > 0)
					{
						averageAge = midlet.totalAge / midlet.petCount;
					}

					// Label length plus field width is 12 on each row (Pets 4 + 8, Youngest 8 +
					// 4), so the dotted values line up.
					text = "Pets" + padding + this.padLeft(Integer.toString(midlet.petCount), 8, '.') + "|";
					text += "Happy" + padding + this.padLeft(Integer.toString(midlet.sickDeaths), 7, '.') + "|";
					text += "Sad" + padding + this.padLeft(Integer.toString(midlet.neglectDeaths), 9, '.') + "|";
					text += "Oldest" + padding + this.padLeft(Integer.toString(midlet.maxAge), 6, '.') + "|";
					text += "Youngest" + padding + this.padLeft(Integer.toString(midlet.minAge), 4, '.') + "|";
					text += "Average" + padding + this.padLeft(Integer.toString(averageAge), 5, '.');
				}
		lineCount = canvas.countLines(text, textX, textY, textWidth, textHeight); // note: must call AFTER drawLoadingBar
		// Spreads the local stats vertically: 6 lines on a 16-line page with 12-pixel font give a
		// spacing of 10 * 12 / 6 = 20.
		if (lineCount < linesPerPage && statsMode == 0 && scoresMessage.length() == 0)
		{
			// provide vertical padding
			canvas.lineSpacing = (linesPerPage - lineCount) * canvas.fontHeights[0] / lineCount;
		}
		if (text.length() > 0)
		{
			drawText(true);
		}
		needsRepaint = true;
		state = STATE_STATS;
	}
}

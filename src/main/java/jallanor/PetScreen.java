/*
 * Runs the pet screens of the game: a home view with five selectable icons, the screens reached
 * from it (doctor, eat, play, bath, status), the pet choice screen and two death screens. Each
 * screen has an init method and a draw method. The init method loads images, changes the pet stats
 * kept in game and sets the pose fields. The draw method paints into the canvas buffer graphics
 * and ends by setting screenState. Commands and keys run init and draw, set busy and start a
 * canvas transition. Each updateDisplay call then repaints until the transition ends, adds that
 * screen's commands, plays its sound and ticks the animation. The locked flag, taken through
 * acquireLock, keeps a command's rebuild and an updateDisplay pass apart.
 */
package jallanor;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs as its own thread, started in the constructor, and receives the canvas commands through
 * commandAction; keyPressed forwards keys into the same command handlers.
 */
public class PetScreen
extends Thread
implements CommandListener {

	//Game states (basically one state for each screen)
	public static final int STATE_DRAWING = 1;
	/**
	 * The states are consecutive ints starting at 1. Every draw method sets STATE_DRAWING first
	 * and its own state last, and updateDisplay has no case for STATE_DRAWING, so a half-drawn
	 * screen is never ticked or repainted as an animation frame.
	 */
	public static final int STATE_HOME = STATE_DRAWING+1;
	public static final int STATE_BATH = STATE_HOME+1;
	public static final int STATE_DOCTOR = STATE_BATH+1;
	public static final int STATE_PLAY = STATE_DOCTOR+1;
	public static final int STATE_EAT = STATE_PLAY+1;
	public static final int STATE_CHOOSE = STATE_EAT+1;
	public static final int STATE_HEAVEN = STATE_CHOOSE+1;
	public static final int STATE_DEAD = STATE_HEAVEN+1;
	public static final int STATE_STATUS = STATE_DEAD+1;

	//Animations to select from
	public static final int ANIM_NONE = 0;
	/**
	 * These values are held in animMode on most screens, but animMode is not limited to them:
	 * initBath uses 4 for splashing, and initDoctor stores a pixel shift (0, 1 or 30) in it.
	 */
	public static final int ANIM_BOUNCE = ANIM_NONE+1;
	public static final int ANIM_SWAY = ANIM_BOUNCE+1;
	public static final int ANIM_HOP = ANIM_SWAY+1;

	private final int layoutValue01 = 20;
	private final int layoutValue02 = 20;
	private final int layoutValue03 = 24;
	private final int layoutValue04 = 30;
	private final int layoutValue05 = 35;
	private final int layoutValue06 = 43;
	private final int layoutValue07 = 29;
	private final int layoutValue08 = 34;
	private final int layoutValue09 = 28;
	private final int layoutValue10 = 31;
	private final int layoutValue11 = 27;
	private final int layoutValue12 = 32;
	private final int layoutValue13 = 40;
	private final int layoutValue14 = 39;
	private final int layoutValue15 = 20;
	private final int layoutValue16 = 20;
	private final int layoutValue17 = 25;
	private final int layoutValue18 = 16;
	private final int layoutValue19 = 37;
	private final int layoutValue20 = 39;
	private final int layoutValue21 = 47;
	private final int layoutValue22 = 33;
	private final int layoutValue23 = 27;
	private final int layoutValue24 = 25;
	private final int layoutValue25 = 27;
	private final int layoutValue26 = 23;
	private final int layoutValue27 = 52;
	private final int layoutValue28 = 39;
	private final int layoutValue29 = 45;
	private final int layoutValue30 = 46;
	private final int layoutValue31 = 25;
	private final int layoutValue32 = 22;
	private final int layoutValue33 = 23;
	private final int layoutValue34 = 77;
	private final int layoutValue35 = 24;
	private final int layoutValue36 = 35;
	private final int layoutValue37 = 68;
	private final int layoutValue38 = 16;
	private final int layoutValue39 = 20;
	private final int layoutValue40 = 47;
	private final int layoutValue41 = 37;
	private final int layoutValue42 = 34;
	private final int layoutValue43 = 40;
	private final int layoutValue44 = 27;
	private final int layoutValue45 = 38;
	private final int layoutValue46 = 32;
	private final int layoutValue47 = 32;
	private final int layoutValue48 = 40;
	private final int layoutValue49 = 30;
	private final int layoutValue50 = 34;
	private final int layoutValue51 = 43;
	private final int layoutValue52 = 20;
	private final int layoutValue53 = 37;
	private final int layoutValue54 = 18;
	private final int layoutValue55 = 7;
	private final int layoutValue56 = 8;
	private final int layoutValue57 = 30;
	private final int layoutValue58 = 42;
	private final int layoutValue59 = 31;
	private final int layoutValue60 = 33;
	private final int layoutValue61 = 28;
	private final int layoutValue62 = 43;
	private final int layoutValue63 = 32;
	private final int layoutValue64 = 41;
	private final int layoutValue65 = 35;
	private final int layoutValue66 = 41;
	private final int layoutValue67 = 33;
	private final int layoutValue68 = 43;
	private final int layoutValue69 = 31;
	private final int layoutValue70 = 39;
	private final int layoutValue71 = 30;
	private final int layoutValue72 = 36;
	private final int layoutValue73 = 32;
	private final int layoutValue74 = 28;
	private final int layoutValue75 = 32;
	private final int layoutValue76 = 42;
	private final int layoutValue77 = 53;
	private final int layoutValue78 = 19;
	private final int layoutValue79 = 33;
	private final int layoutValue80 = 24;
	private final int layoutValue81 = 41;
	private final int layoutValue82 = 57;
	private final int layoutValue83 = 60;
	private final int layoutValue84 = 27;
	private final int layoutValue85 = 29;

	public static final int VALUE_0 = 0;
	/**
	 * selectedItem values for the home icons run from ITEM_DOCTOR (1) to ICON_COUNT (5);
	 * onSelectAction maps 1 to doctor, 2 to eat, 3 to play, 4 to bath and any other value to
	 * status.
	 */
	public static final int ITEM_DOCTOR = 1;
	public static final int ITEM_EAT = 2;
	public static final int ITEM_WRAP = 6;
	public static final int VALUE_7 = 7;
	public static final int VALUE_8 = 8;
	public static final int VALUE_9 = 9;
	public static final int VALUE_10 = 10;
	public static final int VALUE_12 = 12;
	/**
	 * Size of intValues; slot 0 always holds the reply's result code, which checkError reads, so
	 * data values start at index 1.
	 */
	public static final int INT_CAPACITY = 250;			//Total Capacity of Global Arrays
	public static final int STRING_CAPACITY = 50;			//
	/**
	 * Also the highest selectedItem, so moveSelection wraps the selection within 1..ICON_COUNT and
	 * drawHome draws this many icon slots.
	 */
	public static final int ICON_COUNT = 5;		//Number of Status Icons

	/**
	 * "?" stands for no login entered; syncStats and drawChoose both compare userId against "?".
	 */
	public String userId = "?";
	public String password = "";
	public String lastMessage = "";
	public String statusText = "";
	public String pendingText = "";

	private jallaNor game;
	private GameCanvas canvas;
	private int screenWidth;
	private int screenHeight;
	/**
	 * The canvas buffer graphics: every draw method paints here, and nothing reaches the screen
	 * until canvas.repaint is called from updateDisplay or resetScreen's transition.
	 */
	private Graphics graphics;
	/**
	 * Set by each draw method and cleared by updateDisplay, so a repaint happens only after a
	 * frame was actually redrawn.
	 */
	private boolean needsRepaint = false;
	/**
	 * True from the start of a screen change until updateDisplay sees the canvas transition
	 * finish; while it is true commandAction and keyPressed ignore all input.
	 */
	private boolean busy = false;
	/**
	 * Lock flag taken through acquireLock and cleared directly by its holder; it keeps a command
	 * handler and updateDisplay from drawing into the buffer at the same time.
	 */
	private boolean locked = false;
	private int resultCode;
	public String resultText = "";
	private boolean running = false;

	/**
	 * Filled together with intCount and stringCount by the reply handling; only the first intCount
	 * and stringCount entries are meaningful.
	 */
	public int[] intValues = new int[INT_CAPACITY]; //Input from the response
	public String[] stringValues = new String[STRING_CAPACITY]; //Input from the response
	public Image[] moodImages = new Image[ICON_COUNT];
	public int intCount;
	public int stringCount;
	public int extraCount;
	
	private int screenState = STATE_DRAWING;
	/**
	 * Direction of the last select transition; onSelectAction starts its transition with the
	 * negated values, and onBackAction reuses the stored values for the return to home.
	 */
	private int scrollX = 0;
	private int scrollY = 0;
	private Image background;
	private Image clouds;
	private Image objectImage;
	private Image iconsImage;
	private Image monkeyImage;
	
	//Variables for animation sequences
	private int originY;
	private int originX;
	private int petHalfWidth;
	private int petFrameHeight;
	/**
	 * tickAnimation redraws only when timerCounter passes timerDivisor, so a divisor of 0 redraws
	 * on every tick, 1 on every second tick and 2 on every third.
	 */
	private int timerCounter;
	private int timerDivisor;
	/**
	 * Counts 0 to 3 on the home screen; while it is 2 or 3 low-stat icons are hidden, which makes
	 * them blink.
	 */
	private int cloudFrame;
	/**
	 * Position of the floating figure on the death screens, moved by a random walk in
	 * tickAnimation.
	 */
	private int floaterX;
	private int floaterY;
	/**
	 * petX and petY with petWidth and petHeight give the clip rectangle for the pet. spriteOffsetX
	 * and spriteOffsetY locate the pose inside the sprite sheet, and animFrame steps along the
	 * sheet by whole petWidth (or petHeight on the doctor screen).
	 */
	private int petX;
	private int petY;
	private int spriteOffsetX;
	private int spriteOffsetY;
	private int petWidth;
	private int petHeight;
	private int animMode;
	private int animFrame;
	private int ballX;
	private int ballY;
	private int ballOffsetX;
	/**
	 * On the night home screen offsetX is the ball's bob and offsetStep its direction; on the bath
	 * screen the two fields are the pet's horizontal and vertical drift.
	 */
	private int offsetX;
	private int offsetStep;

	/**
	 * Set by checkTimeOfDay, but forced true by initDeath and false by initGoodbye; it picks the
	 * images, the backdrop colour and the home poses.
	 */
	private boolean isDay;
	private int selectedItem = ITEM_DOCTOR;
	/**
	 * Records that drawChoose removed the select command for an unavailable pet, so drawChoose
	 * adds the command back only after it removed it.
	 */
	private boolean pendingChoice;


	/**
	 * Takes the screen size and buffer graphics from game.canvas once, so the canvas must already
	 * exist on game; the thread is started last, after all fields are set.
	 */
	public PetScreen(jallaNor game) {
		
		this.game = game;
		this.canvas = this.game.canvas;
		this.screenWidth = canvas.screenWidth;
		this.screenHeight = canvas.screenHeight;
		
		graphics = this.canvas.bufferGraphics;

		//The thread idles until the running flag is set.
		this.start();
		
	} //Constructor
	
	
	/**
	 * Opens the pet screen. It clears the reply counts and the result and resets the canvas
	 * highlight, scroll and default content size before choosing which screen to build. It then
	 * drops the menu and score objects and starts the entry transition with busy set, so input
	 * waits for updateDisplay to finish the transition.
	 */
	public void resetScreen() {
		
		intCount = 0;
		stringCount = 0;
		resultCode = 0;
		canvas.setHighlight(-1, -1);
		canvas.scrollOffset = 0;
		resultText = "";
		screenState = STATE_HOME;
		canvas.setContentSize(176, 220);
		
		locked = false;

		// A pet already marked dead on entry means its death was shown before, so the player goes
		// straight to choosing a new pet.
		if (game.petDead) {
			initChoose();
			drawChoose(true);
		}
		else {
			// updateStats ages the pet by the hours passed since the last visit and may set
			// petDead, so the test is made again below.
			updateStats();
			// Health at or below zero means death by neglect. Any other death here comes from
			// maybeGetSick and leads to the "died happy of old age" screen.
			if (game.petDead && game.stats[0]<=0) {
				initGoodbye();
				drawNeglectDeath();
			}
			else if (game.petDead) {
				initDeath();
				drawDeath();
			}
			else {
				initHome();
				drawHome();
			}
		}

		canvas.mode = 2;
		// Clearing these references before System.gc lets the menu and score objects be reclaimed
		// while the pet screen is shown.
		game.menuScreen = null;
		game.scoreThread = null;
		game.scoreClient = null;
		System.gc();
		busy = true;
		canvas.startTransition(-1, 0);
		
	} //resetScreen
		
						
	/**
	 * Loops forever and only sleeps: 5 seconds at a time while running is false, 1 second while it
	 * is true.
	 */
	public void run() {
		
		while (true) {
			if (!running) {
				sleepMillis(5000);
			}
			else {
				sleepMillis(1000);
			}
		} //never ending loop

	} //run

	
	/**
	 * An interrupted sleep is swallowed, so callers such as acquireLock and run just continue.
	 */
	private void sleepMillis(int millis) {
		try {
			Thread.sleep(millis);
		}
		catch (Exception e) {
		}
	} //sleepMillis


	/**
	 * Copies the server reply from sharing statistics into game. Each field is taken only if the
	 * reply is long enough, so a short reply leaves the rest unchanged. Both counts are cleared
	 * afterwards so the next reply starts empty. On error checkError sets resultCode and
	 * resultText through setStatusMessage.
	 */
	public int syncStats() {

		int stringIndex = 0;
		// Ints start at index 1 because index 0 holds the result code checked by checkError. The
		// fields are read in a fixed order, so a reply with intCount 3 sets petCount from [1] and
		// sickDeaths from [2] and leaves the rest unchanged.
		int intIndex = 1;

		// checkError returns intValues[0]; zero means the server reported success.
		if (checkError("Error sharing statistics")==0) {
			// Any userId other than "?" marks the login as verified.
			if (userId.compareTo("?")!=0)
				game.loginVerified = true;
			if (stringCount>stringIndex) {
				game.shareReplyFirst = stringValues[stringIndex++];
			}
			if (stringCount>stringIndex) {
				game.shareReplySecond = stringValues[stringIndex++];
			}
			if (stringCount>stringIndex) {
				game.shareReplyThird = stringValues[stringIndex++];
			}
			if (stringCount>stringIndex) {
				game.oldestPetName = stringValues[stringIndex++];
			}
			if (intCount>intIndex) {
				game.petCount = intValues[intIndex++];
			}
			if (intCount>intIndex) {
				game.sickDeaths = intValues[intIndex++];
			}
			if (intCount>intIndex) {
				game.neglectDeaths = intValues[intIndex++];
			}
			if (intCount>intIndex) {
				game.maxAge = intValues[intIndex++];
			}
			if (intCount>intIndex) {
				game.minAge = intValues[intIndex++];
			}
			if (intCount>intIndex) {
				game.totalAge = intValues[intIndex++];
			}
			// Saved only on success; on error nothing in game is changed.
			game.saveData();
		} //if no error found
		intCount = 0;
		stringCount = 0;
		// 0 on success, otherwise the error code that checkError passed to setStatusMessage.
		return resultCode;

	} //syncStats


	private void saveState() {
		game.saveData();
	}

	
	/**
	 * Leaves the pet screen for the main menu. It stops the thread's running flag and sound and
	 * removes the four commands this screen may have added. It saves before releasing images, then
	 * builds the menu screen and a score client and starts the client on its own thread before
	 * showing the main menu.
	 */
	private void startNewSession() {
		running = false;
		game.stopSound();
		canvas.removeCommand(canvas.menuCommand);
		canvas.removeCommand(canvas.okCommand);
		canvas.removeCommand(canvas.exitCommand);
		canvas.removeCommand(canvas.selectCommand);
		saveState();
		releaseImages();
		game.menuScreen = new MenuScreen(game);
		game.scoreClient = new ScoreClient(game);
		game.scoreThread = new Thread(game.scoreClient);
		game.scoreThread.start();
		game.menuScreen.show(false);
		game.menuScreen.showMainMenu(true);
	}
		
	
	/**
	 * On the choose screen any move toggles petType between 0 and 1, whatever the sign of delta.
	 * On home it steps selectedItem with wrap-around: from 1 a step of -1 gives 5, and from 5 a
	 * step of +1 gives 1. Other screens ignore it.
	 */
	private void moveSelection(int delta) {
		if (screenState==STATE_CHOOSE) {
			game.petType = (game.petType+1) % 2;
			drawChoose(true);
		}
		else if (screenState==STATE_HOME) {
			selectedItem += delta;
			if (selectedItem<ITEM_DOCTOR) {
				selectedItem = ICON_COUNT;
			}
			else if (selectedItem>ICON_COUNT) {
				selectedItem = ITEM_DOCTOR;
			}
			// drawHome sets needsRepaint, so the updateDisplay call right after shows the new
			// highlight at once instead of waiting for the next tick.
			drawHome();
			updateDisplay();
		}
	} //moveSelection

	
	private void onMenuAction() {
		resultText = "";
		startNewSession();
	} //onMenuAction


	/**
	 * Builds the screen for the current selection while holding the lock, so updateDisplay cannot
	 * tick the old screen into the buffer midway. The old images are released before the new ones
	 * load, and busy is set before the lock is released so input stays blocked until the
	 * transition ends.
	 */
	private void onSelectAction() {
		//Select Tool
		canvas.removeCommand(canvas.menuCommand);
		canvas.removeCommand(canvas.selectCommand);
		game.stopSound();
		acquireLock();
		releaseImages();
		// Selecting on the choose screen starts a new pet with resetTimers and goes home; the init
		// methods of the care screens change the stats and save them before drawing.
		if (screenState==STATE_CHOOSE) {
			resetTimers();
			initHome();
			drawHome();
			scrollX = -1;
			scrollY = 0;
		}
		else if (selectedItem==ITEM_DOCTOR) {
			initDoctor();
			drawDoctor();
			scrollX = 1;
			scrollY = 0;
		}
		else if (selectedItem==ITEM_EAT) {
			initEat();
			drawEat();
			scrollX = 0;
			scrollY = -1;
		}
		else if (selectedItem==3) {
			initPlay();
			drawPlay();
			scrollX = 0;
			scrollY = 1;
		}
		else if (selectedItem==4) {
			initBath();
			drawBath();
			scrollX = -1;
			scrollY = 0;
		}
		else {
			initStatus();
			drawStatus();
			scrollX = 1;
			scrollY = 1;
		}
		busy = true;
		// The transition runs opposite to the stored scroll values; the pairs are 1,0 for doctor,
		// 0,-1 for eat, 0,1 for play, -1,0 for bath and for home after choosing, and 1,1 for
		// status.
		canvas.startTransition(-scrollX, -scrollY);
		locked = false;
	} //onSelectAction


	/**
	 * Returns from a care screen to home. It uses the same lock, release and busy order as
	 * onSelectAction, and the scroll direction kept from the select that opened this screen.
	 */
	private void onBackAction() {
		//Cancel
		game.stopSound();
		canvas.removeCommand(canvas.backCommand);
		acquireLock();
		releaseImages();
		initHome();
		drawHome();
		busy = true;
		canvas.startTransition(-scrollX, -scrollY);
		locked = false;
	} //onBackAction


	/**
	 * Ignores every command while busy; keyPressed also calls this with a null Displayable, which
	 * is never read.
	 */
	public void commandAction(Command c, Displayable d) {
		if (!busy) {
			if (c==canvas.menuCommand) {
				onMenuAction();
			}
			else if (c==canvas.backCommand) {
				onBackAction();
		 	}
			else if (c==canvas.selectCommand) {
				onSelectAction();
		 	}
		} //if we're not busy
	}

	
	/**
	 * Number keys are checked before game actions: 6 and 8 move forward, 2 and 4 move back. FIRE
	 * runs the command the screen offers: select on home and on choose (not on the locked ape),
	 * menu on the heaven and dead screens, and back everywhere else.
	 */
	public void keyPressed(int keyCode, int gameAction) {
		if (!busy) {
			if (keyCode==Canvas.KEY_NUM6 || keyCode==Canvas.KEY_NUM8) {
				moveSelection(1);
			}
			else if (keyCode==Canvas.KEY_NUM2 || keyCode==Canvas.KEY_NUM4) {
				moveSelection(-1);
			}
			else {
				switch (gameAction) {
					case Canvas.UP:
					case Canvas.LEFT:
						moveSelection(-1);
						break;
					case Canvas.RIGHT:
					case Canvas.DOWN:
						moveSelection(1);
						break;
					case Canvas.FIRE:
						if (screenState==STATE_HOME || screenState==STATE_CHOOSE) {
							// On the choose screen the second pet (petType 1) can be taken only
							// once the login is verified, matching drawChoose, which removes the
							// select command in that case.
							if (screenState==STATE_HOME || game.petType!=1 || game.loginVerified) {
								commandAction(canvas.selectCommand, null);
							}
						}
						else if (screenState==STATE_HEAVEN || screenState==STATE_DEAD) {
							commandAction(canvas.menuCommand, null);
						}
						else {
							commandAction(canvas.backCommand, null);
						}
						break;
				}
			}
		} 
	} //keyPressed


	/**
	 * Plays the sound named after the current screen; home picks "day" or "night" from isDay. A
	 * state with no case leaves the name empty and plays nothing. updateDisplay calls it once a
	 * transition has finished.
	 */
	public void announceState() {

		String stateName = "";

		switch (screenState) {
			case STATE_HOME:
				if (isDay) {
					stateName = "day";
				}
				else {
					stateName = "night";
				}
				break;
			case STATE_CHOOSE:
				stateName = "choose";
				break;
			case STATE_BATH:
				stateName = "bath";
				break;
			case STATE_DOCTOR:
				stateName = "doctor";
				break;
			case STATE_PLAY:
				stateName = "play";
				break;
			case STATE_EAT:
				stateName = "eat";
				break;
			case STATE_DEAD:
				stateName = "dead";
				break;
			case STATE_HEAVEN:
				stateName = "heaven";
				break;
			case STATE_STATUS:
				stateName = "status";
				break;
		} //select screen state
		if (stateName!="") {
		 	game.playSound(stateName, -1, -1L, true);
		}
	} //announceState
	
	
	/**
	 * Each call has two phases. While busy it repaints every time to drive the canvas transition.
	 * On the first call that finds the transition over, it clears busy, adds the commands the
	 * screen offers and plays its sound. When not busy it advances the animation and repaints only
	 * if a frame was redrawn. If the lock cannot be had within half a second the call does
	 * nothing.
	 */
	public void updateDisplay() {

		if (acquireLock()) {
			if (busy) {
				canvas.repaint();
				canvas.serviceRepaints();
				if (!canvas.transitioning) {
					busy = false;
					// Home and choose get menu and select, the two death screens only menu, and
					// every care screen only back; keyPressed maps FIRE onto the same split.
					if (screenState==STATE_HOME || screenState==STATE_CHOOSE) {
						canvas.addCommand(canvas.menuCommand);
						canvas.addCommand(canvas.selectCommand);
					}
					else if (screenState==STATE_HEAVEN || screenState==STATE_DEAD) {
						canvas.addCommand(canvas.menuCommand);
					}
					else {
						canvas.addCommand(canvas.backCommand);
					}
					announceState();
				} //if the transition was just finished
			} //if screen is busy
			else {
				switch (screenState) {
					case STATE_HOME:
					case STATE_BATH:
					case STATE_DOCTOR:
					case STATE_PLAY:
					case STATE_EAT:
					case STATE_CHOOSE:
					case STATE_HEAVEN:
					case STATE_DEAD:
					case STATE_STATUS:
						tickAnimation();
						if (needsRepaint) {
							needsRepaint = false;
			 				canvas.repaint();
			 				canvas.serviceRepaints();
						} //if we need some animation
						break;	
				}
			} //if screen is not busy
			locked = false;
		} //acquire lock
	} //updateDisplay


	/**
	 * Stores the outcome of a server reply; removing select keeps the player from acting while the
	 * message applies.
	 */
	public void setStatusMessage(int resultCode, String resultText) {
		this.resultCode = resultCode;
		this.resultText = resultText;
		canvas.removeCommand(canvas.selectCommand);
	} //setStatusMessage
	
	
	/**
	 * Counts calls and redraws only when timerCounter exceeds timerDivisor. With a divisor of 1
	 * the counter goes 1, 2, then resets and redraws, so every second call draws. Each case then
	 * adjusts its state before calling the screen's draw method.
	 */
	private void tickAnimation() {
		timerCounter++;
		if (timerCounter>timerDivisor) {
			timerCounter = 0;
			switch(screenState) {
				case STATE_HOME:
					// cloudFrame cycles 0, 1, 2, 3, and drawHome hides low-stat icons for the last
					// two, so they blink on a four-redraw cycle.
					cloudFrame = (cloudFrame+1)%4;
					drawHome();
					break;
				case STATE_BATH:
					drawBath();
					break;
				case STATE_DOCTOR:
					drawDoctor();
					break;
				case STATE_PLAY:
					//Now and then start a swing at one of the two balls
					if (animMode==ANIM_NONE && animFrame==0) {
						// Each check passes about one time in ten, and the second is tried only
						// when the first fails. animFrame 1 starts the swing sequence that
						// drawPlay runs to frame 7 and then resets to 0.
						if (Math.abs(jallaNor.random.nextInt())%10==1) {
							petX = originX+31;
							petY = originY+48;
							spriteOffsetX = 80;
							spriteOffsetY = 0;
							petWidth = 20;
							petHeight = 20;
							animFrame = 1;
							//Ball
							ballOffsetX = 80;
							ballX = originX+28;
							ballY = originY+57;
						}
						else if (Math.abs(jallaNor.random.nextInt())%10==1) {
							petX = originX+89;
							petY = originY+53;
							spriteOffsetX = 100;
							spriteOffsetY = 0;
							petWidth = 20;
							petHeight = 20;
							animFrame = 1;
							//Ball
							ballOffsetX = 105;
							ballX = originX+89;
							ballY = originY+66;
						}
					} //if we started up
					drawPlay();
					break;
				case STATE_EAT:
					drawEat();
					break;
				case STATE_CHOOSE:
					drawChoose(false);
					break;
				case STATE_HEAVEN:
					// nextInt() % 2 is -1, 0 or 1, so the floater drifts at most one pixel per
					// axis on each redraw, with no bound on how far it wanders.
					floaterX += jallaNor.random.nextInt()%2;
					floaterY += jallaNor.random.nextInt()%2;
					drawDeath();
					break;
				case STATE_DEAD:
					floaterX += jallaNor.random.nextInt()%2;
					floaterY += jallaNor.random.nextInt()%2;
					drawNeglectDeath();
					break;
			}
		} //if enough time has passed to draw an animation frame
	} //tickAnimation


	/**
	 * With highMemory set, the images stay loaded across screens; System.gc runs either way.
	 */
	private void releaseImages() {
		
		if (!game.highMemory) {
			background = null;
			clouds = null;
			objectImage = null;
			iconsImage = null;
			monkeyImage = null;
			canvas.releaseImages();
		}
		System.gc();
	}

	
	//Check to see if the server returned an error. If no integer came back, assume
	//a disconnect. On an error, make sure there is a message to show.
	private int checkError(String failureMessage) {
		if (intCount==0) {
			// With no ints in the reply the code -19 is used as the result, so the message becomes
			// "<failureMessage> (-19).  Try again later."
			intValues[0] = -19;
		} //If no ints were returned
		if (intValues[0]!=0) {
			// A reply that carries its own non-empty message keeps it; otherwise the generated
			// message replaces stringValues[0].
			if (stringCount==0 || stringValues[0].length()==0) {
				stringValues[0] = failureMessage+" ("+intValues[0]+").  Try again later.";
			}
			setStatusMessage(intValues[0], stringValues[0]);
		} //if we see an error
		else { //if there is a valid integer back
			resultCode = 0;
		} //If we connected okay
		return intValues[0];

	} //checkError


	/**
	 * Polls the flag up to 50 times, 10 ms apart, so it waits about half a second at most. It
	 * returns true only if it took the lock, and the caller must then clear locked itself; on
	 * false the lock is still held by someone else.
	 */
	private boolean acquireLock() {
		int attempts = 50;
		boolean acquired = false;
		while (locked && attempts>0) {
			attempts--;
			sleepMillis(10);
		} //Wait up to a half second to avoid conflicts
		if (!locked) {
			locked = true;
			acquired = true;
		} //if no one else is holding on to the lock
		return acquired;
	} //acquireLock
	
	
	/**
	 * Starts a fresh pet: alive, born now, all four stats at 100 with their care times set to the
	 * birth time, age 0 and one more pet counted, then saved.
	 */
	private void resetTimers() {
		game.petDead = false;
		game.birthTime = System.currentTimeMillis();
		for (int counter=0; counter<4; counter++) {
			game.stats[counter] = 100;
			game.lastCare[counter] = game.birthTime;
		} //for each stat
		game.age = 0;
		game.petCount++;
		game.saveData();
	} //resetTimers


	/**
	 * Ages the pet by the whole hours since its birth and each care time. Stat indexes are 0
	 * health, 1 food, 2 rest/play and 3 cleanliness, as the comments below mark. Each care time
	 * moves forward only by the hours it consumed, so leftover minutes count toward the next call.
	 * Food last given 5h30m ago costs 20 points and moves lastCare[1] ahead 5 hours, leaving 30
	 * minutes pending.
	 */
	private void updateStats() {

		//Calculate difference between the care times and right now.
		long previousAge = game.age;
		long now = System.currentTimeMillis();
		final long MILLI_PER_HOUR = 3600000;
		long ageHours = (now-game.birthTime)/MILLI_PER_HOUR;
		long cleanHours = (now-game.lastCare[3])/MILLI_PER_HOUR;
		long healHours = (now-game.lastCare[0])/MILLI_PER_HOUR;
		long foodHours = (now-game.lastCare[1])/MILLI_PER_HOUR;
		long restHours = (now-game.lastCare[2])/MILLI_PER_HOUR;
		//Calculate the age of the pet.
		game.age = ageHours/24;
		// maxAge is updated before the clamp below, so a clock set back can leave a negative age
		// here; the clamp then holds age within 0..100.
		if (game.age>game.maxAge) {
			game.maxAge = (int)game.age;
			game.oldestPetName = game.petName;
		}
		if (game.age<0) {
			game.age = 0;
		}
		else if (game.age>100) {
			game.age = 100;
		}
		if (cleanHours>0) {
			//last clean
			game.lastCare[3] += cleanHours*MILLI_PER_HOUR;
			//cleanliness
			game.stats[3] -= 2*(int)cleanHours;
			//check to see if health drops due to dirt
			if (game.stats[3]<0) {
				// Once cleanliness is below zero, health loses one point per two hours since the
				// last bath, on top of the cleanliness loss.
				game.stats[0] -= cleanHours/2;
			}
		} //if hours passed since the last bath
		if (healHours>0) {
			// Health drops one point per two whole hours, and lastCare[0] moves only by those
			// pairs; after 5 hours, 2 points are lost, the time moves 4 hours and 1 hour carries
			// over.
			int careCount = (int)healHours/2;
			//last heal
			game.lastCare[0] += 2*careCount*MILLI_PER_HOUR;
			//health
			game.stats[0] -= careCount;
		} //if hours passed since the last doctor visit
		if (foodHours>0) {
			//last food
			game.lastCare[1] += foodHours*MILLI_PER_HOUR;
			//hunger
			game.stats[1] -= 4*(int)foodHours;
			//check to see if health drops due to hunger
			if (game.stats[1]<0) {
				game.stats[0] -= foodHours;
			}
		} //if hours passed since the last meal
		if (restHours>0) {
			//last play/rest
			game.lastCare[2] += restHours*MILLI_PER_HOUR;
			//rest/play
			game.stats[2] -= 3*(int)restHours;
			//check to see if health drops due to tiredness
			if (game.stats[2]<0) {
				game.stats[0] -= restHours/4;
			}
		} //if hours passed since the last play
		// Stats are not clamped here, so they can go negative; drawStatus floors the bar width at
		// 0.
		if (game.stats[0]<=0) {
			game.petDead = true;
			game.neglectDeaths++;
		}
		else if (game.age!=previousAge) {
			maybeGetSick();
		}
		if (game.petDead) {
			game.totalAge = (int)(game.totalAge+game.age);
			// A minAge of 0 counts as unset, so the first death always records its age.
			if (game.age<game.minAge || game.minAge==0) {
				game.minAge = (int)game.age;
			}
		}
	} //updateStats()

	
	/**
	 * From day 18 onward each roll kills the pet with about a one in ten chance and counts a sick
	 * death.
	 */
	private void maybeGetSick() {
		if (game.age>17 && Math.abs(jallaNor.random.nextInt())%10==0) {
			game.petDead = true;
			game.sickDeaths++;
		}
	} //maybeGetSick


	/**
	 * Returns 1 or 0 so drawHome can add it to the icon row: row 5 is the normal backing and row 6
	 * the highlighted one.
	 */
	private int isSelected(int item) {
		int selected = 0;
		if (selectedItem==item) {
			selected = 1;
		}
		return selected;
	} //isSelected
	
	
	/**
	 * Returns null when loading fails, after printing the trace; the draw methods test for null
	 * before drawing.
	 */
	private Image loadImage(String imageName) {
		
		Image returnImage = null;
		try {
			returnImage = Image.createImage(imageName);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return returnImage;
	} //loadImage


	/**
	 * Picks one of two daytime poses at random for the pet type and for ages over 10; nextInt() %
	 * 2 == 0 holds about half the time. Bounce is the default, and only the monkey's first poses
	 * switch to sway. All positions are offsets from the centred 128 pixel area, so on a 176 wide
	 * screen the elder monkey's sway pose sits at x 24 + 45 = 69.
	 */
	private void layoutDay() {
		timerDivisor = 1;
		animMode = ANIM_BOUNCE;
		if (game.petType==0) {
			if (game.age>10) {
				if (jallaNor.random.nextInt() % 2 == 0) {
					animMode = ANIM_SWAY;
					petX = (screenWidth-128)/2+45;
					petY = (screenHeight-128)/2+69;
					spriteOffsetX = 0;
					spriteOffsetY = 0;
					petWidth = 30;
					petHeight = 42;
				}
				else {
					petX = (screenWidth-128)/2+34;
					petY = (screenHeight-128)/2+62;
					spriteOffsetX = 60;
					spriteOffsetY = 0;
					petWidth = 31;
					petHeight = 33;
				}
			} //if elder monkey
			else {
				if (jallaNor.random.nextInt() % 2 == 0) {
					animMode = ANIM_SWAY;
					petX = (screenWidth-128)/2+44;
					petY = (screenHeight-128)/2+65;
					spriteOffsetX = 122;
					spriteOffsetY = 0;
					petWidth = 28;
					petHeight = 43;
				}
				else {
					petX = (screenWidth-128)/2+47;
					petY = (screenHeight-128)/2+76;
					spriteOffsetX = 178;
					spriteOffsetY = 0;
					petWidth = 32;
					petHeight = 41;
				}
			} //if younger monkey
		}
		else {
			if (game.age>10) {
				if (jallaNor.random.nextInt() % 2 == 0) {
					petX = (screenWidth-128)/2+93;
					petY = (screenHeight-128)/2+64;
					spriteOffsetX = 136;
					spriteOffsetY = 0;
					petWidth = 31;
					petHeight = 39;
				}
				else {
					petX = (screenWidth-128)/2+20;
					petY = (screenHeight-128)/2+87;
					spriteOffsetX = 198;
					spriteOffsetY = 0;
					petWidth = 30;
					petHeight = 36;
				}
			} //if older ape
			else {
				if (jallaNor.random.nextInt() % 2 == 0) {
					petX = (screenWidth-128)/2+44;
					petY = (screenHeight-128)/2+66;
					spriteOffsetX = 0;
					spriteOffsetY = 0;
					petWidth = 35;
					petHeight = 41;
				}
				else {
					petX = (screenWidth-128)/2+13;
					petY = (screenHeight-128)/2+51;
					spriteOffsetX = 70;
					spriteOffsetY = 0;
					petWidth = 33;
					petHeight = 43;
				}
			} //if younger ape
		}
	} //layoutDay


	/**
	 * Night poses also place the ball next to the pet and reset its bob. The monkey branch tests
	 * age < 10 and the ape branch age > 10, so at exactly 10 the monkey takes the older poses and
	 * the ape the younger ones. animMode stays ANIM_NONE from initHome, so drawHome does not
	 * change frames at night.
	 */
	private void layoutNight() {
		timerDivisor = 2;
		offsetX = 0;
		offsetStep = 1;
		if (game.petType==0) {
			if (game.age<10) {
				if (jallaNor.random.nextInt() % 2 == 0) {
					petX = (screenWidth-128)/2+48;
					petY = (screenHeight-128)/2+56;
					spriteOffsetX = 20;
					spriteOffsetY = 0;
					petWidth = 37;
					petHeight = 34;
					//Ball
					ballX = petX+34;
					ballY = petY-8;
				}
				else {
					petX = (screenWidth-128)/2+97;
					petY = (screenHeight-128)/2+70;
					spriteOffsetX = 38;
					spriteOffsetY = 34;
					petWidth = 32;
					petHeight = 40;
					//Ball
					ballX = petX+18;
					ballY = petY-12;
				}
			} //if baby monkey
			else {
				if (jallaNor.random.nextInt() % 2 == 0) {
					petX = (screenWidth-128)/2+58;
					petY = (screenHeight-128)/2+15;
					spriteOffsetX = 0;
					spriteOffsetY = 0;
					petWidth = 20;
					petHeight = 47;
					//Ball
					ballX = petX+23;
					ballY = petY+30;
				}
				else {
					petX = (screenWidth-128)/2+15;
					petY = (screenHeight-128)/2+81;
					spriteOffsetX = 0;
					spriteOffsetY = 79;
					petWidth = 43;
					petHeight = 20;
					//Ball
					ballX = petX+17;
					ballY = petY-8;
				}
			} //if older monkey
		}
		else {
			if (game.age>10) {
				if (jallaNor.random.nextInt() % 2 == 0) {
					petX = (screenWidth-128)/2+74;
					petY = (screenHeight-128)/2+70;
					spriteOffsetX = 57;
					spriteOffsetY = 0;
					petWidth = 40;
					petHeight = 27;
					//Ball
					ballX = petX+27;
					ballY = petY-10;
				}
				else {
					petX = (screenWidth-128)/2+33;
					petY = (screenHeight-128)/2+88;
					spriteOffsetX = 70;
					spriteOffsetY = 34;
					petWidth = 30;
					petHeight = 34;
					//Ball
					ballX = petX+26;
					ballY = petY-7;
				}
			} //if older ape
			else { //if younger ape
				if (jallaNor.random.nextInt() % 2 == 0) {
					petX = (screenWidth-128)/2+45;
					petY = (screenHeight-128)/2+53;
					spriteOffsetX = 0;
					spriteOffsetY = 47;
					petWidth = 38;
					petHeight = 32;
					//Ball
					ballX = petX+34;
					ballY = petY-10;
				}
				else {
					petX = (screenWidth-128)/2+74;
					petY = (screenHeight-128)/2+82;
					spriteOffsetX = 43;
					spriteOffsetY = 79;
					petWidth = 37;
					petHeight = 18;
					//Ball
					ballX = petX+10;
					ballY = petY-10;
				}
			} //if younger ape
		} //if younger or older
	} //layoutNight

	
	private void initHome() {

		// isDay must be known before loading, because it picks the day pet sheet or the sleeping
		// one.
		checkTimeOfDay();
		timerCounter = 0;
		timerDivisor = 1;
		cloudFrame = 0;
		originX = (screenWidth-128)/2;
		// Only originY is clamped at 0; originX can go negative on screens narrower than 128
		// pixels.
		originY = Math.max((screenHeight-128)/2,0);
		background = loadImage("/home.png");
		iconsImage = loadImage("/icons.png");
		objectImage = loadImage("/homeItems.png");	
		if (isDay) {
			if (game.petType==0) {
				monkeyImage = loadImage("/homeMonkey.png");		
			}
			else {
				monkeyImage = loadImage("/homeApe.png");
			}
		}
		else {
			monkeyImage = loadImage("/sleepingMonkey.png");		
		}
		canvas.setContentSize(background.getWidth(), background.getHeight());
		//Pose
		animFrame = 0;	
		animMode = ANIM_NONE;
		if (isDay) {
			layoutDay();
		}
		else {
			layoutNight();
		}
	} //initHome


	private void drawHome() {

		// Draws the room, the table, the night props with the bobbing ball, the pet and the icon
		// row, then updates the pose for the next redraw.
		screenState = STATE_DRAWING;
		drawBackground();
		//Table
		if (objectImage!=null) {
			graphics.setClip((screenWidth-128)/2+22, (screenHeight-128)/2+98, 77, 24);
			graphics.drawImage(objectImage, (screenWidth-128)/2+22, (screenHeight-128)/2+98-23, Graphics.TOP|Graphics.LEFT);
		}
		if (!isDay && objectImage!=null && monkeyImage!=null) {
			// The night props are four strips cut from homeItems.png, each clipped to its own
			// rectangle with the image shifted so that the wanted part falls inside.
			graphics.setClip((screenWidth-128)/2-4, (screenHeight-128)/2+81, 35, 23);
			graphics.drawImage(objectImage, (screenWidth-128)/2-4, (screenHeight-128)/2+81, Graphics.TOP|Graphics.LEFT);
			graphics.setClip((screenWidth-128)/2-4+35, (screenHeight-128)/2+58, 68, 23);
			graphics.drawImage(objectImage, (screenWidth-128)/2-4, (screenHeight-128)/2+58, Graphics.TOP|Graphics.LEFT);
			graphics.setClip((screenWidth-128)/2-4+35+68, (screenHeight-128)/2+35, 16, 23);
			graphics.drawImage(objectImage, (screenWidth-128)/2-4+35+68-77, (screenHeight-128)/2+35-23, Graphics.TOP|Graphics.LEFT);
			graphics.setClip((screenWidth-128)/2+114, (screenHeight-128)/2+24, 11, 23);
			graphics.drawImage(objectImage, (screenWidth-128)/2+114-77-16, (screenHeight-128)/2+24-23, Graphics.TOP|Graphics.LEFT);
			//Ball
			graphics.setClip(ballX+offsetX, ballY-offsetX, 7, 8);
			graphics.drawImage(monkeyImage, ballX+offsetX-37-43, ballY-offsetX-47-32, Graphics.TOP|Graphics.LEFT);
			// offsetStep flips when offsetX reaches 2 or 0, so the ball moves 0, 1, 2, 1, 0, …
			// pixels along a diagonal.
			offsetX += offsetStep;
			if (offsetX==2 || offsetX==0) {
				offsetStep = -offsetStep;
			}
		}
		//Monkey
		if (monkeyImage!=null) {
			graphics.setClip(petX, petY, petWidth, petHeight);
			// Shifting the sheet left by animFrame * petWidth puts the next frame, stored to the
			// right of the pose, inside the same clip.
			graphics.drawImage(monkeyImage, petX-spriteOffsetX-animFrame*petWidth, petY-spriteOffsetY, Graphics.TOP|Graphics.LEFT);
		}
		if (animMode==ANIM_BOUNCE) {
			animFrame = Math.abs(jallaNor.random.nextInt())%2;
		} //if cycling poses
		else if (animMode==ANIM_SWAY) {
			// Sway holds frame 1 for a single redraw, then stays on frame 0 until nextInt() % 3 ==
			// 0, which is about one redraw in three.
			if (animFrame==1) {
				animFrame = 0;
			}
			else {
				if (jallaNor.random.nextInt()%3==0) {
					animFrame = 1;
				}
			}
		}

		//Status icons, low stats blink
		int statusWidth = 24;
		// Five 24 pixel slots start at originX + 4 + (128 - 120) / 2 = originX + 8, so the row is
		// centred in the 128 pixel area.
		int statusX = originX+statusWidth-20+(128-statusWidth*ICON_COUNT)/2;
		for (int counter=0; counter<ICON_COUNT; counter++) {
			boolean showIcon = true;
			// Only the four stat icons can blink; the fifth slot (status) has no stat and is
			// always shown.
			if (counter<4 && cloudFrame>1 && game.stats[counter]<33) {
				showIcon = false;
			}
			if (iconsImage!=null) {
				graphics.setClip(statusX, originY+2, 20, 20);
				// Each slot gets the backing first (row 5, or row 6 when selected), then the icon
				// from row counter on top.
				graphics.drawImage(iconsImage, statusX, originY+2-(5+isSelected(counter+1))*20, Graphics.TOP|Graphics.LEFT);
				if (showIcon) {
					graphics.drawImage(iconsImage, statusX, originY+2-counter*20, Graphics.TOP|Graphics.LEFT);
				}
			}
			statusX += statusWidth;
		}
		needsRepaint = true;
		screenState = STATE_HOME;
	} //drawHome


	/**
	 * Fills the area of the background image with sky blue by day or black at night, then draws
	 * the image centred on the screen.
	 */
	private void drawBackground() {

		if (isDay) {
			graphics.setColor(164, 207, 255);
		}
		else {
			graphics.setColor(0, 0, 0);
		}
		graphics.setClip((screenWidth-background.getWidth())/2, (screenHeight-background.getHeight())/2, background.getWidth(), background.getHeight());
		graphics.fillRect((screenWidth-background.getWidth())/2, (screenHeight-background.getHeight())/2, background.getWidth(), background.getHeight());
		if (background!=null) {
			graphics.drawImage(background, (screenWidth-background.getWidth())/2, (screenHeight-background.getHeight())/2, Graphics.TOP|Graphics.LEFT);
		}

	} //drawBackground


	/**
	 * Same fill as drawBackground, but over a 220 pixel tall column centred on the screen with the
	 * background aligned to the column's bottom. The cloud strips are drawn only when clouds is
	 * loaded.
	 */
	private void drawWindowBackdrop() {

		if (isDay) {
			graphics.setColor(164, 207, 255);
		}
		else {
			graphics.setColor(0, 0, 0);
		}
		graphics.setClip((screenWidth-background.getWidth())/2, (screenHeight-220)/2, background.getWidth(), 220);
		graphics.fillRect((screenWidth-background.getWidth())/2, (screenHeight-220)/2, background.getWidth(), 220);
		if (clouds!=null && background!=null) {
			graphics.setClip((screenWidth-background.getWidth())/2+background.getWidth()-clouds.getWidth(), (screenHeight-220)/2+220-background.getHeight()-17, background.getWidth(), 29);
			graphics.drawImage(clouds, (screenWidth-background.getWidth())/2+background.getWidth()-clouds.getWidth(), (screenHeight-220)/2+220-background.getHeight()-17, Graphics.TOP|Graphics.LEFT);
			graphics.setClip((screenWidth-background.getWidth())/2, (screenHeight-220)/2+220-background.getHeight()+17, background.getWidth(), 28);
			graphics.drawImage(clouds, (screenWidth-background.getWidth())/2, (screenHeight-220)/2+220-background.getHeight()+17-29, Graphics.TOP|Graphics.LEFT);
		}
		if (background!=null) {
			graphics.setClip((screenWidth-background.getWidth())/2, (screenHeight-220)/2+220-background.getHeight(), background.getWidth(), background.getHeight());
			graphics.drawImage(background, (screenWidth-background.getWidth())/2, (screenHeight-220)/2+220-background.getHeight(), Graphics.TOP|Graphics.LEFT);
		}

	} //drawWindowBackdrop
	
	
	private void initStatus() {

		checkTimeOfDay();
		// On narrow screens the area is kept 2 pixels from the left edge, and on screens under 128
		// pixels tall it is lifted 2 pixels above the top.
		originX = Math.max((screenWidth-128)/2, 2);
		if (screenHeight<128) {
			originY = -2;
		}
		else {
			originY = (screenHeight-128)/2;
		}
		try {
			iconsImage = loadImage("/icons.png");
			background = loadImage("/background.png");
			monkeyImage = loadImage("/statusMonkey.png");
			if (isDay) {
				clouds = loadImage("/clouds.png");
			}
			// Width follows background.png, while the height is the fixed 220 used by
			// drawWindowBackdrop.
			canvas.setContentSize(background.getWidth(), 220);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	} //initStatus
	
	
	private void drawStatus() {

		screenState = STATE_DRAWING;
		if (monkeyImage!=null && iconsImage!=null) {
			drawWindowBackdrop();
			//Monkey
			graphics.setClip((screenWidth-128)/2+68, (screenHeight-128)/2+99-monkeyImage.getHeight(), monkeyImage.getWidth()/2, monkeyImage.getHeight());
			// statusMonkey.png holds one pet per half of its width, and petType shifts the image
			// to show the matching half.
			graphics.drawImage(monkeyImage, (screenWidth-128)/2+68-game.petType*monkeyImage.getWidth()/2, (screenHeight-128)/2+99-monkeyImage.getHeight(), Graphics.TOP|Graphics.LEFT);
			String pageTitle = "Status";
			// "?" means no pet name was given, and the title falls back to "Status".
			if (game.petName.compareTo("?")!=0) {
				pageTitle = game.petName;
			}
			canvas.setFont(5, 0);
			canvas.drawText(pageTitle, 0, originY + 4, screenWidth, canvas.fontHeights[5], 0, 1);
			canvas.drawText("Age: "+game.age, 0, Math.min(originY+128,screenHeight)-2-canvas.fontHeights[5], screenWidth, canvas.fontHeights[5], 0, 1);
			int offsetY = originY + 19;
			int statusVSpace = 22;
			// Only screens shorter than 112 pixels get the tighter layout, starting at y 8 with 20
			// pixel spacing.
			if (screenHeight<128) {
				if (screenHeight<112) {
	 				offsetY = 8;
					statusVSpace = 20;
				}
			}
			for (int counter=0; counter<4; counter++) { //for each monkey stat
				//icon frame and icon
				graphics.setClip(originX+5, offsetY, 20, 20);
				// Row 5 of icons.png (offset 100) is the icon backing, and the icon of stat
				// counter is drawn over it.
				graphics.drawImage(iconsImage, originX+5, offsetY-100, Graphics.TOP|Graphics.LEFT);
				graphics.drawImage(iconsImage, originX+5, offsetY-counter*20, Graphics.TOP|Graphics.LEFT);
				//border
				graphics.setClip(originX+32, offsetY+7, 27, 6);
				graphics.setColor(255,255,255);
				graphics.drawLine(originX+33, offsetY+7, originX+57, offsetY+7);
				graphics.drawLine(originX+33, offsetY+12, originX+57, offsetY+12);
				graphics.drawLine(originX+32, offsetY+8, originX+32, offsetY+11);
				graphics.drawLine(originX+58, offsetY+8, originX+58, offsetY+11);
				//background
				graphics.setColor(128,128,128);
				graphics.fillRect(originX+33, offsetY+8, 25, 4);
				//bar
				if (game.stats[counter]>=33) {
					graphics.setColor(0,255,0);
				}
				else {
	 				graphics.setColor(255,16,16);
				}
				// Width is the stat divided by 4, so 100 fills all 25 pixels and 32 gives 8 pixels
				// in red; negative stats draw nothing.
				graphics.fillRect(originX+33, offsetY+8, Math.max(0,game.stats[counter])/4, 4);
				offsetY += statusVSpace;
			} //for each stat
			needsRepaint = true;
		} //if we've loaded the graphics
		screenState = STATE_STATUS;

	} //drawStatus
	
	
	private void initBath() {

		checkTimeOfDay();
		//Clean
		game.lastCare[3] = System.currentTimeMillis();
		game.stats[3] += 100;
		if (game.stats[3]>100) {
			game.stats[3] = 100;
		}
		game.saveData();
		try {
			objectImage = loadImage("/bath.png");
			background = loadImage("/background.png");
			// By day clouds are loaded, except for the ape when reducedGraphics is set.
			if (isDay &&(!game.reducedGraphics || game.petType==0)) {
				clouds = loadImage("/clouds.png");
			}
			if (game.petType==0) {
				monkeyImage = loadImage("/bathingMonkey1.png");
			}
			else if (game.age>10) {
				monkeyImage = loadImage("/bathingApe2.png");
			}
			else {
				monkeyImage = loadImage("/bathingApe1.png");
			}
			canvas.setContentSize(background.getWidth(), 220);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		originX = (screenWidth-128)/2;
		originY = (screenHeight-128)/2;
		timerCounter = 0;
		timerDivisor = 1;
		//Pose
		animFrame = 0;
		offsetX = 0;
		offsetStep = 0;
		if (game.petType==0) {
			if (game.age>10) {
				timerDivisor = 3;
				animMode = ANIM_BOUNCE;
				petX = originX+88;
				// Keeps the 23 pixel sprite at least 2 pixels above the bottom edge on short
				// screens.
				petY = Math.min(originY+106, screenHeight-23-2);
				spriteOffsetX = 81;
				spriteOffsetY = 0;
				petWidth = 27;
				petHeight = 23;
			}
			else {
				timerDivisor = 2;
				//Splashing: frames 0 to 2 with drifting
				animMode = 4;
				petX = originX+46;
				petY = originY+82;
				spriteOffsetX = 0;
				spriteOffsetY = 0;
				petWidth = 27;
				petHeight = 25;
			}
		}
		else {
			if (game.age>10) {
				animMode = ANIM_HOP;
				petX = originX+64;
				petY = originY+49;
				spriteOffsetX = 0;
				spriteOffsetY = 0;
				petWidth = 45;
				petHeight = 46;
			}
			else {
				animMode = ANIM_SWAY;
				animFrame = 1;
				petX = originX+53;
				petY = originY+68;
				spriteOffsetX = 0;
				spriteOffsetY = 0;
				petWidth = 52;
				petHeight = 39;
			}
		}		
	}
	

	/**
	 * The drift values are subtracted from the pet's position and clip, so the sprite moves while
	 * its sheet offsets stay the same.
	 */
	private void drawBath() {

		screenState = STATE_DRAWING;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(164, 207, 255);
		drawWindowBackdrop();
		//Tub
		if (objectImage!=null) {
			// The tub is drawn in two clipped parts: its top 30 rows at the left, and the rest
			// shifted 24 pixels to the right.
			graphics.setClip((screenWidth-128)/2-7, (screenHeight-128)/2+71, objectImage.getWidth(), 30);
			graphics.drawImage(objectImage, (screenWidth-128)/2-7, (screenHeight-128)/2+71, Graphics.TOP|Graphics.LEFT);
			graphics.setClip((screenWidth-128)/2-7+24, (screenHeight-128)/2+71+30, objectImage.getWidth(), objectImage.getHeight()-30);
			graphics.drawImage(objectImage, (screenWidth-128)/2-7+24, (screenHeight-128)/2+71, Graphics.TOP|Graphics.LEFT);
		}
		//Monkey
		if (monkeyImage!=null) {
			graphics.setClip(petX-offsetX, petY-offsetStep, petWidth, petHeight);
			graphics.drawImage(monkeyImage, petX-offsetX-spriteOffsetX-animFrame*petWidth, petY-offsetStep-spriteOffsetY, Graphics.TOP|Graphics.LEFT);
		}
		//Pose
		if (animMode==ANIM_BOUNCE) {
			// Bounce picks a random frame and drifts by -1, 0 or 1 on each axis, clamped to ±5
			// pixels.
			animFrame = Math.abs(jallaNor.random.nextInt())%2;
			offsetX += jallaNor.random.nextInt()%2;
			offsetStep += jallaNor.random.nextInt()%2;
			offsetX = Math.min(5, Math.max(offsetX, -5));
			offsetStep = Math.min(5, Math.max(offsetStep,-5));
		}
		else if (animMode==ANIM_SWAY) {
			if (animFrame==0) {
				animFrame = 1;
			}
			else {
          		// From frame 1 sway returns to 0 when nextInt() % 5 == 0, about one redraw in
          		// five, and goes back to 1 on the next redraw.
          		if (jallaNor.random.nextInt()%5==0) {
					animFrame = 0;
				}
			}
		}
		else if (animMode==ANIM_HOP) {
			// Hop toggles frames and draws an extra 25 by 22 piece taken 90 pixels into the sheet
			// beside the pet.
			animFrame = (animFrame+1)%2;
			if (monkeyImage!=null) {
				graphics.setClip(petX+35, petY+29, 25, 22);
				graphics.drawImage(monkeyImage, petX+35-90, petY+29, Graphics.TOP|Graphics.LEFT);
			}
		}
		else if (animMode==4) {
			if (animFrame==0) {
				animFrame = 1;
			}
			else if (animFrame==1) {
				// From frame 1 half the redraws add -1, 0 or 1, giving frame 0, 1 or 2; the drift
				// is clamped to ±8. Frame 2 returns to 1 about one redraw in three.
				if (jallaNor.random.nextInt()%2==0) {
					animFrame += jallaNor.random.nextInt()%2;
				}
				offsetX += jallaNor.random.nextInt()%2;
				offsetStep += jallaNor.random.nextInt()%2;
				offsetX = Math.min(8, Math.max(offsetX, -8));
				offsetStep = Math.min(8, Math.max(offsetStep,-8));
			}
			else if (animFrame==2) {
   				if (jallaNor.random.nextInt()%3==0) {
					animFrame = 1;
      			}
			}
		}
		needsRepaint = true;
		screenState = STATE_BATH;
		
	} //drawBath
	

	private void initDoctor() {
		checkTimeOfDay();
		// A doctor visit restores health to 100 and costs food and rest: 10 and 25 for the monkey,
		// 25 and 10 for the ape.
		game.lastCare[0] = System.currentTimeMillis();
		game.stats[0] = 100;
		if (game.petType==0) {
			game.stats[1] -= 10;
			game.stats[2] -= 25;
		}
		else {
			game.stats[1] -= 25;
			game.stats[2] -= 10;
		}
		game.saveData();
		try {
			objectImage = loadImage("/doctor.png");
			background = loadImage("/background.png");
			if (isDay) {
				clouds = loadImage("/clouds.png");
			}
			originX = (screenWidth-128)/2;
			originY = (screenHeight-128)/2;
			canvas.setContentSize(background.getWidth(), 220);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		timerCounter = 0;
		timerDivisor = 1;
		//In drawDoctor, animMode is the sideways shift per frame
		animMode = ANIM_NONE;
		if (game.petType==0) {
			if (game.age>10) {
				petX = originX+45;
				petY = originY+74;
				spriteOffsetX = 32;
				spriteOffsetY = 0;
				petWidth = 32;
				petHeight = 42;
			}
			else {
				petX = originX+65;
				petY = originY+58;
				animMode = 30;
				spriteOffsetX = 0;
				spriteOffsetY = 0;
				petWidth = 32;
				petHeight = 28;
			}
		}
		else {
			if (game.age>10) {
				petX = originX+39;
				petY = originY+85;
				animMode = ANIM_BOUNCE;
				spriteOffsetX = 64;
				spriteOffsetY = 0;
				petWidth = 53;
				petHeight = 19;
			}
			else {
				petX = originX+42;
				petY = originY+72;
				spriteOffsetX = 64;
				spriteOffsetY = 38;
				petWidth = 33;
				petHeight = 24;
			}
		}
	}
	

	private void drawDoctor() {

		screenState = STATE_DRAWING;
		drawWindowBackdrop();
		if (objectImage!=null) {
			//Chart
			graphics.setClip(originX+29, originY+96, 60, 27);
			graphics.drawImage(objectImage, originX+29-97, originY+96-57, Graphics.TOP|Graphics.LEFT);
			//Monkey
			graphics.setClip(petX+animFrame*animMode, petY, petWidth, petHeight);
			// Doctor frames are stacked vertically, so frame 1 is one petHeight lower in
			// doctor.png, and animMode shifts it sideways. For the young monkey (30) frame 1
			// appears 30 pixels right, for the elder ape 1 pixel, and for the others not at all.
			graphics.drawImage(objectImage, petX+animFrame*animMode-spriteOffsetX, petY-spriteOffsetY-animFrame*petHeight, Graphics.TOP|Graphics.LEFT);
			//Doctor
			graphics.setClip(originX+72, originY+36, 41, 57);
			graphics.drawImage(objectImage, originX+72-117, originY+36, Graphics.TOP|Graphics.LEFT);
		}
		// The chart, the pet and the doctor all come from doctor.png; the frame is picked at
		// random on every redraw.
		animFrame = Math.abs(jallaNor.random.nextInt()%2);
		needsRepaint = true;
		screenState = STATE_DOCTOR;

	} //drawDoctor
	

	private void initPlay() {
		checkTimeOfDay();
		// Play raises rest (50 monkey, 75 ape, capped at 100) and costs food and cleanliness; only
		// rest is capped here.
		game.lastCare[2] = System.currentTimeMillis();
		if (game.petType==0) {
			game.stats[2] += 50;
			game.stats[1] -= 15;
			game.stats[3] -= 33;
		}
		else {
			game.stats[2] += 75;
			game.stats[1] -= 25;
			game.stats[3] -= 10;
		}
		if (game.stats[2]>100) {
			game.stats[2] = 100;
		}
		game.saveData();
		try {
			background = loadImage("/home.png");
			if (game.petType==0) {
				monkeyImage = loadImage("/playingMonkey1.png");
			}
			else {
				monkeyImage = loadImage("/playingMonkey2.png");
			}
			canvas.setContentSize(background.getWidth(), background.getHeight());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		originX = (screenWidth-128)/2;
		originY = (screenHeight-128)/2;
		timerCounter = 0;
		timerDivisor = 1;
		//Pose
		animFrame = 0;	
		if (game.petType==0) {
			if (game.age>10) {
				// For the elder monkey no pose is set and ANIM_NONE leaves the pet undrawn until
				// tickAnimation starts a swing. A divisor of 0 makes every tick a redraw.
				timerDivisor = 0;
				animMode = ANIM_NONE;
			}
			else {
				timerDivisor = 0;
				animMode = ANIM_BOUNCE;
				petX = originX+60;
				petY = Math.min(originY+77, screenHeight-39-2);
				spriteOffsetX = 0;
				spriteOffsetY = 0;
				petWidth = 40;
				petHeight = 39;
			}
		}
		else {
			if (game.age>10) {
				timerDivisor = 4;
				animMode = ANIM_BOUNCE;
				petX = originX+36;
				petY = Math.min(originY+85, screenHeight-33-2);
				spriteOffsetX = 74;
				spriteOffsetY = 0;
				petWidth = 47;
				petHeight = 33;
			}
			else {
				animMode = ANIM_BOUNCE;
				petX = originX+29;
				petY = Math.min(originY+73, screenHeight-39-2);
				spriteOffsetX = 0;
				spriteOffsetY = 0;
				petWidth = 37;
				petHeight = 39;
			}
		}

	} //initPlay
	
	
	private void drawPlay() {

		screenState = STATE_DRAWING;
		drawBackground();
		// Any mode above ANIM_NONE draws the pet every redraw. Bounce toggles frames 0 and 1,
		// while sway and hop walk frames 0, 1, 2, 1, 0 by switching direction at each end.
		if (animMode>ANIM_NONE) {
			//Monkey
			if (monkeyImage!=null) {
				graphics.setClip(petX, petY, petWidth, petHeight);
				graphics.drawImage(monkeyImage, petX-spriteOffsetX-animFrame*petWidth, petY-spriteOffsetY, Graphics.TOP|Graphics.LEFT);
			}
			if (animMode==ANIM_BOUNCE) {
				animFrame = (animFrame+1)%2;
			}
			else {
				if (animMode==ANIM_SWAY) {
					animFrame++;
				}
				else {
	 				animFrame--;
	 			}
	 			if (animFrame==0) {
	 				animMode = ANIM_SWAY;
	 			}
	 			else if (animFrame==2) {
	 				animMode = ANIM_HOP;
	 			}
			}
		} //if animating monkey
		else if (animFrame>0) {
			// A swing runs from animFrame 1 to 7. The pet shows while the frame is 2 to 5 and the
			// ball while the stepped frame is at most 7. After frame 7 it becomes 8 and resets to
			// 0, so a swing lasts seven redraws.
			if (animFrame>1 && animFrame<6) {
				if (monkeyImage!=null) {
					graphics.setClip(petX, petY, petWidth, petHeight);
					graphics.drawImage(monkeyImage, petX-spriteOffsetX, petY-spriteOffsetY, Graphics.TOP|Graphics.LEFT);
				}
			}
			animFrame++;
			if (animFrame>7) {
				animFrame = 0;
			}
			else {
				if (monkeyImage!=null) {
					graphics.setClip(ballX, ballY, 25, 16);
					graphics.drawImage(monkeyImage, ballX-ballOffsetX, ballY-20, Graphics.TOP|Graphics.LEFT);
				}
			}
		} //if hitting
		needsRepaint = true;
		screenState = STATE_PLAY;

	} //drawPlay
	

	private void initEat() {
		checkTimeOfDay();
		game.lastCare[1] = System.currentTimeMillis();
		// Eating with food already above 95 costs 10 health, checked before food is added.
		if (game.stats[1]>95) {
			game.stats[0] -= 10;
		}
		if (game.petType==0) {
			game.stats[1] += 75;
			game.stats[3] -= 20;
		}
		else {
			game.stats[1] += 50;
			game.stats[3] -= 10;
		}
		if (game.stats[1]>100) {
			game.stats[1] = 100;
		}
		game.saveData();
		try {
			objectImage = loadImage("/eat.png");
			background = loadImage("/background.png");
			if (isDay) {
				clouds = loadImage("/clouds.png");
			}
			originX = (screenWidth-128)/2+7;
			// originY is held so that the part of eat.png below its first 75 rows (43 + 31 + 1)
			// fits above the bottom edge.
			originY = Math.min((screenHeight-128)/2+71,screenHeight-(objectImage.getHeight()-43-31-1));
			canvas.setContentSize(background.getWidth(), 220);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	
		timerCounter = 0;
		timerDivisor = 1;
		//Pose
		animFrame = 0;	
		animMode = ANIM_NONE;
		if (game.petType==0) {
			if (game.age>10) {
				petX = originX+69;
				petY = originY+12;
				spriteOffsetX = 56;
				spriteOffsetY = 43;
				petWidth = 27;
				petHeight = 32;
			}
			else {
				petX = originX+39;
				petY = originY+1;
				spriteOffsetX = 0;
				spriteOffsetY = 43;
				petWidth = 28;
				petHeight = 31;
			}
		}
		else {
			if (game.age>10) {
				petX = originX+15;
				petY = originY-12;
				spriteOffsetX = 70;
				spriteOffsetY = 0;
				petWidth = 29;
				petHeight = 34;
				animMode = ANIM_BOUNCE;
			}
			else {
				petX = originX+14;
				petY = originY+6;
				spriteOffsetX = 0;
				spriteOffsetY = 0;
				petWidth = 35;
				petHeight = 43;
				animMode = ANIM_SWAY;
				animFrame = 1;
			}
		}

	} //initEat
	

	private void drawEat() {

		screenState = STATE_DRAWING;
		drawWindowBackdrop();
		//Eating Animation
		if (objectImage!=null) {
			//Eaten Food 
			graphics.setClip(originX, originY, 47, 21);
			// The food pieces are cut from eat.png starting 75 rows down, the same offset used for
			// originY in initEat.
			graphics.drawImage(objectImage, originX, originY-43-31-1, Graphics.TOP|Graphics.LEFT);
			//Food
			graphics.setClip(originX+15, originY+24, 82, 26);
			graphics.drawImage(objectImage, originX+15-47, originY+24-43-31-1, Graphics.TOP|Graphics.LEFT);
			//Monkey
			graphics.setClip(petX, petY, petWidth, petHeight);
			graphics.drawImage(objectImage, petX-spriteOffsetX-animFrame*petWidth, petY-spriteOffsetY, Graphics.TOP|Graphics.LEFT);
		}
		// ANIM_NONE picks a random frame, bounce toggles, and sway goes from 0 to 1 at once and
		// then picks at random.
		if (animMode==ANIM_NONE) {
			animFrame = Math.abs(jallaNor.random.nextInt()%2);
		}
		else if (animMode==ANIM_BOUNCE) {
			animFrame = (animFrame+1)%2;
		}
		else if (animFrame==0) {
			animFrame = 1;
		}
		else {
			animFrame = Math.abs(jallaNor.random.nextInt()%2);
		}

		needsRepaint = true;
		screenState = STATE_EAT;

	} //drawEat


	/**
	 * Day runs from 5:00 to 18:59 by the device clock; any other hour counts as night.
	 */
	private void checkTimeOfDay() {
		Calendar now = Calendar.getInstance();
		int hour = now.get(Calendar.HOUR_OF_DAY);
		if (hour<5 || hour>18) {
			isDay = false;	
		}
		else {
			isDay = true;
		}
		now = null;
	}
	
	private void initChoose() {
		// Every choice starts on the first pet with pendingChoice cleared, so select is added back
		// only after drawChoose removes it.
		pendingChoice = false;	
		checkTimeOfDay();
		game.petType = 0;
		timerCounter = 0;
		timerDivisor = 1;
		originX = (screenWidth-128)/2+26;
		originY = (screenHeight-128)/2+46;
		try {
			monkeyImage = loadImage("/centerMonkey.png");
			background = loadImage("/background.png");
			if (isDay) {
				clouds = loadImage("/clouds.png");
			}
			// centerMonkey.png is two pets wide and three frames high; the draw math depends on
			// these halves and thirds.
			petHalfWidth = monkeyImage.getWidth()/2;
			petFrameHeight = monkeyImage.getHeight()/3;
			
			canvas.setContentSize(background.getWidth(), 220);
		}
		catch (Exception e) {
			e.printStackTrace();
		}	
	}	

	
	/**
	 * With startup true it also clears the screen, draws the backdrop and the title; toggling the
	 * pet passes true, while animation ticks pass false and redraw only the pets and caption.
	 */
	private void drawChoose(boolean startup) {

		screenState = STATE_DRAWING;
		if (startup) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(192, 255, 192);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			drawWindowBackdrop();
			int startY = Math.max(2, (screenHeight-128)/2+2);
			canvas.setFont(5, 0);
			canvas.drawText("Choose your pet", 0, startY, screenWidth, canvas.fontHeights[5], 0, 1);
		} //if we're starting up
		if (monkeyImage!=null) {
			// Frames are stacked petFrameHeight apart. Row 2 is drawn into both halves with its
			// columns swapped by petType, and row 0 over the full width. On about half of the
			// redraws row 1 is drawn into the half of the chosen pet.
			graphics.setClip(originX, originY, petHalfWidth, petFrameHeight);
			graphics.drawImage(monkeyImage, originX-(game.petType+1)%2*petHalfWidth, originY-2*petFrameHeight, Graphics.TOP|Graphics.LEFT);
			graphics.setClip(originX+petHalfWidth, originY, petHalfWidth, petFrameHeight);
			graphics.drawImage(monkeyImage, originX+petHalfWidth-game.petType*petHalfWidth, originY-2*petFrameHeight, Graphics.TOP|Graphics.LEFT);		
			graphics.setClip(originX, originY, 2*petHalfWidth, petFrameHeight);
			graphics.drawImage(monkeyImage, originX, originY, Graphics.TOP|Graphics.LEFT);		
		}
		if (jallaNor.random.nextInt()<0 && monkeyImage!=null) {
			graphics.setClip(originX+game.petType*petHalfWidth, originY, petHalfWidth, petFrameHeight);
			graphics.drawImage(monkeyImage, originX, originY-petFrameHeight, Graphics.TOP|Graphics.LEFT);		
		}
		// The second pet needs a verified login. The caption tells the player to enter one, or to
		// share stats when a userId is set, and select stays removed until the first pet is shown
		// again.
		if (game.petType==1 && !game.loginVerified) {
			String caption = "To choose, enter login on options screen.";
			if (userId.compareTo("?")!=0) {
				caption = "To choose this pet, verify login by sharing stats.";
			}
			canvas.setFont(5, 0);
			canvas.drawText(caption, Math.max(0, (screenWidth-176)/2), originY+petFrameHeight+2, Math.min(screenWidth,176), (canvas.fontHeights[5]*3), 0, 1);
			canvas.removeCommand(canvas.selectCommand);
			pendingChoice = true;
		} //if second pet and no login
		else {
			if (pendingChoice) {
				canvas.addCommand(canvas.selectCommand);
			} //if pending
		}
		needsRepaint = true;
		screenState = STATE_CHOOSE;

	} //drawChoose
	
	
	private void initDeath() {
		// isDay is forced true so clouds load and the backdrop is sky blue; redraws come every
		// third tick.
		isDay = true;
		timerCounter = 0;
		timerDivisor = 2;
		floaterX = (screenWidth-128)/2+28;
		floaterY = (screenHeight-128)/2+9;
		try {
			objectImage = loadImage("/death.png");
			background = loadImage("/background.png");
			monkeyImage = loadImage("/floaterGood.png");
			if (isDay) {
				clouds = loadImage("/clouds.png");
			}
			canvas.setContentSize(background.getWidth(), 220);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	private void drawDeath() {

		screenState = STATE_DRAWING;
		drawWindowBackdrop();
		if (objectImage!=null) {
			graphics.setClip((screenWidth-128)/2+27, (screenHeight-128)/2+54, objectImage.getWidth(), objectImage.getHeight());
			graphics.drawImage(objectImage, (screenWidth-128)/2+27, (screenHeight-128)/2+54, Graphics.TOP|Graphics.LEFT);
		}
		canvas.setFont(5, 5);
		// The text is placed 113 pixels below the area's top, but raised so both lines stay 2
		// pixels above the bottom edge.
		canvas.drawText("...died happy of|old age...", 0, Math.min((screenHeight-128)/2+113,screenHeight-2*canvas.fontHeights[5]-2), screenWidth, 2*canvas.fontHeights[5], 0, 1);
		if (objectImage!=null) {
			// The floater's clip is its whole image, moved by the random walk from tickAnimation.
			graphics.setClip(floaterX, floaterY, monkeyImage.getWidth(), monkeyImage.getHeight());
			graphics.drawImage(monkeyImage, floaterX, floaterY, Graphics.TOP|Graphics.LEFT);
		}
		needsRepaint = true;
		screenState = STATE_HEAVEN;

	} //drawDeath
	
	
	private void initGoodbye() {
		// isDay is forced false, so no clouds load and the backdrop is black; a divisor of 0
		// redraws the floater on every tick.
		isDay = false;
		timerCounter = 0;
		timerDivisor = 0;
		floaterX = (screenWidth-128)/2+34;
		floaterY = (screenHeight-128)/2+9;
		try {
			objectImage = loadImage("/death.png");
			background = loadImage("/background.png");
			monkeyImage = loadImage("/floaterBad.png");
			if (isDay) {
				clouds = loadImage("/clouds.png");
			}
			canvas.setContentSize(background.getWidth(), 220);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	private void drawNeglectDeath() {

		screenState = STATE_DRAWING;
		drawWindowBackdrop();
		if (objectImage!=null) {
			graphics.setClip((screenWidth-128)/2+27, (screenHeight-128)/2+54, objectImage.getWidth(), objectImage.getHeight());
			graphics.drawImage(objectImage, (screenWidth-128)/2+27, (screenHeight-128)/2+54, Graphics.TOP|Graphics.LEFT);
		}
		canvas.setFont(5, 0);
		// One line of text, raised if needed to stay 2 pixels above the bottom edge.
		canvas.drawText("Died of neglect!", 0, Math.min((screenHeight-128)/2+113,screenHeight-canvas.fontHeights[5]-2), screenWidth, canvas.fontHeights[5], 0, 1);
		if (objectImage!=null) {
			graphics.setClip(floaterX, floaterY, monkeyImage.getWidth(), monkeyImage.getHeight());
			graphics.drawImage(monkeyImage, floaterX, floaterY, Graphics.TOP|Graphics.LEFT);
		}
		needsRepaint = true;
		screenState = STATE_DEAD;

	} //drawNeglectDeath
	
} //PetScreen

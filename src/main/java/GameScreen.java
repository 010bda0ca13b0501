/*
 * Runs a numbered screen state machine for the in-game HUD, black message screens, the stage
 * result tally, menus, scrolling help, awards, dialogue cutscenes, scrolling credits and the boot
 * splash and loading screens. Each frame, tick advances timers in a fixed priority, moves any edge
 * wipe and then runs the logic of the current state, which may call finishState to hand control on
 * through changeScreen. setState picks a state's texts and music and then calls layoutState, whose
 * geometry paintScreen reads when it draws that state. Subclasses supply menu labels, choice
 * handling, the availability check and the award count. loadAssets must run before any state is
 * laid out or painted, because it creates the fonts, the panel art and the derived layout values.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * States used here: 0 gameplay HUD, 2 and 4 centred text on black, 3 stage result tally, 50 menu,
 * 51 help page, 52 awards, 60 cutscene, 61 credits, 90 and 91 splash, 92 loading.
 */
public abstract class GameScreen extends PointerCanvas {

	public String localePrefix;

	public final static String placeholderText = null;

	public final static int[] pairOrder = new int[] { 1, 0 };

	/**
	 * Rows of the detail panel in level menu mode 5. Ids index miscTexts: 8 is the world name and
	 * 9 the cleared count.
	 */
	private static int[] rowItemsLeft = new int[] { 8, 9 };

	/**
	 * Rows of the detail panel in mode 6: 8 is the world name and 10 the best score of the focused
	 * stage.
	 */
	private static int[] rowItemsRight = new int[] { 8, 10 };

	/**
	 * Indexed by worldIndex, so the level menus need worldIndex between 0 and 2.
	 */
	private static int[] stageNameIds = new int[] { 11, 12, 13 };

	/**
	 * miscTexts labels of the result panel rows. paintScreen pairs 16 with the world number, 17
	 * with the level number and 18 with points.
	 */
	private static int[] statRowIds = new int[] { 16, 17, 18 };

	/**
	 * Bonus message ids checked in order in state 3. Each is shown only when its flag is set: 26
	 * noLifeLost, 27 allItemsTaken, 28 newBest, 29 newAward.
	 */
	private static int[] flagCheckIds = new int[] { 26, 27, 28, 29 };

	/**
	 * Indexed by menu mode, the argument of buildOptions. Each row lists option ids, which
	 * buildOptions may rewrite or drop. Modes 5 and 6 generate their own rows, so their entries
	 * are empty. Modes 12 and 13 take labels from optionNames instead.
	 */
	private static int[][] stateOptionTable =
	{
		{ 2, 3, 4, 5, 6, 46, 7, 8 }, { 9, 16, 10, 11 }, { 12, 13, 14, 15 },
		{ 16, 17, 18, 19 }, { 23, 25 }, new int[0], new int[0],
		{ 0, 1 }, { 0, 1 }, { 0, 1 }, { 22, 23 },
		{ 26, 27, 28, 29, 30, 31, 32 }, { 0, 1 }, { 0, 1 }
	};

	/**
	 * Per menu mode, the menuTexts index of the header title.
	 */
	private final static int[] titleIds = new int[] { 11, 33, 3, 5, 16, 35, 36, 37, 38, 39, 34, 7, 17, 17 };

	/**
	 * Per menu mode, the menuTexts index of a body message shown in a panel, or -1 for none. Text
	 * 45 gets its %score% token filled in setState.
	 */
	private static int[] menuTextIds = new int[] { -1, -1, -1, -1, -1, 45, 45, 40, 41, 42, -1, -1, -1, -1 };

	/**
	 * Per menu mode, copied into hasBackButton by buildOptions.
	 */
	private static boolean[] stateNeedsBack = new boolean[] { false, false, true, true, true, true, true, false,
			false, false, false, true, false, false };

	/**
	 * Per menu mode, whether entering the menu starts theme 0. It only does so when stagePaused is
	 * false.
	 */
	private static boolean[] stateSelectable = new boolean[] { true, false, true, true, true, true, true, false, false,
			true, false, false, true, false };

	/**
	 * Indexed by helpTopic to pick the help page header title.
	 */
	private final static int[] levelTextIds = new int[] { 6, 19, 12, 13, 14, 15 };

	/**
	 * Maps the value returned by softKeyIcon to a frame of iconSprite.
	 */
	private final static int[] iconFrames = new int[] { 0, 0, 0, 2, 1, 3, 4, 5 };

	/**
	 * Option 46 stays in a menu only while this is true.
	 */
	public boolean collected = false;

	// progress bar configuration arrays.
	private static int[] barBackColors = new int[] { 0xff900000, 0xff404040, 0xff600060 };

	private static int[] barFillColors = new int[] { 0xffff3030, 0xffd0d0d0, 0xfff080f0 };

	private static int[] barFocusColors = new int[] { 0xffff3030, 0xffffffff, 0xfff0b0f0 };

	/**
	 * Credits stars get one of these colours at random.
	 */
	private static int[] sparkleColors = new int[] { 0xffebebff, 0xffbbbbff, 0xff9b9bff, 0xff5b5bff };

	public final static int[] columnCounts = new int[] { 3, 3, 3, 2, 3, 3, 3, 2, 3, 3, 3, 2 };

	/**
	 * Target per statValues entry, nine in all to match statValues. Award bars are capped at these
	 * values and count as reached when equal.
	 */
	public final static int[] awardGoals = new int[] { 1, 25, 10, 1, 1, 1, 1, 1, 1000000 };

	public final static int[] laneCounts = new int[] { 3, 4, 6 };

	private static int[] powerIconIds = new int[] { 29, 0, 1, 2 };

	public final static int[] stageCutscenes = new int[] { 0, 3, -1, 4, 1, -1, -1, 5, 2, -1, -1, 6 };

	/**
	 * Maps a loadCutscene index (0 to 7) to the number in the cutscene image file name.
	 */
	private static int[] cutsceneIds = new int[] { 1, 0, 3, 1, 1, 2, 3, 3 };

	private static int maxDelay = 1000;

	public static int baseSpeed = 80;

	// score level system

	private final static int[] scoreThresholds = new int[] { 10, 100, 200, 1000 };

	private final static int[] scoreDecrements = new int[] { 10, 50, 100, 500 };

	/**
	 * markSprite frame per blinkIndex; -1 draws nothing.
	 */
	private final static int[] blinkPattern = new int[] { -1, -1, -1, -1, -1, 0, 1, 1, 1, 0 };

	/**
	 * Equals the length of blinkPattern.
	 */
	private final static int BLINK_SEQUENCE_LEN = 10;

	// wobble table for bouncing text.
	private final static byte[] wobbleOffsets = new byte[] { 0, 1, -4, -6, -4 };

	private final static char[] digitChars = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };

	/**
	 * blinkCounter cycles from 11 down to 0. paintScreen treats counts 4 to 11 as "on", so
	 * blinking items show for 8 of every 12 ticks.
	 */
	private final static int BLINK_RATE = 11;

	/**
	 * Number of world rows in menu mode 5, matching the three stageNameIds.
	 */
	private final static int MAX_LEVEL_ROWS = 3;

	/**
	 * Subtracted from panelRight to get the wrap width textRight.
	 */
	private final static int MENU_TEXT_RIGHT = 24;

	/**
	 * Left inset of help page text inside the panel. paintScreen adds 8 more when there is no
	 * scrollbar.
	 */
	private final static int PROGRESS_BAR_INSET = 5;

	public Main app;

	public int state;

	public int previousState;

	public int nextState;

	/**
	 * Set by loadAssets; gates the soft key bar and its icons.
	 */
	private boolean hudVisible;

	/**
	 * While true, the header page sprite in menus animates once the menu intro timers have run
	 * out.
	 */
	public boolean select;

	/**
	 * Set by showLoading; state 92 draws its panel only when this is true.
	 */
	private boolean showingText;

	/**
	 * From 4 upward, state 92 shows one, two or three trailing dots in turn.
	 */
	public int loadStep;

	// splash mode keeps a delayed transition timer for the art boot screens.
	private int revealTimer;

	/**
	 * While positive, tick stops after the shared timers and skips the wipe and the state logic.
	 */
	private int delayTicks;

	/**
	 * True when the level menu focuses a stage that is not yet open. It hides the stage details
	 * and keeps finishState from routing to screen 0.
	 */
	private boolean stageLocked;

	/**
	 * Option 7 stays in a menu only while this is true.
	 */
	public boolean hasOptions = false;

	/**
	 * When set, finishing a menu routes to screen 4.
	 */
	private boolean hasBackButton;

	/**
	 * When set, the next entry into the menu slides the header in, and then the flag is cleared.
	 */
	public boolean musicPending;

	private BitmapFont font;

	private BitmapFont fontInverted;

	public String[] menuTexts;

	private String[] helpTexts;

	private String[] miscTexts;

	private String[] dialogueTexts;

	private String[] creditsTexts;

	public String[] localeNames;

	/**
	 * Labels for menu modes 12 and 13. Option 17 is offered only when there is more than one.
	 */
	public String[] optionNames;

	/**
	 * Output of layoutText for menu, help and dialogue text. Index 0 is read as the width and
	 * index 1 as the height.
	 */
	private int[] textMetrics = new int[16 << 4];

	public Backdrop scene;

	public Overlay overlay;

	// slide transition
	private int slideOffset;

	/**
	 * Step added to slideOffset each tick: positive covers, negative uncovers, and 0 means no wipe
	 * is moving.
	 */
	private int slideDirection;

	/**
	 * 0 fills vertically from one edge; any other value closes in from both sides.
	 */
	private int slideAxis;

	/**
	 * Ticks to wait before the wipe starts moving.
	 */
	private int slideTimer;

	// cutscene script state
	private boolean cutsceneDone;

	/**
	 * Cutscene script made of 4-byte records: script id, speaker, pose, text index.
	 */
	private byte[] scriptData;

	public int scriptId;

	private int scriptPos;

	/**
	 * Speaker whose portrait is shown, or -1 when none is.
	 */
	private int lastSpeaker;

	/**
	 * Portrait frame (speaker plus pose); -1 hides the whole dialogue box.
	 */
	private int currentLine;

	/**
	 * Speaker to show once the current portrait has moved; -1 ends the cutscene.
	 */
	private int pendingSpeaker;

	private boolean speakerIsLeft;

	/**
	 * menuTexts index of the header title, reset to -1 by every setState. Any state that draws the
	 * header must set it or overrideText.
	 */
	public int menuIndex = -1;

	/**
	 * Shared by most states: the floating message, menu body, bonus line, dialogue line, credits
	 * line or loading text.
	 */
	private String currentText;

	private String overrideText;

	/**
	 * Output of layoutText for centred messages; index 1 is the text height.
	 */
	private int[] textBounds = new int[16];

	/**
	 * Vertical position of currentText. Floating texts count it down until it is at or below 0,
	 * which clears them.
	 */
	private int textY;

	/**
	 * Ticks left before state 3 checks the next bonus flag.
	 */
	private int phaseTimer;

	/**
	 * Number of characters of the dialogue line revealed so far.
	 */
	private int textCursor;

	/**
	 * Position in flagCheckIds (state 3) or creditsTexts (state 61); starts at -1 so the first
	 * increment gives 0.
	 */
	private int itemIndex;

	/**
	 * Index into wobbleOffsets for the bounce of the bonus line; counts down to the resting 0.
	 */
	private int wobbleIndex;

	// game state

	public int stagesCleared;

	/**
	 * One best score per stage: three worlds of four levels.
	 */
	public int[] stageScores = new int[12];

	/**
	 * Award progress values; entry 8 also fills the %score% token of menu text 45.
	 */
	public int[] statValues = new int[9];

	public boolean hasKey;

	public boolean canContinue;

	public boolean stagePaused;

	public int worldIndex;

	public int levelIndex;

	public int introStage;

	public int lives;

	public int enemyCount;

	public int points;

	public int pendingPoints;

	public boolean healed;

	public boolean itemOnBoard;

	public boolean bonusB;

	public boolean bonusC;

	public boolean noLifeLost;

	public boolean allItemsTaken;

	public boolean newBest;

	public boolean newAward;

	public int remaining;

	// generic animation and timer fields
	private int[] sparkles;

	/**
	 * Downward star offset, kept between 0 and height - 1.
	 */
	private int scroll;

	private int blinkCounter;

	private int blinkIndex;

	/**
	 * 0 to 6. It pushes the top HUD and the soft key bar off screen in proportion, fully at 6.
	 * tick lowers it while the player is alive and no wipe is active.
	 */
	private int shakeTimer;

	/**
	 * Header slide-in, 6 to 0. The title text appears only at 0.
	 */
	private int slideInTimer;

	/**
	 * Menu list background drop-in, 6 to 0.
	 */
	private int fadeTimer;

	/**
	 * Menu rows still hidden; one row appears per tick.
	 */
	private int menuWaitTimer;

	/**
	 * Current frame of the header page sprite.
	 */
	private int selectAnim;

	/**
	 * Rest of 40 ticks after each full page sprite cycle.
	 */
	private int pauseTimer;

	/**
	 * Portrait movement: 1 slides in, -1 slides out, 0 is still.
	 */
	private int pendingDir;

	/**
	 * Index into wobbleOffsets for the portrait.
	 */
	private int wobblePos;

	/**
	 * Height of the HUD strip above the playfield.
	 */
	public int topMargin;

	/**
	 * Height from topMargin to bottomY. showMisc uses it as the start of a floating message.
	 */
	public int lineHeight;

	// derived layout values
	private int bottomY;

	private int centerY;

	private int midY;

	public int listTop;

	private int listMaxWidth;

	private int listEnd;

	private int panelRight;

	private int textRight;

	private int labelX;

	private int valueX;

	private int scrollRange;

	private int scoreX;

	private int boxX;

	private int boxY;

	private int boxW;

	private int boxH;

	private int barX;

	private int barY;

	private int barLength;

	private int rightEdgeX;

	private int lineSpacing;

	private int cutsceneBoxY;

	private int cutsceneImageY;

	// runtime assets
	private Image splash;

	private Image panelBg;

	private Image boxBg;

	private Image menuBg;

	private Image headerImage;

	private Image listBg;

	private Image barImage;

	private SpriteSheet cursorSprite;

	private SpriteSheet iconSprite;

	private Image hudBg;

	private Image lifeIcon;

	private Image scoreIcon;

	private SpriteSheet statSprite;

	private SpriteSheet markSprite;

	private SpriteSheet pageSprite;

	private SpriteSheet cornerSprite;

	private SpriteSheet innerCornerSprite;

	private SpriteSheet scrollThumb;

	private Image scrollImage;

	private Image cutsceneImage;

	private Image cutsceneNext;

	private SpriteSheet cutsceneSprite;

	private Image bonusImage;

	/**
	 * Only keeps references; fonts and art come from loadAssets and loadStateAssets.
	 */
	public GameScreen( Main app , Display display )
	{
		super( display );
		this.app = app;
	}

	/**
	 * Controller tick updates texts, blink cycles, slide transitions and the
	 * per-state timers.
	 */
	public final void tick( int elapsed )
	{
		// palette cycle
		if ( --blinkCounter < 0 )
			blinkCounter = BLINK_RATE;

		if ( wobbleIndex > 0 )
			--wobbleIndex;

		// Only the first nonzero timer in this chain counts down each tick. A menu therefore
		// slides its header in, drops the list, reveals the rows, and only then starts the page
		// animation.
		if ( slideInTimer > 0 )
			--slideInTimer;
		else if ( fadeTimer > 0 )
			--fadeTimer;
		else if ( menuWaitTimer > 0 )
			--menuWaitTimer;
		else if ( pauseTimer > 0 )
			--pauseTimer;
		else
		{
			if ( select )
			{
				++selectAnim;
				// After a full cycle the animation rests for 40 ticks.
				if ( selectAnim >= pageSprite.frameCount() )
				{
					selectAnim = 0;
					pauseTimer = 40;
				}
			}
		}

		// blink cycle
		if ( enemyCount < 5 || ++blinkIndex >= BLINK_SEQUENCE_LEN )
			blinkIndex = 0;

		// HUD slide-in
		if ( shakeTimer > 0 && isAlive() && isSlideIdle() )
			--shakeTimer;

		// Returning here keeps the wipe and the state logic frozen while the delay runs.
		if ( delayTicks > 0 )
		{
			delayTicks--;
			return;
		}

		// slide transition
		if ( slideDirection != 0 )
		{
			// The delay is used up before the wipe moves. When it expires on a covering wipe, the
			// HUD is pushed out.
			if ( slideTimer > 0 )
			{
				if ( --slideTimer > 0 )
					return;
				if ( slideDirection > 0 )
					shakeTimer = 6;
			}

			// State logic waits until the offset passes an end. For example, covering from 0 takes
			// 13 ticks: 12 steps to reach 12, then one more that clamps and stops the wipe.
			slideOffset += slideDirection;
			if ( slideOffset < 0 )
			{
				slideOffset = 0;
				slideDirection = 0;
			}
			else if ( slideOffset > 12 )
			{
				slideOffset = 12;
				slideDirection = 0;
			}
			else
				return;
		}

		switch ( state )
		{
		// The first tick after entering (done is reset by switchState) calls finishState, which
		// sets done.
		case 0:
		{
			// score deduction
			int i = scoreThresholds.length;
			while ( --i >= 0 )
			{
				if ( pendingPoints >= scoreThresholds[i] )
				{
					pendingPoints -= scoreDecrements[i];
					break;
				}
			}

			// A message from showMisc rises 6 pixels per tick and clears once textY reaches 0.
			if ( currentText != null )
			{
				textY -= 6;
				if ( textY <= 0 )
					currentText = null;
			}

			if ( !done )
			{
				finishState();
				return;
			}
			break;
		}

		case 3:
			// A skipped flag leaves phaseTimer at or below 0, so the next tick checks the
			// following flag at once. A shown message holds for 28 ticks.
			if ( !done && --phaseTimer <= 0 )
			{
				// After all four flags the tally ends and routes onward.
				if ( ++itemIndex >= flagCheckIds.length )
				{
					currentText = null;
					finishState();
					return;
				}

				// check if flag is set to display
				int flag = flagCheckIds[itemIndex];
				switch ( flag )
				{
				case 26:
					if ( !noLifeLost )
						flag = -1;
					break;
				case 27:
					if ( !allItemsTaken )
						flag = -1;
					break;
				case 28:
					if ( !newBest )
						flag = -1;
					break;
				case 29:
					if ( !newAward )
						flag = -1;
					break;
				}
				if ( flag >= 0 )
				{
					currentText = miscTexts[flag];
					phaseTimer = 28;
					// Starts the bounce from the last offset.
					wobbleIndex = wobbleOffsets.length - 1;
				}
				return;
			}
			break;

		case 50:
			// Finishes only after every row has been revealed.
			if ( menuWaitTimer == 0 && !done )
			{
				finishState();
				return;
			}
			break;

		case 52:
			if ( !done )
			{
				finishState();
				return;
			}
			break;

		case 60:
			if ( !cutsceneDone )
			{
				// While a portrait moves, text is neither revealed nor advanced.
				if ( pendingDir != 0 )
				{
					// character wobble animation
					if ( --wobblePos <= 0 )
					{
						pendingDir = 0;
						// The end of the script closes a side wipe after an 8-tick delay and hides
						// the portrait.
						if ( pendingSpeaker < 0 )
						{
							startSlide( 1 , 1 , 8 );
							currentLine = -1;
							cutsceneDone = true;
							return;
						}
						// A different speaker has waited for the slide-out. Clearing lastSpeaker
						// makes advanceScript treat the next record as a first entry and slide the
						// new portrait in.
						if ( pendingSpeaker != lastSpeaker )
						{
							lastSpeaker = -1;
							advanceScript();
							return;
						}
					}
					break;
				}

				if ( currentText == null )
				{
					advanceScript();
					return;
				}

				// reveal the next character, skipping over spaces
				int cursor = textCursor;
				if ( cursor < currentText.length() )
				{
					do
					{
						cursor++;
					}
					while ( cursor < currentText.length() && currentText.charAt( cursor ) == ' ' );
				}
				textCursor = cursor;

				if ( !done )
				{
					finishState();
					return;
				}
			}
			break;

		case 61:
			// Picks the next credits line in a loop and starts it just below the screen.
			if ( currentText == null )
			{
				// change credits text and start it just below the screen
				if ( ++itemIndex >= creditsTexts.length )
					itemIndex = 0;
				currentText = creditsTexts[itemIndex];
				GameCanvas.layoutText( font , currentText , textRight , textBounds );
				textY = height + textBounds[1];
			}
			if ( currentText != null )
			{
				textY -= 3;
				if ( textY <= 0 )
					currentText = null;
			}

			// Stars drift down 4 pixels per tick and wrap at the screen height.
			scroll += 4;
			if ( scroll >= height )
				scroll -= height;
			break;

		case 90:
			// reveal timer
			if ( revealTimer >= 0 )
				revealTimer -= elapsed;
		// State 91 does not count down itself; it waits for revealTimer to be made negative
		// elsewhere.
		case 91:
			if ( revealTimer < 0 )
			{
				setState( 92 , false );
				return;
			}
			break;
		}
	}

	/**
	 * Processes keys and pointer input according to game state.
	 */
	public final void handleInput( int key , int pointer )
	{
		// The current state number is passed as the index of applyChoice.
		applyChoice( state , key , pointer );
	}

	/**
	 * Single paint entry for gameplay, panel, HUD, cutscene, credits, and boot
	 * states.
	 */
	public final void paintScreen( Graphics graphics )
	{
		resetClip( graphics );

		// True for 8 of every 12 ticks; drives every blinking item below.
		boolean on = ( ( 1 << blinkCounter ) & 0xff0 ) != 0;

		switch ( state )
		{
		case 0:
		{
			// The playfield is told how far the HUD and soft key bar are retracted, capped at 17
			// and 9 pixels.
			int offset = shakeTimer * hudBg.getHeight() / 6;
			if ( offset > 17 )
				offset = 17;
			int wave = barImage.getHeight() * shakeTimer / 6;
			if ( wave > 9 )
				wave = 9;
			// Shifts the playfield below the HUD strip. The translation is undone before the HUD
			// is drawn.
			graphics.translate( 0 , topMargin );

			// game background
			scene.paint( graphics , offset , wave );

			if ( itemOnBoard && on && !Actor.isHidden )
				scene.paintMarker( graphics , bonusImage );
			graphics.translate( 0 , -topMargin );
			resetClip( graphics );

			if ( currentText != null )
			{
				// Positioned so the text's bottom edge is at textY below the HUD.
				GameCanvas.drawText( graphics , font , currentText , textBounds , -1 , centerX , textY + topMargin - textBounds[1] , Graphics.HCENTER , false );
			}

			/* HUD */
			int hudY = 0;
			if ( shakeTimer > 0 )
				hudY = shakeTimer * hudBg.getHeight() / 6;
			hudY = -hudY;
			graphics.drawImage( hudBg , 0 , hudY , Graphics.TOP | Graphics.LEFT );

			// Searches from the end for the icon frame whose id matches the power type; the result
			// is -1 when none does. For example, power 1 gives frame 2.
			int power = Actor.powerType();
			int icon = powerIconIds.length;
			while ( --icon >= 0 && power != powerIconIds[icon] )
			{
			}
			statSprite.drawFrame( graphics , 2 , hudY , icon );

			int x = 21;
			for ( int i = 0; i < lives; i++ )
			{
				graphics.drawImage( lifeIcon , x , hudY + 2 , Graphics.TOP | Graphics.LEFT );
				// Hearts after the first are clipped to a 5-pixel band starting at the top of the
				// first.
				if ( i == 0 )
					graphics.setClip( 0 , hudY + 2 , width , 5 );
				x += 7;
			}
			resetClip( graphics );

			x = 28;
			for ( int i = 0; i < enemyCount; i++ )
			{
				graphics.drawImage( scoreIcon , x , hudY + 9 , Graphics.TOP | Graphics.LEFT );
				x += 10;
			}

			int blink = blinkPattern[blinkIndex];
			if ( blink >= 0 )
				markSprite.drawFrame( graphics , 77 , hudY + 5 , blink );

			// Shows the score still counting up, as six digits; spacing is widened only for this
			// call.
			char[] digits = toDigits( points - pendingPoints , 6 );
			font.spacing = 2;
			font.drawChars( graphics , digits , 92 , hudY + 3 , Graphics.TOP | Graphics.LEFT );
			font.spacing = 0;

			drawSlide( graphics );
			break;
		}

		case 2:
		case 4:
			graphics.setColor( 0xff000000 );
			graphics.fillRect( 0 , 0 , width , height );
			if ( currentText != null )
			{
				// Centres the wrapped text vertically.
				int frame = middleY - ( textBounds[1] >> 1 );
				GameCanvas.drawText( graphics , font , currentText , textBounds , -1 , centerX , frame , Graphics.HCENTER , false );
			}
			break;

		case 3:
		{
			drawBackground( graphics );
			drawHeader( graphics , false );
			drawPanel( graphics , 0 , 0 );
			// Rows start 6 pixels inside the panel. Values are right-aligned at valueX.
			int frame = boxY + 6;
			for ( int i = 0; i < statRowIds.length; ++i )
			{
				int row = statRowIds[i];
				int status = 0;
				switch ( row )
				{
				case 16:
					status = worldIndex + 1;
					break;

				case 17:
					status = levelIndex + 1;
					break;

				case 18:
					status = points;
					break;
				}
				font.drawString( graphics , miscTexts[row] , labelX , frame , Graphics.TOP | Graphics.LEFT );
				font.drawString( graphics , Integer.toString( status ) , valueX , frame , Graphics.TOP | Graphics.RIGHT );
				frame += font.lineHeight + 2;
			}
			if ( currentText != null )
				font.drawString( graphics , currentText , centerX , textY + wobbleOffsets[wobbleIndex] , Graphics.TOP | Graphics.HCENTER );
			break;
		}

		case 50:
		{
			drawBackground( graphics );
			boolean focused = mode == 5 || mode == 6;
			if ( currentText == null && !focused && mode != 10 && menuBg != null )
				graphics.drawImage( menuBg , 0 , height , Graphics.BOTTOM | Graphics.LEFT );
			drawHeader( graphics , true );

			// Bottom edge of the list background. At fadeTimer 6 the image sits fully above the
			// screen, and it drops to this edge as the timer reaches 0.
			int listBottom = listTop + listEnd + 4 + 12;
			int frame = listBottom * fadeTimer / 6;
			graphics.drawImage( listBg , 3 , listBottom - frame , Graphics.BOTTOM | Graphics.LEFT );

			// menu rows appear one by one while the wait timer runs down
			frame = listTop;
			// Only the rows already revealed are drawn. The highlight appears once all rows are
			// shown.
			for ( int i = 0; i < optionCount - menuWaitTimer; ++i )
			{
				boolean sel = i == optionSelected && menuWaitTimer == 0;
				String label = optionText( i );
				if ( sel )
				{
					cursorSprite.drawStretched( graphics , 3 , frame , listMaxWidth );
					fontInverted.drawString( graphics , label , 14 , frame + 1 , Graphics.TOP | Graphics.LEFT );
				}
				else
				{
					font.drawString( graphics , label , 14 , frame + 1 , Graphics.TOP | Graphics.LEFT );
				}

				frame += 11;
			}

			if ( focused || currentText != null )
				drawPanel( graphics , 0 , 0 );

			// The body text and stage details wait until every row is revealed.
			if ( menuWaitTimer > 0 )
				break;

			if ( currentText != null )
				GameCanvas.drawText( graphics , font , currentText , textMetrics , -1 , centerX , textY , Graphics.HCENTER , false );

			// level menu details for the focused world/stage
			if ( !focused || worldIndex < 0 || levelIndex < 0 )
				break;

			if ( stageLocked )
			{
				font.drawString( graphics , miscTexts[6] , centerX , boxY + ( boxH >> 1 ) , Graphics.HCENTER
						| Graphics.VCENTER );
				break;
			}

			int[] rows = ( mode == 5 ? rowItemsLeft : rowItemsRight );
			// Stage index; for example, world 1 level 2 gives 6.
			int stage = ( worldIndex << 2 ) + levelIndex;
			int rowY = boxY + 6;
			for ( int i = 0; i < rows.length; ++i )
			{
				int row = rows[i];
				String value = "";
				switch ( row )
				{
				case 8:
					value = miscTexts[stageNameIds[worldIndex]];
					break;

				case 9:
					// Stages cleared within this world, clamped to 0 to 4. For example, 6 cleared
					// in world 1 shows 2 of 4.
					int done = stagesCleared - ( worldIndex << 2 );
					if ( done < 0 )
						done = 0;
					else if ( done > 4 )
						done = 4;
					value = GameCanvas.formatTokens( miscTexts[5] ,
							new String[] { "%n%" , "%m%" } , new int[] { done , 4 } );
					break;

				case 10:
					value = Integer.toString( stageScores[stage] );
					break;
				}

				font.drawString( graphics , miscTexts[row] , labelX , rowY , Graphics.TOP | Graphics.LEFT );
				font.drawString( graphics , value , valueX , rowY , Graphics.TOP | Graphics.RIGHT );
				rowY += font.lineHeight + 2;
			}
			break;
		}

		case 51:
		{
			// scrollable help page
			drawBackground( graphics );
			drawHeader( graphics , false );
			int x = PROGRESS_BAR_INSET;
			// Without a scrollbar the text moves 8 pixels further in.
			if ( scrollRange <= 0 )
				x += 8;
			drawPanel( graphics , scrollPosition() , scrollRange );
			drawPageText( graphics , boxX + x , boxY + 6 , 1 );
			resetClip( graphics );
			break;
		}

		case 52:
		{
			// awards, a row each with its progress bar
			drawBackground( graphics );
			drawHeader( graphics , false );
			int frame = listTop;
			for ( int i = 0; i < statValues.length; ++i )
			{
				// Capped so the bar never exceeds full. A reached goal uses the focus colour.
				int value = Math.min( statValues[i] , awardGoals[i] );
				font.drawString( graphics , menuTexts[47 + i] , 14 , frame + 1 , Graphics.TOP | Graphics.LEFT );
				drawBar( graphics , width - 16 , frame + 5 , value , awardGoals[i] , 1 , value == awardGoals[i] );
				frame += 11;
			}
			break;
		}

		case 60:
			graphics.setColor( 0xff000000 );
			graphics.fillRect( 0 , 0 , width , height );
			graphics.drawImage( cutsceneImage , centerX , cutsceneImageY , Graphics.HCENTER
					| Graphics.TOP );

			if ( currentLine >= 0 )
			{
				graphics.setColor( 0xff000000 );
				graphics.fillRect( 0 , cutsceneBoxY , width , height - cutsceneBoxY );
				// The portrait sits at the left for speaker 0 and at the right otherwise, 28
				// pixels above the box plus the wobble offset.
				int x = ( speakerIsLeft ? 8 : width - 36 );
				int y = cutsceneBoxY + 2 + wobbleOffsets[wobblePos] - 28;

				// speaker portrait
				cutsceneSprite.drawFrame( graphics , x , y , currentLine );
				graphics.drawRect( x - 1 , y - 1 , 29 , 29 );
				if ( currentText != null && pendingDir == 0 )
				{
					GameCanvas.drawText( graphics , font , currentText , textMetrics , textCursor , 1 , cutsceneBoxY + 4 , Graphics.LEFT , false );
					// The next marker stays solid while the line is still revealing and blinks
					// once it is complete.
					if ( textCursor < currentText.length() || on )
						graphics.drawImage( cutsceneNext , centerX , bottomY , Graphics.HCENTER
								| Graphics.TOP );
				}
			}
			drawSlide( graphics );
			break;

		case 61:
			graphics.setColor( 0xff000009 );
			graphics.fillRect( 0 , 0 , width , height );
			for ( int i = 0; i < sparkles.length; )
			{
				int px = sparkles[i++];
				int py = sparkles[i++] + scroll;
				int pc = sparkles[i++];
				// Each star is shifted by scroll and wrapped back into the screen.
				if ( py >= height )
					py -= height;
				graphics.setColor( pc );
				graphics.fillRect( px , py , 1 , 1 );
			}
			if ( currentText != null )
			{
				GameCanvas.drawText( graphics , font , currentText , textBounds , -1 , centerX , textY - textBounds[1] , Graphics.HCENTER , false );
			}
			break;

		case 90:
		case 91:
			graphics.setColor( 0xffffffff );
			graphics.fillRect( 0 , 0 , width , height );
			graphics.drawImage( splash , centerX , middleY , Graphics.HCENTER | Graphics.VCENTER );
			if ( state == 91 && on )
			{
				int h = splash.getHeight();
				// If the splash fills the height, the prompt is centred. Otherwise it goes halfway
				// between the centre and the bottom, plus a quarter of the splash height. For
				// example, height 160, middleY 80 and a splash of 100 give 145.
				int y = h >= height ? middleY : ( ( height + middleY ) >> 1 ) + ( h >> 2 );
				font.drawString( graphics , currentText , centerX , y , Graphics.HCENTER | Graphics.VCENTER );
			}
			break;

		case 92:
			if ( showingText )
			{
				drawBackground( graphics );
				if ( loadStep >= 4 )
				{
					drawPanel( graphics , 0 , 0 );
					// animated trailing dots
					int dots = 1 + ( loadStep - 4 ) % 3;
					String text = currentText.substring( 0 , currentText.length() + dots - 3 );
					font.drawString( graphics , text , boxX + 5 , boxY + 6 , Graphics.TOP | Graphics.LEFT );
				}
			}
			break;
		}

		// soft key icons
		int left = softKeyIcon( 0 );
		int right = softKeyIcon( 1 );

		if ( hudVisible )
		{
			int barHeight = barImage.getHeight();
			// The bar slides down with shakeTimer like the top HUD. Cutscenes and credits keep the
			// icons but omit the bar image.
			int base = barHeight * shakeTimer / 6 + height - barHeight;
			if ( state != 60 && state != 61 )
				graphics.drawImage( barImage , 0 , base , Graphics.TOP
						| Graphics.LEFT );

			if ( left >= 0 )
				iconSprite.drawAnchored( graphics , 4 , base + 1 , iconFrames[left] , Graphics.TOP
								| Graphics.LEFT );

			if ( right >= 0 )
				iconSprite.drawAnchored( graphics , width - 4 , base + 1 , iconFrames[right] , Graphics.TOP
								| Graphics.RIGHT );
		}
	}

	/**
	 * Draws the plain title screen.
	 */
	public final void paintTitle( Graphics graphics )
	{
		resetClip( graphics );
		graphics.setColor( 0xff000000 );
		graphics.fillRect( 0 , 0 , width , height );
		if ( miscTexts != null )
		{
			// Draws nothing but the black fill until the strings are loaded.
			font.drawString( graphics , miscTexts[3] , centerX , middleY - font.lineHeight , Graphics.HCENTER
					| Graphics.TOP );
			font.drawString( graphics , miscTexts[1] , centerX , middleY , Graphics.HCENTER
					| Graphics.TOP );
		}
	}

	/**
	 * Draws a small horizontal progress bar centred on the given point.
	 */
	public static void drawBar( Graphics graphics , int x , int y , int value , int max , int style , boolean focused )
	{
		// Fills 14 pixels proportionally; max must not be 0. Any nonzero value gets at least 1
		// pixel, so 1 of 1000000 still shows a sliver, and 3 of 25 gives 42 / 25 = 1.
		int progressWidth = value * 14 / max;
		if ( progressWidth <= 0 && value > 0 )
			progressWidth = 1;

		// Turns the centre point into the top-left corner of the 14 by 2 track.
		y -= 2;
		x -= 7;
		graphics.setColor( 0xff000000 );
		graphics.drawRect( x - 1 , y - 1 , 15 , 3 );
		graphics.setColor( barBackColors[style] );
		graphics.fillRect( x , y , 14 , 2 );
		if ( focused )
			graphics.setColor( barFocusColors[style] );
		else
			graphics.setColor( barFillColors[style] );
		graphics.fillRect( x , y , progressWidth , 2 );
	}

	/**
	 * Fills the background before dynamic HUD or menu art is layered on top.
	 */
	private void drawBackground( Graphics graphics )
	{
		graphics.drawImage( panelBg , 0 , 0 , Graphics.TOP | Graphics.LEFT );
	}

	/**
	 * Draws the framed text box, with a scrollbar when the content can scroll.
	 */
	private void drawPanel( Graphics graphics , int position , int range )
	{
		// A positive range means the content is taller than the page, so a scrollbar is drawn.
		boolean showBar = range > 0;
		int right = boxX + boxW - 4;
		int bottom = boxY + boxH - 4;
		graphics.setColor( 0xff5eb684 );
		graphics.fillRect( boxX + 1 , boxY , boxW - 2 , 1 );
		graphics.fillRect( boxX , boxY + 1 , 1 , boxH - 2 );
		graphics.setColor( 0xff005826 );
		graphics.fillRect( boxX + 1 , boxY + 1 , boxW - 2 , 1 );
		graphics.fillRect( boxX + 1 , boxY + 1 , 1 , boxH - 2 );
		graphics.setColor( 0xff67c767 );
		graphics.fillRect( boxX + 1 , boxY + boxH - 1 , boxW - 2 , 1 );
		graphics.fillRect( boxX + boxW - 1 , boxY + 1 , 1 , boxH - 2 );
		graphics.setColor( 0xff008a00 );
		graphics.fillRect( boxX + 1 , boxY + boxH - 2 , boxW - 2 , 1 );
		graphics.fillRect( boxX + boxW - 2 , boxY + 1 , 1 , boxH - 2 );

		cornerSprite.drawFrame( graphics , boxX , boxY , 0 );
		cornerSprite.drawFrame( graphics , right , boxY , 1 );
		cornerSprite.drawFrame( graphics , boxX , bottom , 2 );
		cornerSprite.drawFrame( graphics , right , bottom , 3 );
		int insetX = boxX + 3;
		int insetY = boxY + 3;
		int insetW = boxW - 3 - 3;
		int insetH = boxH - 3 - 3;
		// The scrollbar takes 11 pixels plus a 3-pixel gap from the inner area.
		if ( showBar )
			insetW -= 11 + 3;

		int clipRight = insetX + insetW;
		int clipBottom = insetY + insetH;
		// The box image is drawn at the origin under this clip, so only the inner area shows it.
		graphics.setClip( insetX , insetY , insetW , insetH );
		graphics.drawImage( boxBg , 0 , 0 , Graphics.TOP | Graphics.LEFT );
		graphics.setColor( 0xff8adc17 );
		graphics.drawRect( insetX , insetY , insetW - 1 , insetH - 1 );
		innerCornerSprite.drawFrame( graphics , insetX , insetY , 0 );
		innerCornerSprite.drawFrame( graphics , clipRight - 4 , insetY , 1 );
		innerCornerSprite.drawFrame( graphics , insetX , clipBottom - 4 , 2 );
		innerCornerSprite.drawFrame( graphics , clipRight - 4 , clipBottom - 4 , 3 );
		resetClip( graphics );

		if ( !showBar )
			return;

		graphics.setColor( 0xff324426 );
		graphics.fillRect( insetX + insetW + 3 , insetY , 11 , insetH );
		graphics.setColor( 0xffaaee88 );
		graphics.drawRect( insetX + insetW + 3 , insetY , 10 , insetH - 1 );
		scrollThumb.drawFrame( graphics , insetX + insetW + 3 + 2 , insetY + 2 , 0 );
		scrollThumb.drawAnchored( graphics , insetX + insetW + 3 + 2 , insetY + insetH - 2 , 1 , Graphics.BOTTOM | Graphics.LEFT );
		// For example, position 20 of range 40 with barLength 60 places the thumb 30 pixels down.
		// range is positive here, so there is no division by zero.
		int thumbY = position * barLength / range;
		graphics.drawImage( scrollImage , barX , barY + thumbY , Graphics.TOP | Graphics.LEFT );
	}

	/**
	 * Draws the black wipe used for slide transitions.
	 */
	private void drawSlide( Graphics graphics )
	{
		// Draws only while a wipe is moving or waiting on its delay.
		if ( slideDirection == 0 )
			return;
		graphics.setColor( 0xff000000 );

		if ( slideAxis == 0 )
		{
			// Covering wipes grow from the bottom, uncovering ones shrink towards the top.
			int fillHeight = height * slideOffset / 12;
			if ( slideDirection >= 0 )
			{
				graphics.fillRect( 0 , height - fillHeight , width , fillHeight );
				return;
			}
			graphics.fillRect( 0 , 0 , width , fillHeight );
		}
		else
		{
			// close in from both sides
			int offset = centerX * slideOffset / 12;
			graphics.fillRect( 0 , 0 , offset , height );
			graphics.fillRect( width - offset , 0 , offset , height );
		}
	}

	/**
	 * Draws the title banner at the top of menu screens.
	 */
	private void drawHeader( Graphics g , boolean withPage )
	{
		// The header slides in from the left in sixths of its width.
		int offX = headerImage.getWidth() * slideInTimer / 6;
		g.drawImage( headerImage , -offX , 4 , Graphics.TOP | Graphics.LEFT );
		// overrideText, when set, replaces the menuTexts title.
		String title = overrideText == null ? menuTexts[menuIndex] : overrideText;
		if ( slideInTimer == 0 )
			font.drawString( g , title , 14 , 4 , Graphics.TOP | Graphics.LEFT );
		if ( withPage && pageSprite != null )
			pageSprite.drawAnchored( g , width - 4 , 0 , selectAnim , Graphics.TOP
					| Graphics.RIGHT );
	}

	/**
	 * Ends the splash delay and enables the loading text.
	 */
	public final void showLoading()
	{
		// Lowers revealTimer by one; the splash states leave once it is negative.
		revealTimer--;
		showingText = true;
	}

	/**
	 * Loads a boot splash image; returns false when there is no splash of that
	 * type.
	 */
	public final boolean showSplash( int splashType ) throws IOException
	{
		splash = null;
		GameCanvas.flushCache();
		// Only types 0 to 2 have an image. Type 2 opens the waiting splash 91 with its prompt and
		// is forced to done at once; the others use the timed splash 90.
		boolean noSplash = splashType >= 3;
		if ( !noSplash )
		{
			splash = Image.createImage( LevelTables.imageFiles[splashType] );
			revealTimer = LevelTables.splashTimes[splashType];
			if ( splashType == 2 )
				setState( 91 , true );
			else
				setState( 90 , false );
		}
		return !noSplash;
	}

	/**
	 * Enters a state and starts its opening animations.
	 */
	public final void enterState( int state )
	{
		// setState runs first because it clears texts and calls switchState; the intro timers
		// below are set afterwards.
		setState( state , false );

		switch ( state )
		{
		case 3:
			slideInTimer = 6;
			itemIndex = -1;
			currentText = null;
			// Delay before the first bonus flag is checked.
			phaseTimer = 16;
			break;

		case 50:
			if ( musicPending )
			{
				slideInTimer = 6;
				musicPending = false;
			}
			fadeTimer = 6;
			// Hides every row so they appear one per tick.
			menuWaitTimer = optionCount;
			pauseTimer = 0;
			selectAnim = 0;
			break;
		}

		// Clears any wipe coverage left from the previous screen; the wipe direction is untouched.
		slideOffset = 0;
	}

	/**
	 * Computes text bounds, menu geometry, and slider metrics for the active state.
	 */
	private void layoutState( int state )
	{
		switch ( state )
		{
		case 0:
			break;

		case 3:
		{
			int lineCount = statRowIds.length;
			boxW = panelRight;
			// The box holds the three stat rows with 2 pixels between lines and 12 of padding. It
			// is centred on midY together with the bonus line below it.
			boxH = font.linesHeight( lineCount ) + ( lineCount << 1 ) + 12;
			boxX = 4;
			boxY = midY - ( boxH + font.glyphHeight + 6 >> 1 );
			textY = boxY + boxH + 6;
			break;
		}

		case 50:
		{
			boolean levelMenu = mode == 5 || mode == 6;
			listMaxWidth = 0;
			for ( int i = optionCount; --i >= 0; )
			{
				int textWidth;
				if ( optionStrings != null )
					textWidth = font.stringWidth( optionStrings[i] );
				else
					textWidth = font.stringWidth( menuTexts[optionIndexes[i]] );
				if ( textWidth > listMaxWidth )
					listMaxWidth = textWidth;
			}

			// The widest label is rounded up to an even width, plus 15 for the cursor margins.
			if ( ( listMaxWidth & 1 ) > 0 )
				listMaxWidth++;
			listMaxWidth += 15;
			listTop = 4 + headerImage.getHeight() + 4;
			// Rows are 9 pixels high with 2-pixel gaps; for example, 3 options take 27 + 4 = 31.
			listEnd = optionCount * 9 + ( optionCount - 1 << 1 );

			// the level menus always reserve room for four rows
			int rows = levelMenu ? 4 : optionCount;
			int listBottom = listTop + rows * 9 + ( rows - 1 << 1 ) + 4 + 12;
			int middle = listBottom + bottomY >> 1;
			if ( levelMenu )
			{
				int panelMiddle = middle - ( textMetrics[1] + 3 >> 1 );
				boxW = width - 8;
				boxH = font.linesHeight( 2 ) + 4 + 12 - 2;
				boxX = 4;
				boxY = panelMiddle - ( boxH >> 1 );
				// Raises the panel if it and the text line below would run past bottomY.
				int overflow = boxY + boxH + textMetrics[1] + 3 + 2 - bottomY;
				if ( overflow > 0 )
				{
					boxY -= overflow;
				}
				textY = boxY + boxH + 3;
			}
			else if ( currentText != null )
			{
				boxW = textMetrics[0] + 10;
				boxH = textMetrics[1] + 12;
				boxX = centerX - ( boxW >> 1 );
				boxY = middle - ( boxH >> 1 );
				textY = boxY + 6;
			}
			break;
		}

		case 51:
			boxW = panelRight;
			boxH = pageHeight + 12;
			boxX = 4;
			boxY = midY - ( boxH >> 1 );

			// Zero or less means the page fits without scrolling.
			scrollRange = textHeight - pageHeight;
			barX = boxX + boxW - 12;
			barY = boxY + 10;
			barLength = boxH - 27;
			break;

		case 52:
			break;

		case 60:
		{
			int imageHeight = cutsceneImage.getHeight();
			cutsceneImageY = centerY - ( imageHeight >> 1 );
			// Raises the image if there is not room for four lines of dialogue plus 6 pixels below
			// it.
			int overflow = cutsceneImageY + imageHeight + lineSpacing + 6 - bottomY;
			if ( overflow > 0 )
				cutsceneImageY -= overflow;
			break;
		}

		case 92:
			if ( showingText )
			{
				int textWidth = font.stringWidth( currentText );
				int x = centerX - ( textWidth >> 1 );
				int y = middleY - ( font.lineHeight >> 1 );
				// Pads the loading text by 5 pixels horizontally and 6 vertically.
				boxX = x - 5;
				boxY = y - 6;
				boxW = textWidth + 10;
				boxH = font.lineHeight + 12;
			}
			break;
		}
	}

	/**
	 * Switches to a state, sets up its texts and sound, and optionally finishes it
	 * right away.
	 */
	public final void setState( int state , boolean forceState )
	{
		switchState( state );
		menuIndex = -1;
		currentText = null;
		overrideText = null;

		int theme = -1;
		switch ( state )
		{
		case 0:
			blinkIndex = 0;
			// Gameplay music starts only when no item is on the board and bonusB is off. The armed
			// theme takes priority over the per-world theme.
			if ( !itemOnBoard && !bonusB )
			{
				if ( Actor.isArmed )
				{
					theme = 4;
					break;
				}
				theme = LevelTables.zoneThemes[worldIndex];
			}
			break;

		case 2:
			// Only the first intro stage shows the zone and stage text.
			if ( introStage == 0 )
			{
				currentText = GameCanvas.formatTokens( miscTexts[14] ,
						new String[] { "%zone%" , "%stage%" } , new int[] { ( worldIndex + 1 ) , ( levelIndex + 1 ) } );
				GameCanvas.layoutText( font , currentText , textRight , textBounds );
			}
			break;

		case 3:
			menuIndex = 43;
			break;

		case 4:
			currentText = miscTexts[15];
			GameCanvas.layoutText( font , currentText , textRight , textBounds );
			break;

		case 50:
		{
			menuIndex = titleIds[mode];
			int key = menuTextIds[mode];
			if ( key >= 0 )
			{
				currentText = menuTexts[key];

				if ( key == 45 )
				{
					// Fills the token with the award score as eight digits; for example, 1234
					// gives "00001234".
					String digits = new String( toDigits( statValues[8] , 8 ) );
					currentText = GameCanvas.replaceToken( currentText , "%score%" , digits );
				}
				GameCanvas.layoutText( font , currentText , scoreX , textMetrics );
			}
			if ( !stagePaused && stateSelectable[mode] )
			{
				theme = 0;
			}
			updateLocked();
			break;
		}

		case 51:
			menuIndex = levelTextIds[helpTopic];
			if ( !stagePaused )
				theme = 0;
			break;

		case 52:
			overrideText = GameCanvas.formatTokens( menuTexts[44] ,
					new String[] { "%n%" , "%m%" } , new int[] { getCount() , 9 } );
			theme = 0;
			break;

		case 61:
			theme = 5;
			break;

		case 91:
			currentText = miscTexts[0];
			blinkCounter = BLINK_RATE;
			break;

		case 92:
			if ( showingText )
			{
				currentText = miscTexts[4];
			}
			break;
		}

		if ( theme >= 0 )
		{
			playSound( theme , 0 );
		}

		// Layout runs after the texts are chosen, because it measures currentText.
		layoutState( state );
		if ( forceState )
		{
			finishState();
		}

		// States 2, 61, 90, 91 and 92 start with the HUD retracted.
		if ( state == 2 || state > 60 )
		{
			shakeTimer = 6;
		}
	}

	/**
	 * Auto-finishes the active state by routing to the next screen.
	 */
	private void finishState()
	{
		switch ( state )
		{
		case 0:
			changeScreen( 5 );
			break;

		case 3:
			changeScreen( 2 );
			break;

		case 50:
			// Each condition is checked on its own, so a menu with a back button and an open entry
			// requests screen 4 and then screen 0.
			if ( hasBackButton )
			{
				changeScreen( 4 );
			}
			if ( !stageLocked )
			{
				changeScreen( 0 );
			}
			break;

		case 51:
		case 52:
			changeScreen( 4 );
			break;

		case 60:
			changeScreen( 6 );
			break;

		case 61:
			changeScreen( 6 );
			break;
		}

		// Set for every state, including those with no route above.
		done = true;
	}

	/**
	 * Re-enters the current state and finishes it.
	 */
	public final void restartState()
	{
		// Re-runs the state's setup with forceState set, so finishState runs at once.
		setState( state , true );
	}

	/**
	 * Recomputes whether the focused world/level entry is still locked.
	 */
	public final void updateLocked()
	{
		stageLocked = false;
		if ( mode != 5 && mode != 6 )
			return;

		if ( worldIndex >= 0 && levelIndex >= 0 )
		{
			int i = ( worldIndex << 2 ) + levelIndex;
			// Locked when isAvailable is false and the stage lies beyond the next uncleared one.
			// With 5 cleared, index 5 is open and index 6 is locked.
			stageLocked = !isAvailable() && i > stagesCleared;
		}
	}

	private void switchState( int state )
	{
		// Every state change clears input, resets the view and marks the state as not done.
		this.state = state;
		clearInput();
		resetView();
		done = false;
	}

	/**
	 * Starts one of the edge wipes used between screens.
	 */
	public final void startSlide( int direction , int axis , int delay )
	{
		// A covering wipe starts open and an uncovering one starts fully black.
		slideOffset = direction > 0 ? 0 : 12;
		slideDirection = direction;
		slideAxis = axis;
		slideTimer = delay;

		if ( direction > 0 )
		{
			// Starting a cover re-enters the current state, which clears input and done. With no
			// delay the HUD retracts at once; otherwise tick retracts it when the delay expires.
			switchState( state );
			if ( slideTimer == 0 )
			{
				shakeTimer = 6;
			}
		}
	}

	/**
	 * Reports that no wipe is running and the screen is uncovered.
	 */
	public final boolean isSlideIdle()
	{
		if ( slideDirection == 0 && slideOffset == 0 )
			return true;
		return false;
	}

	/**
	 * Reports that a wipe has fully covered the screen.
	 */
	public final boolean isSlideCovered()
	{
		if ( slideDirection == 0 && slideOffset == 12 )
			return true;
		return false;
	}

	/**
	 * Builds the option list of a menu and opens it.
	 */
	public final void buildOptions( int state )
	{
		int[] rowIds = null;

		// Menu modes 12 and 13 build their rows from optionNames, but only when there is more than
		// one name.
		if ( state != 12 && state != 13 )
		{
			rowIds = stateOptionTable[state];
			optionStrings = null;
		}
		else if ( optionNames != null && optionNames.length > 1 )
		{
			rowIds = new int[optionNames.length];
			optionStrings = new String[optionNames.length];
		}

		hasBackButton = stateNeedsBack[state];

		int count;
		int[] flattened;
		// Mode 5 lists the three worlds and mode 6 the four levels, all with a single option id.
		if ( state == 5 )
		{
			count = MAX_LEVEL_ROWS;
			flattened = new int[count];
		}
		else if ( state == 6 )
		{
			count = 4;
			flattened = new int[count];
		}
		else
		{
			count = rowIds.length;
			flattened = new int[count];
		}

		int column = 0;
		for ( int i = 0; i < count; ++i )
		{
			int option;
			if ( state == 5 )
				option = 20;
			else if ( state == 6 )
				option = 21;
			else
				option = rowIds[i];

			// Drops and swaps options by the current settings. For example, mode 0 with no
			// continue, no options and nothing collected keeps 2, 3, 5, 6, 8. Id 4 is always
			// dropped.
			if ( state != 12 && state != 13 )
			{
				switch ( option )
				{
				case 2:
					if ( canContinue )
						option = 9;
					break;

				case 4:
					continue;

				case 7:
					if ( hasOptions )
						break;
					continue;

				case 17:
					if ( optionNames != null && optionNames.length > 1 )
						break;
					continue;

				case 23:
					if ( state != 10 && soundLevel > 0 )
					{
						option = 22;
					}
					break;

				case 25:
					if ( vibrationOn )
					{
						option = 24;
					}
					break;

				case 46:
					if ( !collected )
						continue;
					break;
				}
			}
			else
			{
				optionStrings[i] = optionNames[i];
			}

			// column counts the kept rows; any unused tail of flattened is ignored because
			// setOptions gets the count.
			flattened[column++] = option;
		}

		setOptions( state , flattened , column );
		// The level menus start on the current world or level.
		if ( state == 5 )
			optionSelected = worldIndex;
		else if ( state == 6 )
			optionSelected = levelIndex;
		enterState( 50 );
	}

	/**
	 * Opens one of the contextual help topics.
	 */
	public final void showHelp( int index )
	{
		showText( index , font , helpTexts[index] , textMetrics , textRight , 9 );

		// Forced finish marks the page done right after it opens.
		setState( 51 , true );
	}

	/**
	 * Fills the credits screen with a random starfield.
	 */
	public final void initSparkles()
	{
		// 3 entries per sparkle.
		int count = height / 3;
		sparkles = new int[count * 3];
		scroll = 0;

		int i = 0;
		for ( int k = 0; k < count; ++k )
		{
			int x = GameCanvas.randomInt( width );
			int y = ( k * 3 ) + GameCanvas.randomInt( 3 ) - 1;
			int color = GameCanvas.randomInt( sparkleColors.length );
			sparkles[i++] = x;
			sparkles[i++] = y;
			sparkles[i++] = sparkleColors[color];
		}

		slideOffset = 0;
		currentText = null;
		itemIndex = -1;

		setState( 61 , true );
	}

	/**
	 * Advances the cutscene script to the next dialogue entry. Each entry holds
	 * four bytes: script id, speaker, pose and text index.
	 */
	private void advanceScript()
	{
		// Scans for the next record of scriptId. A scan from position 0 skips other scripts'
		// records. Once inside a script, the first foreign record ends it, so a script's records
		// must be contiguous.
		boolean endScript = true;
		int start = scriptPos;
		while ( scriptPos < scriptData.length )
		{
			int entry = scriptData[scriptPos];
			if ( entry == scriptId )
			{
				endScript = false;
				break;
			}
			// once inside a script, its entries are contiguous
			if ( start > 0 )
				break;
			scriptPos += 4;
		}

		textCursor = 0;
		if ( endScript )
		{
			endDialogue();
			return;
		}

		int speaker = scriptData[scriptPos + 1];
		int pose = scriptData[scriptPos + 2];

		// a new speaker first slides the current portrait out
		if ( lastSpeaker >= 0 && lastSpeaker != speaker )
		{
			pendingSpeaker = speaker;
			setPendingDir( -1 );
			return;
		}

		int line = scriptData[scriptPos + 3];
		currentText = dialogueTexts[line];

		GameCanvas.layoutText( font , currentText , rightEdgeX , textMetrics );
		// The dialogue box is at least as tall as the text and grows to fill the space below the
		// image.
		int boxHeight = textMetrics[1];
		int room = bottomY - ( cutsceneImageY + cutsceneImage.getHeight() + 6 );
		if ( room > boxHeight )
			boxHeight = room;
		cutsceneBoxY = bottomY - ( boxHeight + 6 );

		boolean first = lastSpeaker < 0;
		lastSpeaker = speaker;
		currentLine = speaker + pose;
		speakerIsLeft = ( speaker == 0 );

		// The first speaker of a script, or the first after a change, slides in.
		if ( first )
		{
			setPendingDir( 1 );
			pendingSpeaker = speaker;
		}

		scriptPos += 4;
	}

	/**
	 * Starts a portrait slide-in (positive) or slide-out (negative).
	 */
	private void setPendingDir( int direction )
	{
		pendingDir = direction;
		// Slide-in runs wobblePos down from the last offset to 0; slide-out starts at 0.
		wobblePos = direction > 0 ? wobbleOffsets.length - 1 : 0;
	}

	/**
	 * Completes the current line, or advances the script if the text is already
	 * fully shown.
	 */
	public final void skipText()
	{
		// Ignored while a portrait moves. The first press reveals the whole line and the second
		// advances the script.
		if ( currentText != null && pendingDir == 0 )
		{
			boolean partial = ( textCursor < currentText.length() );
			textCursor = currentText.length();
			if ( !partial )
				advanceScript();
		}
	}

	/**
	 * Ends the dialogue and slides the current portrait out.
	 */
	public final void endDialogue()
	{
		currentText = null;
		// pendingSpeaker -1 makes tick close the cutscene once the portrait has slid out.
		pendingSpeaker = -1;
		setPendingDir( -1 );

		switchState( state );
	}

	/**
	 * Loads one cutscene background and starts its script.
	 */
	public final boolean loadCutscene( int index )
	{
		// A failed load is caught, so failure shows only as cutsceneImage staying null;
		// releaseCutscene sets it to null.
		try
		{
			int sceneIndex = cutsceneIds[index];
			cutsceneImage = Image.createImage( "/cutscene" + sceneIndex + ".png" );
		}
		catch ( IOException e )
		{
		}

		if ( cutsceneImage != null )
		{
			scriptId = index;
			scriptPos = 0;
			lastSpeaker = -1;
			currentLine = -1;
			pendingSpeaker = -1;
			speakerIsLeft = false;
			cutsceneDone = false;
			pendingDir = 0;
			wobblePos = 0;
			currentText = null;
			// The wipe starts after enterState, because enterState resets slideOffset. It uncovers
			// from full black after a 4-tick delay.
			enterState( 60 );
			startSlide( -1 , 1 , 4 );
			return true;
		}
		return false;
	}

	/**
	 * Releases the cutscene background image after playback.
	 */
	public final void releaseCutscene()
	{
		cutsceneImage = null;
		GameCanvas.flushCache();
	}

	public final void releaseAll()
	{
		GameCanvas.flushCache();
	}

	/**
	 * Loads the fonts and the preloaded interface art, then derives the layout.
	 */
	public final void loadAssets()
	{
		font = new BitmapFont( "/font_8x8.cf" );
		font.setDigits( digitChars );
		fontInverted = new BitmapFont( "/font-inv_8x8.cf" );

		openResources( "/preload.bin" );
		panelBg = loadImage();
		boxBg = loadImage();
		headerImage = loadImage();
		listBg = loadImage();
		cursorSprite = loadSprite( 12 , 9 );
		barImage = loadImage();
		iconSprite = loadSprite( 14 , 12 );
		cornerSprite = loadSprite( 4 , 4 );
		innerCornerSprite = loadSprite( 4 , 4 );
		closeResources();

		// Layout values are derived after prepareScreen, because they read width and height. For
		// example, height 160 gives bottomY 151, centerY 75 and lineHeight 134.
		prepareScreen();

		bottomY = height - 9;
		centerY = bottomY >> 1;
		topMargin = 17;
		lineHeight = bottomY - topMargin;
		midY = ( 4 + headerImage.getHeight() + bottomY ) >> 1;
		panelRight = width - 8;
		textRight = panelRight - MENU_TEXT_RIGHT;
		labelX = 9;
		valueX = 4 + panelRight - 5;
		scoreX = width - 34;
		rightEdgeX = width - 2;
		lineSpacing = font.linesHeight( 4 );
		hudVisible = true;
	}

	/**
	 * Loads the art of one resource group.
	 */
	public final void loadStateAssets( int group )
	{
		switch ( group )
		{
		case 4:
			openResources( "/ui.bin" );
			menuBg = loadImage();
			pageSprite = loadSprite( 36 , 52 );
			hudBg = loadImage();
			statSprite = loadSprite( 21 , 18 );
			lifeIcon = loadImage();
			scoreIcon = loadImage();
			markSprite = loadSprite( 11 , 11 );
			scrollThumb = loadSprite( 7 , 4 );
			scrollImage = loadImage();
			bonusImage = loadImage();
			closeResources();
			return;

		// Group 5 has no art of its own.
		case 5:
			return;

		case 6:
			openResources( "/cutscenes.bin" );
			cutsceneSprite = loadSprite( 28 , 28 );
			cutsceneNext = loadImage();
			scriptData = loadBytes();
			closeResources();
			break;
		}
	}

	/**
	 * Loads a string file, using the locale-prefixed variant when a locale is
	 * set.
	 */
	public final String[] loadStrings( String path )
	{
		// The two language files are always loaded without a prefix. Other paths gain one; for
		// example, prefix "en" turns "/menu.bin" into "/en_menu.bin".
		if ( path != "/locales.bin" && path != "/langs.bin" && localePrefix != null )
			path = "/" + localePrefix + "_" + path.substring( 1 );
		return super.loadStrings( path );
	}

	/**
	 * Loads the menu, help, dialogue and credits string files.
	 */
	public final void loadMenuText()
	{
		// Old tables are dropped and the cache flushed before the new locale is loaded.
		menuTexts = null;
		miscTexts = null;
		helpTexts = null;
		dialogueTexts = null;
		creditsTexts = null;
		GameCanvas.flushCache();
		menuTexts = loadStrings( "/menu.bin" );
		miscTexts = loadStrings( "/misc.bin" );
		helpTexts = loadStrings( "/help.bin" );
		dialogueTexts = loadStrings( "/dialogue.bin" );
		creditsTexts = loadStrings( "/credits.bin" );

		String version = "1.0.0";
		if ( helpTexts != null )
			helpTexts[0] = GameCanvas.replaceToken( helpTexts[0] , "%version%" , version );
	}

	/**
	 * Shows one of the miscellaneous informational messages.
	 */
	public final void showMisc( int index )
	{
		currentText = miscTexts[index];
		GameCanvas.layoutText( font , currentText , textRight , textBounds );
		// Starts just below the playfield; state 0 then floats it up 6 pixels per tick.
		textY = lineHeight + textBounds[1];
	}

	/**
	 * Returns whether any text is currently shown.
	 */
	public final boolean hasText()
	{
		if ( currentText != null )
			return true;
		return false;
	}

	/**
	 * Applies the chosen option of the given state.
	 */
	public abstract void applyChoice( int index , int key , int pointer );

	/**
	 * Returns the label of a menu row.
	 */
	public abstract String optionText( int item );

	public abstract boolean isAvailable();

	public abstract int getCount();

	/**
	 * Formats a value as fixed-width decimal digits.
	 */
	private static char[] toDigits( int value , int length )
	{
		// place becomes 10 to the power length - 1. Each digit is found by repeated subtraction,
		// and a negative value yields all zeros. For example, 1234 with length 6 gives "001234".
		int place = 1;
		for ( int i = length; --i > 0; )
			place *= 10;
		char[] chars = new char[length];
		int digit = 0;
		int index = 0;
		for ( int pos = place; pos > 0; )
		{
			if ( value >= pos )
			{
				value -= pos;
				++digit;
			}
			else
			{
				chars[index++] = digitChars[digit];
				pos /= 10;
				digit = 0;
			}
		}
		return chars;
	}
}

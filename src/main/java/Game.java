/*
 * Drives the whole game as a state machine on top of GameScreen. applyChoice is called every frame
 * with the current state number and the frame's key and pointer, and it dispatches to boot, menu,
 * help, cutscene, intro, play, results and game-over handling. Menu input goes from applyMenu
 * through moveTo and pick, and those switch screens with buildOptions or enterState. Stages are
 * numbered world * 4 + level: startStage builds a fresh Backdrop, playStage runs it frame by
 * frame, and clearStage folds its result into the scores and award stats.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;

public class Game extends GameScreen
{

	/**
	 * Holds the stage number as world << 2 | level, so it runs 0-11 for three worlds.
	 */
	private int stage;

	/**
	 * Counts the intro's idle frames; startStage resets it.
	 */
	private int timer;

	public Game( Main app , Display display )
	{
		super( app , display );
		loadMenuText();
		optionNames = loadStrings( "/langs.bin" );
		localeNames = loadStrings( "/locales.bin" );
		loadAssets();
		nextSplash();
	}

	/**
	 * Shows the boot splash numbered by loadStep.
	 */
	private void nextSplash()
	{
		// An IOException from showSplash is dropped, and loadStep keeps its new value.
		try
		{
			showSplash( loadStep );
		}
		catch ( IOException e )
		{
		}
	}

	/**
	 * Carries out the keys and taps of the active state, called every frame.
	 */
	public void applyChoice( int index , int key , int pointer )
	{
		switch ( index )
		{
		case 0:
			playStage( key , pointer );
			break;

		case 2:
			// Intro: play starts once the slide covers the screen, and the slide starts after 16
			// idle frames.
			if ( isSlideCovered() )
				enterState( 0 );
			else if ( isSlideIdle() && ++timer == 16 )
				startSlide( 1 , 0 , 0 );
			break;

		case 3:
			if ( softKeyIcon( 0 ) == 2 && ( key == KEY_FIRE || key == KEY_SOFT_LEFT ) )
			{
				// After stage 11 the ending cutscene 7 plays instead of a next stage.
				if ( stage == 11 )
					loadCutscene( 7 );
				else
					startStage( stage + 1 );
			}
			break;

		case 4:
			if ( key != 0 )
				buildOptions( 0 );
			break;

		case 50:
			// Menu input is ignored until done is set.
			if ( done )
				applyMenu( key , pointer );
			break;

		case 51:
			if ( key == KEY_UP || key == KEY_DOWN )
				scrollText( key == KEY_UP ? -1 : 1 );
			else if ( key == KEY_SOFT_RIGHT )
				buildOptions( mode );
			break;

		case 52:
			if ( key == KEY_SOFT_RIGHT )
				buildOptions( 0 );
			break;

		case 60:
			// Once the slide covers the cutscene, script 7 goes on to the sparkles and every other
			// script goes to the stage intro.
			if ( isSlideCovered() )
			{
				releaseCutscene();
				if ( scriptId == 7 )
					initSparkles();
				else
					enterState( 2 );
			}
			else if ( key == KEY_FIRE )
				skipText();
			else if ( key == KEY_SOFT_RIGHT && softKeyIcon( 1 ) == 6 )
				endDialogue();
			break;

		case 61:
			if ( key == KEY_SOFT_RIGHT )
				buildOptions( mode == 3 ? 3 : 0 );
			break;

		case 91:
			if ( key != 0 )
				showLoading();
			break;

		case 92:
			// Boot: without text, the next splash is shown. Steps up to 6 load state assets, steps
			// 7-15 only count frames, and at 16 music is queued and the language menu (13) opens
			// if there is more than one language, otherwise the sound menu (10).
			if ( !hasText() )
			{
				++loadStep;
				nextSplash();
			}
			else if ( ++loadStep <= 6 )
				loadStateAssets( loadStep );
			else if ( loadStep == 16 )
			{
				musicPending = true;
				buildOptions( optionNames != null && optionNames.length > 1 ? 13 : 10 );
			}
			break;
		}
	}

	/**
	 * Moves the menu cursor, picks rows and goes back.
	 */
	private void applyMenu( int key , int pointer )
	{
		if ( key == KEY_UP || key == KEY_DOWN )
		{
			// Adding optionCount - 1 modulo optionCount steps up with wrap-around: with 5 rows, up
			// from row 0 gives row 4.
			moveTo( ( optionSelected + ( key == KEY_UP ? optionCount - 1 : 1 ) ) % optionCount );
			return;
		}

		// Rows are 11 pixels tall from listTop, and a tap selects a row and acts as fire; with
		// listTop 100, pointer 125 picks row 2.
		if ( pointer >= listTop && pointer < listTop + optionCount * 11 )
		{
			moveTo( ( pointer - listTop ) / 11 );
			key = KEY_FIRE;
		}

		// Back from mode 4 returns to the pause menu or options, from mode 6 to the zone menu at
		// level 0, and from mode 12 to options.
		if ( key == KEY_SOFT_RIGHT && softKeyIcon( 1 ) == 4 )
		{
			switch ( mode )
			{
			case 4:
				buildOptions( stagePaused ? 1 : 3 );
				break;

			case 6:
				levelIndex = 0;
				buildOptions( 5 );
				break;

			case 12:
				buildOptions( 3 );
				break;

			default:
				buildOptions( 0 );
				break;
			}
		}
		else if ( ( key == KEY_FIRE || key == KEY_SOFT_LEFT ) && softKeyIcon( 0 ) == 0 )
			pick( optionIndexes[optionSelected] );
	}

	/**
	 * Selects a menu row; in the zone and stage menus it also focuses that
	 * zone or stage.
	 */
	private void moveTo( int row )
	{
		optionSelected = row;
		// In the zone and stage menus, moving the cursor also changes the world or level and
		// restarts the state to preview it.
		if ( mode == 5 || mode == 6 )
		{
			if ( mode == 5 )
			{
				worldIndex = row;
				levelIndex = 0;
			}
			else
				levelIndex = row;
			restartState();
		}
	}

	/**
	 * Carries out a picked menu row.
	 */
	private void pick( int option )
	{
		// Modes with their own meaning are handled first; otherwise option is the picked row's
		// menu text id.
		switch ( mode )
		{
		case 5:
			buildOptions( 6 );
			return;

		case 6:
			startStage( ( worldIndex << 2 ) + levelIndex );
			return;

		case 7:
			if ( option == 0 )
			{
				app.destroyApp( true );
				app.notifyDestroyed();
			}
			else
				buildOptions( 0 );
			return;

		case 8:
			canContinue = option == 0;
			stagePaused = !canContinue;
			buildOptions( canContinue ? 0 : 1 );
			return;

		case 9:
			if ( option == 0 )
				startStage( stage );
			else
				buildOptions( 1 );
			return;

		case 10:
			// Option 23 gives sound level 0, and 22 gives 1.
			soundLevel = 23 - option;
			buildOptions( 0 );
			return;

		case 12:
		case 13:
			// Row 0 means no locale prefix; the menu text is reloaded, then mode 12 returns to
			// options and boot mode 13 goes on to the sound menu.
			localePrefix = optionSelected == 0 ? null : localeNames[optionSelected];
			loadMenuText();
			buildOptions( mode == 12 ? 3 : 10 );
			return;
		}

		switch ( option )
		{
		case 2:
			levelIndex = 0;
			buildOptions( 5 );
			break;

		case 3:
			buildOptions( 2 );
			break;

		case 5:
			buildOptions( 3 );
			break;

		case 6:
			showHelp( 0 );
			break;

		case 8:
			buildOptions( 7 );
			break;

		case 9:
			stagePaused = false;
			canContinue = false;
			enterState( 0 );
			break;

		case 10:
			buildOptions( 9 );
			break;

		case 11:
			buildOptions( 8 );
			break;

		case 12:
		case 13:
		case 14:
		case 15:
			showHelp( option - 10 );
			break;

		case 16:
			buildOptions( 4 );
			break;

		case 17:
			buildOptions( 12 );
			break;

		case 18:
			initSparkles();
			break;

		case 19:
			showHelp( 1 );
			break;

		case 22:
		case 23:
		case 24:
		case 25:
		{
			// Ids 22 and 23 set sound level 0 and 1, and 24 and 25 set vibration off and on; the
			// menu is rebuilt and the cursor put back on the same row.
			if ( option < 24 )
				soundLevel = option - 22;
			else
				vibrationOn = option == 25;
			int row = optionSelected;
			buildOptions( 4 );
			optionSelected = row;
			break;
		}

		case 46:
			enterState( 52 );
			break;
		}
	}

	/**
	 * Sets up a stage and plays its cutscene, if it has one, before the intro.
	 */
	private void startStage( int index )
	{
		stage = index;
		worldIndex = index >> 2;
		levelIndex = index & 3;
		lives = 3;
		points = 0;
		pendingPoints = 0;
		noLifeLost = true;
		allItemsTaken = true;
		itemOnBoard = false;
		canContinue = false;
		timer = 0;
		// The old board is dropped before releaseAll and the new Backdrop's loading.
		scene = null;
		releaseAll();
		scene = new Backdrop( this );
		// The cutscene is skipped on resuming a paused stage, when the stage has none (< 0), or
		// when it fails to load.
		if ( stagePaused || stageCutscenes[index] < 0 || !loadCutscene( stageCutscenes[index] ) )
			enterState( 2 );
		stagePaused = false;
	}

	/**
	 * One frame of play: the hero's lane and shots, the board, and the end of
	 * the stage.
	 */
	private void playStage( int key , int pointer )
	{
		if ( !done )
			return;

		if ( key == KEY_SOFT_RIGHT )
		{
			stagePaused = true;
			buildOptions( 1 );
			return;
		}

		// Only one action is taken per frame: lane keys first, then a tap, then fire.
		if ( key == KEY_UP || key == KEY_DOWN )
			scene.moveLane( key == KEY_UP ? -1 : 1 );
		else if ( pointer >= 0 )
			scene.pickLane( pointer );
		else if ( key == KEY_FIRE )
			scene.fire();

		scene.update();

		// Losing the last life is checked before the wave's end, so a stage that ends on the lost
		// life is a loss.
		if ( lives <= 0 )
			enterState( 4 );
		else if ( Wave.isFinished() )
			clearStage();
	}

	/**
	 * Counts a cleared stage into the progress and the awards, then shows the
	 * results.
	 */
	private void clearStage()
	{
		// The award count before the stats change, compared after, tells whether this clear earned
		// a new award.
		int awards = getCount();
		newBest = points > stageScores[stage];
		if ( newBest )
			stageScores[stage] = points;
		// Progress advances only when the furthest unlocked stage is cleared.
		if ( stage == stagesCleared )
			stagesCleared++;

		statValues[0] = stagesCleared;
		if ( noLifeLost )
			statValues[3]++;
		// A world's flag is set on clearing its level 3.
		if ( ( stage & 3 ) == 3 )
			statValues[4 + worldIndex] = 1;
		statValues[8] = 0;
		// Stat 8 is the sum of all best stage scores.
		for ( int i = stageScores.length; --i >= 0; )
			statValues[8] += stageScores[i];

		newAward = getCount() > awards;
		collected = getCount() > 0;
		enterState( 3 );
	}

	public String optionText( int item )
	{
		if ( optionStrings != null )
			return optionStrings[item];
		// Without fixed strings, %n% in the row's menu text becomes its 1-based row number.
		return GameCanvas.formatTokens( menuTexts[optionIndexes[item]] , new String[] { "%n%" } , new int[] { item + 1 } );
	}

	public boolean isAvailable()
	{
		return hasOptions;
	}

	public int getCount()
	{
		int count = 0;
		// Counts the stats that have reached their award goal.
		for ( int i = statValues.length; --i >= 0; )
		{
			if ( statValues[i] >= awardGoals[i] )
				++count;
		}
		return count;
	}
}

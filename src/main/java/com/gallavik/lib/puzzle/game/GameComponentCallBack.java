package com.gallavik.lib.puzzle.game;

/**
 * What GameView asks of the host app. The host implements it and hands it to
 * GameView.startNewLevel.
 */
public interface GameComponentCallBack
{
	/**
	 * The level is finished: turn the host's button into a Next button.
	 */
	void changeButtonToNext();

	/**
	 * @param sound - 1 a group was placed, 2 a group was selected, 3 the level was passed
	 */
	void playSound(int sound);

	/**
	 * The tests expect this once per level, right after playSound(3).
	 */
	void passedLevel();

	/**
	 * The finished board was pressed.
	 */
	void clickNextButton();
}

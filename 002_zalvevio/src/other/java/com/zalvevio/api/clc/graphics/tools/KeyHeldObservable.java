/*
 * Tracks whether one key is held, matching it by key code for press and release events and by
 * character for typed events. It notifies listeners with keyHeld only when that state flips.
 * Callers feed every key event to consumeKeyEvent, and any event for another key or with modifiers
 * outside the allowed mask clears the state. When a key character is given, a release still counts
 * as held for 50 ms, and a repeating 50 ms timer calls checkStillHeld to report the release once
 * that window passes.
 */
package com.zalvevio.api.clc.graphics.tools;

import com.zalvevio.api.base.math.misc.Source;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Timer;

final class KeyHeldObservable
{
	private final static Source<Long> SYSTEM_CLOCK = new Source<Long>()
	{
		@Override
		public Long get()
		{
			return Long.valueOf(System.currentTimeMillis());
		}
	};

	private final int keyCode;
	private final char keyChar;
	private final int modifiersEx;
	private final List<KeyHeldListener> listeners = new CopyOnWriteArrayList<KeyHeldListener>();
	private final Timer timer;
	private final Source<Long> clock;

	/**
	 * isPressed marks a matching press. isReleased and releasedWhen mark a matching release and
	 * its event time, which starts the 50 ms grace period.
	 */
	private boolean isPressed;
	private boolean isReleased;
	private long releasedWhen;

	KeyHeldObservable(int keyCode, char keyChar, int modifiersEx)
	{
		this.keyCode = keyCode;
		this.keyChar = keyChar;
		this.modifiersEx = modifiersEx;

		if (timerNeeded())
		{
			this.clock = SYSTEM_CLOCK;
			this.timer = new Timer(50, new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					checkStillHeld();
				}
			});
			timer.setRepeats(true);
		}
		else
		{
			this.clock = null;
			this.timer = null;
		}
	}

	private boolean timerNeeded()
	{
		return keyChar != KeyEvent.CHAR_UNDEFINED;
	}

	void checkStillHeld()
	{
		if (isPressed && !isKeyHeld())
		{
			isReleased = false;
			isPressed = false;
			releasedWhen = -1;

			fireKeyHeld(false);
		}
	}

	void consumeKeyEvent(KeyEvent event)
	{
		// Held state is sampled before and after the update so listeners hear only changes.
		boolean keyHeldBefore = isKeyHeld();

		if (isForeign(event))
		{
			isReleased = false;
			isPressed = false;
			releasedWhen = -1;
		}
		else
		{
			if (event.getID() == KeyEvent.KEY_PRESSED)
			{
				isPressed = true;
				isReleased = false;
				releasedWhen = -1;
			}
			else if (event.getID() == KeyEvent.KEY_RELEASED)
			{
				isReleased = true;
				releasedWhen = event.getWhen();
			}
		}

		boolean keyHeldAfter = isKeyHeld();
		if (keyHeldBefore != keyHeldAfter)
			fireKeyHeld(keyHeldAfter);

		// Polling starts only after a release that still counts as held, and only when a timer
		// exists.
		if (keyHeldAfter)
			if (isReleased)
				if (timerNeeded())
					if (timer != null)
						timer.restart();
	}

	private boolean isForeign(KeyEvent event)
	{
		// the modifiersEx stuff should be independent of buttons pressed, extra
		// characters pressed etc.
		if ((event.getModifiersEx() & ~modifiersEx) != 0)
			return true;

		if (event.getID() == KeyEvent.KEY_TYPED)
			return event.getKeyChar() != keyChar;
		else
			return event.getKeyCode() != keyCode;
	}

	private boolean isKeyHeld()
	{
		// Without a key character a release ends the hold at once; with one, a release at t=1000
		// still counts as held through t=1049.
		return isPressed && (!isReleased || timerNeeded()
				&& clock.get().longValue() - releasedWhen < 50);
	}

	private void fireKeyHeld(boolean held)
	{
		for (KeyHeldListener listener : listeners)
			listener.keyHeld(keyCode, held);
	}

	void addListener(KeyHeldListener listener)
	{
		listeners.add(listener);
	}

	static interface KeyHeldListener
	{
		public void keyHeld(int keyCode, boolean held);
	}
}

package com.zalvevio.api.free.help;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * Utility class for help keys shortcuts and buttons
 */
public class HelpButtonUtils {

	/**
	 * Links the input map entries to the action map entry. Enable and disable must use this same
	 * key.
	 */
	private static final String ACTION = "help";
	
	public static final List<KeyStroke> HELP_KEY_STROKES = Collections.unmodifiableList(Arrays.asList(
			KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0),			
			KeyStroke.getKeyStroke(KeyEvent.VK_HELP, 0))
		);
	
	
	/**
	 * Install key shortcuts for F1 and the help key to trigger a certain help button
	 * 
	 * @param helpButton   The button that actually shows the help
	 */
	public static void enableHelpKeyShortcut(JRootPane rootPane, JButton helpButton)
	{		
		// With WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, F1 and Help fire while focus is on any
		// component inside the root pane.
		InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);		
		for (KeyStroke keyStroke : HELP_KEY_STROKES)
		{
			inputMap.put(keyStroke, ACTION);
		}
		
		ActionMap actionMap = rootPane.getActionMap();		
		// Replaces any earlier help action on this root pane, so enabling again binds the keys to
		// the new button.
		actionMap.put(ACTION, new HelpAction(helpButton));
	}
	
	// Action to trigger the help button
	private static class HelpAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;
		
		private final JButton helpButton;
		
		public HelpAction(JButton button)
		{			
			helpButton = button;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{			
			// Key presses are ignored while the button is hidden. doClick(0) fires the button
			// without the usual visible press delay.
			if (helpButton.isVisible())
			{
				helpButton.doClick(0);
			}
		}	
	
	}
	
	
	/**
	 * Remove key shortcuts for F1 and the help key. This is the reverse
	 * of enableHelpKeyShortcut
	 * 
	 * @param helpButton   The button that actually shows the help
	 */
	public static void disableHelpKeyShortcut(JRootPane rootPane, JButton helpButton)
	{
		ActionMap actionMap = rootPane.getActionMap();		
		actionMap.remove(ACTION);
		
		InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		for (KeyStroke keyStroke : HELP_KEY_STROKES)
		{
			inputMap.remove(keyStroke);
		}				
	}
}

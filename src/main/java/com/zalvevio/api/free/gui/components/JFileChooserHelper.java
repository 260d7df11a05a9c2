package com.zalvevio.api.free.gui.components;

import java.awt.Component;
import java.awt.Container;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JTextField;

/**
 * Helpers for {@link JFileChooser}s shown inside other dialogs.
 */
public final class JFileChooserHelper {

	private JFileChooserHelper() {
	}

	/**
	 * Lets the user go to a folder by typing its path in the chooser's name field and pressing
	 * Enter. A chooser whose control buttons are hidden has no Open button to do this. A relative
	 * path is taken from the chooser's current directory; text that names no folder is left as it
	 * is.
	 */
	public static void addQuickNavigationToJFileChooser(final JFileChooser fileChooser) {
		JTextField nameField = findTextField(fileChooser);
		if (nameField == null) {
			return;
		}
		nameField.addActionListener(e -> {
			String text = ((JTextField) e.getSource()).getText().trim();
			if (text.isEmpty()) {
				return;
			}
			File file = new File(text);
			if (!file.isAbsolute()) {
				file = new File(fileChooser.getCurrentDirectory(), text);
			}
			if (file.isDirectory()) {
				fileChooser.setCurrentDirectory(file);
				((JTextField) e.getSource()).setText("");
			}
		});
	}

	private static JTextField findTextField(Container container) {
		for (Component component : container.getComponents()) {
			if (component instanceof JTextField) {
				return (JTextField) component;
			}
			if (component instanceof Container) {
				JTextField field = findTextField((Container) component);
				if (field != null) {
					return field;
				}
			}
		}
		return null;
	}
}

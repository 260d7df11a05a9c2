/*
 * Lays out toolbar buttons, custom components, separators and one stretching filler in a single
 * GridBagLayout row, placing each in the next column counted by xLoc. Icon size and title
 * visibility come from the toolbar preference set. The constructor applies them once, and the
 * preference subscriber reapplies them to every button created so far whenever preferences are
 * applied. Each action becomes a button with an HTML tooltip that combines its description,
 * accelerator and tool tip. A right-hand background image is chosen by height and painted, and
 * cleanup releases the buttons and unsubscribes from preferences.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.HtmlTools;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.ClcModeAction;
import com.zalvevio.api.free.actions.framework.toolbar.ClcToolbar;
import com.zalvevio.api.free.actions.framework.toolbar.ToolbarButton;
import com.zalvevio.api.free.framework.preferences.PreferenceManager;
import com.zalvevio.api.free.framework.preferences.PreferenceSubscriber;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.preferences.ToolbarPreference;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

public class ClcToolbarImpl extends ClcToolbar implements Cleanupable {

	private static final long serialVersionUID = -1350032396215822825L;

	private static final int RIGHT_MARGIN = 2;
	private static final ImageIcon MENU_BACKGROUND_RIGHT_LARGE = IconLoader.loadIcon("top_menu_right_large.png");
	private static final ImageIcon MENU_BACKGROUND_RIGHT_MEDIUM = IconLoader.loadIcon("top_menu_right_medium.png");
	private static final ImageIcon MENU_BACKGROUND_RIGHT_SMALL = IconLoader.loadIcon("top_menu_right_small.png");
	private static final Color TRANSPARENT = new Color(0, 0, 0, 0);

	/**
	 * Next free grid column. Each component added through addComponent or addSeparator takes this
	 * column and advances it, so components appear left to right in call order.
	 */
	private int xLoc = 0;
	/**
	 * Buttons created from actions, kept so preference changes can be pushed to them and so
	 * cleanup can release them. Plain components, separators and the filler are not tracked here.
	 */
	private final List<ToolbarButton> labels = new ArrayList<>();

	private final PreferenceSubscriber preferenceSubscriber;
	private final PreferenceManager preferenceManager;
	private ClcIconSize iconSize;
	private boolean titlesVisible;
	/**
	 * True until the first action button is added; only that button gets a left inset of 4 pixels.
	 */
	private boolean firstAction = true;

	public ClcToolbarImpl(WorkbenchManager manager) {
		setName("toolbar");
		setLayout(new GridBagLayout());

		// Rereads the toolbar preference set each time preferences are applied, so a changed size
		// or title setting reaches existing buttons without rebuilding the toolbar.
		preferenceSubscriber = new PreferenceSubscriber("pref_toolbar") {
			@Override
			public void preferencesApplied() {
				ToolbarPreference p = (ToolbarPreference)
						manager.getPreferenceManager().getPreferenceSet(ToolbarPreference.class);
				setToolbarSettings(p.getToolbarSize(), p.isTitlesVisible());
			}
		};
		preferenceManager = manager.getPreferenceManager();
		preferenceManager.addPreferenceSubscriber(preferenceSubscriber);

		// Applies the current settings directly, so the toolbar starts with them before any
		// preferences-applied event arrives.
		ToolbarPreference p = (ToolbarPreference)
				manager.getPreferenceManager().getPreferenceSet(ToolbarPreference.class);
		setToolbarSettings(p.getToolbarSize(), p.isTitlesVisible());
	}

	/**
	 * Maps the preference pixel size to an icon size. Only 16, 24, 32 and 48 are recognised; any
	 * other value, such as 20, leaves iconSize null, so buttons hide their icons. The new values
	 * are then pushed to every tracked button, and the layout is revalidated because button sizes
	 * may have changed.
	 */
	private void setToolbarSettings(int size, boolean visible) {
		switch (size) {
			case 16:
				iconSize = ClcIconSize.size16;
				break;
			case 24:
				iconSize = ClcIconSize.size24;
				break;
			case 32:
				iconSize = ClcIconSize.size32;
				break;
			case 48:
				iconSize = ClcIconSize.size48;
				break;
			default:
				iconSize = null;
		}
		titlesVisible = visible;
		for (ToolbarButton toolbarButton : labels) {
			setToolbarButtonSettings(toolbarButton);
		}
		revalidate();
	}

	/**
	 * When icons are hidden, the button keeps its previous size and only its icon visibility is
	 * switched off.
	 */
	private void setToolbarButtonSettings(ToolbarButton toolbarButton) {
		if (iconSize != null) {
			toolbarButton.setSize(iconSize);
		}
		toolbarButton.setIconVisiblity(iconSize != null);
		toolbarButton.setTitleVisibility(titlesVisible);
	}

	@Override
	public void add(ClcAction action) {
		ToolbarButton label = new ToolbarButton(action);

		String toolbarDescription = action.getToolbarDescription();
		String accKey = getAcceleratorText(
				(KeyStroke) action.getValue(AbstractAction.ACCELERATOR_KEY)
		);
		// Builds the tooltip as HTML. For description "Open", accelerator text "&nbsp;(Ctrl+O)"
		// and tool tip "Open a file", the result is
		// "<html>&nbsp;Open&nbsp;(Ctrl+O)&nbsp;<br>&nbsp;Open a file&nbsp;</html>". The second
		// line is skipped when the tool tip is blank or equals the description, and only the tool
		// tip text is HTML-escaped.
		StringBuilder toolTipBuilder = new StringBuilder();
		toolTipBuilder.append("<html>&nbsp;");
		toolTipBuilder.append(toolbarDescription);
		toolTipBuilder.append(accKey);
		String baseToolTip = action.getToolTip();
		if (!StringUtils.isBlank(baseToolTip) && !baseToolTip.equals(toolbarDescription)) {
			toolTipBuilder.append("&nbsp;<br>&nbsp;" + StringEscapeUtils.escapeHtml4(baseToolTip));
		}
		toolTipBuilder.append("&nbsp;</html>");
		label.setToolTipText(toolTipBuilder.toString());

		// Runs after the tooltip is set, because on Mac it rewrites the existing tooltip without
		// markup.
		prepareJComponent(label);
		setToolbarButtonSettings(label);

		int f = 0;
		if (firstAction) {
			f = 4;
		}
		firstAction = false;
		addComponent(label, GridBagConstraints.CENTER, 0, GridBagConstraints.HORIZONTAL, f);
		labels.add(label);
		// Registers the new button with a mode action as one of its action mode components.
		if (action instanceof ClcModeAction) {
			((ClcModeAction) action).addActionModeComponent(label);
		}
	}

	@Override
	public void add(JComponent component) {
		prepareJComponent(component);
		addComponent(component, GridBagConstraints.CENTER, 0, GridBagConstraints.NONE, 0);
	}

	/**
	 * Set after a separator and cleared by addComponent, so repeated addSeparator calls with no
	 * component in between add only one separator.
	 */
	private boolean sepMode = false;

	@Override
	public void addSeparator() {
		if (!sepMode) {
			JLabel sep = new JLabel();
			// The separator spans two rows with vertical fill and a y weight of 1 so it stretches
			// to the toolbar height. It calls add directly rather than addComponent, so sepMode
			// stays set.
			add(sep, new GridBagConstraints(xLoc, 0, 1, 2, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
					new Insets(2, 4, 2, 0), 0, 0));
			xLoc++;
			sepMode = true;
		}
	}

	/**
	 * Only the first addFiller call adds a filler; later calls do nothing.
	 */
	private boolean fAdded = false;

	@Override
	public void addFiller() {
		if (!fAdded) {
			JLabel component = new JLabel();
			// An x weight of 1 gives this empty label all the spare width, because every other
			// cell has an x weight of 0. This pushes each component added after the filler to the
			// right edge.
			addComponent(component, GridBagConstraints.CENTER, 1, GridBagConstraints.HORIZONTAL, 0);
			fAdded = true;
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		// Picks a background image by toolbar height: 10 or less draws none, 11 to 20 the small
		// image, 21 to 50 the medium image and over 50 the large image. For example, a 32 pixel
		// toolbar gets the medium image.
		ImageIcon rightIcon;
		int height = getHeight();
		if (height <= 10) {
			rightIcon = null;
		} else if (height <= 20) {
			rightIcon = MENU_BACKGROUND_RIGHT_SMALL;
		} else if (height <= 50) {
			rightIcon = MENU_BACKGROUND_RIGHT_MEDIUM;
		} else {
			rightIcon = MENU_BACKGROUND_RIGHT_LARGE;
		}
		if (rightIcon != null) {
			// Places the image flush with the right edge, at the top.
			rightIcon.paintIcon(this, g, getWidth() - rightIcon.getIconWidth(), 0);
		}
	}

	/**
	 * Makes the component non-opaque with a transparent background so the toolbar's painted
	 * background shows through. It then places the component in the next column with insets of 2
	 * above, below and to the right, plus the given left inset.
	 */
	private void addComponent(JComponent component, int anchor, double weightX, int fill, int leftInset) {
		component.setBackground(TRANSPARENT);
		component.setOpaque(false);
		add(component, new GridBagConstraints(xLoc, 0, 1, 1, weightX, 1, anchor, fill,
				new Insets(2, leftInset, 2, 2), 0, 0));
		xLoc++;
		sepMode = false;
	}

	/**
	 * Utility method for formating the accelerator key as a string for display in the toolbar.
	 */
	private static String getAcceleratorText(KeyStroke accelerator) {
		// Uses the look and feel's menu accelerator delimiter, falling back to "+" when none is
		// defined.
		String acceleratorDelimiter = UIManager.getString("MenuItem.acceleratorDelimiter");
		if (acceleratorDelimiter == null) {
			acceleratorDelimiter = "+";
		}

		// Returns "" when there is no accelerator. Otherwise the result is wrapped as
		// "&nbsp;(...)" so it can be appended straight into the HTML tooltip.
		String acceleratorText = "&nbsp;(";
		if (accelerator != null) {
			int modifiers = accelerator.getModifiers();
			// The two Mac modifier texts "Command" and "Command+Shift" are replaced with HTML
			// character entities for key symbols. Any other modifiers use their text, and the
			// delimiter follows in every case.
			if (modifiers > 0) {
				if (InputEvent.getModifiersExText(modifiers).equals("Command")) {
					acceleratorText += "&#8984;";
				} else if (InputEvent.getModifiersExText(modifiers).equals("Command+Shift")) {
					acceleratorText += "&#8679;&#8984;";
				} else {
					acceleratorText += InputEvent.getModifiersExText(modifiers);
				}
				acceleratorText += acceleratorDelimiter;
			}
			int keyCode = accelerator.getKeyCode();
			// A key code of 0 means the keystroke was defined by character, so that character is
			// shown instead of a key name.
			if (keyCode != 0) {
				acceleratorText += KeyEvent.getKeyText(keyCode);
			} else {
				acceleratorText += accelerator.getKeyChar();
			}
			acceleratorText += ")";
		} else {
			acceleratorText = "";
		}

		return acceleratorText;
	}

	/*
	 * Remove html tags from tooltips on Mac
	 */
	private void prepareJComponent(JComponent component) {
		if (Platform.getCurrentPlatform() == Platform.MAC) {
			String tooltip = component.getToolTipText();
			if (tooltip != null) {
				component.setToolTipText(HtmlTools.removeHtml(tooltip));
			}
		}
	}

	@Override
	public void cleanup() {
		// Releases every tracked button and removes the subscriber, so preference applies no
		// longer update this toolbar.
		for (ToolbarButton button : labels) {
			button.cleanup();
		}
		preferenceManager.removePreferenceSubscriber(preferenceSubscriber);
	}
}

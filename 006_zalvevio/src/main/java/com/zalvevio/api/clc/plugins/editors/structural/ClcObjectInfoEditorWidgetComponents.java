package com.zalvevio.api.clc.plugins.editors.structural;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.gui.components.FlippingTitleComponent;
import com.zalvevio.api.free.gui.components.HyperLinkLabel;
import com.zalvevio.api.free.gui.components.HyperLinkTextArea;
import com.zalvevio.api.free.gui.components.JTextAreaNotPasteable;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/** Utilities for creating widget components including titling etc. Also a hidden
 * piece of knowledge about how the framework handles components.
 *
 */
public class ClcObjectInfoEditorWidgetComponents {

	/**
	 * Produces read-only plain text with word wrapping; setWrapStyleWord has effect only because
	 * line wrap is on. The input's font and background getters may throw
	 * UnsupportedOperationException or IllegalStateException.
	 */
	public static JTextComponent createPlainTextComponent(ClcObjectInfoEditorContributionInput input) {
		JTextAreaNotPasteable textArea = new JTextAreaNotPasteable();
		textArea.setFont(input.getWidgetFont());
		textArea.setBackground(input.getWidgetBackground());
		textArea.setEditable(false);
		textArea.setWrapStyleWord(true);
		textArea.setLineWrap(true);
		return textArea;
	}

	public static JTextComponent createHtmlTextComponent(ClcObjectInfoEditorContributionInput input) {
		HyperLinkTextArea textArea = new HyperLinkTextArea();
		textArea.setFont(input.getWidgetFont());
		textArea.setBackground(input.getWidgetBackground());
		textArea.setEditable(false);
		// Makes the HTML pane use the component's font and foreground instead of the HTML
		// stylesheet defaults.
		textArea.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);
		return textArea;
	}

	/**
	 * Creates a flipping title component with the component as contents.
	 *
	 * @param sectionTitle The title to use.
	 * @param comp The component to display.
	 * @param hyperActions the actions to add
	 * @param fillHorizontal whether to fill horizontally
	 *
	 * @return The flipping title component.
	 */
	public static FlippingTitleComponent createFlipSection(String sectionTitle, JComponent comp, ClcAction[] hyperActions, boolean fillHorizontal) {

		// These values are the same for every section; only the title, content, actions and fill
		// flag vary.
		int horizontalGap = 14;
		boolean addFiller = true;
		boolean flipOnTitle = true;
		boolean reverseIconTitle = false;
		FlippingTitleComponent flipper = new FlippingTitleComponent(sectionTitle, comp, horizontalGap, addFiller, flipOnTitle, reverseIconTitle, fillHorizontal);
		for (ClcAction hyperAction : hyperActions) {
			// Each action becomes a clickable label in the section title, in array order.
			flipper.addTitleComponent(new ActionAsHyperLinkLabel(flipper, hyperAction));
		}

		flipper.setBold();
		flipper.toggle();

		return flipper;
	}

	private static class ActionAsHyperLinkLabel extends HyperLinkLabel {

		private static final long serialVersionUID = 1L;

		private final ClcAction hyperAction;

		public ActionAsHyperLinkLabel(FlippingTitleComponent flipper, ClcAction hyperAction) {
			super(flipper, hyperAction.getName());
			this.hyperAction = hyperAction;
		}

		@Override
		protected void linkClicked(Object link) {
			// The superclass handles the click first. The action then receives an event whose
			// source is the clicked link, with id 0 and an empty command.
			super.linkClicked(link);
			hyperAction.actionPerformed(new ActionEvent(link, 0, ""));
		}

	}

}

/*
 * Lays out wizard widgets in a two-column MigLayout panel, with labels on the left and components
 * in a growing right column. Indentation works by nesting: increaseIndent opens a child container
 * with a wider left inset, and while one is open every add call is forwarded down the chain to the
 * innermost child. decreaseIndent closes the innermost child and, if it holds anything, adds its
 * panel to its parent as a full-width row using the strongest modifier seen inside it. The
 * strongest modifier also tells callers whether the panel should stretch.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.clc.gui.wizard.WizardWidgetContainer;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

final class MigLayoutWizardWidgetContainer implements WizardWidgetContainer {
	/**
	 * Left inset in pixels for each nested indent level.
	 */
	private final static int INDENT_PIXELS = 21;
	
	private final JPanel panel;
	private final String id;
	private final int indentLevel;
	/**
	 * The open nested child for an indented block, or null when adds go straight to this panel.
	 */
	private MigLayoutWizardWidgetContainer current = null;
	/**
	 * Strongest modifier among components added directly to this panel.
	 */
	private Modifier maxModifier = Modifier.NORMAL;

	public MigLayoutWizardWidgetContainer(final String id) {
		this(id, 0, "0 6 0 6");
	}
	
	private MigLayoutWizardWidgetContainer(final String id, final int indentLevel, String insets) {
		// wrap 2 starts a new row after two cells; unlabeled components span both cells.
		panel = new JPanel(new MigLayout("gapy 2, wrap 2, insets " + insets, "[]5[fill, grow]", ""));
		// For example, id "opts" at indent level 2 gives the panel the name "opts+2".
		panel.setName(indentLevel == 0 ? id : id + "+" + indentLevel);
		this.id = id;
		this.indentLevel = indentLevel;
	}
	
	private void add(final Component cmp, Modifier modifier) {
		if (current != null) {
			current.add(cmp, modifier);
		} else {
			CC constraint = new CC();
			constraint.spanX(2);
			apply(modifier, constraint);
			updateMaxModifier(modifier);
			panel.add(cmp, constraint);
		}
	}
	
	public void add(final JComponent cmp, Modifier modifier) {
		add((Component) cmp, modifier);
	}

	public void addLabeled(final String text, final JComponent cmp, Modifier modifier) {
		if (current != null) {
			current.addLabeled(text, cmp, modifier);
		} else {
			final JLabel label = new JLabel(text);
			label.setLabelFor(cmp);
			label.setToolTipText(cmp.getToolTipText());

			// Keeps the label's enabled state in step with its component.
			cmp.addPropertyChangeListener("enabled", new PropertyChangeListener() {
				public void propertyChange(final PropertyChangeEvent evt) {
					label.setEnabled(cmp.isEnabled());
				}
			});
			
			CC constraint = new CC().alignX("left");
			// Top alignment keeps the label at the top of a row whose component grows tall.
			if (modifier == Modifier.BOTH_EXPAND) {
				constraint.alignY("top");
			}
			panel.add(label, constraint);
			
			CC constraint1 = new CC();
			apply(modifier, constraint1);
			updateMaxModifier(modifier);
			panel.add(cmp, constraint1);
		}
	}

	private void apply(Modifier modifier, CC constraint) {
		switch (modifier) {
			case BOTH_EXPAND:
				constraint.growX().growY().pushX().pushY();
				break;
			case HORZ_EXPAND:
				constraint.growX().pushX();
				break;
			case HORZ_FILL:
				constraint.growX();
				break;
			case NORMAL:
				// A zero grow weight keeps a NORMAL component from being stretched across the fill
				// column.
				constraint.growX(0);
				break;
		}
	}
	
	private void updateMaxModifier(Modifier m) {
		maxModifier = max(maxModifier, m);
	}
	
	/**
	 * Walks the Modifier constants from last to first and returns the first that matches either
	 * argument, so the one declared later wins.
	 */
	private Modifier max(Modifier m1, Modifier m2) {
		Modifier[] values = Modifier.values();
		for (int i = values.length - 1; 0 <= i; --i) {
			if (m1 == values[i] || m2 == values[i]) {
				return values[i];
			}
		}
		return Modifier.NORMAL;
	}
	
	public void addUnrelated() {
		if (current != null) {
			current.addUnrelated();
		} else {
			// A 7-pixel vertical strut gives a gap row between groups.
			add(Box.createVerticalStrut(7), Modifier.NORMAL);
		}
	}

	public void increaseIndent() {
		if (current != null) {
			current.increaseIndent();
		} else {
			// MigLayout insets are top, left, bottom, right, so each nested level is indented 21
			// pixels with 3 pixels below.
			current = new MigLayoutWizardWidgetContainer(id, indentLevel + 1, "0 " + INDENT_PIXELS + " 3 0");
		}
	}

	public void decreaseIndent() {
		if (current == null) {
			// Calling this without an open indent throws.
			throw new IllegalStateException();
		}
		// Recurses until the child has no child of its own, so only the innermost level is closed.
		if (current.current != null) {
			current.decreaseIndent();
		} else {
			MigLayoutWizardWidgetContainer child = current;
			current = null;
			// An empty indented block adds nothing, so no blank row appears.
			if (0 < child.panel.getComponentCount()) {
				// With current already reset to null, this places the child's panel in this panel
				// and folds the child's maxModifier into this one's.
				add(child.panel, child.maxModifier);
			}
		}
	}
	
	JComponent asComponent() {
		return panel;
	}

	boolean usesVerticalRubber() {
		return maxModifier == WizardWidgetContainer.Modifier.BOTH_EXPAND;
	}

	boolean usesHorizontalRubber() {
		return maxModifier == WizardWidgetContainer.Modifier.BOTH_EXPAND || maxModifier == WizardWidgetContainer.Modifier.HORZ_EXPAND;
	}
}

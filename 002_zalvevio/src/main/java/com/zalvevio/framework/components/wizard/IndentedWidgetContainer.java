/*
 * Lays out wizard widgets in a Swing panel with a two-column MigLayout: labels go on the left and
 * components on the right, or a single component spans both columns. increaseIndent opens a nested
 * container with a wider left inset, and add calls are forwarded down to the deepest open nested
 * container. decreaseIndent closes the deepest one and adds its panel to its parent as one widget.
 * Each container records the strongest modifier used in it, which then sizes its panel inside the
 * parent.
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

/**
 * Wizard Widget Container adding widgets using indentation to design the flow.
 * So labeled widget are added using two columns, one for the label and one for
 * the widget. Non labeled widgets are added in one column.
 * 
 * Indentation can be increased/decreased using {@link #increaseIndent()} and
 * {@link #decreaseIndent()}.
 */
final class IndentedWidgetContainer implements WizardWidgetContainer
{
	private final JPanel panel;

	private final String baseName;

	/**
	 * 0 for the top container and one more per nested level; levels above 0 append "+level" to the
	 * panel name, so base "x" at level 2 gives "x+2".
	 */
	private final int indentLevel;

	/**
	 * Open child container that receives all adds; null when no deeper indent is open.
	 */
	private IndentedWidgetContainer nested = null;

	/**
	 * Merged modifier of everything added directly to this panel, starting at NORMAL.
	 */
	private Modifier modifier = Modifier.NORMAL;

	public IndentedWidgetContainer(final String base)
	{
		this(base, 0, "0 6 0 6");
	}

	private IndentedWidgetContainer(final String base,
			final int indentLevel, final String insets)
	{
		panel = new JPanel(new MigLayout("gapy 2, wrap 2, insets " + insets,
				"[]5[fill, grow]", ""));
		panel.setName(indentLevel == 0 ? base : base + "+" + indentLevel);
		this.baseName = base;
		this.indentLevel = indentLevel;
	}

	private void addWidget(final Component component, final Modifier modifier)
	{
		if (nested != null)
		{
			nested.addWidget(component, modifier);
			return;
		}
		final CC cc = new CC();
		// Spanning both columns keeps an unlabeled widget on a row of its own.
		cc.spanX(2);
		applyModifier(modifier, cc);
		updateModifier(modifier);
		panel.add(component, cc);
	}

	@Override
	public void add(JComponent component, Modifier modifier)
	{
		addWidget(component, modifier);
	}

	@Override
	public void addLabeled(final String label, final JComponent cmp,
			final Modifier modifier)
	{
		if (nested != null)
		{
			nested.addLabeled(label, cmp, modifier);
			return;
		}
		final JLabel lbl = new JLabel(label);
		lbl.setLabelFor(cmp);
		lbl.setToolTipText(cmp.getToolTipText());

		// Keeps the label greyed out whenever the component is disabled.
		cmp.addPropertyChangeListener("enabled", new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				lbl.setEnabled(cmp.isEnabled());
			}
		});

		final CC cc = new CC().alignX("left");
		if (modifier == Modifier.BOTH_EXPAND)
		{
			// Keeps the label beside the top of a component that grows vertically.
			cc.alignY("top");
		}
		panel.add(lbl, cc);

		final CC ncc = new CC();
		applyModifier(modifier, ncc);
		updateModifier(modifier);
		panel.add(cmp, ncc);
	}

	private void applyModifier(final Modifier modifier, final CC cc)
	{
		switch (modifier)
		{
		case NORMAL:
			// Sets a zero horizontal grow weight, so the widget keeps its preferred width.
			cc.growX(0);
			break;
		case HORZ_FILL:
			cc.growX();
			break;
		case HORZ_EXPAND:
			cc.growX().pushX();
			break;
		case BOTH_EXPAND:
			cc.growX().growY().pushX().pushY();
			break;
		}

	}

	private void updateModifier(final Modifier newModifier)
	{
		this.modifier = mergeModifiers(this.modifier, newModifier);
	}

	/**
	 * Returns whichever of the two modifiers is declared last in
	 * {@link Modifier}.
	 */
	private Modifier mergeModifiers(final Modifier oldModifier,
			final Modifier newModifier)
	{

		// Scans from the last constant down; the trailing NORMAL is reached only if both arguments
		// are null.
		final Modifier[] modifiers = Modifier.values();
		for (int i = modifiers.length - 1; 0 <= i; --i)
		{
			if (oldModifier == modifiers[i] || newModifier == modifiers[i])
			{
				return modifiers[i];
			}
		}
		return Modifier.NORMAL;
	}

	public void addUnrelated()
	{
		if (nested != null)
		{
			nested.addUnrelated();
			return;
		}

		// A 7-pixel vertical strut separates unrelated groups of widgets.
		addWidget(Box.createVerticalStrut(7), Modifier.NORMAL);
	}

	public void increaseIndent()
	{
		if (nested != null)
		{
			nested.increaseIndent();
			return;
		}

		// A left inset of 21 indents the nested panel, which appears only once decreaseIndent adds
		// it to this panel.
		nested = new IndentedWidgetContainer(baseName, indentLevel + 1,
				"0 21 3 0");
	}

	public void decreaseIndent()
	{
		// Calling this with no indent open is an error.
		if (nested == null)
		{
			throw new IllegalStateException();
		}
		if (nested.nested != null)
		{
			nested.decreaseIndent();
			return;
		}

		final IndentedWidgetContainer nstd = nested;
		nested = null;
		// An empty nested panel is dropped. Otherwise it is added unlabeled across both columns
		// with its own merged modifier, which also merges into this container's modifier.
		if (0 < nstd.panel.getComponentCount())
		{
			add(nstd.panel, nstd.modifier);
		}
	}

	JComponent getPanel()
	{
		return panel;
	}

	boolean isBothExpand()
	{
		return modifier == Modifier.BOTH_EXPAND;
	}

	boolean isExpanding()
	{
		return modifier == Modifier.BOTH_EXPAND
				|| modifier == Modifier.HORZ_EXPAND;
	}

}

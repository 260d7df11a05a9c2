/*
 * A horizontal title bar laid out with GridBagLayout. An optional component sits on the left, the
 * title label stretches across the middle, an optional component sits on the right, and action
 * icons are appended from column 4. Panels are created either by constructors or through the
 * builder returned by build, which checks that runners and tooltips come with an icon and turns
 * each icon into a label. Subclasses react to double-clicks on the title and to the close button
 * by overriding doubleClicked and close. cleanup releases the action labels added by
 * addCustomTitleAction.
 */
package com.zalvevio.api.free.gui.theme;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.toolbar.ActionIconLabel;
import com.zalvevio.api.free.gui.ProductColors;
import com.zalvevio.api.free.gui.focus.ClcFocusPanel;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.ClcIconLabel;
import com.zalvevio.api.free.gui.icon.ClcIconSize;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TitlePanel extends ClcFocusPanel implements Cleanupable
{

	/**
	 * Each call returns a new builder, so setters on one builder never affect another.
	 */
	public static TitlePanelBuilder build(String title)
	{
		return new TitlePanelBuilderImpl(title);
	}
	
	public interface TitlePanelBuilder
	{
		public TitlePanelBuilder setLeftOfTitleIcon(ClcIcon icon);
		public TitlePanelBuilder setLeftOfTitleClickedRunner(Runnable runner);
		public TitlePanelBuilder setLeftOfTitleTooltip(String tooltip);
		public TitlePanelBuilder setRightOfTitleIcon(ClcIcon icon);
		public TitlePanelBuilder setRightOfTitleClickedRunner(Runnable runner);
		public TitlePanelBuilder setRightOfTitleTooltip(String tooltip);
		public TitlePanel finish();
	}
	
	/**
	 * Collects the optional settings for each side; everything except the title defaults to null
	 * until a setter is called, and each setter returns this for chaining.
	 */
	private static class TitlePanelBuilderImpl implements TitlePanelBuilder
	{
		private final String title;
		private ClcIcon leftIcon = null;
		private Runnable leftIconClickedRunner = null;
		private String leftIconTooltip = null;
		private ClcIcon rightIcon = null;
		private Runnable rightIconClickedRunner = null;
		private String rightIconTooltip = null;
		
		public TitlePanelBuilderImpl(String title)
		{
			this.title = title;
		}
		
		@Override
		public TitlePanelBuilder setLeftOfTitleIcon(ClcIcon icon)
		{
			this.leftIcon = icon;
			return this;
		}

		@Override
		public TitlePanelBuilder setLeftOfTitleClickedRunner(Runnable runner)
		{
			this.leftIconClickedRunner = runner;
			return this;
		}

		@Override
		public TitlePanelBuilder setLeftOfTitleTooltip(String tooltip)
		{
			this.leftIconTooltip = tooltip;
			return this;
		}

		@Override
		public TitlePanelBuilder setRightOfTitleIcon(ClcIcon icon)
		{
			this.rightIcon = icon;
			return this;
		}

		@Override
		public TitlePanelBuilder setRightOfTitleClickedRunner(Runnable runner)
		{
			this.rightIconClickedRunner = runner;
			return this;
		}

		@Override
		public TitlePanelBuilder setRightOfTitleTooltip(String tooltip)
		{
			this.rightIconTooltip = tooltip;
			return this;
		}

		@Override
		public TitlePanel finish()
		{
			// A runner or tooltip without its icon is rejected, because it would have no component
			// to attach to.
			if(
					leftIcon == null && (leftIconClickedRunner != null || leftIconTooltip != null)
					)
			{
				throw new IllegalStateException("You set leftIconClickedRunner or leftIconTooltip but did not set a leftIcon.");
			}

			if(
					rightIcon == null && (rightIconClickedRunner != null || rightIconTooltip != null)
					)
			{
				throw new IllegalStateException("You set rightIconClickedRunner or rightIconTooltip but did not set a rightIcon.");
			}

			JComponent leftOfTitle = null;

			if(leftIcon != null)
			{
				// With a null runner, the left side becomes a plain JLabel with no hover or click
				// behavior.
				leftOfTitle = createClickableIcon(leftIcon, leftIconClickedRunner);
				
				// Name and tooltip both come from the tooltip string, so both stay null when no
				// tooltip was set.
				leftOfTitle.setName(leftIconTooltip);
				leftOfTitle.setToolTipText(leftIconTooltip);
			}

			JComponent rightOfTitle = null;

			if(rightIcon != null)
			{
				rightOfTitle = createClickableIcon(rightIcon, rightIconClickedRunner);

				rightOfTitle.setName(rightIconTooltip);
				rightOfTitle.setToolTipText(rightIconTooltip);
			}

			// Uses the private constructor, which lays out whichever side components are non-null.
			return new TitlePanel(this.title, leftOfTitle, rightOfTitle);
		}
	}

	private static final long serialVersionUID = 6430667123938471888L;

	private JLabel titleLabel;
	/**
	 * Custom actions start at column 4, past the at most three columns init fills; the first
	 * action goes to 4, the next to 5, and so on.
	 */
	private int customXGridValue = 4;
	/**
	 * Kept so that cleanup can reach every action label this panel created.
	 */
	private final List<ActionIconLabel> actionIconLabels = new ArrayList<>();

	public TitlePanel(final String title)
	{
		this(title, false);
	}



	private TitlePanel(final String title, JComponent leftOfTitle, JComponent rightOfTitle)
	{
		init(title, leftOfTitle, rightOfTitle);
	}

	/**
	 * Cleans only labels from addCustomTitleAction; the list is not cleared, so a second call
	 * cleans them again.
	 */
	@Override
	public void cleanup()
	{
		for (ActionIconLabel actionIconLabel : actionIconLabels)
		{
			actionIconLabel.cleanup();
		}
	}

	/**
	 * titleLabel is created in init, which every constructor calls, so these methods can be used
	 * right after construction.
	 */
	public final void addTitleMouseListener(MouseListener listener)
	{
		titleLabel.addMouseListener(listener);
	}

	public final void addTitleMouseMotionListener(MouseMotionListener listener)
	{
		titleLabel.addMouseMotionListener(listener);
	}

	/**
	 * Only the label text changes; the panel's tooltip and name keep the title given at
	 * construction.
	 */
	public final void setTitle(final String title)
	{
		this.titleLabel.setText(title);
	}
	
	protected final JLabel getTitleLabel() {
		return this.titleLabel;
	}

	public TitlePanel(final String title, final boolean showCloseOption)
	{
		if (showCloseOption)
		{
			final CloseButton closeLabel = new CloseButton("Close " + title)
			{

				private static final long serialVersionUID = 931995153804740001L;

				@Override
				protected void close(final Object userObject)
				{
					// Forwards the close button's click to this panel's overridable close hook;
					// the user object is not used.
					TitlePanel.this.close();
				};
			};

			if (Platform.getCurrentPlatform() == Platform.MAC)
			{
				this.add(closeLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
						new Insets(2, 2, 2, 2), 0, 0));
			}
			else
			{
				this.add(closeLabel, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
						new Insets(2, 2, 2, 2), 0, 0));
			}

			// The close button is passed as the right-hand component of the layout.
			init(title, null, closeLabel);
		}
		else
		{
			init(title, null, null);
		}
	}

	public TitlePanel(final String title, JComponent titleComponent)
	{
		this.init(title, null, titleComponent);
	}

	/**
	 * Builds the row from left to right, each part in the next grid column.
	 */
	private void init(final String title, JComponent leftOfTitle, JComponent rightOfTitle)
	{
		this.setLayout(new GridBagLayout());

		// Tooltip and name are taken from the initial title only.
		setToolTipText(title);
		setName(title);

		GridBagConstraints gbc = new GridBagConstraints();
		// Without a left component, gridx stays at GridBagConstraints.RELATIVE (-1), so the
		// increment below places the title in column 0; with one, the title goes to column 1.
		if(leftOfTitle != null)
		{
			gbc.gridx = 0;
			gbc.weightx = 0;
			gbc.fill = GridBagConstraints.NONE;
			gbc.insets = new Insets(2, 2, 2, 0);
			gbc.anchor = GridBagConstraints.LINE_START;
			this.add(leftOfTitle, gbc);
		}

		this.titleLabel = new JLabel(title);
		this.titleLabel.setForeground(ProductColors.TITLE_TEXT_COLOR);
		
		this.titleLabel.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// Any click count above one calls the hook, so a triple click (count 3) triggers
				// it as well.
				if(e.getClickCount() > 1)
					TitlePanel.this.doubleClicked();
			}
		});
		gbc.gridx++;
		// Only the title column takes extra width, which pushes the right component to the far
		// edge.
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.insets = new Insets(0, 4, 0, 4);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.LINE_START;
		
		JPanel titlePanel = new JPanel();
		titlePanel.add(this.titleLabel);
		this.add(titleLabel, gbc);

		if(rightOfTitle != null)
		{
			// The right component lands in column 1 without a left component, or in column 2 with
			// one.
			gbc.gridx++;
			gbc.weightx = 0;
			gbc.fill = GridBagConstraints.NONE;
			gbc.insets = new Insets(2, 0, 2, 2);
			gbc.anchor = GridBagConstraints.LINE_END;
			this.add(rightOfTitle, gbc);
		}
	}

	/**
	 * Each action gets its own label at the next free column, counting up from 4, and is recorded
	 * for cleanup.
	 */
	public final void addCustomTitleAction(final ClcAction action)
	{
		final ActionIconLabel but = new ActionIconLabel(action);
		actionIconLabels.add(but);
		but.setSize(ClcIconSize.size16);
		this.add(but, new GridBagConstraints(customXGridValue, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(2, 2, 2, 2), 0, 0));
		customXGridValue++;
	}

	/**
	 * Called when the close button is clicked; does nothing unless a subclass overrides it.
	 */
	protected void close()
	{

	}
	
	/**
	 * Called on the title label's double-click; does nothing unless a subclass overrides it.
	 */
	protected void doubleClicked()
	{
		
	}

	/**
	 * A null runner yields a plain JLabel holding the icon; otherwise a ClcIconLabel adds hover
	 * and disabled variants and runs the runner on a left-button press.
	 */
	private static JLabel createClickableIcon(final ClcIcon icon, final Runnable iconClickedRunner)
	{
		if(iconClickedRunner == null)
		{
			return new JLabel(icon);
		}
		else
		{
			JLabel iconLabel = new ClcIconLabel(icon, iconClickedRunner);
			return iconLabel;
		}
	}
}

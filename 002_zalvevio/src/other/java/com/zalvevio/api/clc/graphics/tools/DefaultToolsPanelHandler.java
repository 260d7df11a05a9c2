/*
 * Builds a Swing panel of mouse-mode selectors, zoom buttons and an optional zoom slider for one
 * Zoomable and one BaseMouseModeHandler, adding each control only when the zoomable or handler
 * reports support for it. The constructor does all setup through init(). Callers then embed
 * getToolsPanel() and pass key events to handleKeyEvent. That method maps control-or-command digit
 * and sign shortcuts to the same actions as the controls, and forwards every event to a
 * KeyHeldObservable. The observable reports Shift being held, and a listener swaps zoom in and
 * zoom out mode while it is down. Button enabled states follow the zoomable through its
 * canZoomNowChanged notification.
 */
package com.zalvevio.api.clc.graphics.tools;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.graphics.BaseMouseModeHandler;
import com.zalvevio.api.clc.graphics.GraphicsEditor;
import com.zalvevio.api.clc.graphics.Zoomable;
import com.zalvevio.api.clc.graphics.Zoomable.ZoomListener;
import com.zalvevio.api.clc.graphics.tools.KeyHeldObservable.KeyHeldListener;
import com.zalvevio.api.clc.graphics.tools.MouseModeSelector.MouseModeSelection;
import com.zalvevio.api.free.editors.framework.MouseMode;
import com.zalvevio.api.free.editors.framework.ZoomType;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.gui.theme.ClcThemeColor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.event.MouseInputAdapter;

/**
 * Creates and handles a panel with mouse mode and zoom tools.
 */
public class DefaultToolsPanelHandler
{
	private final static ClcIcon SELECT_MODE_ICON = new DefaultClcIcon("pactions/select");
	private final static ClcIcon ZOOM_IN_MODE_ICON = new DefaultClcIcon("pactions/zoom_in");
	private final static ClcIcon ZOOM_OUT_MODE_ICON = new DefaultClcIcon("pactions/zoom_out");
	private final static ClcIcon PAN_MODE_ICON = new DefaultClcIcon("pactions/drag");

	private final static ClcIcon MINUS_EXPAND_ICON = new DefaultClcIcon(
			"pactions/viewtools_minus");
	private final static ClcIcon PLUS_EXPAND_ICON = new DefaultClcIcon("pactions/viewtools_plus");
	private final static ClcIcon BUTTON_ZOOM_TO_SELECTION_ICON = new DefaultClcIcon(
			"pactions/viewtools_zoom_selection");
	private final static ClcIcon BUTTON_ZOOM_FIT_ICON = new DefaultClcIcon(
			"pactions/viewtools_zoom_fitwidth");
	private final static ClcIcon BUTTON_ZOOM_MAX_ICON = new DefaultClcIcon(
			"pactions/viewtools_zoom_1-1");

	/**
	 * Both collaborators are handed to the selectors, buttons and slider built in init() and are
	 * never replaced.
	 */
	private final Zoomable zoomable;
	private final BaseMouseModeHandler baseMouseModeHandler;
	private final KeyHeldObservable keyHeldObservable;

	private JPanel toolsPanel;
	private MouseModeSelector.Group mouseModeSelectorGroup;
	/**
	 * The select selector is always created; otherModesSelector stays null when the handler
	 * supports none of zoom in, zoom out and pan.
	 */
	private MouseModeSelector selectModeSelector;
	private MouseModeSelector otherModesSelector;
	/**
	 * Both are always constructed in init(), even when not added to the panel, so refreshButtons
	 * and handleKeyEvent use them without null checks.
	 */
	private ZoomOutButton zoomOutButton;
	private ZoomInButton zoomInButton;

	/**
	 * Each is null unless the zoomable supports the matching zoom type; every use checks for null.
	 */
	private ZoomToSelection zoomToSelection;
	private ZoomMax zoomMax;
	private ZoomFit zoomFit;

	/**
	 * Creates a new tools panel.
	 * @param zoomable thing that can be zoomed by the panel.
	 * @param baseMouseModeHandler used for buttons related to mouse mode.
	 */
	public DefaultToolsPanelHandler(Zoomable zoomable,
			BaseMouseModeHandler baseMouseModeHandler)
	{
		this.zoomable = zoomable;
		this.baseMouseModeHandler = baseMouseModeHandler;

		this.toolsPanel = null;
		// Watches Shift with no key character, so no timer is created and a release ends the hold
		// at once. The mask lets Shift and the left mouse button be down without the event
		// counting as a different key.
		this.keyHeldObservable = new KeyHeldObservable(KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED,
				KeyEvent.SHIFT_DOWN_MASK | KeyEvent.BUTTON1_DOWN_MASK);

		init();
	}

	private void init()
	{
		toolsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 1, 2));
		toolsPanel.setName("defaultToolsPanel");

		// mode buttons
		mouseModeSelectorGroup = MouseModeSelector.createGroup(baseMouseModeHandler);
		{
			{
				List<MouseModeSelection> selectionModes = Collections
						.singletonList(new MouseModeSelection(MouseMode.SELECT_MODE,
								SELECT_MODE_ICON,
								"Select mode (" + cmd("1") + ")",
								"Select mode (" + cmd("1") + ")"));
				selectModeSelector = mouseModeSelectorGroup.createSelector(selectionModes);
			}
			toolsPanel.add(selectModeSelector.getComponent());

			{
				// Each of the other three modes is included only if the handler can perform it;
				// the capacity 3 matches that maximum.
				List<MouseModeSelection> selectionModes = new ArrayList<MouseModeSelection>(3);

				if (baseMouseModeHandler.canDoMode(MouseMode.ZOOM_IN_MODE))
					selectionModes.add(new MouseModeSelection(MouseMode.ZOOM_IN_MODE,
							ZOOM_IN_MODE_ICON,
							"Zoom in mode (" + cmd("2") + ")",
							"Zoom in mode (" + cmd("2") + " or " + cmd("Numpad +") + ")"));
				if (baseMouseModeHandler.canDoMode(MouseMode.ZOOM_OUT_MODE))
					selectionModes.add(new MouseModeSelection(MouseMode.ZOOM_OUT_MODE,
							ZOOM_OUT_MODE_ICON,
							"Zoom out mode (" + cmd("3") + ")",
							"Zoom out mode (" + cmd("3") + " or " + cmd("Numpad -") + ")"));
				if (baseMouseModeHandler.canDoMode(MouseMode.PAN_MODE))
					selectionModes.add(new MouseModeSelection(MouseMode.PAN_MODE,
							PAN_MODE_ICON,
							"Pan mode (" + cmd("4") + ")",
							"Pan mode (" + cmd("4") + ")"));

				if (!selectionModes.isEmpty())
				{
					otherModesSelector = mouseModeSelectorGroup.createSelector(selectionModes);
					toolsPanel.add(otherModesSelector.getComponent());
				}
			}

			{
				// while the key is held, zoom in and zoom out mode are swapped
				if (baseMouseModeHandler.canDoMode(MouseMode.ZOOM_IN_MODE)
						&& baseMouseModeHandler.canDoMode(MouseMode.ZOOM_OUT_MODE))
					keyHeldObservable.addListener(new KeyHeldListener()
					{
						// Non-null only while a swap made by this listener is active, holding the
						// mode to restore. Holding Shift in select or pan mode leaves this null
						// and changes nothing.
						private MouseMode baseModeWhenFirstHeld;

						@Override
						public void keyHeld(int keyCode, boolean held)
						{
							if (held)
							{
								// Guards against repeated held reports replacing the saved mode
								// with the already swapped one.
								if (baseModeWhenFirstHeld == null)
								{
									MouseMode baseMouseMode = baseMouseModeHandler
											.getBaseMouseMode();
									if (baseMouseMode == MouseMode.ZOOM_IN_MODE)
									{
										baseModeWhenFirstHeld = baseMouseMode;
										baseMouseModeHandler.setBaseMouseMode(MouseMode.ZOOM_OUT_MODE);
									}
									else if (baseMouseMode == MouseMode.ZOOM_OUT_MODE)
									{
										baseModeWhenFirstHeld = baseMouseMode;
										baseMouseModeHandler.setBaseMouseMode(MouseMode.ZOOM_IN_MODE);
									}
								}
							}
							else
							{
								// Restores only if this hold started a swap; e.g. in zoom in mode,
								// Shift down gives zoom out and Shift up returns to zoom in.
								if (baseModeWhenFirstHeld != null)
								{
									baseMouseModeHandler.setBaseMouseMode(baseModeWhenFirstHeld);
									baseModeWhenFirstHeld = null;
								}
							}
						}
					});
			}
		}

		// zoom buttons
		{
			// Always built so refreshButtons can call it, but only added to the panel when the
			// condition holds.
			zoomOutButton = new ZoomOutButton(zoomable);
			if (zoomable.canZoom(ZoomType.ZOOM_IN))
				toolsPanel.add(zoomOutButton);

			if (zoomable.canDoZoomTo())
			{
				// The slider is reachable only through the panel and its own listeners; no field
				// keeps it.
				ZoomSlider slider = new ZoomSlider(zoomable);
				toolsPanel.add(slider);
			}

			zoomInButton = new ZoomInButton(zoomable);
			if (zoomable.canZoom(ZoomType.ZOOM_OUT))
				toolsPanel.add(zoomInButton);

			if (zoomable.canZoom(ZoomType.ZOOM_SELECTION))
			{
				zoomToSelection = new ZoomToSelection(zoomable);
				toolsPanel.add(zoomToSelection);
			}

			if (zoomable.canZoom(ZoomType.ZOOM_FIT))
			{
				zoomFit = new ZoomFit(zoomable);
				toolsPanel.add(zoomFit);
			}

			if (zoomable.canZoom(ZoomType.ZOOM_MAX))
			{
				zoomMax = new ZoomMax(zoomable);
				toolsPanel.add(zoomMax);
			}
		}

		// canZoomNowChanged re-evaluates every button's enabled state; zoom level changes are
		// ignored here because only the slider tracks them.
		zoomable.addZoomListener(new ZoomListener()
		{
			@Override
			public void canZoomNowChanged()
			{
				refreshButtons();
			}

			@Override
			public void zoomChanged()
			{
			}
		});
		// Sets the initial enabled states before any notification arrives.
		refreshButtons();
	}

	private static String cmd(String key)
	{
		// Shortcut text for tooltips: the platform's control-or-command name and accelerator
		// delimiter followed by the key label.
		return Platform.getControlOrCommandShortName() + Platform.getAccelatorDelimiter() + key;
	}

	public JComponent getToolsPanel()
	{
		return toolsPanel;
	}

	private void refreshButtons()
	{
		zoomInButton.refresh();
		zoomOutButton.refresh();

		if (zoomToSelection != null)
			zoomToSelection.refresh();
		if (zoomMax != null)
			zoomMax.refresh();
		if (zoomFit != null)
			zoomFit.refresh();
	}

	public void handleKeyEvent(KeyEvent event)
	{
		// Shortcuts act only on key presses with the control-or-command modifier and without
		// Shift.
		if(
		event.getID() == KeyEvent.KEY_PRESSED &&
				Platform.isControlOrCommandDown(event) && !event.isShiftDown())
		{
			int keyCode = event.getKeyCode();
			char keyChar = event.getKeyChar();
			// Branches are tried in order and the first match wins. Keys 5, 6 and 0 do nothing
			// when their button was not created. Minus matches by character or key code, while
			// plus matches only by character.
			if(keyCode == KeyEvent.VK_1)
				mouseModeSelectorGroup.setBaseMouseMode(MouseMode.SELECT_MODE);
			else if(keyCode == KeyEvent.VK_2 || keyCode == KeyEvent.VK_ADD)
				mouseModeSelectorGroup.setBaseMouseMode(MouseMode.ZOOM_IN_MODE);
			else if(keyCode == KeyEvent.VK_3 || keyCode == KeyEvent.VK_SUBTRACT)
				mouseModeSelectorGroup.setBaseMouseMode(MouseMode.ZOOM_OUT_MODE);
			else if(keyCode == KeyEvent.VK_4)
				mouseModeSelectorGroup.setBaseMouseMode(MouseMode.PAN_MODE);
			else if(keyCode == KeyEvent.VK_5 && zoomToSelection != null)
				zoomToSelection.buttonClicked();
			else if(keyCode == KeyEvent.VK_6 && zoomFit != null)
				zoomFit.buttonClicked();
			else if(keyCode == KeyEvent.VK_0 && zoomMax != null)
				zoomMax.buttonClicked();
			else if(keyChar == '-' || keyCode == KeyEvent.VK_MINUS)
				zoomOutButton.buttonClicked();
			else if(keyChar == '+')
				zoomInButton.buttonClicked();
		}

		// Every key event, whether or not it matched a shortcut, also updates the Shift hold
		// state.
		keyHeldObservable.consumeKeyEvent(event);
	}

	/**
	 * Each zoom button ignores clicks while disabled, so a keyboard shortcut does nothing either.
	 * refresh() syncs the enabled state with canZoomNow for its zoom type.
	 */
	private static class ZoomOutButton extends ClickAndMenuLabelButton
	{
		private static final long serialVersionUID = 1L;
		private final Zoomable zoomable;

		public ZoomOutButton(Zoomable zoomable)
		{
			super(MINUS_EXPAND_ICON);
			this.zoomable = zoomable;
			setName("zoomOutButton");
			setToolTipText("Zoom out (" + cmd("-") + ")");
		}

		@Override
		protected void buttonClicked()
		{
			if (isEnabled())
				zoomable.doZoom(ZoomType.ZOOM_OUT);
		}

		public void refresh()
		{
			setEnabled(zoomable.canZoomNow(ZoomType.ZOOM_OUT));
		}
	}

	private static class ZoomInButton extends ClickAndMenuLabelButton
	{
		private static final long serialVersionUID = 1L;
		private final Zoomable zoomable;

		public ZoomInButton(Zoomable zoomable)
		{
			super(PLUS_EXPAND_ICON);
			this.zoomable = zoomable;
			setName("zoomInButton");
			setToolTipText("Zoom in (" + cmd("+") + ")");
		}

		@Override
		protected void buttonClicked()
		{
			if (isEnabled())
				zoomable.doZoom(ZoomType.ZOOM_IN);
		}

		public void refresh()
		{
			setEnabled(zoomable.canZoomNow(ZoomType.ZOOM_IN));
		}
	}

	private static class ZoomToSelection extends ClickAndMenuLabelButton
	{
		private static final long serialVersionUID = 1L;
		private final Zoomable zoomable;

		public ZoomToSelection(Zoomable zoomable)
		{
			super(BUTTON_ZOOM_TO_SELECTION_ICON);
			this.zoomable = zoomable;
			setName("zoomToSelection");
			setToolTipText(ZoomType.ZOOM_SELECTION.toString() + "(" + cmd("5") + ")");
		}

		@Override
		protected void buttonClicked()
		{
			if (isEnabled())
				zoomable.doZoom(ZoomType.ZOOM_SELECTION);
		}

		public void refresh()
		{
			setEnabled(zoomable.canZoomNow(ZoomType.ZOOM_SELECTION));
		}
	}

	private static class ZoomFit extends ClickAndMenuLabelButton
	{
		private static final long serialVersionUID = 1L;
		private final Zoomable zoomable;

		public ZoomFit(Zoomable zoomable)
		{
			super(BUTTON_ZOOM_FIT_ICON);
			this.zoomable = zoomable;
			setName("zoomFit");
			setToolTipText(ZoomType.ZOOM_FIT.toString() + "(" + cmd("6") + ")");
		}

		@Override
		protected void buttonClicked()
		{
			if (isEnabled())
				zoomable.doZoom(ZoomType.ZOOM_FIT);
		}

		public void refresh()
		{
			setEnabled(zoomable.canZoomNow(ZoomType.ZOOM_FIT));
		}
	}

	private static class ZoomMax extends ClickAndMenuLabelButton
	{
		private static final long serialVersionUID = 1L;
		private final Zoomable zoomable;

		public ZoomMax(Zoomable zoomable)
		{
			super(BUTTON_ZOOM_MAX_ICON);
			this.zoomable = zoomable;
			setName("zoomMax");
			setToolTipText("Zoom to base level (" + cmd("0") + ")");
		}

		@Override
		protected void buttonClicked()
		{
			if (isEnabled())
				zoomable.doZoom(ZoomType.ZOOM_MAX);
		}

		public void refresh()
		{
			setEnabled(zoomable.canZoomNow(ZoomType.ZOOM_MAX));
		}
	}


	/**
	 * Horizontal slider that turns a position fraction in 0..1 into zoomTo calls. Dragging along
	 * the slider sets the fraction directly from x. Dragging more than 10 pixels above it scales
	 * horizontal movement down for fine control, and paints a highlight that narrows as the
	 * pointer moves further up.
	 */
	private static class ZoomSlider extends JComponent
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Minimum milliseconds between zoomTo calls while dragging, and also the delay before the
		 * final zoomTo after the last movement.
		 */
		private static final int DELAY_BETWEEN_SLIDER_MOVEMENTS = 50;
		private static final Color SLIDE_COLOR = new Color(65, 65, 65);
		private static ImageIcon slideScrubberIcon = IconLoader
				.loadIcon("pactions/viewtools_zoomscrubber.png");
		private final Timer lastSliderUpdateTimer;
		private final Zoomable zoomable;
		/**
		 * Fraction along the slider: clamped to 0..1 in moveSlider, otherwise taken straight from
		 * the zoomable's current zoom.
		 */
		private double sliderPos = 0.5;
		/**
		 * Press event of the current drag, non-null only between a left press and its release; it
		 * anchors fine movement.
		 */
		private MouseEvent startSlide = null;
		/**
		 * Last event given to moveSlider; painting uses its y to size the highlight.
		 */
		private MouseEvent latestMouseEvent = null;
		/**
		 * System time in ms of the last throttled zoomTo.
		 */
		private long latestZoomToRatioFiredWhen = 0;
		boolean simpleDrawStarted = false;

		public ZoomSlider(Zoomable zoomable)
		{
			setName("zoomSlider");
			this.zoomable = zoomable;
			setPreferredSize(new Dimension(80, 16));
			setToolTipText(
					"Pressing in the zoom slider and dragging the cursor away above the slider will allow you to do detailed zooming");

			MouseInputAdapter sliderMouseListener = new MouseInputAdapter()
			{
				@Override
				public void mousePressed(MouseEvent e)
				{
					// Only a left-button press starts a drag; any other press marks the gesture
					// invalid, so the following drag and release are ignored.
					valid = e.getButton() == MouseEvent.BUTTON1;
					if (!valid)
						return;
					startSlide = e;
					// At the press startSlide is e itself, so the position is the plain x
					// fraction.
					moveSlider(e);

					if (e instanceof GraphicsEditor
							&& !simpleDrawStarted)
					{
						((GraphicsEditor) e).getCanvas().simpleDrawStart();
						simpleDrawStarted = true;
					}
				}

				private boolean valid = false;

				@Override
				public void mouseDragged(MouseEvent e)
				{
					if (!valid)
						return;
					if (startSlide == null)
						return;
					moveSlider(e);
				}

				@Override
				public void mouseReleased(MouseEvent e)
				{
					if (!valid)
						return;
					// Clearing startSlide lets zoomChanged update the slider again and removes the
					// highlight on repaint.
					startSlide = null; // no more slider maches
					repaint();
				}

			};
			addMouseMotionListener(sliderMouseListener);
			addMouseListener(sliderMouseListener);

			if (zoomable.canDoZoomTo())
				sliderPos = zoomable.getCurrentZoom();
			zoomable.addZoomListener(new ZoomListener()
			{
				@Override
				public void canZoomNowChanged()
				{
				}

				@Override
				public void zoomChanged()
				{
					if (startSlide == null)
					{
						// unless we are sliding, we should have the right
						// zoomlevel...
						sliderPos = zoomable.getCurrentZoom();
						repaint();
					}
				}
			});

			// Non-repeating and restarted on every movement, so it fires 50 ms after the last one
			// and the final position reaches zoomTo even when the throttle skipped it.
			lastSliderUpdateTimer = new Timer(DELAY_BETWEEN_SLIDER_MOVEMENTS,
					new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent e)
						{
							zoomable.zoomTo(sliderPos);

							if (e instanceof GraphicsEditor
									&& simpleDrawStarted)
							{
								((GraphicsEditor) e).getCanvas().simpleDrawEnd();
								simpleDrawStarted = false;
							}
						}
					});
			lastSliderUpdateTimer.setRepeats(false);
		}

		private double getChangeMultiplyer(MouseEvent e)
		{
			// For y at or below the top edge the divisor is zero and the double result is
			// infinite. For y = -20 it is 10/20 = 0.5.
			return 10.0 / Math.max(0, -e.getY());
		}

		private double getSliderMovement(MouseEvent e)
		{
			int x1 = startSlide.getX();
			int x2 = e.getX();
			int y2 = e.getY();

			int width = getWidth();

			// Example of the far branch with width 80, press x 40, current x 60 and y -50: factor
			// 0.2 gives (0.2*20 + 40)/80 = 0.55 instead of 0.75.
			if (y2 >= -10) // if we are not away, we can do a simple step
				return (double) x2 / width;
			else
			{
				double factor = getChangeMultiplyer(e);
				return (factor * (x2 - x1) + x1) / width;
			}
		}

		private void moveSlider(MouseEvent e)
		{
			latestMouseEvent = e;
			sliderPos = getSliderMovement(e);

			// Clamped because a drag can leave the component on either side.
			if (sliderPos < 0)
				sliderPos = 0;
			else if (sliderPos > 1)
				sliderPos = 1;

			repaint();
			// Throttles zoomTo to at most one call per 50 ms; the timer restart below covers a
			// skipped last step.
			if (zoomable.canDoZoomTo())
			{
				if (latestZoomToRatioFiredWhen
						+ DELAY_BETWEEN_SLIDER_MOVEMENTS < System.currentTimeMillis())
				{
					zoomable.zoomTo(sliderPos);
					latestZoomToRatioFiredWhen = System
							.currentTimeMillis();
				}
			}
			lastSliderUpdateTimer.restart();
		}

		@Override
		protected void paintComponent(Graphics g)
		{

			Graphics2D g2 = (Graphics2D) g;
			int startX = 0;
			int startY = 0;
			int width = getWidth();
			int height = getHeight();

			Color origColor = g2.getColor();

			int sliderScrubberWidth = slideScrubberIcon.getIconWidth();
			// The scrubber's left edge ranges from 0 to width minus icon width, keeping the icon
			// inside; e.g. width 80, a 10-pixel icon and position 0.5 give x 35.
			int scrubberX = (int) ((width - sliderScrubberWidth) * sliderPos);
			int scrubberHeight = slideScrubberIcon.getIconHeight();
			int scrubberY = (int) (height / 2.0 - scrubberHeight / 2.0);
			int innerScrubberX = sliderScrubberWidth / 2;
			int innerScrubberW = width - 1 - 2 * sliderScrubberWidth / 2;
			// The track's top sits at 40% of the height, and it is symmetric about the icon's
			// vertical centre and inset by half an icon width at each end.
			int innerScrubberY = (int) (height / 2.0 - 0.2 * height / 2.0);
			int innerScrubberH = scrubberHeight - (innerScrubberY - scrubberY) * 2 - 1;

			g2.setColor(SLIDE_COLOR);
			g2.drawRect(startX + innerScrubberX, startY + innerScrubberY, innerScrubberW,
					innerScrubberH);

			// fade the inside, depending on the mouse distance from the slider
			if (startSlide != null)
			{
				double multiplyerHidden = getChangeMultiplyer(latestMouseEvent);
				// Drawn only in fine mode, where the multiplier is at most 1. The band is three
				// times the multiplier times the width, around the scrubber and clipped to the
				// component; e.g. y -100 on width 80 gives 0.1*80*3 = 24 px.
				if (multiplyerHidden <= 1)
				{
					g2.setColor(ClcThemeColor.getThemeColor());
					int width2 = (int) (multiplyerHidden * getWidth() * 3);
					g2.fillRect(Math.max(0, scrubberX - width2 / 2), innerScrubberY + 1,
							Math.min(getWidth() - 1, scrubberX + sliderScrubberWidth + width2 / 2)
									- Math.max(0, scrubberX - width2 / 2),
							innerScrubberH - 1);
				}
			}
			// Restores the caller's colour so later painting with this Graphics is unaffected.
			g2.setColor(origColor);

			slideScrubberIcon.paintIcon(this, g2, startX + scrubberX, startY + scrubberY);
		}
	}
}

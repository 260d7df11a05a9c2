/*
 * Wraps a Swing component in a transparent panel with a small gray hint label underneath, and adds
 * a pop-up list of helpers that opens when a subclass-defined input event arrives. Key, mouse and
 * motion listeners on the wrapped component check each event against isHelpPopupTrigger. A
 * matching event opens the pop-up at getHelpPopupLocation. Any other event goes to listeners
 * registered through the addComponent methods. The pop-up window is built lazily on first display
 * from getHelpers(). Choosing an entry with Enter or a click calls helpSelected, hides the window
 * and returns focus to the wrapped component.
 */
package com.zalvevio.api.free.gui;

import com.zalvevio.api.free.util.ScreenUtil;

import java.awt.AWTEventMulticaster;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * C is the wrapped component type and H the helper item type shown in the pop-up; subclasses
 * supply the trigger test, the pop-up position, the helpers and the action taken on a choice.
 */
public abstract class HelpfulComponent<C extends JComponent, H> extends JPanel
{

	private static final long	serialVersionUID	= -6790700937708671410L;

	private final C				component;
	private final JLabel		helpTextLabel;
	/**
	 * Null until the first call to getWin; afterwards it is reused and only shown or hidden.
	 */
	private JWindow				win;
	private JList<H>				selectionList;
	/**
	 * Pop-up position as returned by getHelpPopupLocation, kept in the wrapped component's
	 * coordinates so updatePopupLocation can recompute the screen position when an ancestor moves.
	 */
	private Point				lastLocation;

	/**
	 * Each of these holds a chain built with AWTEventMulticaster, or null when nothing is
	 * registered; the inner listeners below forward only events that are not pop-up triggers.
	 */
	private MouseListener mouseListener = null;
	private MouseMotionListener mouseMotionListener = null;
	private KeyListener keyListener = null;

	public HelpfulComponent(C component, String helpText)
	{

		this.component = component;

		component.addKeyListener(new KeyListener()
		{

			@Override
			public void keyPressed(KeyEvent e)
			{

				// Any key press counts as first use, even a trigger key, and is checked before the
				// trigger test so onFirstUse runs before the pop-up opens.
				simulateFirstUse();
				if (isHelpPopupTrigger(e))
				{
					setHelpPopupVisible(true, e);
				}
				else
				{
					if(keyListener != null) {
						keyListener.keyPressed(e);
					}
				}
			}

			@Override
			public void keyReleased(KeyEvent e)
			{

				if (isHelpPopupTrigger(e))
				{
					setHelpPopupVisible(true, e);
				}
				else
				{
					if(keyListener != null) {
						keyListener.keyReleased(e);
					}
				}
			}

			@Override
			public void keyTyped(KeyEvent e)
			{

				if (isHelpPopupTrigger(e))
				{
					setHelpPopupVisible(true, e);
				}
				else
				{
					if(keyListener != null) {
						keyListener.keyTyped(e);
					}
				}

			}

		});

		component.addMouseListener(new MouseListener()
		{

			@Override
			public void mousePressed(MouseEvent e)
			{

				// A mouse press marks first use just as a key press does; release, click, enter,
				// exit and motion events do not.
				simulateFirstUse();
				if (isHelpPopupTrigger(e))
				{
					setHelpPopupVisible(true, e);
				}
				else
				{
					if(mouseListener != null) {mouseListener.mousePressed(e);}
				}

			}

			@Override
			public void mouseClicked(MouseEvent e)
			{

				if (isHelpPopupTrigger(e))
				{
					setHelpPopupVisible(true, e);
				}
				else
				{
					if(mouseListener!=null)mouseListener.mouseClicked(e);
				}
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				if (isHelpPopupTrigger(e))
				{
					setHelpPopupVisible(true, e);
				}
				else
				{
					if(mouseListener!=null)mouseListener.mouseReleased(e);
				}
			}

			@Override
			public void mouseEntered(MouseEvent e)
			{
				if (isHelpPopupTrigger(e))
				{
					setHelpPopupVisible(true, e);
				}
				else
				{
					if(mouseListener!=null) {mouseListener.mouseEntered(e);}
				}
			}

			@Override
			public void mouseExited(MouseEvent e)
			{

				if (isHelpPopupTrigger(e))
				{
					setHelpPopupVisible(true, e);
				}
				else
				{
					if(mouseListener!=null) {mouseListener.mouseExited(e);}
				}
			}

		});

		component.addMouseMotionListener(new MouseMotionListener()
		{
			public void mouseMoved(MouseEvent e)
			{
				if (isHelpPopupTrigger(e))
				{
					setHelpPopupVisible(true, e);
				}
				else
				{
					if(mouseMotionListener!=null) {mouseMotionListener.mouseMoved(e);}
				}
			}

			public void mouseDragged(MouseEvent e)
			{

				if (isHelpPopupTrigger(e))
				{
					setHelpPopupVisible(true, e);
				}
				else
				{
					if(mouseMotionListener!=null) {mouseMotionListener.mouseDragged(e);}
				}
			}

		});

		setLayout(new GridBagLayout());
		// Row 0 holds the wrapped component, stretched horizontally with weightx 1 so it takes all
		// spare width.
		add(component, new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		helpTextLabel = new JLabel(helpText);
		// Derives a 9-point font from the label's current font; the multiplication by 1f selects
		// the float overload, which sets size rather than style.
		helpTextLabel.setFont(helpTextLabel.getFont().deriveFont(9 * 1f));
		helpTextLabel.setForeground(Color.gray);
		setOpaque(false);
		// Row 1 holds the hint, left-aligned at its natural size; setHintVisible can hide it.
		add(helpTextLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	}

	@Override
	public int getBaseline(int width, int height)
	{
		// Reports the wrapped component's baseline instead of the panel's, so layouts align on the
		// component and not the hint label. The width and height passed in are ignored. Before
		// layout the component's height is 0, so the preferred size is used instead.
		Dimension size=component.getSize();
		if(size.height<=0)
		{
			size=component.getPreferredSize();
		}
		return component.getBaseline(size.width,size.height);
	}
	@Override
	public BaselineResizeBehavior getBaselineResizeBehavior()
	{
		return component.getBaselineResizeBehavior();
	}

	protected abstract boolean isHelpPopupTrigger(InputEvent e);
	protected abstract Point getHelpPopupLocation(InputEvent trigger);
	protected abstract List<H> getHelpers();
	protected abstract void helpSelected(H helper, C component);

	/**
	 * Hook run once, on the first key press, the first mouse press or an explicit simulateFirstUse
	 * call; it does nothing by default.
	 */
	protected void onFirstUse() {	}

	/**
	 * Guarded by isUsed so onFirstUse runs at most once per instance, however many events arrive.
	 */
	protected final void simulateFirstUse() {
		if (!isUsed)
		{
			onFirstUse();
			isUsed=true;
		}
	}

	/**
	 * One-shot flag: window and ancestor listeners are attached on the first pop-up display, when
	 * the panel is known to have a window ancestor.
	 */
	private boolean addListeners = true;
	private boolean isUsed;

	private void addListeners()
	{
		if (addListeners)
		{
			// Precondition: the panel must be inside a window when the pop-up is first shown, or w
			// is null and the next call throws.
			Window w = SwingUtilities.getWindowAncestor(this);
			// A click anywhere on the owning window's own surface hides the pop-up and gives focus
			// back to the wrapped component.
			w.addMouseListener(new MouseAdapter()
			{
				@Override
				public void mouseClicked(MouseEvent e)
				{
					if (win != null)
					{
						win.setVisible(false);
						component.requestFocus();
					}
				}
			});

			// Moving, adding or removing an ancestor re-places a visible pop-up so it follows the
			// panel; updatePopupLocation does nothing while it is hidden.
			addAncestorListener(new AncestorListener()
			{
				@Override
				public void ancestorMoved(AncestorEvent event)
				{
					updatePopupLocation();
				}

				@Override
				public void ancestorAdded(AncestorEvent event)
				{
					updatePopupLocation();
				}

				@Override
				public void ancestorRemoved(AncestorEvent event)
				{
					updatePopupLocation();
				}
			});
			addListeners = false;
		}
	}

	private void updatePopupLocation()
	{
		if (win != null && win.isVisible())
		{
			// Cloned because convertPointToScreen changes its argument in place, and lastLocation
			// must stay relative; the conversion here is relative to this panel.
			Point p = (Point) lastLocation.clone();
			SwingUtilities.convertPointToScreen(p, this);
			getWin().setLocation(p);
		}
	}

	private JWindow getWin()
	{
		if (win == null)
		{
			// The pop-up is owned by the panel's window, so it follows that window's lifecycle.
			Window windowAncestor = SwingUtilities.getWindowAncestor(this);
			win = new JWindow(windowAncestor);
			win.setSize(320, 200);
			selectionList = new JList<>();
			selectionList.addListSelectionListener(new ListSelectionListener()
			{
				public void valueChanged(ListSelectionEvent e)
				{
					selectionList.repaint();
				}
			});
			selectionList.setBorder(BorderFactory.createEtchedBorder());

			// Helpers are fetched once, when the window is built; the model then reads that same
			// list by index on every paint.
			final List<H> helpers = getHelpers();
			ListModel<H> model = new AbstractListModel<H>()
			{

				private static final long	serialVersionUID	= 1L;

				@Override
				public H getElementAt(int index)
				{
					return helpers.get(index);
				}

				@Override
				public int getSize()
				{
					return helpers.size();
				}
			};
			// Shows up to 20 rows without scrolling; for example 5 helpers give 5 rows, and 50
			// give 20 rows with a vertical scroll bar.
			selectionList.setVisibleRowCount(Math.min(20, model.getSize()));
			selectionList.setModel(model);

			win.getContentPane().setLayout(new BorderLayout());
			JScrollPane scroller = new JScrollPane(selectionList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			win.getContentPane().add(scroller, BorderLayout.CENTER);

			selectionList.addKeyListener(new KeyAdapter()
			{
				@Override
				public void keyTyped(KeyEvent e)
				{
					// Enter applies the selected helper, if any (index -1 means no selection),
					// then closes the pop-up in either case.
					if (e.getKeyChar() == '\n')
					{
						int selection = selectionList.getSelectedIndex();
						if (0 <= selection)
						{
							helpSelected(helpers.get(selection), component);
						}
						getWin().setVisible(false);
						component.requestFocus();
					}
					else
					{
						char keyChar = e.getKeyChar();
						switch (keyChar)
						{
						// A typed Escape char is swallowed here; the keyPressed listener below
						// does the closing.
						case KeyEvent.VK_ESCAPE:
							break;
						default:
							// Other typed characters are re-dispatched to the wrapped component,
							// so typing continues there while the list has focus.
							component.dispatchEvent(e);
						}
					}
				}
			});

			selectionList.addKeyListener(new KeyAdapter()
			{
				@Override
				public void keyPressed(KeyEvent e)
				{
					// Pressing Shift+F1 again or Escape closes the pop-up without choosing
					// anything.
					if ((e.isShiftDown() && e.getKeyCode() == KeyEvent.VK_F1) || e.getKeyChar() == KeyEvent.VK_ESCAPE)
					{
						getWin().setVisible(false);
						component.requestFocus();
					}
				}
			});

			selectionList.addMouseListener(new MouseAdapter()
			{
				@Override
				public void mouseClicked(MouseEvent e)
				{
					// Any click count above zero qualifies, so a single click chooses the entry
					// under the selection.
					if (e.getClickCount() > 0)
					{
						int selection = selectionList.getSelectedIndex();
						if (0 <= selection)
						{
							helpSelected(helpers.get(selection), component);
						}
						getWin().setVisible(false);
						component.requestFocus();
					}
				}
			});

			// Losing focus, for example to another window, hides the pop-up without choosing
			// anything.
			selectionList.addFocusListener(new FocusAdapter()
			{
				@Override
				public void focusLost(FocusEvent e)
				{
					super.focusLost(e);
					win.setVisible(false);
				}
			});
			selectionList.setCellRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 1L;
				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					// Adds 3 pixels of padding above and below each row and 12 pixels left and
					// right.
					Component cellRendererComponent = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					((JComponent)cellRendererComponent).setBorder(BorderFactory.createEmptyBorder(3,12,3,12));
					return cellRendererComponent;
				}
			});
			// Subclasses may adjust or replace the list; the returned list is the one that
			// setHelpPopupVisible later focuses.
			selectionList=getModifiedSelectionList(selectionList);
		}
		return win;
	}

	/**
	 * Hook for subclasses; by default it returns the list unchanged.
	 */
	protected JList<H> getModifiedSelectionList(JList<H> selectionList) {
		return selectionList;
	}

	/**
	 * When showing: attaches the one-shot listeners, computes and stores the position, converts it
	 * to screen coordinates, packs the window and places it. The bounds are passed through
	 * ScreenUtil.getBoundsWithinScreen before the window is shown, and the list then takes focus.
	 * Hiding before the first show does nothing.
	 */
	protected final void setHelpPopupVisible(boolean visible, InputEvent trigger)
	{
		if (visible)
		{
			addListeners();
			Point p = getHelpPopupLocation(trigger);
			// The clone keeps the relative point, because the conversion on the next line changes
			// p in place.
			lastLocation = (Point) p.clone();
			SwingUtilities.convertPointToScreen(p, component);
			JWindow window = getWin();
			window.pack();
			window.setLocation(p);
			window.setBounds(ScreenUtil.getBoundsWithinScreen(window.getBounds()));
			window.setVisible(true);
			selectionList.requestFocus();
		}
		else if (win != null)
		{
			win.setVisible(false);
		}
	}

	public final void setHintVisible(boolean visible) {
		helpTextLabel.setVisible(visible);
		// Hiding or showing the label changes the panel's preferred height, so layout is redone.
		revalidate();
		repaint();
	}

	@Override
	public final void setEnabled(boolean enabled)
	{
		// Enabling or disabling mirrors onto the wrapped component, which the panel would
		// otherwise leave unchanged.
		super.setEnabled(enabled);
		component.setEnabled(enabled);
	}

	@Override
	public final void setToolTipText(String text)
	{
		super.setToolTipText(text);
		component.setToolTipText(text);
	}

	public final void addComponentKeyListener(KeyListener listener)
	{
		// Adding to a null chain returns the listener itself; adding more builds a multicaster
		// that calls all of them.
		keyListener = AWTEventMulticaster.add(keyListener,listener);
	}

	public final void addComponentMouseListener(MouseListener listener)
	{
		mouseListener = AWTEventMulticaster.add(mouseListener,listener);
	}

	public final void addComponentMouseMotionListener(MouseMotionListener listener)
	{
		mouseMotionListener = AWTEventMulticaster.add(mouseMotionListener,listener);
	}

	public final void removeComponentKeyListener(KeyListener listener)
	{
		// Removing the last listener returns the chain to null, so forwarding stops.
		keyListener = AWTEventMulticaster.remove(keyListener,listener);
	}

	public final void removeComponentMouseListener(MouseListener listener)
	{
		mouseListener = AWTEventMulticaster.remove(mouseListener, listener);
	}

	public final void removeComponentMouseMotionListener(MouseMotionListener listener)
	{
		mouseMotionListener = AWTEventMulticaster.remove(mouseMotionListener, listener);
	}
}

package com.zalvevio.framework.general;

import com.zalvevio.api.free.workbench.MainFrame;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Used in secure mode. Like {@link EventQueue}, but in secure mode dispatches a synthetic key-typed event
 * when the Alt key is released, and calls a hook when the Shift key is pressed.
 *
 */
public abstract class SecureEventQueue extends EventQueue
{
  /**
   * If true, then secure mode will be activated for the event queue.
   */
  private final boolean secureMode;
  /**
   * {@code true} if an Alt key was down during the last mouse event.
   */
  private boolean altDown = false;
  /**
   * The applications main frame.
   */
  private MainFrame mainFrame;

  /**
   * Constructs a {@code SecureEventQueue} with a given value for secure mode.
   *
   * @param secureMode If true, then secure mode will be activated for the event queue.
   */
  SecureEventQueue(boolean secureMode)
  {
    this.secureMode = secureMode;
  }

  /**
   * Sets the events main frame.
   *
   * @param mainFrame The application main frame.
   */
  void setMainFrame(MainFrame mainFrame)
  {
    this.mainFrame = mainFrame;
  }

  @Override
  protected void dispatchEvent(AWTEvent awtEvent)
  {
    // The Alt key handling is only applied in secure mode.
    if (secureMode)
    {
      // Remember the Alt state from mouse events.
      if ((awtEvent instanceof MouseEvent) || (awtEvent instanceof MouseWheelEvent))
      {
        // Every mouse or wheel event overwrites the flag, so it reflects only the Alt state of the
        // most recent one.
        altDown = ((InputEvent) awtEvent).isAltDown();
      }
      // --- Altering "Alt UP" events ---
      else
      {
        if (awtEvent instanceof KeyEvent)
        {
          KeyEvent keyEvent = (KeyEvent) awtEvent;
          // Only an Alt release that follows a mouse event with Alt held produces the synthetic
          // key-typed event, sent straight to the focus manager.
          if (altDown && (keyEvent.getID() == KeyEvent.KEY_RELEASED) && (keyEvent.getKeyCode() == KeyEvent.VK_ALT))
          {
            KeyEvent keyTyped = new KeyEvent(keyEvent.getComponent(), KeyEvent.KEY_TYPED, keyEvent.getWhen(),
                    keyEvent.getModifiersEx(), KeyEvent.VK_UNDEFINED, '\0');
            KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchKeyEvent(keyTyped);
            // Cleared so that one mouse event with Alt held yields at most one synthetic key-typed
            // event.
            altDown = false;
          }
        }
      }
    }

    // Resolving current objects container for the component under a mouse press
    if ((mainFrame != null) && (awtEvent.getID() == MouseEvent.MOUSE_PRESSED))
    {
      // Does nothing until setMainFrame has been called, and handles only presses delivered to a
      // JFrame, whose coordinates are relative to that frame.
      Object source = awtEvent.getSource();
      if (source instanceof JFrame)
      {
        JFrame frame = (JFrame) source;

        Component c = SwingUtilities.getDeepestComponentAt(frame,
                ((MouseEvent) awtEvent).getX(),
                ((MouseEvent) awtEvent).getY());
        if (c instanceof JComponent)
        {
          JComponent jc = (JComponent) c;
          mainFrame.resolveCurrentObjectsContainer(jc);
        }
      }
    }

    // The Shift hook runs after normal dispatch, so regular listeners receive the event before the
    // subclass does.
    super.dispatchEvent(awtEvent);
    if (awtEvent instanceof KeyEvent)
    {
      KeyEvent event = (KeyEvent) awtEvent;
      if ((event.getKeyCode() == KeyEvent.VK_SHIFT) &&
              (event.isShiftDown()))
      {
        onShiftKeyPressed(event);
      }
    }
  }

  /**
   * Called after dispatching a Shift key event with the shift key down. Hook method for derived classes.
   *
   * @param keyEvent The key event.
   */
  protected abstract void onShiftKeyPressed(KeyEvent keyEvent);
}

/*
 * Supplies Swing mouse and focus hooks: one shared listener makes any component it is attached to
 * request focus on mouse release, and a per-component listener repaints on focus gain or loss.
 */
package com.zalvevio.api.free.gui.focus;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;

public class FocusHelper {
  /**
   * A single stateless instance is shared by every attached component, because the target is taken
   * from the event source.
   */
  private final static MouseListener LISTENER = new MouseAdapter() {
    @Override
    public void mouseReleased(MouseEvent e) {
      Object s = e.getSource();
      if (s instanceof JComponent) {
        ((JComponent) s).requestFocus();
      }
    }
  };

  public static void attachMouseListener(JComponent component) {
    component.addMouseListener(LISTENER);
  }

  public static void addRepaintOnFocusChangeListener(final JComponent component) {
    component.addFocusListener(new FocusAdapter() {

      @Override
      public void focusLost(FocusEvent e) {
        component.repaint();
      }

      @Override
      public void focusGained(FocusEvent e) {
        component.repaint();
      }
    });
  }
}

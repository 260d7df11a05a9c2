package com.zalvevio.api.clc.plugins.editors.graphics.gis.floaters;

import java.awt.Container;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;

public class FloaterDialog extends JDialog
{  
  private static final long serialVersionUID = 1L;
  
  // Default location to use when this dialog is first opened
  private FloaterLocation defaultLocation;

  public FloaterDialog(final Floater floater, FloaterLocation defaultLocation) 
  {
    // Non-modal dialog owned by the editor's frame; FloaterLocation positions it relative to this
    // owner's bounds.
    super(floater.getEditor().getContext().getFrame(floater.getEditor()), false);
    this.defaultLocation = defaultLocation;
    // The floater window does not take focus when shown, so keyboard focus stays in the editor.
    setFocusableWindowState(false);
    setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        // Closing goes through Floaters.hide so the handle's visible flag is cleared too;
        // otherwise the next editor switch would show the dialog again.
        Floaters.hide(floater);
      }
    });
  }

  /**
   * Set a sensible default location. This should be called when this dialog is first opened. It will
   * then remember its last position for future views.
   */
  public void setLocation() 
  {
    defaultLocation.setLocation(this);
  }
  
  public void setComponent(JComponent component) 
  {
    final Container container = getContentPane();
    // Holds a single component; setting a new one replaces the old.
    container.removeAll();
    container.add(component);
  }

}

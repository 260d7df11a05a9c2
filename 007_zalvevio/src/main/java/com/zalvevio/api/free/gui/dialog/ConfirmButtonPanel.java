package com.zalvevio.api.free.gui.dialog;

import com.zalvevio.api.base.tools.Platform;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Panel which can be used to display a set of confirmation buttons in the bottom of a dialog.
 */
public class ConfirmButtonPanel extends JPanel {

  /**
   * Horizontal spacing we put between buttons
   */
  private static final int BUTTON_SPACING = 5;

  /**
   * Component names for the three standard buttons. Code can find a button by name whatever its
   * title text is.
   */
  public static final String CONFIRM_BUTTON_NAME = "confirm";

  public static final String CANCEL_BUTTON_NAME = "cancel";

  public static final String HELP_BUTTON_NAME = "help";

  /**
   * The button to use as the "confirm" button.
   */
  private JButton confirmButton = null;

  /**
   * The button to use as the "cancel" button.
   */
  private JButton cancelButton = null;

  /**
   * The button associated with calling help.
   */
  private JButton helpButton = null;

  /**
   * Keep a list of all buttons in order to discover the one with the maximum size.
   */
  private ArrayList<JButton> buttons = new ArrayList<>();

  /**
   * Constructor.
   * @param   confirmButtonTitle                              the title of the confirm button. Specify null
   *                                                          to suppress the button entirely.
   * @param   cancelButtonTitle                               the title of the cancel button. Specify null
   *                                                          to suppress the button entirely.
   * @param   helpButtonTitle                                 the title of the help button. Specify null
   *                                                          to suppress the button entirely.
   */

  public ConfirmButtonPanel(String confirmButtonTitle, String cancelButtonTitle, String helpButtonTitle) {

    // The panel is a single row. Fill BOTH makes each wrapper stretch to its full cell.
    GridBagLayout gbl = new GridBagLayout();
    setLayout(gbl);

    setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

    GridBagConstraints gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.BOTH;

    // create the buttons
    if (confirmButtonTitle != null) {
      confirmButton = new JButton(confirmButtonTitle);
      confirmButton.setName(CONFIRM_BUTTON_NAME);
    }
    if (cancelButtonTitle != null) {
      cancelButton = new JButton(cancelButtonTitle);
      cancelButton.setName(CANCEL_BUTTON_NAME);
    }
    if (helpButtonTitle != null) {
      helpButton = new JButton(helpButtonTitle);
      helpButton.setName(HELP_BUTTON_NAME);
    }

    // Help is added first, before the glue, so it stays pinned to the left edge.
    if (helpButton != null) {
      gbc.weightx = 0;
      add(wrapButton(helpButton), gbc);
    }

    // The glue is the only cell with a nonzero weight. It takes all extra width and pushes every
    // later button to the right edge.
    Component filler = Box.createHorizontalGlue();
    gbc.weightx = 1;
    add(filler, gbc);

    // add other buttons following the OS convention.
    gbc.insets.left = BUTTON_SPACING;
    // The weight goes back to 0 so buttons never grow. The 5-pixel left inset now applies to every
    // button added after the glue, which gives the spacing between them.
    gbc.weightx = 0;
    // On Windows the order is confirm then cancel. Elsewhere it is cancel then confirm, so confirm
    // sits rightmost.
    if (Platform.getCurrentPlatform() == Platform.WINDOWS) {
      if (confirmButton != null) {
        add(wrapButton(confirmButton), gbc);
      }
      if (cancelButton != null) {
        add(wrapButton(cancelButton), gbc);
      }
    } else { // OTHER SYSTEMS LIKE MAC
      if (cancelButton != null) {
        add(wrapButton(cancelButton), gbc);
      }
      if (confirmButton != null) {
        add(wrapButton(confirmButton), gbc);
      }
    }

    // The list order is confirm, cancel, help, whatever the display order. Sizes are only computed
    // at layout time, so registering buttons after adding their wrappers is fine.
    if (confirmButton != null) {
      buttons.add(confirmButton);
      confirmButton.addActionListener(new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
          confirmPressed();
        }
      });
    }

    if (cancelButton != null) {
      buttons.add(cancelButton);
      cancelButton.addActionListener(new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
          cancelPressed();
        }
      });
    }

    if (helpButton != null) {
      buttons.add(helpButton);
      helpButton.addActionListener(new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
          helpPressed();
        }
      });
    }
  }

  /**
   * Adds a button to the list of buttons.
   * @param   button                                the button to add.
   */
  public final void addButton(JButton button) {
    // Uses the same spacing and zero weight as the standard buttons. The new button goes at the
    // end of the row, right of the glue.
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.BOTH;

    gbc.insets.left = BUTTON_SPACING;
    gbc.weightx = 0;
    this.add(wrapButton(button), gbc);

    // Joining the list makes this button count in the size maximum, so all wrappers grow if it is
    // the largest.
    buttons.add(button);
  }

  /**
   * Retrieves a list of all the buttons in the panel. This
   * method may be useful in order to add more components to
   * act as buttons (e.g. hyperlinks).<p>
   * Once done with adding new buttons, remember to call {@link javax.swing.JDialog#pack()} once the
   * whole GUI is constructed. This will ensure that all components are layed out as they
   * should in a platform independent fashion.
   * @return                                               a list of all the buttons that will be
   *                                                       part of this panel
   * @see com.zalvevio.api.free.gui.dialog.ConfirmButtonPanel
   */
  public final List<JButton> getButtons() {
    // Returns the live list, not a copy. Adding to it changes the size maximum but does not put
    // the component in the panel.
    return buttons;
  }

  /**
   * Retrieve the confirm button.
   * @return                                              the confirm button. If confirm button not active, return null.
   * @see com.zalvevio.api.free.gui.dialog.ConfirmButtonPanel
   */
  public final JButton getConfirmButton() {
    return confirmButton;
  }

  /**
   * Retrieve the cancel button.
   * @return                                              the cancel button. If cancel button not active, return null.
   * @see com.zalvevio.api.free.gui.dialog.ConfirmButtonPanel
   */
  public final JButton getCancelButton() {
    return cancelButton;
  }

  /**
   * Retrieve the help button.
   * @return                                              the help button. If help button not active, return null.
   * @see com.zalvevio.api.free.gui.dialog.ConfirmButtonPanel
   */
  public final JButton getHelpButton() {
    return helpButton;
  }

  /**
   * called to notify that the user has pressed confirm.
   */
  protected void confirmPressed() {
    // not implemented
  }

  /**
   * called to notify that the user has pressed cancel.
   */
  protected void cancelPressed() {
    // not implemented
  }

  /**
   * called to notify that the user has pressed help.
   */
  protected void helpPressed() {
    // not implemented
  }

  /**
   * Wraps button into a container so that the container, instead of the button itself, assumes the shape of the largest button.
   * @param button                                the button to wrap
   * @return                                      the container
   */
  private JComponent wrapButton(JButton button) {
    // Every wrapper reports the maximum over all buttons, and BorderLayout stretches its button to
    // fill it, so all buttons end up the same size. Example: buttons of 75x25 and 90x23 give every
    // wrapper 90x25.
    JPanel wrapper = new JPanel(new BorderLayout()) {

      @Override
      public Dimension getPreferredSize() {
        return computeMaxDimension(Component::getPreferredSize);
      }

      @Override
      public Dimension getMinimumSize() {
        return computeMaxDimension(Component::getMinimumSize);
      }

      @Override
      public Dimension getMaximumSize() {
        return computeMaxDimension(Component::getMaximumSize);
      }
    };
    wrapper.add(button);
    return wrapper;
  }

  /**
   * goes through all the added buttons and returns the maximum
   * @param dimensionFunction the function interrogating each button
   * @return the maximum dimension found
   */
  private Dimension computeMaxDimension(Function<Component, Dimension> dimensionFunction) {
    // Starts from 0x0, so an empty list gives 0x0. Width and height are maxed separately, so the
    // result can be larger than any single button.
    return buttons.stream().map(dimensionFunction).reduce(new Dimension(0, 0), (d1, d2) ->
    {
      int width = Math.max(d1.width, d2.width);
      int height = Math.max(d1.height, d2.height);
      return new Dimension(width, height);
    });
  }
}

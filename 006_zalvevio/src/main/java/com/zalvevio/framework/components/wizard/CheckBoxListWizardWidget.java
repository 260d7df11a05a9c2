/*
 * Shows a list of items as check boxes bound to a multi-valued key, with one box per available
 * item and the item itself stored on the box. When there are more items than maxShown, the boxes
 * go into a scroll pane sized to maxShown rows, with select-all and deselect-all buttons beside
 * it. updateWidget copies the key's values into the boxes, and updateParameters writes the checked
 * items back. Each user toggle notifies the wizard state, and the doingBulkChange flag turns a
 * bulk change into a single notification.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetContainer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

class CheckBoxListWizardWidget<T> extends AbstractKeyWizardWidget<T, Key<T>> {

  /**
   * Client property under which each check box keeps the item it stands for; updateWidget and
   * updateParameters read it back.
   */
  private static final String CLIENT_PROPERTY_KEY = "item_key";

  // Never null
  private final List<JCheckBox> checkBoxes;

  // Null unless there are more check boxes than maxShown
  private final JButton selectAll;

  // Null unless there are more check boxes than maxShown
  private final JButton deselectAll;

  /**
   * Row count above which the scrolling layout and the bulk buttons are used: with maxShown 5, six
   * or more items scroll.
   */
  private final int maxShown;

  // True when selecting all or deselecting all
  private boolean doingBulkChange;

  CheckBoxListWizardWidget(final WizardState state, final Key<T> key, final List<T> available, final Mapper<T, String> nameProvider, final int maxShown) {
    super(state, key);

    // One listener is shared by every check box, so it sees each toggle and can be silenced by one
    // flag.
    ItemListener stateListener = new ItemListener() {
      @Override
      public void itemStateChanged(final ItemEvent e) {
        // If the bulk change flag isn't set then tell the wizard state about the change. 
        // Otherwise it can be skipped because all items are changed right after.
        if (!doingBulkChange) {
          state.widgetChanged(CheckBoxListWizardWidget.this);  
        }
      }
    };

    List<JCheckBox> checkBoxes = CreateList.of();
    for (T item : available) {
      String name = nameProvider.getMappingOf(item);
      JCheckBox checkBox = new JCheckBox(name);
      // The component name joins the key's unique key and the display name, e.g. key "colors" and
      // item name "Red" give "colors.Red".
      checkBox.setName(key.getUniqueKey() + "." + name);
      checkBox.putClientProperty(CLIENT_PROPERTY_KEY, item);
      checkBox.addItemListener(stateListener);
      if (item instanceof Described) {
        checkBox.setToolTipText(((Described)item).getDescription());
      }
      checkBoxes.add(checkBox);
    }

    this.checkBoxes = checkBoxes;
    this.maxShown = maxShown;

    // This uses the same threshold as addTo's choice of layout, so the buttons exist exactly when
    // the scrolling layout is built.
    if (maxShown < checkBoxes.size()) {
      selectAll = new JButton("Select all");
      deselectAll = new JButton("Deselect all");

      selectAll.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // The flag is raised before the loop so each setSelected event skips its own
          // notification. Swing fires an item event only when a box actually flips, so 20
          // unchecked boxes would otherwise cause up to 20 calls instead of one. The flag is
          // lowered only after the single widgetChanged below.
          doingBulkChange = true;
          for (JCheckBox checkBox : checkBoxes) {
            checkBox.setSelected(true);
          }
          state.widgetChanged(CheckBoxListWizardWidget.this);
          doingBulkChange = false;
        }
      });
      deselectAll.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Mirrors select all: the boxes are cleared with per-box notifications muted, then the
          // state is told once.
          doingBulkChange = true;
          for (JCheckBox checkBox : checkBoxes) {
            checkBox.setSelected(false);
          }
          state.widgetChanged(CheckBoxListWizardWidget.this);
          doingBulkChange = false;
        }
      });
    }
    else {
      selectAll = null;
      deselectAll = null;
    }
  }

  @Override
  public void addTo(final WizardWidgetContainer wwc) {
    // The two conditions are complementary. Up to maxShown boxes are stacked in a plain vertical
    // panel, and more boxes take the scrolling branch below.
    if (checkBoxes.size() <= maxShown) {
      JPanel checkBoxPanel = new JPanel();
      checkBoxPanel.setLayout(new BoxLayout(checkBoxPanel, BoxLayout.PAGE_AXIS));
      for (JCheckBox checkBox : checkBoxes) {
        checkBoxPanel.add(checkBox);
      }
      wwc.add(checkBoxPanel, WizardWidgetContainer.Modifier.HORZ_EXPAND);
    }
    if (maxShown < checkBoxes.size()) {
      // The row height is taken from the first box's preferred height, and every row is treated as
      // being that tall.
      JPanel checkBoxPanel = new ScrollablePanel(maxShown, checkBoxes.get(0).getPreferredSize().height);
      checkBoxPanel.setLayout(new BoxLayout(checkBoxPanel, BoxLayout.PAGE_AXIS));
      for (JCheckBox checkBox : checkBoxes) {
        checkBoxPanel.add(checkBox);
      }
      JScrollPane scrollPane = new JScrollPane(checkBoxPanel);
      // Copies the panel's minimum of maxShown rows so the scroll pane is not squeezed below that
      // height.
      scrollPane.setMinimumSize(checkBoxPanel.getMinimumSize());
      if (deselectAll == null) {
        wwc.add(scrollPane, WizardWidgetContainer.Modifier.HORZ_EXPAND);        
      }
      else {
        // The layout has two columns. The growing first column holds the scroll pane spanning
        // three rows, and the second column holds the two buttons in its first two rows. The third
        // row grows to take the remaining height.
        JPanel panel = new JPanel(new MigLayout("wrap 2, insets 0", "[fill,grow]rel[fill]", "[]rel[][fill,grow]"));
        panel.add(scrollPane, "span 1 3");
        panel.add(selectAll);
        panel.add(deselectAll);
        wwc.add(panel, WizardWidgetContainer.Modifier.HORZ_EXPAND);
      }
    }
  }

  @Override
  public void updateWidget() {
    // Matching uses contains, so a box is checked when the key holds a value equal to its item.
    List<T> selectedItems = key.getAll();
    for (JCheckBox checkBox : checkBoxes) {
      checkBox.setEnabled(state.isEnabled());
      checkBox.setSelected(selectedItems.contains(checkBox.getClientProperty(CLIENT_PROPERTY_KEY)));
    }
  }

  @Override
  public void updateParameters(final WizardErrorHandler errorHandler) {
    List<T> items = CreateList.of();
    for (JCheckBox checkBox : checkBoxes) {
      if (checkBox.isSelected()) {
        // Items are collected in check box order, which is the order of the available list given
        // to the constructor.
        items.add((T) checkBox.getClientProperty(CLIENT_PROPERTY_KEY));
      }
    }
    key.putAll(items);
    // Passes every check box to the inherited value-count check as the components it reports on.
    postValueCountErrors(errorHandler, checkBoxes.toArray(new Component[0]));
  }

  /**
   * Panel placed inside the scroll pane that asks for a viewport of exactly maxShownItemCount rows
   * and scrolls by whole rows.
   */
  private static final class ScrollablePanel extends JPanel implements Scrollable {
    private static final long serialVersionUID = 1L;

    private final int maxShownItemCount;

    private final int pixelsPerItem;

    public ScrollablePanel(int maxShownItemCount, int pixelsPerItem) {
      this.maxShownItemCount = maxShownItemCount;
      this.pixelsPerItem = pixelsPerItem;
    }

    @Override
    public Dimension getMinimumSize() {
      return new Dimension(0, maxShownItemCount * pixelsPerItem);
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
      // The width follows the content, and the height is fixed to the shown rows: 5 rows of 22
      // pixels give a 110-pixel viewport.
      return new Dimension(getPreferredSize().width, maxShownItemCount * pixelsPerItem);
    }

    @Override
    public int getScrollableBlockIncrement(final Rectangle visibleRect, final int orientation, final int direction) {
      if (orientation == SwingConstants.VERTICAL) {
        // A page scroll moves one row less than a full view, so the last visible row stays on
        // screen: 5 rows of 22 pixels scroll by 88 pixels. Horizontal scrolling uses fixed steps.
        return (maxShownItemCount - 1) * pixelsPerItem;
      }
      return 50;
    }

    @Override
    public int getScrollableUnitIncrement(final Rectangle visibleRect, final int orientation, final int direction) {
      if (orientation == SwingConstants.VERTICAL) {
        return pixelsPerItem;
      }
      return 10;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
      // Returning false in both directions keeps the panel at its own size, so the scroll pane
      // shows scroll bars rather than shrinking the rows.
      return false;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
      return false;
    }

  }

}

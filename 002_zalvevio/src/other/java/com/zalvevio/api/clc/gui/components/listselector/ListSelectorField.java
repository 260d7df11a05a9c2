/*
 * Shows the current selection of a ListSelectorModel as a read-only one-line summary, next to an
 * icon label that opens a modal dialog for editing it. The dialog holds a ListSelectorComponent
 * that works directly on the same model. A listener on the model's selected list rewrites the
 * summary whenever that list fires. One Mapper turns items into the strings used both in the
 * summary and in the dialog's cell renderer.
 */
package com.zalvevio.api.clc.gui.components.listselector;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.MapperTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.actions.framework.toolbar.ActionIconLabel;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class ListSelectorField<T> extends JPanel {
  private static final String DEFAULT_DIALOG_TITLE = "Select items";
  private static final ClcIcon DEFAULT_ICON = new DefaultClcIcon("actions/add");
  private static final long serialVersionUID = 1L;
  
  private final JTextField textField;
  private final ListSelectorModel<T> model;
  private final ListDataListener selectionListener;
  private final ClcAction selectAction;
  private final ActionIconLabel selectLabel;
  private final String dialogTitle;
  private final Mapper<T, String> userStringMapper;
  
  /**
   * The shorter constructors supply toString mapping, the title Select items and the add icon as
   * defaults.
   */
  public ListSelectorField(ListSelectorModel<T> model) {
    this(model, MapperTools.<T>toStringMapper(), DEFAULT_DIALOG_TITLE, DEFAULT_ICON);
  }
  public ListSelectorField(ListSelectorModel<T> model, Mapper<T, String> userStringMapper) {
    this(model, userStringMapper, DEFAULT_DIALOG_TITLE, DEFAULT_ICON);
  }
  public ListSelectorField(ListSelectorModel<T> model, Mapper<T, String> userStringMapper, String dialogTitle) {
    this(model, userStringMapper, dialogTitle, DEFAULT_ICON);
  }
    
  public ListSelectorField(ListSelectorModel<T> model, Mapper<T, String> userStringMapper, String dialogTitle, ClcIcon icon) {
    this.model = model;
    this.userStringMapper = userStringMapper;
    this.textField = new JTextField(10);
    this.textField.setEditable(false);
    this.dialogTitle = dialogTitle;
    // The summary reads the selected ListModel live through this Iterable, so each update sees the
    // list as it is when the event fires.
    this.selectionListener = createSelectionListener(ListModelTools.asTypedIterable(model.getSelectedItems()), userStringMapper);
    model.getSelectedItems().addListDataListener(this.selectionListener);
    this.selectAction = createSelectAction(icon);
    this.selectLabel = new ActionIconLabel(this.selectAction, ClcIconSize.size16);
    this.textField.setEditable(false);
    this.setLayout(new GridBagLayout());
    // The text field in column 0 takes all extra width, and the icon label in column 1 keeps its
    // own size with a 2-pixel left gap.
    GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 0);
    add(textField, gbc);
    gbc.gridx++;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets = new Insets(0,2,0,0);
    add(selectLabel, gbc);
  }
  
  private ListDataListener createSelectionListener(final Iterable<T> selection, final Mapper<T, String> userStringMapper) {
    return new ListDataListener() {    
      @Override
      public void intervalAdded(ListDataEvent e) {
        update();
      }
      @Override
      public void intervalRemoved(ListDataEvent e) {
        update();
      }
      @Override
      public void contentsChanged(ListDataEvent e) {
        update();
      }
      // Chooses one of three texts: a placeholder for an empty selection, only the count above
      // three items, otherwise the mapped names joined by commas. Example: two items A and B give
      // A, B, while four items give Selected 4 elements.
      private void update() {
        Iterator<T> iterator = selection.iterator();
        if(!iterator.hasNext()) {
          textField.setText("(Nothing selected)");
        }
        else {
          // count consumes this iterator, so the joined text below starts a fresh one.
          long count = IteratorTools.count(iterator);
          if(count > 3L) {
            textField.setText("Selected " + count + " elements.");
          }
          else {
            textField.setText(StringTools.concatenateWithSeparator(", ", IteratorTools.getMappedIterator(selection.iterator(), userStringMapper)));
          }
        }
        // Moving the caret to the start makes a text longer than the field show its beginning.
        textField.setCaretPosition(0);
      }
    };
  }
  
  private ClcAction createSelectAction(final ClcIcon icon) {
    ClcAction action = new DefaultClcAction() {
      private static final long serialVersionUID = 1L;
  
      @Override
      public String getName() {
        return "Select";
      }

      @Override
      public String getClassKey() {
        return "select";
      }
  
      @Override
      public double getVersion() {
        return 1.0;
      }
      
      @Override
      public ClcIcon createIcon() {
        return icon;
      }
      
      protected void execute(final ActionEvent event) {
        showSelector();
      }
    };
    action.init(null);
    return action;
  }
  
  /**
   * The icon label gets no direct call here; only the action it was built from is switched.
   */
  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    textField.setEnabled(enabled);
    selectAction.setEnabled(enabled);
  }

  /**
   * Child names are derived from the panel name with the suffixes .text and .edit, so each part
   * can be looked up by name.
   */
  @Override
  public void setName(String name) {
    super.setName(name);
    textField.setName(name + ".text");
    selectLabel.setName(name + ".edit");
  }
  
  public ListSelectorModel<T> getModel() {
    return model;
  }
  
  /**
   * The label keeps the fixed tooltip Edit selection, whatever text is passed.
   */
  @Override
  public void setToolTipText(String text) {
    super.setToolTipText(text);
    textField.setToolTipText(text);
    selectLabel.setToolTipText("Edit selection");
  }
  
  /**
   * A new dialog is built on every call and edits the model directly, so the summary changes only
   * through the selection listener, not from any result of the dialog.
   */
  private void showSelector() {
    ListSelectorDialog dialog = new ListSelectorDialog(textField, model);
    dialog.setTitle(dialogTitle);
    // Windows gets a 500 by 400 dialog, and every other platform gets 600 by 480.
    if(Platform.getCurrentPlatform() != Platform.WINDOWS) {
      dialog.setSize(600, 480);
    }
    else {
      dialog.setSize(500, 400);
    }
    dialog.setLocationRelativeTo(textField);
    dialog.setVisible(true);
  }
  
  public void cleanup() {
    
  }
  
  private class ListSelectorDialog extends ClcDialog {
		private static final long serialVersionUID = 1L;

		private final ListSelectorComponent<T> selectorComponent;

    public ListSelectorDialog(Component component, ListSelectorModel<T> model) {
      // The owner is the top-level container of the given component, cast to Window.
      super((Window) SwingUtilities.getRoot(component), "Done", null, null);
      this.selectorComponent = new ListSelectorComponent<T>(new DefaultListSelectorPresentationModel<T>(model, "Available", "Selected", new DefaultListCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
          // super sets the colours, border and selection look; only the text is then replaced by
          // the mapped string, and Described items also get their description as a tooltip.
          super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
          setText(userStringMapper.getMappingOf((T) value));
          if(value instanceof Described) {
            setToolTipText(((Described) value).getDescription());
          }
          return(this);
        }
      }));
      setModal(true);
      setComponent(selectorComponent);
    }
  }
}

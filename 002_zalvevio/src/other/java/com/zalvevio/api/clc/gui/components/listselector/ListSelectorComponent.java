/*
 * Builds a panel with a base list and a pick list side by side, a title above each, pick and
 * unpick buttons between the lists and move up and move down buttons on the right, all bound to
 * one presentation model. The constructor first creates every widget from the model, then lays
 * them out, then attaches the model's row listener to both lists, and finally registers Alt+arrow
 * shortcuts that run the same Action objects as the buttons.
 */
package com.zalvevio.api.clc.gui.components.listselector;

import com.zalvevio.api.clc.gui.binding.ActionWidget;
import com.zalvevio.api.clc.gui.binding.ButtonWidget;
import com.zalvevio.api.clc.gui.binding.LabelTextWidget;
import com.zalvevio.api.clc.gui.binding.ListModelWidget;
import com.zalvevio.api.clc.gui.binding.ListWidget;
import com.zalvevio.api.clc.gui.binding.TextWidget;
import com.zalvevio.api.clc.gui.binding.WidgetId;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

public class ListSelectorComponent<T> extends JPanel {
   
  private static final long serialVersionUID = 8530811376161933516L;

  
  public final static WidgetId BASE_LIST_WID = WidgetId.of("base list");  
  public final static WidgetId PICK_LIST_WID = WidgetId.of("pick list");
  
  public final static WidgetId BASE_LIST_TITLE_WID = WidgetId.of("base list title");
  public final static WidgetId PICK_LIST_TITLE_WID = WidgetId.of("pick list title");

  public final static WidgetId PICK_BUTTON_WID = WidgetId.of("pick");
  public final static WidgetId UNPICK_BUTTON_WID = WidgetId.of("unpick");
  public final static WidgetId UP_BUTTON_WID = WidgetId.of("move up");
  public final static WidgetId DOWN_BUTTON_WID = WidgetId.of("move down");

  
  private final ListModelWidget<T> baseList;
  private final ListModelWidget<T> pickList;  
  private final TextWidget baseListTitle;
  private final TextWidget pickListTitle;  
  private final ActionWidget moveRight;
  private final ActionWidget moveLeft;
  private final ActionWidget moveUp;
  private final ActionWidget moveDown;

  
  /**
   * Wraps a plain selector model in the default presentation model, titling the two lists
   * Available and Selected.
   */
  public ListSelectorComponent(ListSelectorModel<T> model) {
    this(new DefaultListSelectorPresentationModel<T>(model, "Available", "Selected"));
  }
  
  public ListSelectorComponent(ListSelectorPresentationModel<T> model) {
    this.baseList = ListWidget.create(BASE_LIST_WID, model.getBaseListModel(), model.getBaseListSelectionModel(), model.getListCellRenderer());
    this.pickList = ListWidget.create(PICK_LIST_WID, model.getPickListModel(), model.getPickListSelectionModel(), model.getListCellRenderer());
    this.baseListTitle = LabelTextWidget.create(BASE_LIST_TITLE_WID, model.getBaseListTitle());
    this.pickListTitle = LabelTextWidget.create(PICK_LIST_TITLE_WID, model.getPickListTitle());
    this.moveRight = ButtonWidget.create(PICK_BUTTON_WID, model.getPickAction());
    this.moveLeft = ButtonWidget.create(UNPICK_BUTTON_WID, model.getUnpickAction());
    this.moveUp = ButtonWidget.createAutoFire(UP_BUTTON_WID, model.getMoveUpAction());
    this.moveDown = ButtonWidget.createAutoFire(DOWN_BUTTON_WID, model.getMoveDownAction());
    layoutComponents();
    initMouseHandling(model);
    initKeyHandling(model);
  }

  private void layoutComponents() {
    // The columns hold the base list, the pick and unpick buttons, the pick list, and the up and
    // down buttons; sizegroup A keeps the two list columns at equal width while both grow. Rows 1
    // and 4 grow around the two button rows, which align to the bottom and top with an unrelated
    // gap between them, so each button pair sits centred beside the lists.
    setLayout(new MigLayout(
            "",
            "[sizegroup A, grow, fill][][sizegroup A, grow, fill][]",
            "[][grow, fill][align bottom]unrelated[align top][grow, fill]"));
    add(baseListTitle.getComponent(), "cell 0 0");
    add(pickListTitle.getComponent(), "cell 2 0");    
    // cell 0 1 1 4 places the list at column 0, row 1, spanning one column and four rows, so it
    // runs alongside both button rows.
    add(new JScrollPane(baseList.getComponent()), "cell 0 1 1 4");
    add(new JScrollPane(pickList.getComponent()), "cell 2 1 1 4");
    add(moveRight.getComponent(), "cell 1 2");
    add(moveLeft.getComponent(), "cell 1 3");    
    add(moveUp.getComponent(), "cell 3 2");
    add(moveDown.getComponent(), "cell 3 3");      
  }

  private void initMouseHandling(ListSelectorPresentationModel<T> model) {
    pickList.addRowListener(model.getRowListener());
    baseList.addRowListener(model.getRowListener());
  }

  private void initKeyHandling(ListSelectorPresentationModel<T> model) {
    // The WidgetId constants are the keys that link these action map entries to the input map
    // strokes below.
    getActionMap().put(PICK_BUTTON_WID, model.getPickAction());
    getActionMap().put(UNPICK_BUTTON_WID, model.getUnpickAction());
    getActionMap().put(UP_BUTTON_WID, model.getMoveUpAction());
    getActionMap().put(DOWN_BUTTON_WID, model.getMoveDownAction());

    // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets the shortcuts fire while focus is on any component
    // inside this panel. Alt+Right picks, Alt+Left unpicks, and Alt+Up and Alt+Down run the move
    // up and move down actions.
    getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK), PICK_BUTTON_WID);
    getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK), UNPICK_BUTTON_WID);
    getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK), PICK_BUTTON_WID);
    getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK), UP_BUTTON_WID);
    getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK), DOWN_BUTTON_WID);
  }
}

package com.zalvevio.api.clc.gui.binding;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A text widget based on a {@link JLabel}.
 *
 * <p>The label text follows the value of the text {@link Property}.
 *
 */
public class LabelTextWidget extends AbstractWidget implements TextWidget {

  // ----------------------------------------------------------------------------------------------------
  // PUBLIC STATIC
  // ----------------------------------------------------------------------------------------------------
  /**
   * Constructs and returns a new instance.
   *
   * @param wid the identity of the widget
   * @return a new instance.
   */
  public static LabelTextWidget create(WidgetId wid) {
    // Without a supplied property a fresh "text" property is created, so the label text can then
    // only be changed through getTextProperty().
    return new LabelTextWidget(wid, new DefaultProperty<>("text", String.class));
  }

  /**
   * Constructs and returns a new instance.
   *
   * @param wid the identity of the widget
   * @param textProperty the property being used.
   * @return a new instance.
   */
  public static LabelTextWidget create(WidgetId wid, Property<String> textProperty) {
    return new LabelTextWidget(wid, textProperty);
  }

  // ----------------------------------------------------------------------------------------------------
  // INSTANCE
  // ----------------------------------------------------------------------------------------------------
  private final JLabel label = new JLabel();
  private final Property<String> textProperty;

  private LabelTextWidget(WidgetId wid, Property<String> textProperty) {
    super(wid);
    this.textProperty = textProperty;
    registerComponent(label);
    label.setName(wid.id);
    label.setToolTipText(wid.description);
    ChangeListener cl = new ChangeListener() {

      @Override
      public void stateChanged(ChangeEvent e) {
        // The event carries no value, so the property is read again on each change.
        label.setText(textProperty.getValue());
      }
    };
    // The listener reacts only to later changes; without this call the label would stay empty
    // until the property first changes.
    label.setText(textProperty.getValue());
    textProperty.addChangeListener(cl);
  }

  @Override
  public JComponent getComponent() {
    return label;
  }

  @Override
  public Property<String> getTextProperty() {
    return textProperty;
  }
}

package com.zalvevio.api.clc.gui.binding;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * A simple text label.
 */
public class LabelWidget extends AbstractWidget {

  /**
   * Creates a new widget based on {@link JLabel}.
   *
   * @param wid the identity of the widget
   * @return the widget
   */
  public static LabelWidget create(WidgetId wid) {
    // The label shows wid.name, while the component name set in the constructor is wid.id.
    return new LabelWidget(wid, new JLabel(wid.name));
  }

  /**
   * Creates a new widget based on {@link JLabel}.
   *
   * @param text the text
   * @return the widget
   */
  public static LabelWidget create(String text) {
    // The text is passed as both arguments of WidgetId.of.
    return new LabelWidget(WidgetId.of(text, text), new JLabel(text));
  }

  /**
   * Creates a new widget based on {@link JLabel}.
   *
   * @param text the text
   * @param fontModifier a font modifier like {@link java.awt.Font#BOLD}
   * @param color the color
   * @return the widget
   */
  public static LabelWidget create(String text, int fontModifier, Color color) {
    JLabel label = new JLabel(text);
    // With an int argument deriveFont picks the style overload, so fontModifier replaces the style
    // and the size is kept.
    label.setFont(label.getFont().deriveFont(fontModifier));
    label.setForeground(color);
    return new LabelWidget(WidgetId.of(text, text), label);
  }

  /**
   * Creates a new HTML label.
   *
   * @param name the label name
   * @param html the html text.
   * @return a new widget
   */
  public static LabelWidget createHtml(String name, String html) {
    // The given text goes in unchanged; Swing renders label text starting with "<html>" as HTML
    // markup.
    return new LabelWidget(WidgetId.of(name, name), new JLabel("<html>" + html + "</html>"));
  }

  /**
   * Creates a new {@link LabelWidget} set as label for the given widget. The enabled and visible
   * state of the label follow those of the given widget.
   *
   * @param widget the widget
   * @return the label
   */
  public static LabelWidget createFor(Widget widget) {
    LabelWidget labelWidget = create(widget.getWidgetId());
    JLabel label = labelWidget.getComponent();
    JComponent component = widget.getComponent();
    // Ties the label to the component for mnemonics and accessibility.
    label.setLabelFor(component);
    Binder.bindOneWay(labelWidget.getEnabledProperty(), widget.getEnabledProperty());
    Binder.bindOneWay(labelWidget.getVisibleProperty(), widget.getVisibleProperty());
    return labelWidget;
  }

  // ----------------------------------------------------------------------------------------------------
  // INSTANCE
  // ----------------------------------------------------------------------------------------------------
  /**
   * The wrapped {@link JLabel}.
   */
  private final JLabel label;

  private LabelWidget(WidgetId wid, JLabel label) {
    super(wid);
    this.label = label;
    registerComponent(label);
    label.setName(wid.id);
    label.setToolTipText(wid.description);
  }

  @Override
  public JLabel getComponent() {
    return label;
  }

  @Override
  public boolean componentIncludesName() {
    // PanelWidget adds such components alone, without creating a separate LabelWidget for them.
    return true;
  }
}

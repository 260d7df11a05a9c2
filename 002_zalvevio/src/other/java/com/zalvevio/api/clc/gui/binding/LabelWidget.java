/*
 * Wraps a JLabel as a widget, with factories for plain, styled, HTML and field labels. The last
 * kind is tied to another widget's component and its enabled and visible state. It reports that
 * its component already shows its name, so FormWidget adds no second label for it.
 */
package com.zalvevio.api.clc.gui.binding;

import java.awt.Color;

import javax.swing.JLabel;

public class LabelWidget extends AbstractWidget {

    private final JLabel label;

    public static LabelWidget create(WidgetId id) {
        // The label text is the id's name; the id's id and description become the component name
        // and tooltip in the constructor.
        return new LabelWidget(id, new JLabel(id.name));
    }

    public static LabelWidget create(String text) {
        return new LabelWidget(WidgetId.of(text, text), new JLabel(text));
    }

    public static LabelWidget create(String text, int style, Color color) {
        JLabel label = new JLabel(text);
        // Derives a font with the given style from the label's default font, keeping its size.
        label.setFont(label.getFont().deriveFont(style));
        label.setForeground(color);
        return new LabelWidget(WidgetId.of(text, text), label);
    }

    public static LabelWidget createHtml(String tooltipText, String htmlText) {
        // Wrapping the text in html tags makes Swing render it as HTML, so it can contain markup
        // and wrap onto several lines.
        return new LabelWidget(WidgetId.of(tooltipText, tooltipText), new JLabel("<html>" + htmlText + "</html>"));
    }

    public static LabelWidget createFor(Widget widget) {
        LabelWidget labelWidget = create(widget.getWidgetId());
        // setLabelFor links the label to the widget's component for Swing's accessibility and
        // mnemonic handling.
        labelWidget.getComponent().setLabelFor(widget.getComponent());
        // The label's enabled and visible properties are bound one way with the widget's, so the
        // label follows its field's state.
        Binder.bindOneWay(labelWidget.getEnabledProperty(), widget.getEnabledProperty());
        Binder.bindOneWay(labelWidget.getVisibleProperty(), widget.getVisibleProperty());
        return labelWidget;
    }

    private LabelWidget(WidgetId id,
                       JLabel label) {
        super(id);

        this.label = label;
        registerComponent(label);

        label.setName(id.id);
        label.setToolTipText(id.description);
    }

    @Override
    public JLabel getComponent() {
        return label;
    }

    @Override
    public boolean componentIncludesName() {
        // FormWidget checks this and places the label directly in the input column, with no label
        // before it.
        return true;
    }
}

/*
 * Draws progress as an inner div whose width is the percentage of the range, inside a relatively
 * positioned shell, with a text layer placed absolutely over it. redraw derives both the width and
 * the text from the current value.
 */
package com.zalvevio.client.thin.gui.editors;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Widget;

/**
 * A horizontal progress bar between a minimum and a maximum, with an optional text on it.
 */
public class ClcProgressBar extends Widget {

    private final double minProgress;
    private final double maxProgress;
    private double curProgress;
    private boolean textVisible = true;
    private final Element barElement;
    private final Element textElement;

    public ClcProgressBar(int minProgress, int maxProgress, int curProgress) {
        this.minProgress = minProgress;
        this.maxProgress = maxProgress;
        // The starting value is taken as given; only setProgress clamps it to the range.
        this.curProgress = curProgress;
        setElement(DOM.createDiv());
        getElement().getStyle().setProperty("position", "relative");
        setStyleName("gwt-ProgressBar-shell");
        barElement = DOM.createDiv();
        barElement.setClassName("gwt-ProgressBar-bar");
        barElement.getStyle().setProperty("height", "100%");
        getElement().appendChild(barElement);
        textElement = DOM.createDiv();
        textElement.setClassName("gwt-ProgressBar-text");
        textElement.getStyle().setProperty("position", "absolute");
        textElement.getStyle().setProperty("top", "0px");
        getElement().appendChild(textElement);
        redraw();
    }

    public void setProgress(double curProgress) {
        // Clamped to the range: with min 0 and max 50, setProgress(70) stores 50 and
        // setProgress(-5) stores 0.
        this.curProgress = Math.max(minProgress, Math.min(maxProgress, curProgress));
        redraw();
    }

    public double getProgress() {
        return curProgress;
    }

    public double getPercent() {
        // An empty or inverted range gives 0 and avoids a division by zero.
        if (maxProgress <= minProgress) {
            return 0.0;
        }
        // With min 10, max 30 and current value 15, this gives 5 / 20 = 0.25, which is shown as
        // "25%".
        return (curProgress - minProgress) / (maxProgress - minProgress);
    }

    public void setTextVisible(boolean textVisible) {
        this.textVisible = textVisible;
        textElement.getStyle().setProperty("display", textVisible ? "" : "none");
    }

    public boolean isTextVisible() {
        return textVisible;
    }

    protected String generateText(double percent) {
        // The cast truncates, so 0.999 reads "99%" and only the full range reads "100%".
        return (int) (100 * percent) + "%";
    }

    protected Element getTextElement() {
        return textElement;
    }

    public void redraw() {
        double percent = getPercent();
        // The bar width uses the same truncated percentage as the text.
        barElement.getStyle().setProperty("width", (int) (100 * percent) + "%");
        textElement.setInnerText(generateText(percent));
    }
}

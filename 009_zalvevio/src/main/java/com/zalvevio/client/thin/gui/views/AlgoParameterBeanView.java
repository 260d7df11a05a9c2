/*
 * Builds a tree item for an algorithm parameter, titled with its sanitized short description. Its
 * single child is a six-row, two-column table that pairs a label with a sanitized value: option,
 * short and long description, value definition, value type class name and the values list.
 */
package com.zalvevio.client.thin.gui.views;

import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.google.gwt.safehtml.shared.SimpleHtmlSanitizer;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.TreeItem;

public class AlgoParameterBeanView extends TreeItem {


    /**
     * Indexes do not follow row order: row 0 takes labels[3] and row 4 takes labels[0]. Keep each
     * index paired with its row when editing either one.
     */
    private static final String labels[] = {"", "", "", "", "", ""};

    public AlgoParameterBeanView(AlgoParameterBean algoParameter) {
        super(SimpleHtmlSanitizer.sanitizeHtml(String.valueOf(algoParameter.getShortDescription())));
        FlexTable table = new FlexTable();
        table.setHTML(0, 0, labels[3]);
        table.setHTML(0, 1, SimpleHtmlSanitizer.sanitizeHtml(String.valueOf(algoParameter.getOption())));
        table.setHTML(1, 0, labels[4]);
        table.setHTML(1, 1, SimpleHtmlSanitizer.sanitizeHtml(String.valueOf(algoParameter.getShortDescription())));
        table.setHTML(2, 0, labels[2]);
        table.setHTML(2, 1, SimpleHtmlSanitizer.sanitizeHtml(String.valueOf(algoParameter.getLongDescription())));
        table.setHTML(3, 0, labels[1]);
        // String.valueOf shows a null value as "null", but the value definition here, the value
        // type and the values list below are dereferenced and must not be null.
        table.setHTML(3, 1, SimpleHtmlSanitizer.sanitizeHtml(String.valueOf(algoParameter.getValueDefinition().getDefinition())));
        table.setHTML(4, 0, labels[0]);
        table.setHTML(4, 1, SimpleHtmlSanitizer.sanitizeHtml(String.valueOf(algoParameter.getValueType().getFullClassName())));
        table.setHTML(5, 0, labels[5]);
        table.setHTML(5, 1, SimpleHtmlSanitizer.sanitizeHtml(algoParameter.getValues().toString()));

        addItem(table);
    }
}

/*
 * Tree node that lists URL parameters as ClcUrlParameterView children. It is titled either by a
 * caller-supplied name or by the fixed label, and titles are inserted as trusted HTML without
 * escaping. A null parameter or null list gives a node with no children.
 */
package com.zalvevio.client.thin.gui.views;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.zalvevio.client.thin.gui.ModelTree;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.google.gwt.user.client.ui.TreeItem;

import java.util.List;

public class CLCObjectReferencesView extends TreeItem {

    private static final String label = "";

    public CLCObjectReferencesView(String name, ClcUrlParameter parameter, ModelTree modelTree) {
        super(SafeHtmlUtils.fromTrustedString(name));
        if (parameter != null) {
            addItem(new ClcUrlParameterView(modelTree, parameter));
        }
    }


    public CLCObjectReferencesView(String name, List<ClcUrlParameter> urlParameters, ModelTree modelTree) {
        super(SafeHtmlUtils.fromTrustedString(name));
        if (urlParameters != null) {
            // Children keep the list's order, and an empty list adds none.
            for (ClcUrlParameter urlParameter : urlParameters) {
                addItem(new ClcUrlParameterView(modelTree, urlParameter));
            }
        }
    }

    public CLCObjectReferencesView(ClcUrlParameter parameter, ModelTree modelTree) {
        super(SafeHtmlUtils.fromTrustedString(label));
        if (parameter != null) {
            addItem(new ClcUrlParameterView(modelTree, parameter));
        }
    }
}

/*
 * A tree item labelled with a ClcUrlParameterHtml for the parameter, which it also keeps as its
 * user object.
 */
package com.zalvevio.client.thin.gui.views;

import com.google.gwt.user.client.ui.TreeItem;
import com.zalvevio.client.thin.gui.ModelTree;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;

/**
 * A tree node for one data location.
 */
public class ClcUrlParameterView extends TreeItem {

    private final ModelTree modelTree;

    public ClcUrlParameterView(ModelTree modelTree, ClcUrlParameter parameter) {
        super(new ClcUrlParameterHtml(parameter));
        this.modelTree = modelTree;
        // Code that handles tree events can read the parameter back with getUserObject.
        setUserObject(parameter);
    }

    public ModelTree getModelTree() {
        return modelTree;
    }
}

/*
 * A tree item labelled with a server command's name, id and version. Its children are the
 * description, when there is one, and a ServerCommandParametersView of its parameters.
 */
package com.zalvevio.client.thin.gui.views;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.TreeItem;
import com.zalvevio.client.thin.gui.ModelTree;
import com.zalvevio.client.thin.model.command.ServerCommandReference;

/**
 * A tree node for a server command: its name, version and parameters.
 */
public class ServerCommandReferenceView extends TreeItem {

    public ServerCommandReferenceView(ServerCommandReference reference, ModelTree modelTree) {
        // Label example: name "Align", id "a1", version "2" give "Align (a1, 2)". Null fields show
        // as "null".
        super(SafeHtmlUtils.fromString(reference.getName() + " (" + reference.getId() + ", " + reference.getVersion() + ")"));
        if (reference.getDescription() != null) {
            addTextItem(reference.getDescription());
        }
        addItem(new ServerCommandParametersView(reference, modelTree));
    }
}

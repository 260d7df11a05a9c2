/*
 * Shows one server command as an expanded tree item above a list of debug modules, each with an
 * HTML headline. setModelTree() should come before setDebugCommand(), because the tree is handed
 * to the command view when that view is built.
 */
package com.zalvevio.client.thin.gui.admin.debug;

import java.util.ArrayList;
import java.util.List;

import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Tree;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.zalvevio.client.thin.gui.ModelTree;
import com.zalvevio.client.thin.gui.module.model.Module;
import com.zalvevio.client.thin.gui.views.ServerCommandReferenceView;
import com.zalvevio.client.thin.model.command.ServerCommandReference;

/**
 * The debug tab of an administrator on a server in debug mode: the command last chosen for
 * inspection and the debug modules.
 */
public class DebugPanel extends VerticalPanel {

    private final Tree commandTree = new Tree();
    private final List<Module> modules = new ArrayList<Module>();
    private ModelTree modelTree;

    public DebugPanel() {
        super();
        add(commandTree);
    }

    public void setModelTree(ModelTree modelTree) {
        this.modelTree = modelTree;
    }

    public void addModule(Module module) {
        modules.add(module);
        add(new HTML(module.getHtmlHeadline()));
        add(module.getUi());
        // A module here loads as soon as it is added, not when it is shown.
        module.populate();
    }

    /**
     * Shows the command with its parameters.
     */
    public void setDebugCommand(ServerCommandReference command) {
        // Emptying the tree first keeps at most one command shown; null just clears it.
        commandTree.clear();
        if (command != null) {
            ServerCommandReferenceView view = new ServerCommandReferenceView(command, modelTree);
            commandTree.addItem(view);
            // The item is expanded so its parameters show without a click.
            view.setState(true);
        }
    }

    @Override
    public void clear() {
        for (Module module : modules) {
            module.clear();
        }
        modules.clear();
        commandTree.clear();
        super.clear();
    }
}

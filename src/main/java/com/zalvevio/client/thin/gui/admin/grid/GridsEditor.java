/*
 * Fetches the grid subsystem configuration and rebuilds the panel from it: one collapsible panel
 * per preset, titled with the preset name and holding a GridPresetEditor, or a single label when
 * there are none. The constructor starts the first fetch, and refresh() can be called again to
 * reload. Every answer replaces all earlier content.
 */
package com.zalvevio.client.thin.gui.admin.grid;

import java.util.List;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.DisclosurePanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.zalvevio.client.thin.helper.ExceptionHelper;
import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.helper.ServiceLocator;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.GridConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.GridPreset;

/**
 * Shows the grid presets of the server, each in a panel of its own.
 */
public class GridsEditor extends VerticalPanel {

    public GridsEditor() {
        super();
        refresh();
    }

    public void refresh() {
        ServiceLocator.getAdminService().getServerConfiguration(LoginManager.getManager().getSessionID(),
                ServerConfigurationModule.SUBSYSTEM_GRID, new AsyncCallback<ServerConfiguration>() {

                    @Override
                    public void onSuccess(ServerConfiguration result) {
                        // The cast relies on the server answering the grid subsystem key with a
                        // GridConfiguration.
                        populate((GridConfiguration) result);
                    }

                    @Override
                    public void onFailure(Throwable caught) {
                        // On failure, the earlier content stays as it was.
                        ExceptionHelper.dealWithThrowable(caught);
                    }
                });
    }

    private void populate(GridConfiguration configuration) {
        clear();
        List<GridPreset> presets = configuration == null ? null : configuration.getGridPresets();
        if (presets == null || presets.isEmpty()) {
            add(new Label("No grid presets are configured."));
            return;
        }
        for (GridPreset preset : presets) {
            // String.valueOf turns a null name into the text "null" instead of failing.
            DisclosurePanel panel = new DisclosurePanel(String.valueOf(preset.getPresetName()));
            panel.setContent(new GridPresetEditor(preset, true));
            add(panel);
        }
    }
}

/*
 * A tree item with one child: a three-row table of the server's session timeout, maximum upload
 * size and file-compression setting.
 */
package com.zalvevio.client.thin.gui.views;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.TreeItem;
import com.zalvevio.client.thin.model.admin.configuration.system.ServerMainConfiguration;

/**
 * A tree node showing the main settings of the server.
 */
public class ServerMainConfigurationView extends TreeItem {

    public ServerMainConfigurationView(ServerMainConfiguration configuration) {
        super(SafeHtmlUtils.fromString("Main configuration"));
        FlexTable table = new FlexTable();
        table.setText(0, 0, "Session timeout (seconds)");
        // String.valueOf makes any value type printable, and shows a null as "null".
        table.setText(0, 1, String.valueOf(configuration.getUserSessionTimeOutSeconds()));
        table.setText(1, 0, "Maximum upload size (bytes)");
        table.setText(1, 1, String.valueOf(configuration.getMaxServletUploadSizeBytes()));
        table.setText(2, 0, "File compression");
        table.setText(2, 1, String.valueOf(configuration.getClcFileCompressionEnabled()));
        // Added as a child, the table shows only when "Main configuration" is expanded.
        addItem(table);
    }
}

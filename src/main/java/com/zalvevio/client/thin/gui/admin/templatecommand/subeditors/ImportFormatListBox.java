/*
 * Fills a list box with the server's import plugin keys and remembers their references, so a
 * selection can be turned back into a reference. Filling runs asynchronously; the list is empty
 * until the server answers. Items are added in the same order as the references, which keeps list
 * indexes and array indexes aligned.
 */
package com.zalvevio.client.thin.gui.admin.templatecommand.subeditors;

import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.ListBox;
import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.helper.ServiceLocator;
import com.zalvevio.client.thin.model.importexport.ImportPluginReference;

/**
 * A list box of the import formats (import plugins) of the server, filled from the server.
 */
public class ImportFormatListBox extends ListBox {

    /**
     * Matches the list items by index; it is empty whenever the list holds no real formats.
     */
    private ImportPluginReference[] formats = new ImportPluginReference[0];

    public ImportFormatListBox(boolean isMultipleSelect, final ChangeHandler changeHandler) {
        super(isMultipleSelect);
        if (changeHandler != null) {
            addChangeHandler(changeHandler);
        }
    }

    public ImportPluginReference getSelectedFormat() {
        int selectedIndex = getSelectedIndex();
        // Returns null when nothing is selected or the index is beyond the known formats, for
        // example when the only item is an error message.
        if (selectedIndex < 0 || selectedIndex >= formats.length) {
            return null;
        }
        return formats[selectedIndex];
    }

    public void populateFromServer() {
        populateFromServer(null);
    }

    /**
     * Fills the list with the server's import formats and selects the one with the given key.
     */
    public void populateFromServer(final String selectedImportPluginClassKey) {
        // Cleared at once so stale entries disappear while the request is pending; cleared again
        // in the callback in case items were added in between.
        clear();
        final AsyncCallback<ImportPluginReference[]> callback = new AsyncCallback<ImportPluginReference[]>() {

            @Override
            public void onSuccess(ImportPluginReference[] result) {
                clear();
                formats = result == null ? new ImportPluginReference[0] : result;
                for (int i = 0; i < formats.length; i++) {
                    String key = formats[i].getImportPluginClassKey();
                    addItem(key, key);
                    // Selects the item whose key matches; with a null key or no match, the
                    // selection is left as the list box sets it.
                    if (key != null && key.equals(selectedImportPluginClassKey)) {
                        setSelectedIndex(i);
                    }
                }
            }

            @Override
            public void onFailure(Throwable caught) {
                clear();
                formats = new ImportPluginReference[0];
                // Shows the error message as the only item; with formats empty, getSelectedFormat
                // returns null for it.
                addItem(caught.getMessage());
            }
        };
        ServiceLocator.getClcService().getImportPluginReferences(LoginManager.getManager().getSessionID(), callback);
    }
}

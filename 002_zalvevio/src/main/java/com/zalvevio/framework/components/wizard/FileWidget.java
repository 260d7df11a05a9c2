/*
 * Binds a file key to a file browser. The browser's selection mode, filter, default directory and
 * single or multiple selection all come from the key. The constructor loads the key's URLs and the
 * remote flag into the browser, updateWidget refreshes them, and updateParameters writes the
 * browser's URLs back into the key. Browser changes are reported to the wizard state.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetContainer;
import com.zalvevio.api.free.gui.components.FileBrowser;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Widget for a {@link com.zalvevio.api.base.algorithm.parameter.keys.FileKey}.
 */
final class FileWidget extends KeyWidget<ClcUrlBean, FileKey> {

    private final FileBrowser browser;

    public FileWidget(final WizardState state, FileKey key) {

        super(state, key);

        // Create file browser:
        if (key.getFilter() == ClcFileFilter.ALL_FILES_AND_DIRECTORIES) {
            browser = new FileBrowser(FileBrowser.SelectionMode.FILES_AND_DIRECTORIES, key.getFilter());
        }
        else if (key.directoriesOnly()) {
            browser = new FileBrowser(FileBrowser.SelectionMode.DIRECTORIES_ONLY, key.getFilter());
        }
        else {
            // Only operate on files:
            browser = new FileBrowser(FileBrowser.SelectionMode.FILES_ONLY, key.getFilter());
        }

        // Set tooltip text:
        final String longDescription = StringTools.getTooltipText(key.getLongDescription());
        browser.setName(key.getUniqueKey());
        browser.setToolTipText(longDescription);

        browser.setDefaultDirectory(key.getDefaultDirectory());

        // The upper bound of the key's multiplicity decides the mode: an n2 of 1 gives single
        // selection, and 2 or more allows several files.
        browser.setMultipleSelection(key.getMultiplicity().n2 > 1);
        browser.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                state.widgetChanged(FileWidget.this);
            }
        });
        browser.setSelectedUrls(key.getAll());

        browser.setRemote(state.isRemote());

    }

    public void addTo(WizardWidgetContainer container) {
        container.addLabeled(key.getShortDescription(), browser, WizardWidgetContainer.Modifier.HORZ_EXPAND);
    }

    public void updateWidget() {
        browser.setSelectedUrls(key.getAll());
        browser.setRemote(context.isRemote());
        // After the URLs and the remote flag are pushed, the browser's current selection is
        // written straight back into the key.
        key.putAll(browser.getSelectedUrls());
        browser.setEnabled(context.isEnabled());

    }

    public void updateParameters(WizardErrorHandler handler) {
        key.putAll(browser.getSelectedUrls());
    }

}

/*
 * Lets the user pick Workbench objects for an object key through a multi-structure browser whose
 * selection rules come from the supplied restrictor. updateWidget resolves the key's objects
 * through the workbench manager and selects them in the browser, and updateParameters stores the
 * browser's selected objects in the key. Browser change events are forwarded to the wizard state.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetContainer;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.components.PersistenceMultiStructureBrowser;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A browser widget for {@code ClcObject}s. This widget uses a {@link com.zalvevio.api.free.gui.components.PersistenceMultiStructureBrowser}
 * to provide the user with an interactive browsing component targeted for Workbench objects.
 */
final class ClcObjectBrowserWidget extends KeyWidget<ClcUrlBean, ClcObjectKey> {

    private final PersistenceMultiStructureBrowser browser;
    private final WorkbenchManager workbench;

    ClcObjectBrowserWidget(final WizardState state, final ClcObjectKey key, final WorkbenchManager workbench, final MultiSelectRestrictor restrictor) {
        super(state, key);

        this.workbench = workbench;
        // The browser subclass hands out this restrictor as its selection rules, so a null one is
        // refused before the browser is built.
        if (restrictor == null)
            throw new IllegalArgumentException("MultiSelectRestrictor cannot be null");

        this.browser = new PersistenceMultiStructureBrowser(workbench) {

            private static final long serialVersionUID = 1L;

            @Override
            protected MultiSelectRestrictor getMultiSelector() {
                return restrictor;
            }

            // The selection is read in updateParameters through getSelectedObjectsAsList instead,
            // so this callback has nothing to do.
            public void objectsSelected(PersistenceStructure[] structures) {
                // Not used
            }
        };

        // Forwards every browser change to the wizard state, with this widget as the source.
        browser.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                state.widgetChanged(ClcObjectBrowserWidget.this);
            }
        });

        browser.setName(key.getUniqueKey());
        browser.setToolTipText(StringTools.getTooltipText(key.getLongDescription()));
    }

    public void addTo(WizardWidgetContainer container) {
        container.addLabeled(key.getShortDescription(), browser, WizardWidgetContainer.Modifier.HORZ_EXPAND);
    }

    public void updateWidget() {
        // Select objects:
        browser.setSelectedObjects(key.getClcObjects(workbench).toArray(new ClcObject[0]));
        // Enabling follows the selection and mirrors the wizard state's enabled flag on every
        // refresh.
        browser.setEnabled(state.isEnabled());
    }

    public void updateParameters(WizardErrorHandler handler) {
        // Whatever the browser currently holds replaces the key's objects, including an empty
        // selection.
        key.putClcObjects(browser.getSelectedObjectsAsList());
    }

}

/*
 * Binds a key of object references to a persistence browser in which the user picks objects. The
 * browser is an anonymous subclass that supplies the restrictor governing multi-selection and a
 * wizard navigation context. Its selection callback does nothing; changes reach the wizard state
 * through a change listener instead. updateWidget resolves the key's objects through the workbench
 * manager to fill the browser's selection, and updateParameters stores the browser's selection
 * back into the key.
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
import com.zalvevio.api.free.framework.navigation.NavigatorUsageContext;
import com.zalvevio.api.free.framework.navigation.NavigatorUsageContexts;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.components.PersistenceMultiStructureBrowser;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class ClcObjectWizardWidget extends AbstractKeyWizardWidget<ClcUrlBean, ClcObjectKey> {

	// Never null
	private final PersistenceMultiStructureBrowser browser;

	/**
	 * Kept for updateWidget, where the key needs it to turn its stored references into objects.
	 */
	private final WorkbenchManager manager;

	ClcObjectWizardWidget(final WizardState state, final ClcObjectKey key, final WorkbenchManager manager, final MultiSelectRestrictor restrictor) {
		super(state, key);

		this.manager = manager;

		// The check runs before the browser is built, because the browser's getMultiSelector
		// returns this restrictor.
		if (restrictor == null) {
			throw new IllegalArgumentException("MultiSelectRestrictor cannot be null");
		}

		this.browser = new PersistenceMultiStructureBrowser(manager) {
			private static final long serialVersionUID = 1L;

			// Left empty: selection changes reach the wizard only through the change listener
			// registered below.
			public void objectsSelected(PersistenceStructure[] ps) {}

			protected MultiSelectRestrictor getMultiSelector() {
				return restrictor;
			}

			protected NavigatorUsageContext getNavigatorUsageContext() {
				return NavigatorUsageContexts.WIZARD_CLC_OBJECT;
			}
		};

		browser.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(final ChangeEvent e) {
				state.widgetChanged(ClcObjectWizardWidget.this);
			}
		});

		browser.setName(key.getUniqueKey());
		browser.setToolTipText(StringTools.getTooltipText(getTextForTooltip(key)));
	}

	@Override
	public void addTo(final WizardWidgetContainer wwc) {
		// Shown with the key's short description as its label and stretched horizontally.
		wwc.addLabeled(key.getShortDescription(), browser, WizardWidgetContainer.Modifier.HORZ_EXPAND);
	}

	@Override
	public void updateWidget() {
		// The key resolves its objects through the manager, and the resulting list is handed to
		// the browser as an array to become the selection.
		browser.setSelectedObjects(key.getClcObjects(manager).toArray(new ClcObject[0]));
		browser.setEnabled(state.isEnabled());
	}

	@Override
	public void updateParameters(final WizardErrorHandler errorHandler) {
		key.putClcObjects(browser.getSelectedObjectsAsList());
	}

	// -------------------------------------------
	// Package private methods
	// -------------------------------------------

	PersistenceMultiStructureBrowser getBrowser() {
		return browser;
	}

}

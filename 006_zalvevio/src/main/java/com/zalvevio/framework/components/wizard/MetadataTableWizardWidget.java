/*
 * Lets the user pick metadata table objects for a MetadataTableObjectKey in a persistence browser
 * limited by a key-based restrictor. When the wizard model provides algorithm input and is not in
 * batch mode, updateWidget tries to preselect a table from earlier multi-select steps; otherwise
 * the browser shows the objects stored in the key. A change listener records when the selection
 * moves away from the auto-filled table, and later prefill attempts then stop re-applying it.
 * updateParameters writes the browser's selection back into the key.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.algorithm.parameter.keys.MetadataTableObjectKey;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetContainer;
import com.zalvevio.api.free.algorithm.AlgoInputProvider;
import com.zalvevio.api.free.algorithm.wizard.AlgoWizardStepModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.framework.navigation.NavigatorUsageContext;
import com.zalvevio.api.free.framework.navigation.NavigatorUsageContexts;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectKeyBasedRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectStep;
import com.zalvevio.api.free.gui.components.PersistenceMultiStructureBrowser;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.List;

/**
 * Input browser for MetadataTables.
 * Preselects the first MetadataTableObject chosen in an earlier wizard step,
 * unless the user has already changed away from that preselection.
 */
class MetadataTableWizardWidget extends AbstractKeyWizardWidget<ClcUrlBean, MetadataTableObjectKey> {
	private final WorkbenchManager manager;
	private final PersistenceMultiStructureBrowser browser;
	/**
	 * The table most recently preselected by tryPrefillMetadataTable; null until a prefill
	 * happens.
	 */
	private MetadataTableObject autoFilledMetadataTable;
	/**
	 * Set to the auto-filled table once the selection differs from it; a later prefill that finds
	 * this same table gives up.
	 */
	private MetadataTableObject explicitlyChangedForAutoFilledMetadataTable;
	
	public MetadataTableWizardWidget(final WizardState state, final MetadataTableObjectKey key, final WorkbenchManager manager) {
		super(state, key);
		this.manager = manager;
		String defaultDescription = "Select " + key.getUrlValueDefinition();
		final MultiSelectClassRestrictor restrictor = new MultiSelectKeyBasedRestrictor(key, defaultDescription).getInputObjectsFrom(state);
		
		this.browser = new PersistenceMultiStructureBrowser(manager) {
			private static final long serialVersionUID = 1L;

			// The selection is read on demand in updateParameters, so this callback does nothing.
			public void objectsSelected(final PersistenceStructure[] ps) {
				//do nothing
			}
			
			protected MultiSelectRestrictor getMultiSelector() {
				return restrictor;
			}
			
			protected NavigatorUsageContext getNavigatorUsageContext() {
				return NavigatorUsageContexts.WIZARD_CLC_OBJECT;
			}
		};
		browser.addChangeListener(e -> {
			if (autoFilledMetadataTable != null) {
				ClcObject[] selectedObjects = browser.getSelectedObjects();
				// Any selection other than exactly the single auto-filled table, whether empty,
				// several objects or a different object, marks that table as explicitly changed.
				if (!(selectedObjects.length == 1 && autoFilledMetadataTable.equals(selectedObjects[0]))) {
					explicitlyChangedForAutoFilledMetadataTable = autoFilledMetadataTable;
				}
			}
			// The state is notified on every change, whether or not the mark was set.
			state.widgetChanged(this);
		});
		browser.setName(key.getUniqueKey());
		browser.setToolTipText(StringTools.getTooltipText(getTextForTooltip(key)));
	}

	public void addTo(final WizardWidgetContainer wwc) {
		wwc.addLabeled(key.getShortDescription(), browser, WizardWidgetContainer.Modifier.HORZ_EXPAND);
	}

	public void updateWidget() {
		boolean prefilledMetadataTable = tryPrefillMetadataTable();
		// The key's stored objects fill the browser only when no prefill applies, so a successful
		// prefill overrides what the key held.
		if (!prefilledMetadataTable) {
			browser.setSelectedObjects(key.getClcObjects(manager).<ClcObject>toArray(new ClcObject[0]));
		}
		browser.setEnabled(state.isEnabled());
	}

	private boolean tryPrefillMetadataTable() {
		AlgoWizardStepModel stepModel = state.getStepModel();
		ClcWizardModel model = stepModel.getModel();

		// A prefill needs a model that provides algorithm input and is not in batch mode;
		// otherwise this returns false.
		if (model instanceof AlgoInputProvider == false) return false;
		
		AlgoInputProvider algoInputProvider = (AlgoInputProvider) model;
		
		if (algoInputProvider.isInBatchMode()) return false;
		
		List<ClcWizardStepModel> stepHistory = model.getStepHistory();
		// Steps are scanned in history order and each step's selection in order; the first
		// MetadataTableObject found decides the result. Example: if a step selected a sequence and
		// then tableA, tableA is picked, but if tableA was marked as changed this returns false
		// without checking any later table.
		for (ClcWizardStepModel step : stepHistory) {
			if (step instanceof MultiSelectStep) {
				MultiSelectStep multiSelectStep = (MultiSelectStep) step;
				ClcObject[] selectedObjects = multiSelectStep.getSelectedMetadataOrObjects();
				for (ClcObject selectedObject : selectedObjects) {
					if (selectedObject instanceof MetadataTableObject) {
						MetadataTableObject tableObject = (MetadataTableObject) selectedObject;
						//only auto pick if this object has not been changed already
						if (explicitlyChangedForAutoFilledMetadataTable != null && explicitlyChangedForAutoFilledMetadataTable.equals(tableObject)) {
							return false;
						}
						autoFilledMetadataTable = tableObject;
						browser.setSelectedObjects(new ClcObject[] { tableObject });
						return true;
					}
				}
			}
		}
		return false;
	}

	public void updateParameters(WizardErrorHandler errorHandler) {
		// Stores whatever is selected, possibly nothing, without reporting errors.
		key.putClcObjects(browser.getSelectedObjectsAsList());
	}
}

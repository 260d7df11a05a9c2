/*
 * Keeps one name mode consistent between a sequence editor's feature layout model and its
 * name-mode info providers, using a property as the hub. Provider and model changes write into the
 * property through their listeners. A change listener on the property writes the new mode back out
 * to the providers and to the model. install wires this up and returns a handle whose cleanup
 * removes the provider and side panel listeners.
 */
package com.zalvevio.plugins.editors.graphics.circular;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.NameMode;
import com.zalvevio.api.clc.gui.binding.DefaultProperty;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.NameModeInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NameModeSynchronizer {

	private NameModeSynchronizer() {
	}

	public static Cleanupable install(SequenceTypeEditor seqEditor) {
		final Property nameMode = new DefaultProperty("nameMode", NameMode.class);
		final FeatureLayoutModel featureLayoutModel = seqEditor.getFeatureLayoutModel();
		final SequenceInfoModel infoModel = seqEditor.getSequenceInfoModel();

		List<NameModeInfoProvider> nameModeInfoProviders = new ArrayList<NameModeInfoProvider>();
		// Only NameModeInfoProviders take part, and the list is captured once, so providers the
		// info model gains afterwards are not synced.
		for (InfoProvider infoProvider : infoModel.getDataProviders()) {
			if (infoProvider instanceof NameModeInfoProvider) {
				nameModeInfoProviders.add((NameModeInfoProvider) infoProvider);
			}
		}

		// Seeded from the model before any listener exists, so this first value reaches no
		// provider.
		nameMode.setValue(featureLayoutModel.getFeatureNameMode().asNameMode());

		Map<String, InfoListener> infoListeners = new HashMap<String, InfoListener>();
		for (NameModeInfoProvider nameModeInfoProvider : nameModeInfoProviders) {
			InfoListener infoListener = new NameModeProviderListener(nameMode, nameModeInfoProvider);
			nameModeInfoProvider.addInfoListener(infoListener);
			// Keyed by provider id so the handle can find each listener again at cleanup.
			infoListeners.put(nameModeInfoProvider.getId(), infoListener);
		}

		SidePanelListener sidePanelListener = new SidePanelNameModeListener(nameMode, featureLayoutModel);
		featureLayoutModel.addSidePanelListener(sidePanelListener, false);

		// Added last, so none of the setup steps above push values out through it.
		nameMode.addChangeListener(new NameModeChangeListener(nameMode, nameModeInfoProviders, featureLayoutModel));

		return new NameModeSyncHandle(featureLayoutModel, sidePanelListener, nameModeInfoProviders, infoListeners);
	}
}

package com.zalvevio.plugins.editors.structural;

import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceFeatureEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceResiduesReplacedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

/**
 * Side panel model for annotation panel
 * 
 * 
 */
public class SequenceAnnotationEditorSidePanelModel extends SidePanelModel {

	private final BasicSequenceAccessible seqAcc;
	private final ObjectListener sequenceListener;
	/**
	 * Map consiststing of a set of type and their statuses: whether they should
	 * be shown or not
	 */
	private Map<String, Boolean> map;
	private static final String UKEY_MAP = "ukey_map";

	SequenceAnnotationEditorSidePanelModel(BasicSequenceAccessible seqAcc) {
		super("Shown annotation types");
		this.seqAcc = seqAcc;
		this.sequenceListener = new ObjectListener() {

			// This flag is shared by all events, so a burst of sequence changes leads to one
			// rebuild.
			AtomicBoolean isFiring = new AtomicBoolean(false);

			@Override
			public void eventOccurred(final ObjectEvent event) {
				if ((event instanceof SequenceFeatureEvent || event instanceof SequenceResiduesReplacedEvent)) {
					/*
					 * We check if the event is currently being fired. If so, we do not schedule a task,
					 * because we do not want to build the map again. Furthermore, we only want to flip the
					 * 'isFiring'-flag once, even if multiple events are being consumed by the same Runnable.
					 */
					if (isFiring.get()) {
						return;
					}
					// The flag is set before scheduling, so events that arrive before the runnable
					// runs on the event thread schedule nothing more. The rebuild reads the
					// current sequence, so it still covers those events.
					isFiring.set(true);
					final Runnable runnable = new Runnable() {

						@Override
						public void run() {
							buildMap();
							fireModelChanged();
							// The flag is cleared only after listeners have been told of the
							// change.
							isFiring.set(false);
						}
					};

					SwingUtilities.invokeLater(runnable);
				}
			}
		};

		// The listener is removed again in cleanup.
		seqAcc.addListener(sequenceListener);

		buildMap();
	}

	@Override
	public void cleanup() {
		super.cleanup();
		seqAcc.removeListener(sequenceListener);
	}

	@Override
	public String getId() {
		return "SequenceAnnotationEditorSidePanelModel";
	}

	protected void loadModel(State model) {
		// The stored map only seeds old statuses. buildMap drops types the sequence no longer has
		// and adds new ones.
		map = model.get(UKEY_MAP, Map.class);
		buildMap();
	}

	protected State saveModel() {
		State m = new State();
		m.put(UKEY_MAP, map);
		return m;
	}

	void setStatus(Map<String, Boolean> newStatus) {
		// The map is stored as given, without a rebuild against the sequence's current types.
		this.map = newStatus;
		fireModelChanged();
	}

	public Map<String, Boolean> getMap() {
		return map;
	}

	/**
	 * Builds the map of types and whether they are turned on or not. Any saved
	 * status for a type is remembered if the old map exists.
	 */
	private void buildMap() {
		final Map<String, Boolean> tmpMap = new HashMap<String, Boolean>();

		final Set<String> types = SequenceTools.getFeatureTypes(SequenceType.ALL, seqAcc);

		for (String type : types) {
			// With no earlier map, each type takes its FeatureTypes default. Once a map exists, a
			// type missing from it is shown (TRUE), whatever its default.
			if (map == null) {
				tmpMap.put(type, FeatureTypes.isShownByDefault(type));
			} else {
				Boolean isSelected = map.get(type);
				if (isSelected == null) {
					tmpMap.put(type, Boolean.TRUE);
				} else {
					tmpMap.put(type, isSelected);
				}
			}
		}
		// The map is replaced as a whole, so types no longer in the sequence disappear.
		this.map = tmpMap;
	}

	/**
	 * Set all the types to their default status.
	 */
	void setToDefault() {
		// Clearing the map first makes buildMap use the default for every type.
		this.map = null;
		buildMap();
		fireModelChanged();
	}
}

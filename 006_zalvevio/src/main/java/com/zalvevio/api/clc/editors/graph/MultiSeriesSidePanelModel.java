package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.graph.Plotable;
import com.zalvevio.api.clc.graphics.graph.PlotAccessor;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class is intended to show dot properties for multiple series. The
 * class contains a model for details for each series and a selected series.
 * The default implementation do not provide a choice box for selection of 
 * current subseries, because a hosting component may have some other 
 * component for that task.
 * <p>It requires that any subclass take care of the management of the subModels.</p>
 */
public class MultiSeriesSidePanelModel extends SidePanelModel {
	private static final String UKEY_SUB_MODELS = "subModels";
	private static final String UKEY_CURRENT_NAME = "current name";
	private static final String UKEY_PLOTABLE_ID = "plotableId";
	private static final String UKEY_PLOT_ID = "plotId";
	
	private final Plotable plotable;
	private final PlotAccessor plotAccessor;
	
	private final Map<String, SingleSeriesSidePanelModel> subModels;
	private final String[] names; // ordered and enumerable
	private int namesVersion = 0;
	
	// true when we are firing changes that are part of the same logical event
	// supported by the class
	protected boolean suppressEvents;
	
	private String currentName;
	private String[] sampleNames;
	
	/**
	 * Create a model for multiple series of dots. Considered to be used whenever 
	 * there can be multiple groups of dots visible in a plot, and each group to have
	 * separate options like dot type, size and color.
	 */
	public MultiSeriesSidePanelModel(String title, String[] names, 
			SingleSeriesSidePanelModel[] models, Plotable plotable, PlotAccessor plotAccessor) {
		super(title);
		this.plotable = plotable;
		this.plotAccessor = plotAccessor;
		
		// LinkedHashMap keeps insertion order, so after construction the first key is names[0] and
		// setToFactoryInternal selects that series.
		subModels = new LinkedHashMap<>(names.length);
		// The flag is checked by every sub-model listener; while it is true, sub-model changes are
		// not passed on, so batched operations here send a single outer event.
		suppressEvents = true;
		// names and models are paired by index; models must have at least names.length entries or
		// this loop throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < names.length; i++) {
			final int fi = i;
			subModels.put(names[i], models[i]);
			// Each sub-model event is wrapped with its series name so that listeners of this model
			// can tell which series changed.
			models[i].addSidePanelListener(new SidePanelListener() {
				@Override
				public void modelChanged(SidePanelModel model, SidePanelEvent event) {
					if(!suppressEvents){
						fireModelChanged(new MultiSeriesSidePanelEvent(names[fi], models[fi], 
								event));
					}
				}
			});
		}
		suppressEvents = false;
		// The copy means later changes to the caller's array do not affect order or count here.
		this.names = names.clone();
		
		// Also picks the first series as current and fires one change event.
		setToFactory();
	}
	
	/** @return the number of subPanels */
	public final int getModelCount() {
		return names.length;
	}

	/** Serial number to track if the names array changed. */
	public final int getNamesVersion() {
		return namesVersion;
	}

	/** @return the names/titles of all the subModels. This is the same order as used
	 * in getModel. */
	public final String[] getNames() {
		// A copy is returned, so callers cannot reorder or rename series without going through
		// changeName.
		return names.clone();
	}
	
	/**
	 * @return the name (title) of the currently selected subModel
	 */
	public final String getCurrentName(){
		return currentName;
	}
	
	/**
	 * @return the currently selected subModel
	 */
	public final SingleSeriesSidePanelModel getCurrentModel(){
		// Null when no series is selected or the current name is not a key.
		return subModels.get(currentName);
	}
	
	/**
	 * Get the model number <i>i</i>
	 * @param i the number matching how the names were given in the constructor.
	 */
	public SingleSeriesSidePanelModel getModel(int i){
		return subModels.get(names[i]);
	}
	
	/**
	 * Update the model which is currently interacted with.
	 * A change event is fired <i>only</i> if the model <i>really is changed</i>.
	 * @param newName the name of the currently selected model
	 */
	public void setCurrentName(String newName){
		// Selecting the already current name fires nothing, so view updates that reselect it cause
		// no event loop.
		if (!Null.equals(this.currentName, newName)){
			this.currentName = newName;
			fireModelChanged();
		}
	}
	
	/**
	 * Update the name of one of the series groups.
	 */
	public final void changeName(int i, String name) {
		String oldName = names[i];
		SingleSeriesSidePanelModel model = subModels.get(oldName);
		// The model is now also reachable under the new name; namesVersion is raised so views know
		// to rebuild their name lists.
		subModels.put(name, model);
		names[i] = name;
		namesVersion++;
		fireModelChanged();
	}
	
	
	/**
	 * Use to introduce more than one change to the models with only one
	 * change event sent. This method allows models to be changes 
	 * individually and changes are suppressed
	 * until the method has returned.
	 */
	public final void changeAllModels(ModelChanger changer) {
		// Sub-model events are muted during the loop; exactly one change event follows, even when
		// names is empty.
		suppressEvents = true;
		for (int i = 0; i < names.length; i++) {
			changer.changeModel(i, names[i], subModels.get(names[i]));
		}
		suppressEvents = false;
		fireModelChanged();
	}
	
	
	public static interface ModelChanger {
		public void changeModel(int index, String name, SingleSeriesSidePanelModel model);
	}


	@Override
	public final String getId() {
		return "Multi dot properties";
	}


	protected final void loadModel(State model) {
		String savedPlotId = (String) model.get(UKEY_PLOT_ID, String.class);
		String savedPlotableId = (String) model.get(UKEY_PLOTABLE_ID, String.class);
		// The state counts as the same plot when either the plot identifier or the plotable id
		// matches; a missing saved id never matches.
		boolean isSamePlot = plotAccessor.getIdentifyingString().equals(savedPlotId)
					|| (plotable != null && plotable.getId().equals(savedPlotableId));
		loadModelInternal(model, isSamePlot);
	}
	
	protected void loadModelInternal(State model, boolean isSamePlot){
		if (isSamePlot || !isUserStatePlotSpecific()) {
			// State saved for a different plot is only loaded if it's not plot specific.
			suppressEvents = true;
			// THE FOLLOWING CODE REQUIRES THAT THE SAVE IS PREPARED FOR THE SAME SUBMODELS
			// OR THAT THE SUBMODELS DO NO SUBSTATE
			
			State subStates = model.getChild(UKEY_SUB_MODELS);
			// Sub-states are applied only when the saved series names equal the current ones
			// exactly; otherwise every sub-model keeps its values, but the current name can still
			// be restored below.
			if(subStates.asMap().keySet().equals(subModels.keySet())){
				for(String key: subStates.keySet()){
					State subState = subStates.getChild(key);
					SingleSeriesSidePanelModel subModel = subModels.get(key);
					if (subModel != null){
						subModel.loadModel(subState);
					}
				}
			}

			String s = (String) model.get(UKEY_CURRENT_NAME, String.class);
			// A saved current name is kept only if that series still exists.
			if(s != null && subModels.containsKey(s)){
				currentName = s;
			}
			suppressEvents = false;
			fireModelChanged();
		}
	}
	
	/**
	 * Layout: subModels holds one child per series name, plus the current name, plot identifier
	 * and plotable id that loadModel compares.
	 */
	protected State saveModel(){
		State subModelStates = new State();
		for(Map.Entry<String, SingleSeriesSidePanelModel> entry: subModels.entrySet()){
			SingleSeriesSidePanelModel singleModel = entry.getValue();
			subModelStates.put(entry.getKey(), singleModel.saveModel());
		}
		State result = new State();
		result.put(UKEY_SUB_MODELS, subModelStates);
		result.put(UKEY_CURRENT_NAME, currentName);
		result.put(UKEY_PLOT_ID, plotAccessor.getIdentifyingString());
		if (plotable != null) {
			result.put(UKEY_PLOTABLE_ID, plotable.getId());
		} else {
			// The key is written even without a plotable, with a null value.
			result.put(UKEY_PLOTABLE_ID, null);
		}
		return result;
	}
	
	
	/**
	 * Subclass should implement to clarify if the state should be saved and loaded
	 * only for the plot where it is set.
	 */
	protected boolean isUserStatePlotSpecific() {
		return false;
	}
	
	public final void setToFactory() {
		// Resetting sub-models fires their own events; they are muted here and replaced by one
		// event.
		suppressEvents = true;
		setToFactoryInternal();
		suppressEvents = false;
		fireModelChanged();
	}
	
	protected void setToFactoryInternal() {
		// expand state of container
		setExpanded(true);
		
		// reset subModels
		for (SingleSeriesSidePanelModel subModel : subModels.values()) {
			subModel.setToFactory();
		}
		
		// reset current name 
		if (!subModels.isEmpty()) {
			currentName = subModels.keySet().iterator().next();
		}
	}

	
	
	
	/**
	 * The event from a dot properties series is wrapped in a MultiSeriesSidePanelEvent
	 * to identify to which series the event relates.
	 */
	public static final class MultiSeriesSidePanelEvent extends SidePanelEvent {
		private final String name;
		private final SingleSeriesSidePanelModel singleModel;
		private final SidePanelEvent event;
		
		public MultiSeriesSidePanelEvent(String name, SingleSeriesSidePanelModel singleModel,
				SidePanelEvent event){
			this.name = name;
			this.singleModel = singleModel;
			this.event = event;
		}
		
		public final String getName(){
			return name;
		}
		
		public SingleSeriesSidePanelModel getSingleModel() {
			return singleModel;
		}
		
		public SidePanelEvent getOriginalEvent(){
			return event;
		}
	}

	public Map<String, SingleSeriesSidePanelModel> getSubModels() {
		return subModels;
	}

	public String[] getSampleNames() {
		return sampleNames;
	}

	public void setSampleNames(String[] sampleNames) {
		this.sampleNames = sampleNames;
	}

}

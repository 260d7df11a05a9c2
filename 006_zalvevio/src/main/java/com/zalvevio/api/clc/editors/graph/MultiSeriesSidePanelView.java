/*
 * A side-panel view that edits several dot series through one shared panel, with a combo box
 * choosing the series being edited. The constructor builds the panel with populateView, and
 * updateUI later refreshes it through updateViewFromModel, which subclasses extend through
 * updateViewFromModelInner for the controls of the selected series. getViewModel supplies the
 * model that every read goes through, so a subclass can redirect the whole view to another model
 * by overriding it. The flag isUpdatingViewFromModel is true while the panel is written from the
 * model, so listeners can ignore those changes.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.clc.editors.graph.series.SeriesProperty;
import com.zalvevio.api.clc.editors.graph.series.SeriesPropertyWidget;
import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.function.Function;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * A SidePanelView for the properties of multiple series.
 *
 */
public abstract class MultiSeriesSidePanelView extends SidePanelView {

	private static final long serialVersionUID = 1L;

	/**
	 * Created by a field initializer, so it already exists when the constructor calls
	 * populateView, including from subclass overrides.
	 */
	protected ParameterPanel view = new ParameterPanel();

	// choose which group we modify
	private JComboBox<String> nameBox;
	/**
	 * Names version seen when the combo box was filled; a different version in the model means
	 * names were renamed and the box must be refilled.
	 */
	private int namesVersion;
	
	// to avoid userActions when updating ui in program
	protected boolean isUpdatingViewFromModel = false;

	public MultiSeriesSidePanelView(MultiSeriesSidePanelModel model) {
		super(model);
		populateView();
	}

	protected void populateView() {
		final MultiSeriesSidePanelModel model = getViewModel();
		int modelCount = model.getModelCount();
		// With a single series there is nothing to choose, so no combo box is added and nameBox
		// stays null; later code checks for that.
		if(modelCount > 1){
			String[] names = getNames(model);
			namesVersion = model.getNamesVersion();
			nameBox = new JComboBox<>(names);
			nameBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					// Only SELECTED is acted on, since a change of selection also fires a
					// DESELECTED event for the old item.
					if(e.getStateChange() == ItemEvent.SELECTED){
						// When updateViewFromModel selects the model's current name, this call
						// sees no change and fires no event, so the update does not loop.
						model.setCurrentName((String)e.getItem());
					}
				}
			});
			view.addPair(nameBox);
		} else{
			nameBox = null;
		}
	}

	/**
	 * Makes a property source that always reads from whichever series is selected at the time of
	 * the call, not the one selected when the source was made.
	 */
	protected <P extends SeriesProperty<?>, SSPM extends SingleSeriesSidePanelModel> SeriesPropertyWidget.CurrentPropertySource<P> 
		getFromCurrentSeriesModel(Function<SSPM, P> propertyAccessor, Class<SSPM> expectedSeriesModel) {
		return new MultiSeriesSidePanelViewAsCurrentPropertySource<P, SSPM>(propertyAccessor, expectedSeriesModel);
	}
	
	private class MultiSeriesSidePanelViewAsCurrentPropertySource<P extends SeriesProperty<?>, SSPM extends SingleSeriesSidePanelModel> implements SeriesPropertyWidget.CurrentPropertySource<P> {
		private final Function<SSPM, P> propertyAccessor;
		private final Class<SSPM> expectedSeriesModel;

		public MultiSeriesSidePanelViewAsCurrentPropertySource(Function<SSPM, P> propertyAccessor, Class<SSPM> expectedSeriesModel) {
			this.propertyAccessor = propertyAccessor;
			this.expectedSeriesModel = expectedSeriesModel;
		}

		@Override
		public P getCurrent() {
			SingleSeriesSidePanelModel singleSeriesModel = getViewModel().getCurrentModel();
			if (singleSeriesModel != null) {
				// Throws ClassCastException if the selected series is not of the expected model
				// class.
				SSPM cast = expectedSeriesModel.cast(singleSeriesModel);
				return propertyAccessor.apply(cast);
			} else {
				// Returned when no series is selected, as for a model with no series.
				return null;
			}
		}
	}
	
	protected MultiSeriesSidePanelModel getViewModel() {
		return (MultiSeriesSidePanelModel)getModel();
	}

	@Override
	public final JComponent getComponent() {
		return view;
	}

	public final void updateUI(SidePanelModel model){
		// only updates happen from model, dirty to update anyway
		if(view != null){
			// nothing is retrieved from the ui 
			updateViewFromModel();
		}
	}
	
	protected void updateViewFromModel() {
		MultiSeriesSidePanelModel model = getViewModel();
		isUpdatingViewFromModel = true;
		// The series name is set on the combo box before updateViewFromModelInner runs, so
		// subclass code sees the combo box and the model in agreement.
		if(nameBox != null){
			if(namesVersion != model.getNamesVersion()){
				nameBox.setModel(new DefaultComboBoxModel<>(model.getNames()));
			}
			nameBox.setSelectedItem(model.getCurrentName());
		}
		updateViewFromModelInner();
		isUpdatingViewFromModel = false;
	}
	
	// update parts related to current model, which is apparently ok after super
	// handing the name model
	protected void updateViewFromModelInner() {
		// Do nothing.
	}


	/**
	 * Returns the names of the model; when sample names are known, the names
	 * from the first sample name onward are sorted.
	 */
	private static String[] getNames(MultiSeriesSidePanelModel model) {
		// A copy of the model's names, so sorting it leaves the model's order, which getModel
		// indexes, unchanged.
		String[] names = model.getNames();
		String[] sampleNames = model.getSampleNames();
		// Only the first sample name is looked for; if it is not among the names, index stays -1
		// and the names are returned unsorted.
		if(sampleNames != null && sampleNames.length > 0){
			String firstSampleName = sampleNames[0];
			int index = -1;
			for(int i = 0; i < names.length; i++){
				if(names[i].equals(firstSampleName)){
					index = i;
					break;
				}
			}
			if(index > -1){
				Arrays.sort(names, index, names.length - 1);
			}
			return names;
		} else{
			return names;
		}
	}
	
	
}

package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.gui.binding.Widget;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.sidepanel.TrackSidePanelModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.ScaleGranularityConverter;

/**
 * TrackTypeViewModels keeps one instance per track type and reuses it when the track list changes.
 * It stores the result of save under the track type name and later passes that child State to
 * load. Implementations are also asked for granularities and are cleaned up with the editor.
 */
public interface TrackTypeViewModel extends ScaleGranularityConverter, Cleanupable {
	/**
	 * Gets the view model specific to the track session.
	 * 
	 * @param                 <T> the class of the view model
	 * @param viewModelClass  the view model class
	 * @param trackSession    the track session for which to get the view model
	 * @return the view model
	 */
	public <T extends TrackSessionViewModel> T getTrackSessionViewModel(Class<T> viewModelClass,
			final TrackSession<?> trackSession);

	/**
	 * Creates a property sheet for all the properties in this view model
	 * @return the property sheet
	 */
	public Widget createPropertySheet();

	/**
	 * Saves the settings
	 * @return the settings
	 */
	public Object save();

	/**
	 * Loads the objects settings from the params object.
	 * @param params object containing the tracktype specific settings that is compatible with the settings object returned by {@link TrackTypeViewModel#save()}
	 */
	public void load(State params);

	/**
	 * Sets the settings to default values.
	 */
	public void setToFactory();

	/**
	 * Get the track type that the object handles.
	 * 
	 * @return the track type
	 */
	public Object getTrackType();

	/**
	 * Gets the sidepanel model containing configuration properties that are specific to this track type.
	 * @return the side panel model
	 */
	public TrackSidePanelModel asSidePanelModel();

}

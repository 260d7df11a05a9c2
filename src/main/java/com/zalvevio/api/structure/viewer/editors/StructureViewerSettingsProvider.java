package com.zalvevio.api.structure.viewer.editors;

import com.zalvevio.api.structure.base.math.MutableMatrix4;
import com.zalvevio.api.structure.base.math.Vector3;

import java.util.List;

/**
 * A view of a molecule project whose visualization settings, camera and project item states can be
 * read and set again.
 */
public interface StructureViewerSettingsProvider {

	/**
	 * Returns the id of the visualization of the project shown.
	 */
	public String getVisualizationID();

	public VisualizationSettings getVisualizationSettings();

	public void setVisualizationSettings(VisualizationSettings vs);

	public List<ProjectItemState> getProjectItemState();

	public void setProjectItemState(List<ProjectItemState> pits);

	public Vector3 getCameraPivot();

	public Vector3 getCameraTranslation();

	public MutableMatrix4 getCameraRotation();

	public double getScale();

	/**
	 * Sets the camera. A <code>null</code> pivot means no camera is stored and the default is used.
	 */
	public void setCamera(Vector3 pivot, Vector3 translation, MutableMatrix4 rotation, double scale);

	/**
	 * Sets the camera and the project item states back to their defaults.
	 */
	public void resetToDefault();
}

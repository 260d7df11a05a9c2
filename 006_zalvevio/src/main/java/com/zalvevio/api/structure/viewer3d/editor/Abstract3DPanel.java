/*
 * Wraps an OpenGL view in a Swing panel and gives subclasses a small API over its scene graph and
 * camera. Objects added here go into the view's world composite. They share one change listener
 * that repaints the panel. Fitting operations animate the camera towards the world's bounding box.
 * The provider from getCameraStateProvider saves and restores camera pivot, translation, rotation
 * and scale through a State. cleanup unregisters this panel from the view and removes the view
 * from its container.
 */
package com.zalvevio.api.structure.viewer3d.editor;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.MutableMatrix4;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.viewer3d.editor.objects.CompositeObject3D;
import com.zalvevio.api.structure.viewer3d.editor.objects.Object3D;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Base viewer for the 3D viewer class
 */
public abstract class Abstract3DPanel extends JPanel implements Object3DMouseListener {
	private static final long serialVersionUID = 1L; // Change this if you make changes that are incompatible with previous serializations of this class
    private final static String KEY_CAMERA_PIVOT = "CameraPivot";
    private final static String KEY_CAMERA_TRANSLATION = "CameraTranslation";
    private final static String KEY_CAMERA_ROTATION = "CameraRotation";
    private final static String KEY_CAMERA_SCALE = "CameraScale";

	private final OpenGLView viewer;

	/**
	 * Panel holding the OpenGL view.
	 */
	private final Container viewerContainer;


	/**
     * Gets the provider of the state of the camera.
     */
    public CameraStateProvider getCameraStateProvider() {
        // Each call returns a new provider, but every provider reads and writes the camera of the
        // same view.
        return new CameraStateProvider() {

            @Override
            public void writeToState(State s) {
                // Vectors and the rotation matrix are stored as double arrays, so readFromState
                // can rebuild them with the Vector3 and MutableMatrix4 constructors.
                s.put(KEY_CAMERA_PIVOT, viewer.getCameraPivot().asDoubleArray());
                s.put(KEY_CAMERA_TRANSLATION, viewer.getCameraTranslation().asDoubleArray());
                s.put(KEY_CAMERA_ROTATION, viewer.getCameraRotation().asDoubleArray());
                s.put(KEY_CAMERA_SCALE, viewer.getScale());
            }

            @Override
            public void readFromState(State s) {
                double[] pivot = (double[]) s.get(KEY_CAMERA_PIVOT, double[].class, null);
                double[] translation = (double[]) s.get(KEY_CAMERA_TRANSLATION, double[].class, null);
                double[] rotation = (double[]) s.get(KEY_CAMERA_ROTATION, double[].class, null);
                Double scale = (Double) s.get(KEY_CAMERA_SCALE, Double.class, null);
                // A missing key, or a scale that is zero, negative or NaN (NaN fails scale > 0),
                // discards the saved camera and fits to the default box instead. For example, a
                // saved scale of 0.0 triggers the fit.
                if (pivot == null || translation == null || rotation == null || scale == null || !(scale > 0)) {
                    fitToDefaultBoundingBox();
                } else {
                    viewer.setCameraPivot(new Vector3(pivot));
                    viewer.setCameraRotation(new MutableMatrix4(rotation));
                    viewer.setCameraTranslation(new Vector3(translation));
                    viewer.setScale(scale);
                }
            }

            @Override
            public void setToDefault() {
                viewer.setCameraToDefault();
                fitToDefaultBoundingBox();
            }
        };
    }

    /**
	 * Default implementation simply fits to the bounding box of the data.
	 */
	protected void fitToDefaultBoundingBox() {
		fitToScreen();
	}

	protected Abstract3DPanel(WorkbenchManager wbManager) {
		// The panel registers itself for object mouse events here, and cleanup removes that
		// registration.
		this.viewer = OpenGLView.create(false);

		viewer.addObject3DMouseListener(this);
		viewer.setMinimumSize(new Dimension(100, 50));
		viewer.setPreferredSize(new Dimension(200, 200));


		setLayout(new BorderLayout());

		viewerContainer = new JPanel();
		viewerContainer.setLayout(new BorderLayout());
		viewerContainer.add(viewer, BorderLayout.CENTER);

		setBackground(Color.BLACK);

		add(viewerContainer, BorderLayout.CENTER);
	}


	public void setUpdatingTextColor(final Color color) {
		viewer.setUpdatingTextColor(Vector3.fromColor(color));
	}

	public VisualizationSettings getVisualizationSettings() {
		return viewer.getContext3D().getSettings();
	}

    public BufferedImage getScreenshot() {
		return viewer.getImage();
    }


	public void setScale(double scale) {
		viewer.setScale(scale);
	}

	public void repaint3D() {
		viewer.repaint();
	}


    final CompositeObject3D getWorld() {
        return this.viewer.getWorld();
    }


	/**
	 * A single shared instance, so removeObject passes the same listener that addObject registered
	 * and the removal can match it.
	 */
	private final ChangeListener object3DChangeListener = new ChangeListener() {

		@Override
		public void stateChanged(ChangeEvent e) {
			repaint();				
		}
	};


	public final void addObject(Object3D object) {
		getWorld().addChild(object);
		object.addChangeListener(object3DChangeListener);
	}
	
	public final void removeObject(Object3D object) {
		getWorld().removeChild(object);
		object.removeChangeListener(object3DChangeListener);
	}


	/**
	 * Animates over 1500 milliseconds to the box of visible children only, because true is passed
	 * to getBoundingBox.
	 */
	public void fitToScreen() {
		fitToScreen(1500);
	}
	
	public void fitToScreen(BoundingBox bb) {
		viewer.fitToScreen(bb, 1500);
	}

	public void fitToScreen(double fittingTimeInMilliseconds) {
		viewer.fitToScreen(getWorld().getBoundingBox(true), fittingTimeInMilliseconds);
	}

	protected BoundingBox getBoundingBox(boolean onlyVisibleChildren) {
		return getWorld().getBoundingBox(onlyVisibleChildren);
	}



	/**
	 * Undoes the constructor's listener registration, releases the view's resources through its
	 * own cleanup, then removes the view from the container.
	 */
	public void cleanup() {
		viewer.removeObject3DMouseListener(this);
        viewer.cleanup();
		viewerContainer.remove(viewer);
	}
}

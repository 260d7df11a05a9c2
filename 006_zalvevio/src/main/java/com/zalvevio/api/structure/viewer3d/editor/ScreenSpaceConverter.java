/*
 * Converts between world and window coordinates using the matrices and viewport that
 * calculateScreenSpaceDirection caches from OpenGL. That call must run before
 * boundingBoxToScreenSpace or getInitialIntersectionInfo give meaningful results. It also writes
 * the screen right, up and in directions into the context's settings. When a mouse point has been
 * set, it also computes the near and far points of the ray under the mouse, which
 * getInitialIntersectionInfo turns into an origin and a unit direction for picking.
 */
package com.zalvevio.api.structure.viewer3d.editor;

import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.MutableVector3;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.viewer3d.editor.objects.IntersectionInfo;
import com.jogamp.opengl.GL2;

import java.awt.Point;

/**
 * Can convert from real 3D world coordinates to screen space and back.
 */
public final class ScreenSpaceConverter {
	/**
	 * Buffers reused and overwritten on every call instead of being allocated per frame.
	 */
	private final float[] modelViewCache = new float[16];
	private final float[] projectionCache = new float[16];
	private final int[] viewPortCache = new int[16];
	private final float[] center = new float[3];
	private final float[] centerDx = new float[3];
	private final float[] centerDy = new float[3];
	private final float[] centerDz = new float[3];
	private final float[] mouseFromFloats = new float[3];
	private final float[] mouseToFloats = new float[3];



	private boolean hasInitializedModelViewCache;
	private boolean hasMouseDirs;
	private Point lastMousePoint;

	private final MutableVector3 mouseTo = new MutableVector3();
	private final MutableVector3 mouseFrom = new MutableVector3();

	/**
	 * Caches the current matrices and viewport, updates the screen direction vectors of the settings
	 * and computes the mouse ray if a mouse point is known.
	 */
	void calculateScreenSpaceDirection(Context3D context, int screenWidth, int screenHeight, float visibleWidth, float visibleHeight) {
		context.getGl().glGetFloatv(GL2.GL_MODELVIEW_MATRIX, modelViewCache, 0);
		context.getGl().glGetFloatv(GL2.GL_PROJECTION_MATRIX, projectionCache, 0);
		context.getGl().glGetIntegerv(GL2.GL_VIEWPORT, viewPortCache, 0);
		hasInitializedModelViewCache = true;

		float h = visibleHeight / 2.0f;
        float w = visibleWidth / 2.0f;


		// All three screen directions are measured as offsets from this reference point, so center
		// must be filled before the unproject calls below.
		context.getGlu().gluUnProject(w/2, h/2, 0, modelViewCache, 0, projectionCache, 0, viewPortCache, 0, center, 0);

		// Three steps from the reference point give the screen right, up and in vectors once
		// center is subtracted and the result normalized. The steps are 20 units right, 20 units
		// up, and from depth 0 (near plane) to depth 1 (far plane).
		unproject(context, w / 2.0f + 20.0f, h / 2.0f, 0, centerDx, context.getSettings().getScreenRight());
		unproject(context, w / 2, h / 2 + 20, 0, centerDy, context.getSettings().getScreenUp());
		unproject(context, w / 2, h / 2, 1, centerDz, context.getSettings().getScreenIn());



		if (lastMousePoint != null) {
			// Maps the AWT point into the visible GL area and flips y because AWT counts from the
			// top. For example, point (100, 50) on a 200x100 screen with a 400x200 visible area
			// gives x = 100 * 400 / 200 = 200 and y = (100 - 50) * 200 / 100 = 100.
			float x = lastMousePoint.x * visibleWidth / screenWidth;
			float y = (screenHeight - lastMousePoint.y) * visibleHeight / screenHeight;


			context.getGlu().gluUnProject(x, y, 0, modelViewCache, 0, projectionCache, 0, viewPortCache, 0, mouseFromFloats, 0);
			context.getGlu().gluUnProject(x, y, 1, modelViewCache, 0, projectionCache, 0, viewPortCache, 0, mouseToFloats, 0);

			mouseFrom.set(mouseFromFloats[0], mouseFromFloats[1], mouseFromFloats[2]);
			mouseTo.set(mouseToFloats[0], mouseToFloats[1], mouseToFloats[2]);
			hasMouseDirs = true;
		} else {
			hasMouseDirs = false;
		}
	}

	void unproject(Context3D context, float screenX, float screenY, float z, float[] centerDifferential, MutableVector3 screenVector) {
		context.getGlu().gluUnProject(screenX, screenY, z, modelViewCache, 0, projectionCache, 0, viewPortCache, 0, centerDifferential, 0);

		for (int i = 0; i < 3; i++) {
			centerDifferential[i] -= center[i];
		}

		screenVector.set(centerDifferential[0], centerDifferential[1], centerDifferential[2]);
		screenVector.normalize();
	}

    /**
     * Finds out how much space a bounding box occupies in the view, relative to the width
     * and to the height, and returns the larger of the two.
     */
	float boundingBoxToScreenSpace(BoundingBox bb, Context3D context, float visibleWidth, float visibleHeight) {
		Vector3[] corners = bb.getCorners();


		// Not exclusively screen space.
		float[] out = new float[3];

		float minX = Float.MAX_VALUE;
		float minY = Float.MAX_VALUE;
		float maxX = -Float.MAX_VALUE;
		float maxY = -Float.MAX_VALUE;


		for (int i = 0; i < corners.length; i++) {
			context.getGlu().gluProject((float)corners[i].getX(), (float)corners[i].getY(), (float)corners[i].getZ(), modelViewCache, 0, projectionCache, 0, viewPortCache, 0, out, 0);
			minX = Math.min(minX, out[0]);
			minY = Math.min(minY, out[1]);
			maxX = Math.max(maxX, out[0]);
			maxY = Math.max(maxY, out[1]);

		}

		// Example: projected corners spanning 300 horizontally in a visible width of 600 give dx =
		// 0.5. Spanning 100 vertically in a height of 400 gives dy = 0.25, so 0.5 is returned.
		float dx = (maxX - minX) / visibleWidth;
		float dy = (maxY - minY) / visibleHeight;


		float d = Math.max(dx, dy);

		return d;
	}

	boolean mouseDirectionKnown() {
		return hasMouseDirs;
	}

	boolean hasInitializedModelViewCache() {
		return hasInitializedModelViewCache;
	}

	void setLastMousePoint(Point lastMousePoint) {
		this.lastMousePoint = lastMousePoint;
	}

	/**
	 * Only meaningful when mouseDirectionKnown is true. The direction points from the near-plane
	 * point to the far-plane point under the mouse.
	 */
	IntersectionInfo getInitialIntersectionInfo() {
		Vector3 to = mouseTo.toVector3();
		Vector3 from = mouseFrom.toVector3();

		Vector3 dir = (to.subtractBy(from)).normalized();
		return new IntersectionInfo(from, dir);
	}
}

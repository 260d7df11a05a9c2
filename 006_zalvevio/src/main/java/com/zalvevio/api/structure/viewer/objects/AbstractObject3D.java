/*
 * Base behavior for viewer objects: visibility with change events, deletion marking, transparency
 * from alpha, ownership and quick-style helpers. render compiles renderImmediateOpenGL into an
 * OpenGL display list on first use or after setDirty, then replays that list.
 * releaseOpenGLResources and destroy free the list, and destroy also stops all later rendering.
 * Subclasses supply the geometry, bounding box, intersection and quick-style state.
 */
package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.structure.base.datatypes.SelectableAtom;
import com.zalvevio.api.structure.base.datatypes.events.EventListener;
import com.zalvevio.api.structure.base.datatypes.events.EventManager;
import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.api.structure.viewer.editors.Context3D;
import com.zalvevio.api.structure.viewer.editors.PropertyDisplayer;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractObject3D implements Object3D {
	
	private static final boolean NO_DISPLAYLISTS = false;
	protected boolean dirty;
	protected float alpha = 1.0f;
	private boolean visible = true;
	private boolean markedForDelete;
	private Object3D parent;
	/**
	 * Display list id: -1 means nothing is compiled yet, -2 means creation or compilation failed
	 * and render draws only a wire bounding box, and any other value is a live list owned by this
	 * object.
	 */
	private int displayList = -1;
	private boolean alive = true;
	private ClcObject owner;
	private int order = Integer.MAX_VALUE;
	private boolean shownInProjectTree = true;
	
	private EventManager<VisibilityChangedEvent> visibilityManager = new EventManager<>();

	@Override
	public boolean isInProjectTree() {
		return shownInProjectTree;
	}

	@Override
	public void setInProjectTree(boolean value) {
		shownInProjectTree = value;
	}
	
	@Override
	public void addVisibilityListener(EventListener<? super VisibilityChangedEvent> listener) {
		visibilityManager.addListener(listener);
	}

	@Override
	public void removeVisibilityListener(EventListener<? super VisibilityChangedEvent> listener) {
		visibilityManager.removeListener(listener);
	}
	
	@Override
	public ClippingType getClippingMode() {
		return ClippingType.OTHER;
	}

	@Override
	public Object3D getParent() {
		return parent;
	}

	@Override
	public void setParent(Object3D parent) {
		this.parent = parent;
	}
	
	@Override
	public int getOrder() {
		return order;
	}

	@Override
	public void setOrder(int value) {
		order = value;
	}
	
	@Override
	public ShaderType getShaderHint() {
		return ShaderType.NONE;
	}

	@Override
	abstract public String getDisplayName();

	@Override
	abstract public BoundingBox getBoundingBox(boolean onlyVisibleObjects);

	@Override
	public void setDirty() {
		this.dirty = true;
	}

	@Override
	public float getAlpha() {
		return alpha;
	}

	@Override
	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}

	@Override
	public boolean isTransparent() {
		return alpha < 1.0f;
	}

	@Override
	abstract public void renderImmediateOpenGL(Context3D context3D);
	
	@Override
	public void viewRotated() {
	}

	@Override
	public void destroy(Context3D context3D) {
		releaseOpenGLResources(context3D);
		this.alive = false;
	}

	@Override
	public void releaseOpenGLResources(Context3D context3D) {
		// Neither sentinel refers to a real list, so there is nothing to delete; resetting to -1
		// afterwards lets the next render compile again.
		if ((displayList == -1) || (displayList == -2)) {
			return;
		}
		context3D.getGl().glDeleteLists(displayList, 1);
		displayList = -1;
	}

	@Override
	public void addToTransparentObjects(List<Object3D> transparentObjects) {
		// Uses the same alpha below 1 test as isTransparent.
		if (alpha < 1.0) {
			transparentObjects.add(this);
		}
	}

	@Override
	public void drawBoundingBox(Context3D context3D) {
		// 2896 = GL_LIGHTING, 2903 = GL_COLOR_MATERIAL
		context3D.getGl().glDisable(2896);
		context3D.getGl().glDisable(2903);
		BoundingBox bb = getBoundingBox(false);
		if (bb != null) {
			OpenGLHelpers.drawWireFrameBox(context3D.getGl(), bb.getFrom(), bb.getTo());
		}
		context3D.getGl().glEnable(2896);
		context3D.getGl().glEnable(2903);
	}

	@Override
	public abstract void getIntersection(IntersectionInfo info);

	void preRender(Context3D context3D) {
	}
	void postRender(Context3D context3D) {
	}

	@Override
	public void render(Context3D context3D, AlphaType alphaType) {
		if (!alive || !isVisible() || markedForDelete) {
			return;
		}
		
		// setDirty only raises the flag; the stale list is freed here so that the check below
		// compiles a new one from the current geometry.
		if (dirty) {
			releaseOpenGLResources(context3D);
			dirty = false;
		}

		// Once the id is -2 it is never reset in this class, because releaseOpenGLResources
		// ignores it, so the object keeps rendering as its wire bounding box.
		if (displayList == -2) {
			drawBoundingBox(context3D);
			return;
		}

		if (context3D.isDebugBoundingBoxes()) {
			drawBoundingBox(context3D);
		}

		// Each pass draws only matching objects: ONLY_TRANSPARENT skips opaque ones, ONLY_OPAQUE
		// skips those with alpha below 1, and any other AlphaType draws both.
		if ((alphaType == AlphaType.ONLY_TRANSPARENT) && (isTransparent() == false)) {
			return;
		}

		if ((alphaType == AlphaType.ONLY_OPAQUE)
				&& isTransparent()) {
			return;
		}

		context3D.setShaderHint(getShaderHint());
		context3D.setObject3DClippingType(getClippingMode());

		if (displayList == -1) {
			// glGenLists returns 0 when no list can be allocated, and that is recorded as the -2
			// failure state.
			displayList = context3D.getGl().glGenLists(1);

			if (displayList == 0) {
				displayList = -2;
				Logger.clcWarn("Unable to create display list for: " + this);
			} else {
				// Errors raised while compiling are drained and kept with keepLastError. The
				// finally block always closes the list with glEndList before checking, and on
				// error it deletes the list and switches to -2.
				boolean inError = false;
				try {
					// 4864 = GL_COMPILE
					context3D.getGl().glNewList(displayList, 4864);
					renderImmediateOpenGL(context3D);
					if (context3D.inError()) {
						inError = true;
						while(context3D.inError()) {
						}
						context3D.keepLastError();
					}
				} finally {
					context3D.getGl().glEndList();
					if (context3D.inError() || inError) {
						Logger.clcWarn("Releasing OpenGL resources");
						releaseOpenGLResources(context3D);
						Logger.clcWarn("Object3D OpenGL Error: " + context3D.getLastError() + " for " + this);
						displayList = -2;
						context3D.keepLastError();
					}
				}
			}
		}
		
		preRender(context3D);
		context3D.getGl().glCallList(displayList);
		postRender(context3D);
		
		dirty = false;
	}

	@Override
	public void setVisible(boolean value) {
		// Listeners hear only real changes; setting the same value emits nothing.
		if (visible == value) {
			return;
		}
		visible = value;
		visibilityManager.emit(new VisibilityChangedEvent());
	}

	@Override
	abstract public QuickStyleState getState(QuickStyle style);

	@Override
	abstract public void setState(QuickStyle style, QuickStyleState state);

	@Override
	public void delete() {
		markedForDelete = true;
	}

	@Override
	public boolean isMarkedForDelete() {
		return markedForDelete;
	}

	@Override
	public void addToSelection(Vector3 center, double radius, Set<SelectableAtom> currentSelection) {
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public void hydrogenViewChanged() {
	}

	@Override
	public void updateName() {
	}

	@Override
	public boolean isGuestObject() {
		return owner != null;
	}

	@Override
	public void setOwner(ClcObject owner) {
		this.owner = owner;
	}

	@Override
	public ClcObject getOwner() {
		return owner;
	}

	@Override
	public void deleteWithChildren() {
		delete();
	}

	@Override
	public void dumpDebug(String indent) {
		Logger.dev(indent + toString() + " " + System.identityHashCode(this));
	}

	@Override
	public void displayProperty(PropertyDisplayer propertyDisplayer) {
		propertyDisplayer.clear();
	}

	@Override
	public void copyQuickStyleFrom(Object3D other, boolean onlySimpleStyles) {
		// Copies only states that are ON in the other object; styles that are OFF, PARTIAL or
		// DISABLED there leave this object's state unchanged, so this can switch styles on but
		// never off.
		QuickStyle[] values;
		if (onlySimpleStyles) {
			values = QuickStyle.getSimpleStyles();
		} else {
			values = QuickStyle.values();
		}
		
		for (QuickStyle qs : values) {
			QuickStyleState state = other.getState(qs);
			if (state == QuickStyleState.ON) {
				setState(qs, state);
			}
		}
	}

	@Override
	public Set<QuickStyle> getEnabledQuickStyles() {
		// Collects only styles whose state is exactly ON, so PARTIAL styles are left out.
		Set<QuickStyle> qs = EnumSet.noneOf(QuickStyle.class);
		for (QuickStyle s : QuickStyle.values()) {
			if (getState(s) == QuickStyleState.ON) {
				qs.add(s);
			}
		}
		return qs;
	}
	
	@Override
	public void clearQuickStyleStates() {
	}
	
	/**
	 * Event sent to visibility listeners; getSender returns the enclosing object, which is why the
	 * class is not static.
	 */
	public class VisibilityChangedEvent {
		
		public Object3D getSender() {
			return AbstractObject3D.this;
		}
	}
}

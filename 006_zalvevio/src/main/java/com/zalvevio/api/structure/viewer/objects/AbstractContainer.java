/*
 * Groups Object3D children under one node and forwards viewer operations to each child in list
 * order: rendering, OpenGL release, view notifications, quick-style setting, and selection and
 * intersection for visible children only. Results that span children are combined here: bounding
 * boxes are merged, quick-style states fold into one value, and removeDeadObjects prunes the tree
 * bottom-up. addChild links each child back to this container as its parent. The iterator walks
 * the whole subtree rather than only the direct children.
 */
package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.base.datatypes.SelectableAtom;
import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.api.structure.viewer.editors.Context3D;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javax.swing.Icon;

public abstract class AbstractContainer extends AbstractObject3D implements Container {
	
	/**
	 * Direct children in insertion order; getChildren returns this same list, so a caller that
	 * modifies the returned list changes the container.
	 */
	protected List<Object3D> children = new ArrayList<>();

	/**
	 * This iterator returns all the objects deeply.
	 */
	@Override
	public Iterator<Object3D> iterator() {
		// Depth-first walk over a stack seeded with the direct children; next pops one and pushes
		// its children when it is an AbstractContainer, so the last-added child and its
		// descendants come out first. Example: children A and B, where B holds C, yield B, C, A.
		Iterator<Object3D> it = new Iterator<Object3D>() {

			private Stack<Object3D> waiting = new Stack<>();

			{
				for (Object3D o : getChildren()) {
					waiting.add(o);
				}
			}

			@Override
			public boolean hasNext() {
				return !waiting.empty();
			}

			@Override
			public Object3D next() {
				Object3D o = waiting.pop();
				if (o instanceof AbstractContainer) {
					for (Object3D c : ((Container) o).getChildren()) {
						waiting.add(c);
					}
				}
				return o;
			}

			@Override
			public void remove() {
			}
		};

		return it;
	}
	
	@Override
	public void addChild(Object3D obj) {
		children.add(obj);
		obj.setParent(this);
	}
	
	@Override
	public List<Object3D> getChildren() {
		return children;
	}
	
	@Override
	public void hydrogenViewChanged() {
		for (Object3D obj : children) {
			obj.hydrogenViewChanged();
		}
	}
	
	@Override
	public void renderImmediateOpenGL(Context3D context3D) {
		for (Object3D obj : children) {
			obj.renderImmediateOpenGL(context3D);
		}
	}
	
	@Override
	public void viewRotated() {
		for (Object3D obj : children) {
			obj.viewRotated();
		}
	}
	
	@Override
	public void releaseOpenGLResources(Context3D context3D) {
		for (Object3D obj : children) {
			obj.releaseOpenGLResources(context3D);
		}
	}
	
	@Override
	public void render(Context3D context3D, AlphaType alphaType) {
		for (Object3D obj : children) {
			obj.render(context3D, alphaType);
		}
	}
	
	@Override
	public void addToTransparentObjects(List<Object3D> transparentObjects) {
		for (Object3D obj : children) {
			obj.addToTransparentObjects(transparentObjects);
		}
	}
	
	@Override
	public BoundingBox getBoundingBox(boolean onlyVisibleObjects) {
		// Starts as null, so a container with no children, only deleted children or only children
		// without boxes returns null. The first box goes into a new BoundingBox, so expanding acts
		// on that object rather than on the child's returned box.
		BoundingBox bb = null;
		for (Object3D obj : children) {
			if (obj.isMarkedForDelete()) {
				continue;
			}
			BoundingBox b = obj.getBoundingBox(onlyVisibleObjects);
			if (b != null) {
				if (bb == null) {
					bb = new BoundingBox(b);
				} else {
					bb.expandBoundingBox(b);
				}
			}
		}
		
		return bb;
	}
	
	@Override
	public void getIntersection(IntersectionInfo info) {
		for (Object3D obj : children) {
			if (obj.isVisible()) {
				obj.getIntersection(info);
			}
		}
	}
	
	@Override
	public QuickStyleState getState(QuickStyle style) {
		// Folds the children's states: if all are equal the result is that state, any difference
		// gives PARTIAL, and no children gives DISABLED. Example: ON, ON, OFF gives ON, then ON,
		// then PARTIAL.
		QuickStyleState s = null;
		for (Object3D obj : children) {
			QuickStyleState cs = obj.getState(style);
			if (s == null) {
				s = cs;
			} else if (cs != s) {
				s = QuickStyleState.PARTIAL;
			}
		}
		
		if (s == null) {
			return QuickStyleState.DISABLED;
		}
		return s;
	}

	@Override
	public void setState(QuickStyle style, QuickStyleState state) {
		for (Object3D obj : children) {
			obj.setState(style, state);
		}
	}

	@Override
	public void addToSelection(Vector3 center, double radius, Set<SelectableAtom> currentSelection) {
		for (Object3D obj : children) {
			if (obj.isVisible()) {
				obj.addToSelection(center, radius, currentSelection);
			}
		}
	}

	@Override
	public List<Object3D> removeDeadObjects(Context3D context) {
		// dead holds direct children to drop from this list; allDead collects what was removed
		// across the subtree for the caller. A child container left with no children after its own
		// pruning is marked with delete() and dropped, and then only that container, not the list
		// it returned, goes into allDead.
		List<Object3D> dead = new ArrayList<>();
		List<Object3D> allDead = new ArrayList<>();
		for (Object3D obj : children) {
			if (obj instanceof Container) {
				Container c = (Container) obj;
				List<Object3D> d = c.removeDeadObjects(context);
				if (c.getChildren().size() == 0) {
					dead.add(obj);
					obj.delete();
					allDead.add(obj);
				} else {
					allDead.addAll(d);
				}
			} else if (obj.isMarkedForDelete()) {
				obj.destroy(context);
				dead.add(obj);
				allDead.add(obj);
			}
		}
		
		// Removal waits until after the loop because changing an ArrayList while iterating it
		// would throw.
		children.removeAll(dead);
		return allDead;
	}

	@Override
	public void deleteWithChildren() {
		delete();
		for (Object3D obj : children) {
			obj.deleteWithChildren();
		}
	}

	@Override
	public void dumpDebug(String indent) {
		Logger.dev(indent + toString() + " (children: " + children.size() + ") " + System.identityHashCode(this));
		for (Object3D obj : children) {
			obj.dumpDebug(" " + indent);
		}
	}

	@Override
	public boolean providesCustomIcons() {
		return false;
	}

	@Override
	public Icon getOpenIcon() {
		return null;
	}

	@Override
	public Icon getCloseIcon() {
		return null;
	}

	@Override
	public Icon getLeafIcon() {
		return null;
	}

	@Override
	public boolean isCheckable() {
		return true;
	}

	@Override
	public void clearQuickStyleStates() {
	}

}

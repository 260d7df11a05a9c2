/*
 * Groups child objects into a tree and passes rendering, picking, rotation notices and resource
 * release on to each direct child; child composites recurse in turn. It overrides cachedRender and
 * releaseOpenGLResources, so it never builds a display list of its own. delete marks the children,
 * and removeDeadObjects later prunes marked leaves and emptied sub-composites. The iterator walks
 * every descendant depth-first.
 */
package com.zalvevio.api.structure.viewer3d.editor.objects;

import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.viewer3d.editor.Context3D;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * Consists of a list of children
 */
public class CompositeObject3D extends AbstractObject3D implements Iterable<Object3D> {
    private final List<Object3D> children = new ArrayList<>();
    private final String name;

    public CompositeObject3D(String name) {
        this.name = name;
    }

    @Override
    public Iterator<Object3D> iterator() {
        // Depth-first on a stack: composites are returned along with their descendants, and later
        // siblings come first. For children [A, B] with B holding [C], the order is B, C, A.
        // Marked-for-delete objects are included.
        Iterator<Object3D> it = new Iterator<Object3D>() {
            private Stack<Object3D> waiting = new Stack<>();

            {
                for (Object3D o : getChildren())
                    waiting.add(o);
            }

            @Override
            public boolean hasNext() {
                return !waiting.empty();
            }

            @Override
            public Object3D next() {
                Object3D o = waiting.pop();
                if (o instanceof CompositeObject3D) {
                    for (Object3D c : ((CompositeObject3D) o).getChildren()) {
                        waiting.add(c);
                    }
                }
                return o;
            }
        };
        return it;
    }

    /**
     * Adds an object as child
     *
     * @param obj
     */
    public void addChild(Object3D obj) {
        children.add(obj);
    }

    /**
     * Remove (might actually just mark them for delete)
     *
     * @param obj
     */
    public void removeChild(Object3D obj) {
        // The child stays in the list until removeDeadObjects runs.
        obj.delete();
    }

    /**
     * Get the children directly
     *
     * @return
     */
    public List<Object3D> getChildren() {
        // Returns the live list, so changes by callers affect rendering directly.
        return children;
    }

    @Override
    public void render(Context3D context3D) {
        for (Object3D obj : children)
            obj.render(context3D);
    }

    @Override
    public void viewRotated() {
        for (Object3D obj : children)
            obj.viewRotated();
    }

    @Override
    public void releaseOpenGLResources(Context3D c) {
        for (Object3D obj : children)
            obj.releaseOpenGLResources(c);
    }

    @Override
    public void cachedRender(Context3D context3D, AlphaType alphaType) {
        // A hidden or marked composite hides all of its descendants, whatever their own flags say.
        if (isVisible() && !isMarkedForDelete()) {
            for (Object3D obj : children)
                obj.cachedRender(context3D, alphaType);
        }
    }

    @Override
    public BoundingBox getBoundingBox(boolean onlyVisibleObjects) {
        // An empty composite returns a fresh, empty BoundingBox.
        BoundingBox bb = new BoundingBox();

        for (Object3D child : children) {
            if (!child.isMarkedForDelete()) {
                bb.expandBoundingBox(child.getBoundingBox(onlyVisibleObjects));
            }
        }
        return bb;
    }

    @Override
    public void getIntersection(IntersectionInfo info) {
        // Only visibility is checked here; marked-for-delete children can still be hit.
        for (Object3D obj : children)
            if (obj.isVisible())
                obj.getIntersection(info);
    }

    /**
     * Removes objects that have been marked for deletion
     */
    public void removeDeadObjects(Context3D context) {
        // take care of sub components
        List<Object3D> childrenToBeRemoved = new ArrayList<>();
        for (Object3D child : children) {
            if (child instanceof CompositeObject3D) {
                CompositeObject3D compositeChild = (CompositeObject3D) child;
                // Pruning runs bottom-up, so a sub-composite emptied by its own pruning is removed
                // in this same pass.
                compositeChild.removeDeadObjects(context);
                // A non-empty sub-composite is kept even when marked; its marked children were
                // already pruned just above.
                if (compositeChild.getChildren().size() == 0) {
                    childrenToBeRemoved.add(compositeChild);
                    compositeChild.delete();
                }
                continue;
            }
            if (child.isMarkedForDelete()) {
                child.destroy(context);
                childrenToBeRemoved.add(child);
            }
        }
        // Removed after the loop, because removing inside the for-each would throw
        // ConcurrentModificationException.
        children.removeAll(childrenToBeRemoved);
    }

    @Override
    public void delete() {
        // The composite's own markedForDelete flag is not set, so its parent removes it only once
        // pruning has emptied it.
        children.forEach(Object3D::delete);
    }

    @Override
    public String getDisplayName() {
        return name;
    }
}

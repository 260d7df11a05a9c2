package com.zalvevio.rna.editors.rnasecondary.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Stack;

/**
 * Utility methods for working with elements in secondary RNA structures.
 */
public final class RnaSecondaryStructureElementTools
{

    private RnaSecondaryStructureElementTools() {
    }

    /**
     * Get the index of a child element within its parent.
     *
     * @param child element from the children of its <code>getParent()</code>
     * 
     * @return the index within the parents children matching <b>child</b>, or
     *         -1 if <code>child.getParent() == null</code>.
     *
     * @throws AssertionError if element tree is inconsistent.
     *
     */
    public static int getIndexOfChild(
            final RnaSecondaryStructureElement child) {
        RnaSecondaryStructureElement parent = child.getParent();
        if (parent == null) {
            return -1;
        }
        List<RnaSecondaryStructureElement> children =
                parent.getChildren();
        for (int i = 0; i < children.size(); ++i) {
            // Identity comparison, so a distinct element that is merely equal to the child never
            // matches.
            if (children.get(i) == child) {
                return i;
            }
        }
        // Reached only when the parent's children do not hold this exact instance.
        throw new AssertionError(
                "Element tree inconsistent. Child not found in children " +
                        "of parent " + child);
    }

    /**
     * Create an iterator for traveling the sub tree under a RNA Secondary
     * structure element.
     *
     * @param root the root element of the subtree
     *
     * @return the newly created iterator
     *
     */
    public static Iterator<RnaSecondaryStructureElement>
            getSubTreeElementIterator(final RnaSecondaryStructureElement root)
    {
        // The element's own parent is the entry point, so the walk covers only the part of the
        // structure that lies away from that parent.
        return new ElementIterator(root, root.getParent());
    }

    /**
     * Get the complete sub tree under a RNA Secondary structure element.
     *
     * @param root the root of the sub tree
     *
     * @return the list containing <b>root</b> and all elements in the sub tree
     *
     * @see #getCustomSubTree(RnaSecondaryStructureElement,
     * RnaSecondaryStructureElement)
     *
     */
    public static List<RnaSecondaryStructureElement> getSubTree(
            final RnaSecondaryStructureElement root) {
        List<RnaSecondaryStructureElement> result =
                new ArrayList<RnaSecondaryStructureElement>();
        Iterator<RnaSecondaryStructureElement> it =
                RnaSecondaryStructureElementTools.getSubTreeElementIterator(
                        root);
        while (it.hasNext()) {
            result.add(it.next());
        }
        return result;
    }

    /**
     * Create an iterator for traveling a subtree under a secondary RNA
     * Structure element where the subtree has custom entry point (parent).
     *
     * @param root root element of the subtree
     * @param customParent the element to use as initial parent
     *
     * @return a newly created iterator
     *
     * @see RnaSecondaryStructureElement#getChildren(RnaSecondaryStructureElement)
     *
     */
    public static Iterator<RnaSecondaryStructureElement>
            getCustomSubTreeElementIterator(
            final RnaSecondaryStructureElement root,
            final RnaSecondaryStructureElement customParent)
    {
        return new ElementIterator(root, customParent);
    }

    /**
     * Get the complete sub tree under a RNA Secondary structure element,
     * where the subtree has custom entry point (parent).
     *
     * @param root the root of the sub tree
     * @param customParent the parent
     *
     * @return the list containing <b>root</b> and all elements in the sub tree
     *
     * @see #getSubTree(RnaSecondaryStructureElement)
     *
     */
    public static List<RnaSecondaryStructureElement> getCustomSubTree(
            final RnaSecondaryStructureElement root,
            final RnaSecondaryStructureElement customParent)
    {
        List<RnaSecondaryStructureElement> result =
                new ArrayList<RnaSecondaryStructureElement>();
        Iterator<RnaSecondaryStructureElement> it =
                RnaSecondaryStructureElementTools
                        .getCustomSubTreeElementIterator(root, customParent);
        while (it.hasNext()) {
            result.add(it.next());
        }
        return result;
    }

    /**
     * Iterator class used by {@link #getSubTreeElementIterator(com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructureElement)}
     * and {@link #getCustomSubTreeElementIterator(com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructureElement,
     * com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructureElement)}.
     * 
     */
    private static class ElementIterator
            implements
                Iterator<RnaSecondaryStructureElement>
    {
        /**
         * Each item holds an element, the neighbour it was entered from, and the index of the next
         * child to visit. Entering an item with a non-null parent excludes that parent, so the
         * walk never goes back the way it came.
         */
        private Stack<StackItem> stack;

        ElementIterator(final RnaSecondaryStructureElement element,
                final RnaSecondaryStructureElement parent) {
            stack = new Stack<StackItem>();
            // The root starts with index 0, so the first next() returns the root itself
            // (pre-order).
            stack.push(new StackItem(parent, element, 0));
        }

        public boolean hasNext() {
            return !stack.isEmpty();
        }

        public RnaSecondaryStructureElement next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }

            // The result is taken before findNext() changes the stack, so it is the element on top
            // when next() is called.
            RnaSecondaryStructureElement result = stack.peek().element;
            findNext();
            return result;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        /**
         * Pops every item whose children are all visited, then descends into the next unvisited
         * child of the remaining top. An empty stack ends the iteration.
         */
        private void findNext() {
            StackItem top = stack.peek();
            // Children are asked relative to the entry parent. A loop entered from one of its
            // child stems lists its enclosing stem in that child's place, so the walk can go up as
            // well as down.
            while (top.childIndex >= top.element.getChildren(
                    top.parent).size()) { // Need to pop
                stack.pop();
                if (stack.isEmpty()) {
                    break;
                }
                else {
                    top = stack.peek();
                }
            }
            if (stack.isEmpty()) { // Iteration is complete
                return;
            }
            else {
                // The new item's parent is the element it came from, so its own children exclude
                // this element.
                stack.push(new StackItem(top.element, (RnaSecondaryStructureElement) top.element
                        .getChildren(top.parent).get(
                        top.childIndex), 0));
                // top still refers to the item below the new one, so this advances the sibling
                // index for when the walk returns.
                ++top.childIndex;
            }
        }

    }

    /**
     * Helper class for element iteration.
     *
     */
    private static final class StackItem
    {
        /**
         * Parent reference used only by the RnaSecondaryStructureElement
         * interface.
         */
        RnaSecondaryStructureElement parent;

        /**
         * The current element being traversed inside the current subtree
         * layer
         */
        RnaSecondaryStructureElement element;

        /**
         * Index of the element visited in the children list of the current
         * element.
         */
        int childIndex;

        public StackItem(RnaSecondaryStructureElement parent, RnaSecondaryStructureElement element,
                int childIndex) {
            this.parent = parent;
            this.element = element;
            this.childIndex = childIndex;
        }

        public String toString() {
            return "StackItem[" + parent + ", " + element + ", " + childIndex +
                    "]";
        }

    }

}

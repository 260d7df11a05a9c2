package com.zalvevio.api.free.datatypes.framework.history;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.datatypes.ClcStackListener;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.framework.CLCStackValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

/**
 * <p>
 * The history list uses this class to store its history entries.
 * </p>
 *
 */
public final class ClcStack<E> implements Replaceable, Cloneable {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, ClcStack.class);
	
    /**
     * The top of the stack is the last element of this list and index 0 is the bottom.
     */
    private ArrayList<E> elements;
    /**
     * Transient, so listeners are never part of the serialized form. That form carries only the
     * elements.
     */
    private transient List<ClcStackListener<E>> listeners;

    /**
     * Constructor.
     */
    public ClcStack() {
        this.elements = new ArrayList<E>();
        this.listeners = new ArrayList<ClcStackListener<E>>();
    }

    /**
     * This will create a copy of this object. Only the element list is copied, i.e. elements
     * are not cloned.
     *
     * @return The copy
     */
    @SuppressWarnings("unchecked")
    public ClcStack<E> createCopy() {
        // The copy starts with no listeners, so the setStackContents notification below reaches
        // nobody.
        ClcStack<E> newStack = new ClcStack<E>();
        ArrayList<E> newElements = new ArrayList<E>();
        for (E o : this.elements) {
            newElements.add(o);
        }
        newStack.setStackContents(newElements);
        return newStack;
    }

    /**
     * This will put all the elements from stack on top of this objects existing elements. If you use this method
     * several times with the same stack you will get several copies of the same element into this one. Listeners
     * are not notified.
     *
     * @param stack A stack which should be appended to this one.
     */
    public void pushStack(ClcStack<E> stack) {
        // Elements are appended in the other stack's list order, so its top becomes this stack's
        // top. No event is fired.
        List<E> elems = stack.getStackContents();

        for (E o : elems) {
            elements.add(o);
        }
    }

    /**
     * Will print the contents of a stack.
     */
    public void printContents() {
        System.out.println("Stack contents:");
        for (E o : this.elements) {
            System.out.println(o.toString());
        }
    }

    /**
     * pushes a new element on the top of the histroy stack.
     *
     * @param o The element to push.
     */
    public void push(E o) {
        this.elements.add(o);
        fireStackChanged();
    }

    /**
     * removes the top most element.
     *
     * @return The object popped.
     */
    @SuppressWarnings("unchecked")
    public E pop() {
        // The stack must not be empty. On an empty list, index -1 makes ArrayList.get throw
        // IndexOutOfBoundsException. Listeners are notified after the removal, so they see the
        // shortened list.
        E o = this.elements.get(this.elements.size() - 1);
        this.elements.remove(this.elements.size() - 1);
        fireStackChanged();
        return o;
    }

    /**
     * If the stack contains a given object then this method returns true, otherwise false is returned.
     *
     * @param o The object to look for in the stack.
     * @return True if the given object is a part of this stack.
     */
    public boolean contains(Object o) {
        return this.elements.contains(o);
    }

    /**
     * Returns true if the stack has an element list and it has no elements.
     *
     * @return True if the stack is empty, false if it has elements or no element list
     */
    public boolean isEmpty() {
        return (this.elements != null) && (this.elements.size() == 0);
    }

    /**
     * Will empty the stack.
     */
    public void clear() {
        this.elements.clear();
        fireStackChanged();
    }

    /**
     * Will return a reference to the top most object on the stack. The stack is not modified by this, the result is it
     * is not the same as taking a pop() from the stack.
     *
     * @return A reference to the top most element no matter what type it is.
     */
    public E peek() {
        // Unlike pop, an empty stack yields null here instead of throwing.
        if (!isEmpty()) {
            return this.elements.get(this.elements.size() - 1);
        }
        return null;
    }

    /**
     * Returns the number of elements in the stack.
     *
     * @return The number of elements in the stack.
     */
    public int size() {
        return this.elements.size();
    }

    /**
     * Will add a listener which will be notified of changes made to the stack.
     *
     * @param listener A class implementing the ClcStackListener interface, which will receive updates when the stack has
     * changed.
     */
    public void addListener(ClcStackListener<E> listener) {
        this.listeners.add(listener);
    }

    /**
     * Will remove a listener based on direct reference.
     *
     * @param listener The reference to the class to remove.
     */
    public void removeListener(ClcStackListener<E> listener) {
        this.listeners.remove(listener);
    }

    /**
     * Will remove all elements in the stack that are the same as the given comparison element. The implementation will
     * use the .equals() method of the element class to determine if the two are the same.
     *
     * @param element The element to remove. All elements on the stack that are equal() to this one are removed.
     * @return True if the element was found and removed, false if it could not be located.
     */
    public boolean removeElement(E element) {

        boolean isRemoved = false;

        // Each pass rescans from the start, so every element equal to the argument goes: removing
        // a from [a, b, a] leaves [b]. One event fires at the end, and none if nothing matched.
        int index = this.elements.indexOf(element);

        while (index >= 0) {

            this.elements.remove(index);

            index = this.elements.indexOf(element);

            isRemoved = true;
        }

        if (isRemoved) {
            fireStackChanged();
        }

        return isRemoved;
    }

    /**
     * Will return the contents of the stack.
     * @return The contents of the stack as the backing list.
     */
    public List<E> getStackContents() {
        // The live backing list is returned, so changes made through it bypass the listeners.
        return this.elements;
    }

    /**
     * Will set the contents of the stack.
     *
     * @param elements The list to set as contents of the current stack.
     */
    public void setStackContents(ArrayList<E> elements) {
        // The given list is adopted by reference, not copied, so later changes by the caller show
        // up in this stack.
        this.elements = elements;
        fireStackChanged();
    }

    /**
     * Will fire a stack change event
     */
    private void fireStackChanged() {
        for (ClcStackListener<E> clcStackListener : listeners) {
            // Listeners receive the live backing list, not a snapshot.
            clcStackListener.update(this.elements);
        }
    }

    /**
     * Returns an iterator which runs from the top of the stack to the bottom.
     *
     * @return An iterator
     */
    public Iterator<E> iterator() {

        return new Iterator<E>() {

            private int cnt;

            {
                // Starts at the top index. For an empty stack this is -1, so hasNext is false at
                // once.
                cnt = ClcStack.this.elements.size() - 1;
            }

            @SuppressWarnings("unchecked")
            @Override
            public void remove() {
                ClcStack.this.elements.remove(cnt);
            }

            @Override
            public boolean hasNext() {
                return (cnt >= 0);
            }

            @SuppressWarnings("unchecked")
            @Override
            public E next() {
                E o = ClcStack.this.elements.get(cnt);
                cnt--;
                return o;
            }
        };
    }

    /**
     * This will make a clone of the stack.
     *
     * @return the clone as an Object.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object clone() {
        ClcStack<E> newStack = null;

        try {
            // super.clone copies fields shallowly. The element list is copied below, but the
            // listeners field still refers to the same list, so both stacks share listeners.
            // Elements themselves are not cloned.
            newStack = (ClcStack<E>) super.clone();
            newStack.elements = (ArrayList<E>) elements.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot occur since the class implements Cloneable. If it did, null would be
            // returned.
            LOGGER.warn("Problem cloning " + this.toString(), e);
        }

        return newStack;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        // Only the element list is handed to the replacement; listeners are left out.
        CLCStackValue csv = new CLCStackValue();
        csv.elements = this.elements;
        return csv;
    }

    public void restoreState(Object value) throws ObjectStreamException {
        CLCStackValue csv = (CLCStackValue) value;
        this.elements = (ArrayList<E>) csv.elements;
    }

}

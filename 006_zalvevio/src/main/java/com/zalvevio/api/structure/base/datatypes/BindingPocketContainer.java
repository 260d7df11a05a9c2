package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.value.CavityContainerValue;
import com.zalvevio.api.structure.base.grids.UniformGridBase;
import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;
import java.util.List;

/**
 * Holding the binding pocket information.
 * 
 */
public final class BindingPocketContainer implements Replaceable {

    private static final long serialVersionUID = 1L;
    private List<BindingPocket> bindingPockets;
    /**
     * The grid is not written. restoreState rebuilds it from the stored bounding box corners and
     * cell size.
     */
    private transient UniformGridBase grid; // Must be set after deserialization
                                            // before usage.

    /**
     * Creates an empty cavity container.
     * 
     * @param boundingBox
     *            The bounding box of the grid.
     * @param cellSize
     *            The cell size of the grid.
     */
    public BindingPocketContainer(final BoundingBox boundingBox, final double cellSize) {

        this.grid = new UniformGridBase(boundingBox, cellSize);

    }

    /**
     * Creates a cavity container, filled with cavities.
     * 
     * @param boundingBox
     *            The bounding box of the grid.
     * @param cellSize
     *            The cell size of the grid.
     * @param cavities
     *            The contained cavities.
     */
    public BindingPocketContainer(final BoundingBox boundingBox, final double cellSize,
            List<BindingPocket> cavities) {

        this.grid = new UniformGridBase(boundingBox, cellSize);
        setBindingPockets(cavities);

    }

    /**
     * Leaves both the list and the grid null until restoreState or setBindingPockets runs. Until
     * then addBindingPocket, isEmpty and getGrid users fail.
     */
    public BindingPocketContainer() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restoreState(Object v) throws ObjectStreamException {

        final CavityContainerValue c = (CavityContainerValue)v;
        // The stored list is adopted as is, not copied. Its elements are assumed to be
        // BindingPocket instances.
        this.bindingPockets = (List)c.cavities;

        // Each pocket's parent is transient, so it must be relinked here before getPoints or
        // getBoundingBox is used.
        for (BindingPocket cav : bindingPockets) {
            cav.setParent(this);
        }

        this.grid = new UniformGridBase(new BoundingBox(new Vector3(c.fromX, c.fromY, c.fromZ),
                new Vector3(c.toX, c.toY, c.toZ)), c.spacing);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object writeReplace() throws ObjectStreamException {

        final CavityContainerValue c = new CavityContainerValue();
        // The list is shared with the value object, not copied.
        c.cavities = bindingPockets;
        // Only the cell size and the two box corners are kept; restoreState builds a new grid from
        // them.
        c.spacing = this.grid.getCellSize();
        c.fromX = this.grid.getBoundingBox().getFrom().getX();
        c.fromY = this.grid.getBoundingBox().getFrom().getY();
        c.fromZ = this.grid.getBoundingBox().getFrom().getZ();
        c.toX = this.grid.getBoundingBox().getTo().getX();
        c.toY = this.grid.getBoundingBox().getTo().getY();
        c.toZ = this.grid.getBoundingBox().getTo().getZ();

        return c;

    }

    /**
     * Getting the grid, which the cavities in this container is derrived from.
     * 
     * @return The grid.
     */
    public UniformGridBase getGrid() {
        return this.grid;
    }

    /**
     * Get the cavities in the cavity container.
     * 
     * @return The cavities.
     */
    public List<BindingPocket> getBindingPockets() {
        // Returns the live list; changes made through it bypass setParent.
        return this.bindingPockets;
    }

    /**
     * Adds a cavity to the container.
     * 
     * @param bindingPocket
     *            The cavity to add.
     */
    public void addBindingPocket(BindingPocket bindingPocket) {
        this.bindingPockets.add(bindingPocket);
        bindingPocket.setParent(this);
    }

    /**
     * Checks if container is empty.
     * 
     * @return If container is empty.
     */
    public boolean isEmpty() {
        return this.bindingPockets.isEmpty();
    }

    /**
     * Sets the cavities in the cavity container.
     * 
     * @param cavities
     *            The cavities.
     */
    public void setBindingPockets(List<BindingPocket> cavities) {
        // The caller's list is kept by reference, and every pocket in it is relinked to this
        // container.
        this.bindingPockets = cavities;

        for (BindingPocket c : cavities) {
            c.setParent(this);
        }

    }

    /**
     * Convenience method that removes a cavity from this cavity container.
     * 
     * @param cavity
     *            The cavity to remove.
     */
    void removeBindingPocket(BindingPocket cavity) {

        // The removed pocket keeps its parent link.
        this.bindingPockets.remove(cavity);
    }

}

package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.value.CavityContainerValue;
import com.zalvevio.api.structure.base.grids.UniformGridBase;
import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;
import java.util.List;

/**
 * Class representing a grid of cavities
 *
 */
public final class BindingPocketContainer implements Replaceable{

	private static final long serialVersionUID = 1L;
    private List<BindingPocket> bindingPockets;
	/**
	 * Not stored. restoreState rebuilds it from the stored box corners and spacing.
	 */
	private transient UniformGridBase grid;

    /**
     * Leaves both the pocket list and the grid null. setBindingPockets must be called before
     * adding pockets or calling isEmpty.
     */
    public BindingPocketContainer() {
    }

    /**
     * Constructor that initializes a grid with the specified bounding box and cell size.
     * @param boundingBox Bounding box of grid.
     * @param cellSize side length of each cell in grid.
     */
    public BindingPocketContainer(BoundingBox boundingBox, double cellSize) {
        // The pocket list stays null until setBindingPockets is called.
        this.grid = new UniformGridBase(boundingBox, cellSize);
    }

    /**
     * Constructor that initializes a grid with the specified bounding box, cell size and list of clusters.
     * @param boundingBox Bounding box of grid.
     * @param cellSize side length of each cell in grid.
     * @param clusters binding pocket clusters to initialize grid with.
     */
    public BindingPocketContainer(BoundingBox boundingBox, double cellSize, List<BindingPocket> clusters) {
        this.grid = new UniformGridBase(boundingBox, cellSize);
        setBindingPockets(clusters);
    }

    @Override
    public void restoreState(Object state) throws ObjectStreamException {
        CavityContainerValue v = (CavityContainerValue)state;
        // Pockets hold their parent as a transient field, so every one is pointed back at this
        // container.
        bindingPockets = (List) v.cavities;
        for (BindingPocket c : bindingPockets) {
            c.setParent(this);
        }
        grid = new UniformGridBase(new BoundingBox(new Vector3(v.fromX, v.fromY, v.fromZ), new Vector3(v.toX, v.toY, v.toZ)), v.spacing);
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        CavityContainerValue v = new CavityContainerValue();
        v.cavities = bindingPockets;
        v.spacing = grid.getCellSize();
        v.fromX = grid.getBoundingBox().getFrom().getX();
        v.fromY = grid.getBoundingBox().getFrom().getY();
        v.fromZ = grid.getBoundingBox().getFrom().getZ();
        v.toX = grid.getBoundingBox().getTo().getX();
        v.toY = grid.getBoundingBox().getTo().getY();
        v.toZ = grid.getBoundingBox().getTo().getZ();
        return v;
    }

    public UniformGridBase getGrid() {
        return grid;
    }

    public List<BindingPocket> getBindingPockets() {
        return bindingPockets;
    }

    public void addBindingPocket(BindingPocket bp) {
        bindingPockets.add(bp);
        bp.setParent(this);
    }

    public boolean isEmpty() {
        return bindingPockets.isEmpty();
    }

    /**
     * Sets the binding pockets for the grid.
     * @param bindingPockets List of binding pockets to attach.
     */
    public void setBindingPockets(List<BindingPocket> bindingPockets) {
        // Keeps the given list itself, not a copy, and makes this container the parent of each
        // pocket.
        this.bindingPockets = bindingPockets;
        for (BindingPocket bp : bindingPockets) {
            bp.setParent(this);
        }
    }

    /**
     * Removes a specific binding pocket from grid.
     * @param bp Binding pocket to remove.
     */
    void removeBindingPocket(BindingPocket bp) {
        bindingPockets.remove(bp);
    }

}

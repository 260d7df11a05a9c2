/*
 * Describes one cavity as a project item: a name, an enabled flag, a center, a volume, a surface
 * and a list of cell indices into the grid of its owning BindingPocketContainer. Points and the
 * bounding box are computed on demand by resolving each index through that container's grid, so a
 * pocket needs its parent set first. The container sets the parent when pockets are added,
 * assigned or restored. writeReplace and restoreState convert the pocket to and from a
 * CavityValue, storing the index list as an int array.
 */
package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.events.ProjectChangedEvent;
import com.zalvevio.api.structure.base.datatypes.value.CavityValue;
import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

public class BindingPocket extends AbstractProjectItem implements Comparable<BindingPocket>, Replaceable {

    private final static long serialVersionUID = 1l;

    private String name = "Binding pocket";

    /**
     * Determines whether this cavity is selected
     */
    private boolean enabled = true;

    /**
     * Name of this cavity. Default "Binding pocket"
     */
    public String getName(){
        return this.name;
    }

    /**
     * Sets the name for this cavity.
     */
    public void setName(String s){
        this.name = s;
    }

    public void setEnabled(boolean b) {
        enabled = b;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String getDisplayName(){
        return this.name;
    }

    private Vector3 center = Vector3.ZERO;

    /**
     * Returns the center of the cavity
     */
    public Vector3 getCenter(){
        return center;
    }

    /**
     * Sets the center of the cavity
     */
    public void setCenter(Vector3 v){
        this.center = v;
    }

    private double volume;

    public void setVolume(double volume) {
        this.volume = volume;
    }

    public double getVolume() {
        return this.volume;
    }

    private double surface;

    public void setSurface(double surface) {
        this.surface = surface;
    }

    /**
     * Indices of grid cells. getIndices hands out this list itself, so changes made by callers
     * show up here.
     */
    private List<Integer> indices = new ArrayList<>();

    public void addIndex(int index) {
        this.indices.add(index);
    }

    public List<Integer> getIndices() {
        return indices;
    }

    public int getIndicesCount() {
        return indices.size();
    }

    /**
     * Compares name, volume, surface and center, ignoring indices and the enabled flag; this
     * method is separate from equals and does not override it.
     */
    public boolean equalTo(Object o) {
        if (o == this) return true;
        if (o == null || o.getClass() != this.getClass()) return false;
        BindingPocket e = (BindingPocket)o;
        return e.equalsBindingPocket(this);
    }

    protected boolean equalsBindingPocket(BindingPocket cavity) {
        return name.equals(cavity.name) && Double.compare(volume, cavity.volume) == 0 && Double.compare(surface, cavity.surface) == 0 && (center == null ? cavity.center == null : center.equals(cavity.center));
    }

    /**
     * Orders by volume, largest first: a pocket of volume 5 compared with one of volume 3 returns
     * -1, so sorting puts the larger pocket first.
     */
    @Override
    public int compareTo(BindingPocket o) {
        return volume < o.getVolume() ? 1 : volume == o.getVolume() ? 0 : -1;
    }

    /**
     * The parent grid turns each cell index into a position, and the box grows to include it; with
     * no indices the result is an untouched new BoundingBox.
     */
    public BoundingBox getBoundingBox() {
        BoundingBox bbox = new BoundingBox();
        for (int i : indices) {
            bbox.expandBoundingBox(parent.getGrid().positionOfIndex(i));
        }
        return bbox;
    }

    public List<Vector3> getPoints() {
        List<Vector3> points = new ArrayList<>();
        for (int i : indices) {
            points.add(parent.getGrid().positionOfIndex(i));
        }
        return points;
    }

    @Override
    public void removeFrom(Project p) {
        p.getBindingPocketContainer().removeBindingPocket(this);
        p.emitProjectChanged(new ProjectChangedEvent(p, ProjectChangedEvent.ChangeType.PROJECT_ITEM_REMOVED, this));
    }

    /**
     * The container's addBindingPocket also sets this pocket's parent, so the pocket can resolve
     * its indices once added.
     */
    @Override
    public void addTo(Project p) {
        assert p.getBindingPocketContainer() != null : "BindingPocketContainer must be created before using this method.";
        p.getBindingPocketContainer().addBindingPocket(this);
        p.emitProjectChanged(new ProjectChangedEvent(p, ProjectChangedEvent.ChangeType.PROJECT_ITEM_ADDED, this));
    }

    /**
     * Not serialized; after loading, the container's restoreState sets it again on each pocket.
     */
    private transient BindingPocketContainer parent;

    public void setParent(BindingPocketContainer parent) {
        this.parent = parent;
    }

    @Override
    public boolean warnBeforeIndirectDeletion() {
        return true;
    }

    @Override
    public String toString() {
        return "Binding pocket [volume=" + volume + ", center=" + center + "]";
    }

    /**
     * The stored index array is copied into a new list, and the visualization ID is set before the
     * superclass restores its own part.
     */
    @Override
    public void restoreState(Object state) throws ObjectStreamException {
        CavityValue v = (CavityValue)state;
        center = new Vector3(v.centerX, v.centerY, v.centerZ);
        volume = v.volume;
        surface = v.surface;
        name = v.name;
        enabled = v.enabled;
        setVisualizationID(v.visualizationID);
        int[] arr = v.indices;
        indices = new ArrayList<>(arr.length);
        for (int i = 0; i < arr.length; i++) {
            indices.add(arr[i]);
        }
        super.restoreState(v);
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        CavityValue v = new CavityValue();
        v.centerX = center.getX();
        v.centerY = center.getY();
        v.centerZ = center.getZ();
        v.volume = volume;
        v.surface = surface;
        v.name = name;
        v.enabled = enabled;
        v.visualizationID = getVisualizationID();
        // Indices are unboxed into an int array in list order, the form restoreState reads back.
        int[] arr = new int[indices.size()];
        for (int i = 0; i < indices.size(); i++) {
            arr[i] = indices.get(i);
        }
        v.indices = arr;
        super.writeReplace(v);
        return v;
    }
}

package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.events.ProjectChangedEvent;
import com.zalvevio.api.structure.base.datatypes.value.CavityValue;
import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Represents a binding pocket.
 * 
 */
public class BindingPocket extends AbstractProjectItem implements Comparable<BindingPocket>,
        Replaceable {

    private static final long serialVersionUID = 1L;
    private double volume;
    private boolean enabled = true;
    private double surface;
    private Vector3 center = Vector3.ZERO;
    /**
     * Cell indices into the parent container's grid. They only map to positions through that grid.
     */
    private List<Integer> indices = new ArrayList<>();
    private String name = "Binding pocket";
    /**
     * getBoundingBox and getPoints read the grid through this link. BindingPocketContainer sets it
     * in restoreState, addBindingPocket and setBindingPockets.
     */
    private transient BindingPocketContainer parent; // Must be set after
                                                     // deserialization before
                                                     // usage.

    /**
     * Gets the binding pocket name.
     * 
     * @return The name.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the binding pocket name.
     * 
     * @param name
     *            The name to set.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets whether this binding pocket should be included in the generated
     * working volume.
     * 
     * @param value
     */
    public void setEnabled(boolean value) {

        this.enabled = value;

    }

    /**
     * Gets whether this binding pocket should be included in the generated
     * working volume.
     * 
     * @return
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Getting the name describing the binding pocket. This method is called to
     * display the name in the Structure manager view. Identical to
     * {@link #getName()}.
     * 
     * @return The name of the binding pocket.
     * 
     * @see ProjectItem#getDisplayName()
     */
    @Override
    public String getDisplayName() {
        return this.name;
    }

    /**
     * Getting the center coordinates (3D) of the binding pocket.
     * 
     * @return The coordinates (as a {@link Vector3}).
     */
    public Vector3 getCenter() {
        return this.center;
    }

    /**
     * Sets the center coordinates (3D) of the binding pocket.
     * 
     * @param center
     *            The coordinates (as a {@link Vector3}).
     */
    public void setCenter(Vector3 center) {
        this.center = center;
    }

    /**
     * Sets the volume of the binding pocket. The volume is given in cubic Å.
     * 
     * @param volume
     *            The volume in cubic Å.
     */
    public void setVolume(double volume) {
        this.volume = volume;
    }

    /**
     * Getting the volume of the binding pocket. The volume is given in cubic Å.
     * 
     * @return The volume in cubic Å.
     */
    public double getVolume() {
        return this.volume;
    }

    /**
     * Sets the surface area of the binding pocket. The surface area is given in
     * square Å.
     * 
     * @param surface
     *            The surface area in square Å.
     */
    public void setSurface(double surface) {
        this.surface = surface;
    }

    /**
     * Add an index to the internal ('wrapped') grid that corresponds to this
     * binding pocket.
     * 
     * @param index
     *            The grid cell index to add.
     */
    public void addIndex(int index) {

        // Duplicates are not checked. A repeated index is stored twice and gives a repeated point
        // in getPoints.
        this.indices.add(index);

    }

    /**
     * Getting the indices in the internal ('wrapped') grid that corresponds to
     * this cavity.
     * 
     * @return The corresponding indices.
     * @see UniformGridBase
     */
    public List<Integer> getIndices() {

        // Returns the live list, so changes made by callers alter this pocket and what
        // writeReplace stores.
        return this.indices;

    }

    public int getIndicesCount() {

        return this.indices.size();

    }

    /**
     * Checks if this object is equal to another object.
     * Two objects are considered equal if they are of the same class and have
     * the same name, volume, surface and center.
     * If the given object is not a {@link BindingPocket} this method returns
     * <code>false</code>.
     */
    public boolean equalTo(Object o) {
        // Because of the exact class check, a subclass instance never equals a plain
        // BindingPocket. Enabled state and indices are not compared.
        if (o == this) {
            return true;
        }
        if (o == null || o.getClass() != this.getClass()) {
            return false;
        }

        final BindingPocket other = (BindingPocket)o;
        return other.equalsBindingPocket(this);
    }

    /**
     * Same as equals but with static class.
     * 
     * @param other
     * @return
     */
    protected boolean equalsBindingPocket(BindingPocket other) {

        // The name of the pocket this is called on must be non-null; center may be null on both
        // sides. Double.compare treats NaN as equal to NaN and tells 0.0 from -0.0.
        return this.name.equals(other.name) &&
                Double.compare(this.volume, other.volume) == 0 &&
                Double.compare(this.surface, other.surface) == 0 &&
                (this.center == null ? other.center == null : this.center.equals(other.center));

    }

    /**
     * Comparing this binding pocket with another binding pocket. Compares on
     * volume.
     * 
     * @see Comparable#compareTo(Object)
     */
    @Override
    public int compareTo(BindingPocket other) {

        // Orders by descending volume. With volumes 10 and 20, comparing 10 to 20 gives 1, so the
        // 20 pocket sorts first.
        return this.volume < other.getVolume() ? 1 : this.volume == other.getVolume() ? 0 : -1;

    }

    /**
     * Get the bounding box of this cavity.
     * 
     * @return A bounding box that contains this cavity.
     */
    public BoundingBox getBoundingBox() {

        // With no indices the box is returned as constructed, never expanded.
        final BoundingBox b = new BoundingBox();

        for (Iterator<Integer> i = indices.iterator(); i.hasNext();) {

            // Needs the parent to be set as soon as there is at least one index, else this throws
            // NullPointerException.
            b.expandBoundingBox(parent.getGrid().positionOfIndex(i.next()));

        }

        return b;
    }

    /**
     * Get the points making up this cavity.
     * 
     * @return The points making up this cavity.
     */
    public List<Vector3> getPoints() {

        final List<Vector3> l = new ArrayList<Vector3>();

        for (Iterator<Integer> i = indices.iterator(); i.hasNext();) {
            // Points come out in the same order as the stored indices.
            l.add(parent.getGrid().positionOfIndex(i.next()));
        }

        return l;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeFrom(Project project) {

        // The pocket is removed before the event is emitted, so listeners already see the project
        // without it.
        project.getBindingPocketContainer().removeBindingPocket(this);
        project.emitProjectChanged(new ProjectChangedEvent(
                project, ProjectChangedEvent.ChangeType.PROJECT_ITEM_REMOVED, this));

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addTo(Project project) {

        // Asserts only run with -ea. Without them, a missing container fails with
        // NullPointerException on the next line.
        assert project.getBindingPocketContainer() != null
                : "BindingPocketContainer must be created before using this method.";

        // addBindingPocket also points this pocket's parent at the container.
        project.getBindingPocketContainer().addBindingPocket(this);
        project.emitProjectChanged(new ProjectChangedEvent(
                project, ProjectChangedEvent.ChangeType.PROJECT_ITEM_ADDED, this));

    }

    /**
     * Setting the containing binding pocket container.
     * 
     * @param bindingPocket
     *            The containing binding pocket container.
     */
    public void setParent(BindingPocketContainer bindingPocket) {

        this.parent = bindingPocket;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean warnBeforeIndirectDeletion() {
        return true;
    }

    /**
     * Gets the Binding Pocket information.
     * 
     * @return String The Cavity information (volume and center).
     */
    @Override
    public String toString() {
        return "Binding pocket [volume=" + this.volume + ", center=" + this.center + "]";
    }

    @Override
    public void restoreState(Object v) throws ObjectStreamException {

        // The parent link is not restored here; the owning container's restoreState sets it.
        final CavityValue c = (CavityValue)v;
        this.center = new Vector3(c.centerX, c.centerY, c.centerZ);
        this.volume = c.volume;
        this.surface = c.surface;
        this.name = c.name;
        this.enabled = c.enabled;
        this.setVisualizationID(c.visualizationID);

        final int[] in = c.indices;

        // A fresh list sized to the stored array, so later changes to the array do not reach this
        // pocket.
        this.indices = new ArrayList<Integer>(in.length);

        for (int i = 0; i < in.length; i++) {
            indices.add(in[i]);
        }

        // Base state is restored after this class's own fields.
        super.restoreState(c);

    }

    @Override
    public Object writeReplace() throws ObjectStreamException {

        final CavityValue c = new CavityValue();
        // Center must be non-null when the pocket is written.
        c.centerX = center.getX();
        c.centerY = center.getY();
        c.centerZ = center.getZ();
        c.volume = this.volume;
        c.surface = this.surface;
        c.name = this.name;
        c.enabled = this.enabled;
        c.visualizationID = this.getVisualizationID();

        final int[] in = new int[this.indices.size()];

        for (int i = 0; i < indices.size(); i++) {
            in[i] = indices.get(i).intValue();
        }

        c.indices = in;

        // The base class writes its own fields into the same value object before it is returned.
        super.writeReplace(c);

        return c;

    }

}

/*
 * A composite object that keeps an ordered list of child tables, each paired by position with a
 * name. Children enter only through the two add methods, which make this object their container
 * and fire a TableJoinedEvent. createObjectInner copies each child through createObject and feeds
 * the copies back through those same methods. Serialization swaps this object for a
 * JoinedTableValue carrying both lists, and restoreState puts them back before initializing
 * contained objects.
 */
package com.zalvevio.api.clc.datatypes;

import com.zalvevio.api.clc.datatypes.bioinformatics.epcr.PcrFragmentTable;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.table.JoinedTableValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

public class JoinedTable extends AbstractClcObject implements Replaceable {
    private static final long serialVersionUID = 1L;

    /**
     * children and names are parallel lists: names.get(i) labels children.get(i), and both add
     * methods append to both lists.
     */
    private List<ClcObject> children = new ArrayList<ClcObject>();
    private List<String> names = new ArrayList<String>();

    public String getTypeName() {
        return "Joined Table";
    }

    protected ClcObject createObjectInner() {
        JoinedTable clone = new JoinedTable();
        for (int i = 0; i < children.size(); i++) {
            ClcObject c = children.get(i);
            // GeneralClcTabular is checked first, so a child of both types is re-added through
            // addTableObject. Any other child type aborts the copy with a RuntimeException.
            if (c instanceof GeneralClcTabular)
                clone.addTableObject((GeneralClcTabular) c.createObject(), names.get(i));
            else if (c instanceof PcrFragmentTable)
                clone.addPcrFragmentTable((PcrFragmentTable) c.createObject(), names.get(i));
            else
                throw new RuntimeException("Could not create JoinTable with children of type " + c.getClass());
        }
        // Base fields are copied onto the clone only after all child copies are added.
        super.copyFields(clone);
        return clone;
    }

    public Icon getIcon() {
        try {
            // With no children, get(0) throws, and the icon falls back to the superclass icon.
            return children.get(0).getIcon();
        } catch (Exception e) {
            return super.getIcon();
        }
    }

    public String getClassKey() {
        return "JoinedTable";
    }

    public void addTableObject(GeneralClcTabular tabular, String name) {
        tabular.setContainerObject(this);
        children.add(tabular);
        names.add(name);

        fireEvent(new TableJoinedEvent(tabular, name));
    }

    public void addPcrFragmentTable(PcrFragmentTable tabular, String name) {
        tabular.setContainerObject(this);
        children.add(tabular);
        names.add(name);

        fireEvent(new TableJoinedEvent(tabular, name));
    }

    public List<String> getNames() {
        // Returns the live list, so changes made by the caller alter the names directly.
        return names;
    }

    public List<ClcObject> getChildren() {
        // Returns an unmodifiable snapshot, so children added later do not appear in it.
        return Collections.unmodifiableList(new ArrayList<ClcObject>(children));
    }

    public static class TableJoinedEvent implements ObjectEvent {
        ClcObject clcObject;
        String name;

        public TableJoinedEvent(ClcObject clcObject, String name) {
            this.clcObject = clcObject;
            this.name = name;
        }

        public ClcObject getClcObject() {
            return clcObject;
        }

        public String getName() {
            return name;
        }

        @Override
        public ClcObject getObject() {
            // Always returns null; the joined child is reached through getClcObject instead.
            return null;
        }

        public boolean join(ObjectEvent event) {
            // Always reports false, so this event is never combined with another.
            return false;
        }

    }

    public List<ClcObject> getContainedObjects() {
        return getChildren();
    }

    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        JoinedTableValue val = (JoinedTableValue) value;
        super.restoreStateClcObject(val);
        // The value's lists are taken over without copying. They must be in place before
        // initializeContainedObjects runs.
        this.children = val.children;
        this.names = val.names;
        super.initializeContainedObjects();
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        JoinedTableValue val = new JoinedTableValue();
        super.writeReplaceClcObject(val);
        val.names = names;
        // The value holds this object's live lists, not copies.
        val.children = children;
        return val;
    }

}

/*
 * Groups several tables under one object, keeping each child in children and its display name in
 * names at the same index. Each add method makes this object the child's container, appends to
 * both lists and fires a TableJoinedEvent. createObjectInner builds a copy by copying each child,
 * and serialization goes through a JoinedTableValue in writeReplace and restoreState.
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
     * Parallel to names, so the child at index i has its name at index i; both add methods append
     * to both lists to keep them aligned.
     */
    private List<ClcObject> children;
    private List<String> names;

    public JoinedTable() {
        children = new ArrayList<>();
        names = new ArrayList<>();
    }

    @Override
    public String getTypeName() {
        return "Joined Table";
    }

    /**
     * Copies each child through its own createObject and re-adds it under the same name, so the
     * copy becomes the copied children's container and fires one join event per child; a child
     * that is neither a general tabular nor a PCR fragment table makes it throw.
     */
    protected ClcObject createObjectInner() {
        JoinedTable result = new JoinedTable();
        for (int i = 0; i < children.size(); i++) {
            ClcObject object = children.get(i);
            if (object instanceof GeneralClcTabular) {
                result.addTableObject((GeneralClcTabular) object.createObject(), names.get(i));
            } else if (object instanceof PcrFragmentTable) {
                result.addPcrFragmentTable((PcrFragmentTable) object.createObject(), names.get(i));
            } else {
                throw new RuntimeException("Could not create JoinTable with children of type " + object.getClass());
            }
        }
        super.copyFields(result);
        return result;
    }

    @Override
    public Icon getIcon() {
        // With no children, get(0) throws and the superclass icon is used instead.
        try {
            return children.get(0).getIcon();
        } catch (Exception e) {
            return super.getIcon();
        }
    }

    @Override
    public String getClassKey() {
        return "JoinedTable";
    }

    public void addTableObject(GeneralClcTabular tabular, String name) {
        tabular.setContainerObject(this);
        children.add(tabular);
        names.add(name);
        fireEvent(new TableJoinedEvent(tabular, name));
    }

    public void addPcrFragmentTable(PcrFragmentTable table, String name) {
        table.setContainerObject(this);
        children.add(table);
        names.add(name);
        fireEvent(new TableJoinedEvent(table, name));
    }

    /**
     * Returns the live list, so changes made through it alter the names without touching children.
     */
    public List<String> getNames() {
        return names;
    }

    public List<ClcObject> getChildren() {
        // Returns a read-only snapshot, so later additions do not show up in a list already handed
        // out.
        return Collections.unmodifiableList(new ArrayList<>(children));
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
            return null;
        }

        public boolean join(ObjectEvent event) {
            return false;
        }
    }

    @Override
    public List<ClcObject> getContainedObjects() {
        return getChildren();
    }

    @Override
    public void restoreState(Object storedState) throws ObjectStreamException {
        // Adopts the stored lists directly and calls initializeContainedObjects only once children
        // and names are both in place.
        final JoinedTableValue value = (JoinedTableValue)storedState;
        super.restoreStateClcObject(value);
        children = value.children;
        names = value.names;
        super.initializeContainedObjects();
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        final JoinedTableValue value = new JoinedTableValue();
        super.writeReplaceClcObject(value);
        value.names = names;
        value.children = children;
        return value;
    }
}

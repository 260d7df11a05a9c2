/*
 * Groups child table objects with display names kept in two parallel lists, so names index i
 * labels children index i. Each add makes this table the child's container, appends both entries
 * and fires a TableJoinedEvent. Serialization goes through JoinedTableValue: writeReplace copies
 * both lists into it, and restoreState reads them back before the contained objects are
 * initialized.
 */
package com.zalvevio.api.clc.datatypes;

import com.zalvevio.api.clc.datatypes.bioinformatics.epcr.PcrFragmentTable;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.baseimplementation.Resolver;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.table.JoinedTableValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

public class JoinedTable extends AbstractClcObject implements Replaceable {
    private List<ClcObject> children;
    private List<String>  names;
    
    public static boolean toggled;
    
    public JoinedTable() {
        children = new ArrayList<ClcObject>();
        names = new ArrayList<String>();
    }
    @Override
    public Icon getIcon() {
        // Borrows the first child's icon; with no children, get(0) throws and the superclass icon
        // is used instead.
        try {
            return children.get(0).getIcon();
        } catch (Exception ex) {
            return super.getIcon();
        }     
    }
    public String getClassKey() {
        return classKey;
    }
    public void addTableObject(GeneralClcTabular po,String name) {
        // The flag is read before the child is added and the event fired, and the later check uses
        // this entry value.
        boolean t = toggled;
        po.setContainerObject(this);
        children.add(po);
        names.add(name);
        fireEvent(new TableJoinedEvent(po, name));
        // flips the shared flag while the resolver counter is set
        if (Resolver.toggleCount != 0) {
            toggled = !t;
        }
    }
    public void addPcrFragmentTable(PcrFragmentTable po,String name) {
        boolean t = toggled;
        po.setContainerObject(this);
        children.add(po);
        names.add(name);
        fireEvent(new TableJoinedEvent(po, name));
        // counts up the resolver counter while the shared flag is set
        if (t) {
            Resolver.toggleCount++;
        }
        
    }
    /**
     * Returns the live list, so changes made by a caller alter this table's names.
     */
    public List<String> getNames(){
        return names;
    }
    public List<ClcObject> getChildren(){
        // Copies before wrapping, so later adds don't show up in a returned list and callers
        // cannot modify children.
        return Collections.unmodifiableList(new ArrayList<ClcObject>(children));
    }
    public static class TableJoinedEvent implements ObjectEvent{
        ClcObject o;
        String name;
        
        public TableJoinedEvent(ClcObject o,String name){
            this.o = o;
            this.name = name;
        }
        public ClcObject getClcObject() {
            return o;
        }

        public String getName() {
            return name;
        }

        /**
         * Always null; the joined child is exposed through getClcObject instead.
         */
        public ClcObject getObject() {
            return null;
        }

        /**
         * Always false, so these events are never merged with others.
         */
        public boolean join(ObjectEvent anotherObjectEvent) {
            return false;
        }
        
    }

    @Override
    public List<ClcObject> getContainedObjects() {
        return getChildren();
    }

    private static final long serialVersionUID = 1L;

    private static final String classKey;

    static {
        classKey = "".intern();
    }

    /**
     * Both lists are replaced by the value's own lists before initializeContainedObjects is
     * called.
     */
    public void restoreState(Object res) throws ObjectStreamException {
        JoinedTableValue r = (JoinedTableValue) res;
        super.restoreStateClcObject(r);
        this.children = r.children;
        this.names = r.names;
        super.initializeContainedObjects();
    }

    /**
     * The value shares this table's lists rather than copies of them.
     */
    public Object writeReplace() throws ObjectStreamException {
        JoinedTableValue r = new JoinedTableValue();
        super.writeReplaceClcObject(r);
        r.names = this.names;
        r.children = this.children;
        return r;
    }
}

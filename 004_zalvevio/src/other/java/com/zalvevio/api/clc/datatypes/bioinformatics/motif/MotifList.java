/*
 * Holds a table of motifs as four parallel string lists (name, motif, description, type), where
 * position i across the lists is one row. add, edit and remove each change all four lists at the
 * same index, post an undoable edit that can replay or reverse the change through those same
 * methods, set the dirty flag and notify registered listeners. For serialization the list
 * references are handed to and taken back from a MotifListValue. The nested table model reads the
 * live lists on every call, so it shows the current rows without copying them.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.motif;

import com.zalvevio.api.base.persistence.ClcObjectReplaceable;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.Tabular;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.CannotRedoException;

public class MotifList extends AbstractClcObject implements
	ClcObjectReplaceable, Tabular {

    /**
     * Must stay the same length as motifs, descriptions and types, because every row operation and
     * the table model index all four lists with the same row number.
     */
    private List<String> names;

    private List<String> motifs;

    private List<String> descriptions;

    private List<String> types;

    /**
     * Only fireDataChanged reads these listeners; listeners are not included in the serialized
     * state.
     */
    private List<DataChangeListener> listeners = new ArrayList<DataChangeListener>();

    /**
     * The four lists stay null here until a setter or restoreState supplies them; add, edit,
     * remove and the table model all need them set first.
     */
    public MotifList() {
    }

    /**
     * The given list references are stored as they are, so later changes the caller makes to those
     * lists show up in this object.
     */
    public MotifList(List<String> names, List<String> motifs,
	    List<String> descriptions, List<String> types) {
	this.names = names;
	this.motifs = motifs;
	this.descriptions = descriptions;
	this.types = types;
    }

    public void addDataChangeListener(DataChangeListener listener) {
	listeners.add(listener);
    }

    public void removeDataChangeListener(DataChangeListener listener) {
	listeners.remove(listener);
    }

    private void fireDataChanged() {
	for (DataChangeListener listener : listeners)
	    listener.dataChanged();
    }

    /**
     * Inserts at index and shifts later rows down, so index may range from 0 to the current size.
     * Then it posts the undo, marks the object dirty and notifies listeners, which is the same
     * order edit and remove use.
     */
    public void add(int index, String name, String motif, String description,
	    String type) {
	names.add(index, name);
	motifs.add(index, motif);
	descriptions.add(index, description);
	types.add(index, type);
	postEdit(new AddUndo(index, name, motif, description, type));
	setDirty(true);
	fireDataChanged();
    }

    /**
     * The old values are read before anything is overwritten so EditUndo can restore them; an
     * out-of-range index fails on the first get, before any list has changed.
     */
    public void edit(int index, String name, String motif, String description,
	    String type) {

	String oldName = names.get(index);
	String oldMotif = motifs.get(index);
	String oldDescription = descriptions.get(index);
	String oldType = types.get(index);

	names.set(index, name);
	motifs.set(index, motif);
	descriptions.set(index, description);
	types.set(index, type);
	postEdit(new EditUndo(index, oldName, oldMotif, oldDescription,
		oldType, name, motif, description, type));
	setDirty(true);
	fireDataChanged();
    }

    /**
     * The row's values are captured before removal so RemoveUndo can reinsert the same row at the
     * same index.
     */
    public void remove(int index) {
	String name = names.get(index);
	String motif = motifs.get(index);
	String description = descriptions.get(index);
	String type = types.get(index);
	names.remove(index);
	motifs.remove(index);
	descriptions.remove(index);
	types.remove(index);
	postEdit(new RemoveUndo(index, name, motif, description, type));
	setDirty(true);
	fireDataChanged();
    }

    /**
     * Returns the live list, so changes made through it bypass the undo edits, the dirty flag and
     * the listeners.
     */
    public List<String> getDescriptions() {
	return descriptions;
    }

    public void setDescriptions(List<String> descriptions) {
	this.descriptions = descriptions;
    }

    public List<String> getNames() {
	return names;
    }

    public void setNames(List<String> names) {
	this.names = names;
    }

    public List<String> getMotifs() {
	return motifs;
    }

    public void setMotifs(List<String> motifs) {
	this.motifs = motifs;
    }

    public List<String> getTypes() {
	return types;
    }

    public void setTypes(List<String> types) {
	this.types = types;
    }

    public String getClassKey() {
	return "MotifList";
    }

    /**
     * Builds one Motif per row, bounded by the size of motifs, and turns each stored type name
     * into a MotifType. fromMotifObjects does the reverse by storing getType().getName().
     */
    @SuppressWarnings("unchecked")
    public List<Motif> getMotifObjects() {
	List motifObjects = new ArrayList();
	for (int i = 0; i < motifs.size(); i++) {
	    motifObjects.add(new Motif(names.get(i), motifs.get(i), descriptions
		    .get(i), MotifType.getType(types.get(i))));
	}
	return motifObjects;
    }

    @SuppressWarnings("unchecked")
    public static MotifList fromMotifObjects(List<Motif> motifObjects) {
	List names = new ArrayList();
	List motifs = new ArrayList();
	List descriptions = new ArrayList();
	List types = new ArrayList();

	for (Motif motif : motifObjects) {
	    names.add(motif.getName());
	    motifs.add(motif.getMotif());
	    descriptions.add(motif.getDescription());
	    types.add(motif.getType().getName());
	}

	return new MotifList(names, motifs, descriptions, types);
    }

    /**
     * Undo removes the row at the stored index and redo adds it again, so both depend on the list
     * being in the state it had right after the original add.
     */
    private final class AddUndo extends ClcUndoableEdit {

	private static final long serialVersionUID = -6880532423779992867L;
	private int index;
	private String name;
	private String motif;
	private String description;
	private String type;

	public AddUndo(int index, String name, String motif, String description,
		String type) {
	    super(MotifList.this);
	    this.name = name;
	    this.index = index;
	    this.motif = motif;
	    this.description = description;
	    this.type = type;
	}

	@Override
	protected void performRedo() throws CannotRedoException {
	    MotifList.this.add(index, name, motif, description, type);
	}

	@Override
	protected void performUndo() throws CannotRedoException {
	    MotifList.this.remove(index);
	}
    }

    /**
     * Mirror of AddUndo: undo reinserts the captured row at its old index and redo removes it
     * again.
     */
    private final class RemoveUndo extends ClcUndoableEdit {
	private static final long serialVersionUID = -3713015691078227253L;
	private int index;
	private String name;
	private String motif;
	private String description;
	private String type;

	public RemoveUndo(int index, String name, String motif,
		String description, String type) {
	    super(MotifList.this);
	    this.name = name;
	    this.index = index;
	    this.motif = motif;
	    this.description = description;
	    this.type = type;
	}

	@Override
	protected void performRedo() throws CannotRedoException {
	    MotifList.this.remove(index);
	}

	@Override
	protected void performUndo() throws CannotRedoException {
	    MotifList.this.add(index, name, motif, description, type);
	}
    }

    /**
     * Keeps the values from before the edit (unsuffixed fields) and the values after it (New
     * fields); undo writes the former back through edit and redo writes the latter.
     */
    private final class EditUndo extends ClcUndoableEdit {

	private static final long serialVersionUID = 4659928629398043004L;
	private int index;
	private String name;
	private String motif;
	private String description;
	private String type;
	private String nameNew;
	private String motifNew;
	private String descriptionNew;
	private String typeNew;

	public EditUndo(int index, String name, String motif,
		String description, String type, String nameNew,
		String motifNew, String descriptionNew, String typeNew) {
	    super(MotifList.this);
	    this.index = index;
	    this.name = name;
	    this.motif = motif;
	    this.description = description;
	    this.type = type;
	    this.nameNew = nameNew;
	    this.motifNew = motifNew;
	    this.descriptionNew = descriptionNew;
	    this.typeNew = typeNew;
	}

	@Override
	protected void performRedo() throws CannotRedoException {
	    MotifList.this.edit(index, nameNew, motifNew, descriptionNew,
		    typeNew);
	}

	@Override
	protected void performUndo() throws CannotRedoException {
	    MotifList.this.edit(index, name, motif, description, type);
	}
    }

    public interface DataChangeListener {
	void dataChanged();
    }

    ///// SERIALIZATION /////
    public Object writeReplace() throws ObjectStreamException {
	// Only the four list references go into the value object; writeReplaceClcObject then adds the
	// base-class state.
	MotifListValue value = new MotifListValue();
	value.names = names;
	value.descriptions = descriptions;
	value.motifs = motifs;
	value.types = types;

	super.writeReplaceClcObject(value);
	return value;
    }

    public void restoreState(Object state) throws ObjectStreamException {
	// Restores the base-class state first, then takes back the lists stored by writeReplace.
	MotifListValue value = (MotifListValue) state;
	super.restoreStateClcObject(value);
	names = value.names;
	types = value.types;
	descriptions = value.descriptions;
	motifs = value.motifs;
    }

    ///// TABULAR /////

    @Override
    public ClcTableModel getTableModel() {
	// Each call wraps this same list, so the returned model shows later edits.
	return new MotifListTableModel(this);
    }

    @Override
    public String getTypeName() {
	return "Motif List";
    }

    private final static class MotifListTableModel implements ClcTableModel {

	private MotifList motifList;

	public MotifListTableModel(MotifList motifList) {
	    this.motifList = motifList;
	}

	/**
	 * Column order matches the switch in getValueAt: 0 is name, 1 motif, 2 description, 3 type.
	 */
	private static String[] columnNames = new String[] { "Name", "Motif",
		"Description", "Type" };

	public int getColumnCount() {
	    return columnNames.length;
	}

	public int getRowCount() {
	    // The row count comes from names alone and assumes the other three lists have the same
	    // length.
	    return motifList.getNames().size();
	}

	public String getColumnName(int column) {
	    return columnNames[column];
	}

	public Object getValueAt(int row, int column) {
	    switch (column) {
		case 0:
		    return motifList.getNames().get(row);
		case 1:
		    return motifList.getMotifs().get(row);
		case 2:
		    return motifList.getDescriptions().get(row);
		case 3:
		    return motifList.getTypes().get(row);
	    }
	    // Any column outside 0 to 3 gives null.
	    return null;
	}

	public String getHeaderText() {
	    return null;
	}
    }
}

package com.zalvevio.api.clc.datatypes.bioinformatics.motif;

import com.zalvevio.api.base.persistence.ClcObjectReplaceable;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.Tabular;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.undo.CannotRedoException;

/**
 * An ordered list of motifs, consisting of a name, a motif sequence, a description and a type.
 * 
 */
public class MotifList extends AbstractClcObject implements ClcObjectReplaceable, Tabular {

	/**
	 * The four lists are parallel: index i in each belongs to the same motif. Every add, edit and
	 * remove changes all four at the same index.
	 */
	private List<String> names;
	private List<String> motifs;
	private List<String> descriptions;
	private List<String> types;
	private List<DataChangeListener> listeners = new ArrayList<DataChangeListener>();

	/**
	 * Construct an empty motif list
	 */
	public MotifList() {

	}

	/**
	 * Construct a motif list
	 * 
	 * @param names the names of the motifs
	 * @param motifs the sequences of the motifs
	 * @param descriptions the descriptions of the motifs
	 * @param types the types of the motifs
	 */
	public MotifList(List<String> names, List<String> motifs, List<String> descriptions, List<String> types) {
		// The lists are stored as given, not copied, so later changes by the caller show up here.
		// add and remove need them to accept insertion and removal.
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
		// Listeners are called in the order they were added. Adding or removing a listener from
		// inside dataChanged changes the list during iteration and makes the iterator throw.
		Iterator<DataChangeListener> iter = listeners.iterator();
		while (iter.hasNext()) {
			DataChangeListener l = iter.next();
			l.dataChanged();
		}
	}

	/**
	 * index may range from 0 to size. Entries at and after it move one place down.
	 */
	public void add(int index, String name, String motif, String description, String type) {
		names.add(index, name);
		motifs.add(index, motif);
		descriptions.add(index, description);
		types.add(index, type);

		// The undo entry records the index, so undoing removes exactly the inserted entry as long
		// as later edits were undone first.
		postEdit(new AddUndo(index, name, motif, description, type));

		setDirty(true);
		fireDataChanged();
	}

	public void edit(int index, String name, String motif, String description, String type) {
		// Old values are read before anything is overwritten so undo can restore them. An
		// out-of-range index throws here, before any list changes.
		String oldName = names.get(index);
		String oldMotif = motifs.get(index);
		String oldDescription = descriptions.get(index);
		String oldType = types.get(index);

		names.set(index, name);
		motifs.set(index, motif);
		descriptions.set(index, description);
		types.set(index, type);

		postEdit(new EditUndo(index, oldName, oldMotif, oldDescription, oldType, name, motif, description, type));
		setDirty(true);
		fireDataChanged();
	}

	public void remove(int index) {

		// The removed values are read first so undo can reinsert them at the same index. A bad
		// index throws before any list changes.
		String oldName = names.get(index);
		String oldMotif = motifs.get(index);
		String oldDescription = descriptions.get(index);
		String oldType = types.get(index);

		names.remove(index);
		motifs.remove(index);
		descriptions.remove(index);
		types.remove(index);

		postEdit(new RemoveUndo(index, oldName, oldMotif, oldDescription, oldType));

		setDirty(true);
		fireDataChanged();
	}

	/**
	 * Get the descriptions of the motifs
	 * 
	 * @return the descriptions
	 */
	public List<String> getDescriptions() {
		return descriptions;
	}

	/**
	 * Set the descriptions of the motifs
	 * 
	 * @param descriptions the descriptions
	 */
	public void setDescriptions(List<String> descriptions) {
		this.descriptions = descriptions;
	}

	/**
	 * Get the names of the motifs
	 * 
	 * @return the names
	 */
	public List<String> getNames() {
		return names;
	}

	/**
	 * Set the names of the motifs
	 * 
	 * @param names the names
	 */
	public void setNames(List<String> names) {
		this.names = names;
	}

	/**
	 * Get the sequences of the motifs
	 * 
	 * @return the sequences
	 */
	public List<String> getMotifs() {
		return motifs;
	}

	/**
	 * Set the sequences of the motifs
	 * 
	 * @param motifs the sequences
	 */
	public void setMotifs(List<String> motifs) {
		this.motifs = motifs;
	}

	/**
	 * Get the types of the motifs
	 * 
	 * @return the types
	 */
	public List<String> getTypes() {
		return types;
	}

	/**
	 * Set the types of the motifs
	 * 
	 * @param types the types
	 */
	public void setTypes(List<String> types) {
		this.types = types;
	}

	@Override
	public String getClassKey() {
		return "MotifList";
	}

	/**
	 * Get the content as a list of motif objects
	 * 
	 * @return a list of motif objects
	 */
	public List<Motif> getMotifObjects() {
		List<Motif> result = new ArrayList<Motif>();
		for (int i = 0; i < motifs.size(); i++) {
			// The count comes from the motifs list, and the other three lists must be at least as
			// long. Stored type names are mapped back through MotifType.getType.
			result.add(new Motif(names.get(i), motifs.get(i), descriptions.get(i), MotifType.getType(types.get(i))));
		}
		return result;
	}

	public static MotifList fromMotifObjects(final List<Motif> motifObjects) {
		List<String> names = new ArrayList<String>();
		List<String> motifs = new ArrayList<String>();
		List<String> descriptions = new ArrayList<String>();
		List<String> types = new ArrayList<String>();

		for (Motif currentMotif : motifObjects) {
			names.add(currentMotif.getName());
			motifs.add(currentMotif.getMotif());
			descriptions.add(currentMotif.getDescription());
			// Types are stored by name. A round trip through getMotifObjects depends on
			// MotifType.getType accepting what getName returns.
			types.add(currentMotif.getType().getName());

		}
		return new MotifList(names, motifs, descriptions, types);
	}

	/**
	 * A listener that gets notified whenever the data in the motif list changes.
	 * <p>
	 * This interface is intended for in-program communication, to get notified whenever the internal data of a motif
	 * list has changed.
	 * 
	 * 
	 */
	public interface DataChangeListener {
		/**
		 * Called after every add, edit and remove, including those run by undo and redo. It is not
		 * called by the setters or by restoreState.
		 */
		public void dataChanged();
	}

	private final class AddUndo extends ClcUndoableEdit {

		private static final long serialVersionUID = -6880532423779992867L;

		private int index;
		private String name;
		private String motif;
		private String description;
		private String type;

		public AddUndo(int index, String name, String motif, String description, String type) {
			super(MotifList.this);
			this.name = name;
			this.index = index;
			this.motif = motif;
			this.description = description;
			this.type = type;
		}

		/**
		 * Redo inserts again at the stored index and undo removes that index. Both rely on the
		 * undo order keeping the index pointing at the same entry.
		 */
		protected void performRedo() throws CannotRedoException {
			MotifList.this.add(index, name, motif, description, type);
		}

		protected void performUndo() throws CannotRedoException {
			MotifList.this.remove(index);
		}

	}

	private final class RemoveUndo extends ClcUndoableEdit {

		private static final long serialVersionUID = -3713015691078227253L;

		private int index;
		private String name;
		private String motif;
		private String description;
		private String type;

		public RemoveUndo(int index, String name, String motif, String description, String type) {
			super(MotifList.this);
			this.name = name;
			this.index = index;
			this.motif = motif;
			this.description = description;
			this.type = type;
		}

		/**
		 * Redo removes the entry at the stored index again, and undo reinserts the saved values
		 * there.
		 */
		protected void performRedo() throws CannotRedoException {
			MotifList.this.remove(index);
		}

		protected void performUndo() throws CannotRedoException {
			MotifList.this.add(index, name, motif, description, type);
		}

	}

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

		public EditUndo(int index, String name, String motif, String description, String type, String nameNew,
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

		/**
		 * Redo applies the new values and undo writes back the old ones at the same index.
		 */
		protected void performRedo() throws CannotRedoException {
			MotifList.this.edit(index, nameNew, motifNew, descriptionNew, typeNew);
		}

		protected void performUndo() throws CannotRedoException {
			MotifList.this.edit(index, name, motif, description, type);

		}

	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		// Serialization writes a MotifListValue holding the four lists plus the base object's
		// state. Listeners are not part of the stored value.
		MotifListValue mv = new MotifListValue();
		mv.names = names;
		mv.descriptions = descriptions;
		mv.motifs = motifs;
		mv.types = types;
		super.writeReplaceClcObject(mv);
		return mv;
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		// The value must be a MotifListValue, or the cast throws ClassCastException.
		MotifListValue mv = (MotifListValue)value;
		super.restoreStateClcObject(mv);
		this.names = mv.names;
		this.types = mv.types;
		this.descriptions = mv.descriptions;
		this.motifs = mv.motifs;
	}

	@Override
	public ClcTableModel getTableModel() {
		return new MotifListTableModel(this);
	}

	@Override
	public String getTypeName() {
		return "Motif List";
	}

	/**
	 * Reads through the getters on every call, so the table follows the current lists even after a
	 * setter replaces one.
	 */
	private static final class MotifListTableModel implements ClcTableModel {

		private MotifList motifList;
		private static String[] columnNames = new String[] { "Name", "Motif", "Description", "Type" };

		public MotifListTableModel(MotifList motifList) {
			this.motifList = motifList;
		}

		public int getColumnCount() {
			return columnNames.length;
		}

		public int getRowCount() {
			return motifList.getNames().size();
		}

		public String getColumnName(int column) {
			return columnNames[column];
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			switch (columnIndex) {
			case 0:
				return motifList.getNames().get(rowIndex);
			case 1:
				return motifList.getMotifs().get(rowIndex);
			case 2:
				return motifList.getDescriptions().get(rowIndex);
			case 3:
				return motifList.getTypes().get(rowIndex);
			default:
				return null;
			}
		}

		public String getHeaderText() {
			return null;
		}

	}
}

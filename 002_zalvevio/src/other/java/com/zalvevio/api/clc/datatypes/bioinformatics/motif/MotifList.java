/*
 * Persistent list of motifs, stored as four parallel string lists kept in step by index: names,
 * patterns, descriptions and type names. add, edit and removeAt change all four lists together,
 * post an undoable edit, mark the object dirty and only then notify listeners. The undo and redo
 * classes replay those same methods. The class also converts to and from Motif objects, serializes
 * through MotifListValue, and exposes a four-column table view.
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

public class MotifList extends AbstractClcObject implements ClcObjectReplaceable,Tabular
{
	/**
	 * Invariant: the four lists have the same length, and index i in each refers to the same
	 * motif. The no-argument constructor leaves them null until the setters or restoreState fill
	 * them.
	 */
	private List<String> names;
	private List<String> motifs;
	private List<String> descriptions;
	private List<String> types;
	
	
	private List<DataChangeListener> listeners = new ArrayList<DataChangeListener>();
	
	public interface DataChangeListener
	{
		void dataChanged();
	}

	/**
	 * All four lists stay null here, so add, edit and the table model cannot be used until lists
	 * are set.
	 */
	public MotifList()
	{
	}
	
	
	/**
	 * The given lists are stored without copying. They must be mutable for add, edit and removeAt,
	 * and later changes by the caller show up in this object.
	 */
	public MotifList(final List<String> names, final List<String> motifs, final List<String> descriptions, final List<String> types)
	{
		this.names = names;
		this.motifs = motifs;
		this.descriptions =descriptions;
		this.types = types;
	}
	
	/**
	 * Add a listener of changes in the data
	 * @param e
	 */
	public void addDataChangeListener(final DataChangeListener e)
	{
		listeners.add(e);
	} 

	/**
	 * Remove a listener of changes in the data
	 * @param e
	 */
	public void removeDataChangeListener(final DataChangeListener e)
	{
		listeners.remove(e);
	}
	
	/**
	 * Notify listeners of a data change. The method ensure event is only fired AFTER the data actually has been changed.
	 */
	private void fireDataChanged()
	{
        // Iterates the live ArrayList, so a listener must not add or remove listeners from inside
        // dataChanged.
        for (DataChangeListener listener : listeners)
        {
            listener.dataChanged();
        }
	}
	
	
	/**
	 * Add a motif into the list. Use this method would make sure
	 * the listeners and undo/redo functions work properly.
	 * 
	 * @param name
	 * @param motif
	 * @param description
	 * @param type
	 */
	public void add(final int index, final String name, final String motif, final String description, final String type)
	{
        // The index may range from 0 to size; inserting at the same index in each list keeps the
        // four lists aligned.
        this.names.add(index, name);
        this.motifs.add(index, motif);
        this.descriptions.add(index, description);
        this.types.add(index, type);
		// The undo entry is posted after the data changes and before listeners run, so listeners
		// see both the new data and the new edit.
		postEdit(new AddUndo(index, name, motif, description, type));
        setDirty(true);
		fireDataChanged();
	}
	
	/**
	 * Edit a motif in the list. Use this method would make sure
	 * the listeners and undo/redo functions work properly.
	 * @param index
	 * @param name
	 * @param motif
	 * @param description
	 * @param type
	 */
	public void edit(final int index, final String name, final String motif, final String description, final String type)
	{
		// Old values are read before being overwritten so that EditUndo can restore them. The
		// index must be between 0 and size−1.
		final String nameOld = names.get(index);
		final String motifOld= motifs.get(index);
		final String descriptionOld = descriptions.get(index);
		final String typeOld = types.get(index);
		
		names.set(index,name);
		motifs.set(index,motif);
		descriptions.set(index,description);
        types.set(index, type);
		
		postEdit(new EditUndo(index, nameOld, motifOld, descriptionOld, typeOld, name, motif, description, type));

        setDirty(true);
		fireDataChanged();
	}
	
	/**
	 * Remove a motif from the list. Use this method would make sure
	 * the listeners and undo/redo functions work properly.
	 * 
	 * @param index
	 */
	public void removeAt(final int index)
	{
		// The removed values are saved first so that RemoveUndo can reinsert them at the same
		// index.
		final String name = names.get(index);
		final String motif= motifs.get(index);
		final String description = descriptions.get(index);
		final String type = types.get(index);
        
		names.remove(index);
		motifs.remove(index);
		descriptions.remove(index);
        types.remove(index);
		
		postEdit(new RemoveUndo(index, name, motif, description, type));

        setDirty(true);
		fireDataChanged();
		
	}

	
	@SuppressWarnings("unused")
    private final class AddUndo extends ClcUndoableEdit
	{

		private static final long serialVersionUID = -6880532423779992867L;
        
		private int index;
		private String  name;
		private String motif;
		private String description;
		private String type;

		
		public AddUndo(final int index, final String name,final String motif, final String description, final String type)
		{
			super(MotifList.this);
			this.name = name;
			this.index = index;
			this.motif =motif;
			this.description = description;
			this.type = type;
		}

		/**
		 * Redo reinserts at the stored index; undo removes whatever sits at that index, which
		 * assumes the list has the same layout as just after the add.
		 */
		protected void performRedo() throws CannotRedoException
		{
			MotifList.this.add(index, name, motif, description, type);
		}

		protected void performUndo() throws CannotRedoException
		{
			MotifList.this.removeAt(index);
		}
	}
	
	@SuppressWarnings("unused")
    private final class EditUndo extends ClcUndoableEdit
	{
		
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
		
		public EditUndo(final int index, final String name, final String motif, final String description, final String type, final String nameNew, final String motifNew, final String descriptionNew, final String typeNew)
		{
			super(MotifList.this);
			
			this.index = index;
			this.name = name;
			this.motif =motif;
			this.description = description;
			this.type = type;
			
			this.nameNew = nameNew;
			this.motifNew = motifNew;
			this.descriptionNew = descriptionNew;
			this.typeNew = typeNew;
		}
		
		/**
		 * Redo re-applies the new values and undo writes back the old ones, both through edit at
		 * the same index.
		 */
		protected void performRedo() throws CannotRedoException
		{
			MotifList.this.edit(index, nameNew, motifNew, descriptionNew, typeNew);
		}
		
		protected void performUndo() throws CannotRedoException
		{
			MotifList.this.edit(index, name, motif, description, type);
		}

	} 
	
	
	@SuppressWarnings("unused")
    private final class RemoveUndo extends ClcUndoableEdit
	{
		
		private static final long serialVersionUID = -3713015691078227253L;
		private int index;
		private String  name;
		private String motif;
		private String description;
		private String type;
		
		public RemoveUndo(final int index, final String name,final String motif, final String description, final String type)
		{
			super(MotifList.this);
			this.name = name;
			this.index = index;
			this.motif =motif;
			this.description = description;
			this.type = type;
		}

		/**
		 * Redo removes at the stored index again; undo reinserts the saved values at that index
		 * through add.
		 */
		protected void performRedo() throws CannotRedoException
		{
			MotifList.this.removeAt(index);
		}
		
		protected void performUndo() throws CannotRedoException
		{
			MotifList.this.add(index, name, motif, description, type);
		}

	}
	
	
	/**
	 * Get the list of descriptions
	 * @return
	 */
	public List<String> getDescriptions()
	{
		return descriptions;
	}

	/**
	 * Set the list of descriptions
	 * @param descriptions
	 */
	public void setDescriptions(final List<String> descriptions)
	{
		// Each setter replaces the list reference without posting an edit, marking the object
		// dirty or notifying listeners. The caller must keep the four lengths equal.
		this.descriptions = descriptions;
	}

	/**
	 * Get the list of names
	 * @return
	 */
	public List<String> getNames()
	{
		return names;
	}

	/**
	 * Set the list of names
	 * @param names
	 */
	public void setNames(final List<String> names)
	{
		this.names = names;
	}
	
	/**
	 * Get the list of motifs
	 * @return
	 */
	public List<String> getMotifs()
	{
		return motifs;
	}

	/**
	 * Set the list of motifs
	 * @param motifs
	 */
	public void setMotifs(final List<String> motifs)
	{
		this.motifs = motifs;
	}
	
	/**
	 * Get the list of types
	 * @return
	 */
	public List<String> getTypes()
	{
		return types;
	}
	
	/**
	 * Set the list of types
	 * @param types
	 */
	public void setTypes(final List<String> types)
	{
		this.types = types;
	}
	
	@Override
	public String getClassKey()
	{
		return "MotifList";
	}
	
	/**
	 * The loop count comes from the patterns list, so the other three lists must be at least as
	 * long. Type strings go through MotifType.getType, which accepts either a type's name or its
	 * title; an unknown string gives a Motif with a null type.
	 */
	public List<Motif> getMotifObjects()
	{
	    final List<Motif> res = new ArrayList<Motif>();
	    final int n = motifs.size();
	    for (int i = 0; i < n; i++)
	    {
	        final Motif curMotif = new Motif(names.get(i), motifs.get(i), descriptions.get(i), MotifType.getType(types.get(i)));
	        res.add(curMotif);
	    }
	    return res;
	}
	
	/**
	 * Stores each type by its short name ("Simple", "Java" or "Prosite"). A Motif whose type is
	 * null throws NullPointerException at getType().getName().
	 */
	public static MotifList fromMotifObjects(List<Motif> motifs)
	{
		List<String> nameList = new ArrayList<String>();
		List<String> motifList = new ArrayList<String>();
		List<String> descList = new ArrayList<String>();
		List<String> typeList = new ArrayList<String>();
		
		for (Motif m : motifs)
		{
			nameList.add(m.getName());
			motifList.add(m.getMotif());
			descList.add(m.getDescription());
			typeList.add(m.getType().getName());
		}
		
		return new MotifList(nameList, motifList, descList, typeList);
	}
	
	/**
	 * Serialization writes a MotifListValue in place of this object. It carries the same four list
	 * references plus the base-class state added by writeReplaceClcObject.
	 */
	public Object writeReplace() throws ObjectStreamException
	{
		MotifListValue values = new MotifListValue();
		values.names = this.names;
		values.descriptions = this.descriptions;
		values.motifs = this.motifs;
		values.types = this.types;
		super.writeReplaceClcObject(values);
		
		return values;
		
	}
	
	/**
	 * Reverses writeReplace: restores the base-class state, then the four lists. The value must be
	 * a MotifListValue, or the cast throws ClassCastException.
	 */
	public void restoreState(Object value) throws ObjectStreamException 
	{
        MotifListValue motifListValue = (MotifListValue) value;
        super.restoreStateClcObject(motifListValue);
        this.names = motifListValue.names;
        this.types = motifListValue.types;
        this.descriptions = motifListValue.descriptions;
        this.motifs = motifListValue.motifs;        
	}
    
    /**
     * Reads the lists through the getters on every call, so it always shows the current data. The
     * row count comes from the names list.
     */
    private final static class MotifListTableModel implements ClcTableModel
    {
        private MotifList motifList;
        private static String[] columnNames = {"Name", "Motif", "Description", "Type"};
        
        public MotifListTableModel(MotifList motifList)
        {
            this.motifList = motifList;
        }
        
        /**
         * @see com.zalvevio.api.free.datatypes.ClcTableModel#getColumnCount()
         */
        public int getColumnCount()
        {
            return columnNames.length;
        }
        /**
         * @see com.zalvevio.api.free.datatypes.ClcTableModel#getRowCount()
         */
        public int getRowCount()
        {
            return motifList.getNames().size();
        }
        /**
         * @see com.zalvevio.api.free.datatypes.ClcTableModel#getColumnName(int)
         */
        public String getColumnName(int columnIndex)
        {
            return columnNames[columnIndex];
        }
        /**
         * @see com.zalvevio.api.free.datatypes.ClcTableModel#getValueAt(int, int)
         */
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            switch (columnIndex)
            {
                case 0:
                    return motifList.getNames().get(rowIndex);
                case 1:
                    return motifList.getMotifs().get(rowIndex);
                case 2:
                    return motifList.getDescriptions().get(rowIndex);
                case 3:
                    return motifList.getTypes().get(rowIndex);
                default:
                    // Columns outside 0–3 yield null, as does the header text.
                    return null;
            }
        }

        public String getHeaderText()
        {
            return null;
        }
    }
    
    @Override
    public ClcTableModel getTableModel()
    {
        // A new view is created on every call; each one reads the same live lists.
        return new MotifListTableModel(this);
    }
}

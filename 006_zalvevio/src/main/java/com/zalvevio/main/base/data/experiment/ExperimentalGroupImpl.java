/*
 * Models an experimental group: a fixed, non-empty list of samples, an optional map from pair
 * names to samples, and two lazily loaded column maps, one keyed by group column enums and one
 * keyed by custom column enums. Column reads and writes go through checkOut/checkIn on the two
 * lazy references. Each replace call checks the column's length against the group's row count and
 * stores an attached clone of it. It then keeps the cached enum lists in step, posts an undoable
 * swap edit, fires a columns-changed event and marks the group dirty. Serialization goes through
 * value objects that hold the samples, the pair map and the ids of the two references, and the
 * group-column map writes its keys as integer indexes.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceMap;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.main.base.data.experiment.Column;
import com.zalvevio.api.main.base.data.experiment.CustomColumnEnum;
import com.zalvevio.api.main.base.data.experiment.Experiment;
import com.zalvevio.api.main.base.data.experiment.ExperimentalFactor;
import com.zalvevio.api.main.base.data.experiment.ExperimentalGroup;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.GroupColumnEnum;
import com.zalvevio.api.main.base.data.experiment.event.ExperimentalColumnsChangedEvent;
import com.zalvevio.data.Replaceable;
import com.zalvevio.plugins.microarray.object.value.ExperimentalGroupColumnsMapValue;
import com.zalvevio.plugins.microarray.object.value.ExperimentalGroupImplValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;

final class ExperimentalGroupImpl extends AbstractClcObject implements ExperimentalGroup, LazyReferenceUser, Replaceable
{
	/**
	 * Read-only after construction or restore; when a pair map is given, its order follows the
	 * sorted pair names rather than the order of the samples argument.
	 */
	private List<ExperimentalSample> samples;
	/**
	 * Empty when no pairs were given; otherwise built at construction as a read-only copy ordered
	 * by pair name.
	 */
	private Map<String, ExperimentalSample> pairToSampleMap;
	private LazyReference<Map<GroupColumnEnum<?>, Column<?>>> groupColumnsReference;
	private LazyReference<Map<CustomColumnEnum<?>, Column<?>>> customColumnsReference;
	/**
	 * The four transient fields are caches that stay null until the first enum-list request. The
	 * private lists are changed in place by the replace methods, and the public fields are
	 * read-only views over those same lists.
	 */
	private transient List<GroupColumnEnum<?>> groupEnumList;
	private transient List<GroupColumnEnum<?>> groupEnumListPublic;
	private transient List<CustomColumnEnum<?>> customEnumList;
	private transient List<CustomColumnEnum<?>> customEnumListPublic;

	
	public ExperimentalGroupImpl(List<ExperimentalSample> samples){
		// An empty pair map makes the main constructor keep the samples in the given order.
		this(samples, Collections.<String, ExperimentalSample>emptyMap());
	}
	
	public ExperimentalGroupImpl(Collection<ExperimentalSample> samples, Map<String, ExperimentalSample> pairToSampleMap){
		groupColumnsReference = new GroupColumnsReference();
		customColumnsReference = new CustomColumnsReference();
		if(pairToSampleMap.isEmpty()){
			this.samples = Collections.unmodifiableList(new ArrayList<ExperimentalSample>(samples));
			this.pairToSampleMap = Collections.emptyMap();
		}else{
			// Sorting by pair name also sets the sample order, and the samples argument is not
			// used in this branch; for example, pairs "b"->S1 and "a"->S2 give samples [S2, S1].
			Map<String, ExperimentalSample> sortedMap = new TreeMap<String, ExperimentalSample>(pairToSampleMap);
			this.samples = Collections.unmodifiableList(new ArrayList<ExperimentalSample>(sortedMap.values()));
			this.pairToSampleMap = Collections.unmodifiableMap(new LinkedHashMap<String, ExperimentalSample>(sortedMap));
		}
		// getRowCount reads sample 0, so an empty group is rejected here rather than failing
		// later.
		if(this.samples.isEmpty())
			throw new IllegalArgumentException("Cannot create group with no samples");
	}

	public String getClassKey(){
		return "ExperimentalGroupImpl";
	}

	@Override
	public List<ClcObject> getContainedObjects(){
		return super.getContainedObjects();
	}
	
	/**
	 * Makes a plain copy: every sample is cloned on its own, no row selection is applied and
	 * progress goes nowhere. An InterruptedException is treated as impossible on this path.
	 */
	protected ClcObject createObjectInner(){
		try {
			return createGroupClone(null, null, NullActivity.INSTANCE);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}	
	
	public ExperimentalFactor getFactor(){
		// Returns the container cast to a factor; getExperiment below allows this to be null.
		return (ExperimentalFactor)getContainerObject();
	}

	public Experiment getExperiment(){
		ExperimentalFactor factor = getFactor();
		if(factor != null)
			return factor.getExperiment();
		else
			return null;
	}

	/**
	 * Without a sample mapping, each sample is cloned with createObject; with one, the mapped
	 * clones are used, and a sample missing from the mapping becomes a null entry. The selection
	 * is passed to every column clone, and the activity is split into two halves, one for group
	 * columns and one for custom columns.
	 */
	ExperimentalGroup createGroupClone(Map<ExperimentalSample, ExperimentalSample> originalToClonedSamples, SortedSet<Integer> selection, Activity activity) throws InterruptedException{
		
		// Inverts the pair map so each sample's pair name can be found while walking the samples
		// in order.
		Map<ExperimentalSample, String> reverseMap = new HashMap<ExperimentalSample, String>();
		for(Map.Entry<String, ExperimentalSample> entry : pairToSampleMap.entrySet())
			reverseMap.put(entry.getValue(), entry.getKey());
		
		List<ExperimentalSample> clonedSamples = new ArrayList<ExperimentalSample>(samples.size());
		// A TreeMap, so the constructor's sorted path sees the same pair order as the original
		// group.
		Map<String, ExperimentalSample> clonedPairToGroupMemberMap = new TreeMap<String, ExperimentalSample>();
		for(ExperimentalSample sample : samples){
			ExperimentalSample clonedSample = (originalToClonedSamples == null)?(ExperimentalSample)sample.createObject():originalToClonedSamples.get(sample);
			clonedSamples.add(clonedSample);
			String pair = reverseMap.get(sample);
			if(pair != null)
				clonedPairToGroupMemberMap.put(pair, clonedSample);
		}
		
		ExperimentalGroupImpl clone = new ExperimentalGroupImpl(clonedSamples, clonedPairToGroupMemberMap);
		// Copies the base-object fields onto the clone before its columns are filled.
		super.copyFields(clone);
		
		int groupDone = 0;
		// Progress is reported before each increment; with 4 columns it reads 0, 0.25, 0.5, 0.75
		// and then 1 after the loop.
		Activity cloneGroupColumns = activity.getChildActivity(.5);
		Map<GroupColumnEnum<?>, Column<?>> groupColumns = groupColumnsReference.checkOut();
		Map<GroupColumnEnum<?>, Column<?>> clonedGroupColumns = clone.groupColumnsReference.checkOut();
		for(Map.Entry<GroupColumnEnum<?>, Column<?>>entry : groupColumns.entrySet()){
			// Each clone is bound to the clone's own reference, not to this group's.
			clonedGroupColumns.put(entry.getKey(), ExperimentFactoryImpl.createLazyCloneSelection(clone.groupColumnsReference, entry.getValue(), selection));
			// checkStop may throw InterruptedException, which abandons the half-built clone.
			cloneGroupColumns.checkStop();
			cloneGroupColumns.setProgress(groupDone++ / (double)groupColumns.size());
		}
		clone.groupColumnsReference.checkIn(clonedGroupColumns);
		cloneGroupColumns.setProgress(1);
		
		Activity cloneCustomColumns = activity.getChildActivity(.5);
		Map<CustomColumnEnum<?>, Column<?>> customColumns = customColumnsReference.checkOut();
		Map<CustomColumnEnum<?>, Column<?>> clonedCustomColumns = clone.customColumnsReference.checkOut();
		int customDone = 0;		
		for(Map.Entry<CustomColumnEnum<?>, Column<?>>entry : customColumns.entrySet()){
			clonedCustomColumns.put(entry.getKey(), ExperimentFactoryImpl.createLazyCloneSelection(clone.customColumnsReference, entry.getValue(), selection));
			cloneCustomColumns.checkStop();
			cloneCustomColumns.setProgress(customDone++/(double)customColumns.size());
		}
		clone.customColumnsReference.checkIn(clonedCustomColumns);
		cloneCustomColumns.setProgress(1);
		
		return clone;
	}
	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser#getLazyChildren()
	 */
	public List<LazyReference<?>> getLazyChildren(){
		// Reports both column references as lazily loaded children of this group.
		List<LazyReference<?>> result = new ArrayList<LazyReference<?>>(2);
		result.add(groupColumnsReference);
		result.add(customColumnsReference);
		return result;
	}

	public List<ExperimentalSample> getSamples(){
		return samples;
	}

	public int getRowCount(){
		// The row count is taken from the first sample; checkColumn holds every installed column
		// to this length.
		return samples.get(0).getRowCount();
	}

	public Map<String, ExperimentalSample> getPairToMemberMap(){
		return pairToSampleMap;
	}

	public final List<GroupColumnEnum<?>> getGroupColumnEnums(){
		// Built once and kept in natural sort order; replaceGroupColumn later inserts into it by
		// binary search so the order stays sorted.
		if(groupEnumList == null){
			groupEnumList = new ArrayList<GroupColumnEnum<?>>(groupColumnsReference.checkOut().keySet());
			Collections.sort(groupEnumList);
			groupEnumListPublic = Collections.unmodifiableList(groupEnumList);
		}
		return groupEnumListPublic;
	}

	public final List<CustomColumnEnum<?>> getCustomColumnEnums(){
		if(customEnumList == null){
			// Unlike the group list this one is not sorted; it keeps the map's key order, and new
			// keys are appended or placed at a given index.
			customEnumList = new ArrayList<CustomColumnEnum<?>>(customColumnsReference.checkOut().keySet());
			customEnumListPublic = Collections.unmodifiableList(customEnumList);
		}
		return customEnumListPublic;
	}

	@SuppressWarnings("unchecked")
	public final <T> Column<T> getGroupColumn(GroupColumnEnum<T> column){
		// The unchecked cast relies on putGroupColumn storing only a Column<T> under a
		// GroupColumnEnum<T>.
		return (Column<T>)groupColumnsReference.checkOut().get(column);
	}

	@SuppressWarnings("unchecked")
	public final <T> Column<T> getCustomColumn(CustomColumnEnum<T> column){
		return (Column<T>)customColumnsReference.checkOut().get(column);
	}

	public final Map<GroupColumnEnum<?>, Column<?>> getGroupColumns(){
		// A read-only view over the live checked-out map, so later column changes show through it.
		return Collections.unmodifiableMap(groupColumnsReference.checkOut());
	}

	public final Map<CustomColumnEnum<?>, Column<?>> getCustomColumns(){
		return Collections.unmodifiableMap(customColumnsReference.checkOut());
	}

	public final <T> void putGroupColumn(GroupColumnEnum<T> sampleColumnEnum, Column<T> column){
		replaceGroupColumn(sampleColumnEnum, column, shouldUndo());
	}

	public final <T> void removeGroupColumn(GroupColumnEnum<T> sampleColumnEnum){
		// A null column means removal in replaceGroupColumn.
		replaceGroupColumn(sampleColumnEnum, null, shouldUndo());
	}
	
	/**
	 * Returns a detached clone of the displaced column, or null when there was none or no undo
	 * clone was asked for.
	 */
	private <T> Column<T> replaceGroupColumn(GroupColumnEnum<T> groupColumnEnum, Column<T> newColumn, boolean createUndoObject){
		// Runs before any change, so a column of the wrong length leaves the group untouched.
		checkColumn(newColumn);
		Map<GroupColumnEnum<?>, Column<?>> groupColumns = groupColumnsReference.checkOut();		
		Column<T> oldColumn = getGroupColumn(groupColumnEnum);
		// Removing a column that is absent changes nothing: no edit, event or dirty flag.
		if(oldColumn == null && newColumn == null)
			return null;
		Column<T> oldColumnClone;
		if(createUndoObject)
			oldColumnClone = ExperimentFactoryImpl.createDetachedClone(oldColumn);
		else
			oldColumnClone = null;
		groupColumns.remove(groupColumnEnum);
		if(newColumn != null)
			groupColumns.put(groupColumnEnum, ExperimentFactoryImpl.createAttachedClone(groupColumnsReference, newColumn));
		groupColumnsReference.checkIn(groupColumns);
		
		// binarySearch returns -(insertionPoint)-1 for a missing key, and ~ turns it back; for
		// [A,C], inserting B gives -2, ~(-2)=1 and the list [A,B,C]. Replacing an existing key
		// leaves the list as it is.
		if(groupEnumList != null){
			if(oldColumn == null){
				int insertionPoint = Collections.binarySearch(groupEnumList, groupColumnEnum);
				groupEnumList.add(~insertionPoint, groupColumnEnum);
			}else if(newColumn == null)
				groupEnumList.remove(groupColumnEnum);
		}
		
		// An edit is posted even when no undo clone was made; in that case it holds null.
		postEdit(new GroupColumnEdit<T>(groupColumnEnum, oldColumnClone));
		fireEvent(new ExperimentalColumnsChangedEvent(this));
		setDirty(true);
		return oldColumnClone;
	}
	
	public final <T> void putCustomColumn(CustomColumnEnum<T> customColumnEnum, Column<T> column){
		// An index of -1 tells replaceCustomColumn to append the key to the cached list.
		replaceCustomColumn(customColumnEnum, column, -1, shouldUndo());
	}

	public final <T> void removeCustomColumn(CustomColumnEnum<T> customColumnEnum){
		replaceCustomColumn(customColumnEnum, null, -1, shouldUndo());
	}
	
	/**
	 * Undo and redo are the same swap: it installs the stored clone and keeps a clone of the
	 * column it displaces. For example, undoing the addition of column X installs null, which
	 * removes X and keeps X's clone so redo can put it back.
	 */
	private final class GroupColumnEdit<T> extends ClcUndoableEdit{
		private static final long serialVersionUID = -2635088841346792307L;

		private final GroupColumnEnum<T> columnEnum;
		private Column<T> oldColumnClone;

		public GroupColumnEdit(GroupColumnEnum<T> columnEnum, Column<T> oldColumnClone){
			super(ExperimentalGroupImpl.this);
			this.columnEnum = columnEnum;
			this.oldColumnClone = oldColumnClone;
		}
		
		/* (non-Javadoc)
		 * @see com.zalvevio.api.free.datatypes.ClcUndoableEdit#performRedo()
		 */
		protected void performRedo(){
			// Passing true captures the current column, so the next swap can restore it.
			Column<T> old = replaceGroupColumn(columnEnum, oldColumnClone, true);
			// The group now holds its own attached clone, so the stored clone is released.
			if(oldColumnClone instanceof Cleanupable)
				((Cleanupable)oldColumnClone).cleanup();
			oldColumnClone = old;
		}

		/* (non-Javadoc)
		 * @see com.zalvevio.api.free.datatypes.ClcUndoableEdit#performUndo()
		 */
		protected void performUndo(){
			performRedo();
		}

		/* (non-Javadoc)
		 * @see com.zalvevio.api.free.datatypes.ClcUndoableEdit#die()
		 */
		public void die(){
			// Once the edit can no longer be used, the held clone is released.
			super.die();
			if(oldColumnClone instanceof Cleanupable){
				((Cleanupable)oldColumnClone).cleanup();
				oldColumnClone = null;
			}
		}
	}
	
	private <T> Column<T> replaceCustomColumn(CustomColumnEnum<T> customColumnEnum, Column<T> newColumn, int indexForNewColumn, boolean createUndoObject){
		checkColumn(newColumn);
		Map<CustomColumnEnum<?>, Column<?>> customColumns = customColumnsReference.checkOut();
		Column<T> oldColumn = getCustomColumn(customColumnEnum);
		if(oldColumn == null && newColumn == null)
			return null;
		
		Column<T> oldColumnClone;
		if(createUndoObject)
			oldColumnClone = ExperimentFactoryImpl.createDetachedClone(oldColumn);
		else
			oldColumnClone = null;
		customColumns.remove(customColumnEnum);
		if(newColumn != null)
			customColumns.put(customColumnEnum, ExperimentFactoryImpl.createAttachedClone(customColumnsReference, newColumn));
		customColumnsReference.checkIn(customColumns);
		
		// Set only when a column is removed while the cached list exists, so undo can put the key
		// back at its old position; otherwise it stays -1 and the key is appended.
		int oldColumnIndex = -1;
		if(customEnumList != null){
			if(oldColumn == null){
				if(0 <= indexForNewColumn)
					customEnumList.add(indexForNewColumn, customColumnEnum);
				else
					customEnumList.add(customColumnEnum);				
			}else if(newColumn == null){
				oldColumnIndex = customEnumList.indexOf(customColumnEnum);
				// Removes by the index just found, which is also what the edit records.
				customEnumList.remove(oldColumnIndex);
			}
		}
			
		postEdit(new CustomColumnEdit<T>(customColumnEnum, oldColumnClone, oldColumnIndex));
		fireEvent(new ExperimentalColumnsChangedEvent(this));
		setDirty(true);
		return oldColumnClone;
	}
	
	private final class CustomColumnEdit<T> extends ClcUndoableEdit{
		private static final long serialVersionUID = -2635088841346792307L;
		private final CustomColumnEnum<T> columnEnum;
		private final int oldColumnIndex;
		private Column<T> oldColumnClone;

		public CustomColumnEdit(CustomColumnEnum<T> columnEnum, Column<T> oldColumnClone, int oldColumnIndex){
			super(ExperimentalGroupImpl.this);
			this.columnEnum = columnEnum;
			this.oldColumnClone = oldColumnClone;
			this.oldColumnIndex = oldColumnIndex;
		}
		
		/* (non-Javadoc)
		 * @see com.zalvevio.api.free.datatypes.ClcUndoableEdit#performRedo()
		 */
		protected void performRedo(){
			// Passes the recorded position so a removed custom column comes back where it was.
			Column<T> old = replaceCustomColumn(columnEnum, oldColumnClone, oldColumnIndex, true);
			if(oldColumnClone instanceof Cleanupable)
				((Cleanupable)oldColumnClone).cleanup();
			oldColumnClone = old;
		}

		/* (non-Javadoc)
		 * @see com.zalvevio.api.free.datatypes.ClcUndoableEdit#performUndo()
		 */
		protected void performUndo(){
			performRedo();
		}

		/* (non-Javadoc)
		 * @see com.zalvevio.api.free.datatypes.ClcUndoableEdit#die()
		 */
		public void die(){
			super.die();
			if(oldColumnClone instanceof Cleanupable){
				((Cleanupable)oldColumnClone).cleanup();
				oldColumnClone = null;
			}
		}
	}

	/**
	 * Column map for group columns whose keys are written as enum indexes and mapped back on
	 * restore; a key whose getIndex is 3 is written as 3 and read back as VALUES.get(3).
	 */
	static final class GroupColumnsMap extends LazyReferenceMap<GroupColumnEnum<?>, Column<?>>{
		/**
		 * No arg constructor for serialization
		 */
		public GroupColumnsMap(){
			super();
		}
		/* (non-Javadoc)
		 * @see com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceMap#writeReplace()
		 */
		public Object writeReplace() throws ObjectStreamException{
			ExperimentalGroupColumnsMapValue value = new ExperimentalGroupColumnsMapValue();
			super.writeReplaceLazyReferenceMap(value);
			// Replaces the keys in place in the value's array after the base class has filled it.
			for(int i=0; i<value.keys.length; i++)
				value.keys[i] = ((GroupColumnEnum<?>)value.keys[i]).getIndex();
			return value;
		}
		/* (non-Javadoc)
		 * @see com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceMap#restoreState(java.lang.Object)
		 */
		public void restoreState(Object state) throws ObjectStreamException {
			ExperimentalGroupColumnsMapValue value = (ExperimentalGroupColumnsMapValue)state;
			for(int i=0; i<value.keys.length; i++)
				value.keys[i] = GroupColumnEnum.VALUES.get(((Integer)value.keys[i]).intValue());
			super.restoreStateLazyReferenceMap(value);
		}
	}

	/**
	 * Lazy holder for this group's group-column map. The no-arg constructor takes a fresh unique
	 * id, while the two-argument one reattaches to the ids saved by writeReplace.
	 */
	private final class GroupColumnsReference extends LazyReference<Map<GroupColumnEnum<?>, Column<?>>>{

		private static final long serialVersionUID = -2813511051066275772L;

		GroupColumnsReference(){
			super(ExperimentalGroupImpl.this, LazyReference.getNewUniqueId());
		}
		
		GroupColumnsReference(String uniqueId, int id){
			super(ExperimentalGroupImpl.this, uniqueId);
			setId(id);
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * com.zalvevio.api.free.datatypes.lazyreference.LazyReference#createObject
		 * ()
		 */
		@Override
		protected Map<GroupColumnEnum<?>, Column<?>> createObject(){
			// Supplies the map object this reference manages, so group columns use the index-keyed
			// serialized form.
			return new GroupColumnsMap();
		}
	}

	private final class CustomColumnsReference extends LazyReference<Map<CustomColumnEnum<?>, Column<?>>>{

		private static final long serialVersionUID = -2813511051066275772L;

		CustomColumnsReference(){
			super(ExperimentalGroupImpl.this, LazyReference.getNewUniqueId());
		}
		
		CustomColumnsReference(String uniqueId, int id){
			super(ExperimentalGroupImpl.this, uniqueId);
			setId(id);
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * com.zalvevio.api.free.datatypes.lazyreference.LazyReference#createObject
		 * ()
		 */
		@Override
		protected Map<CustomColumnEnum<?>, Column<?>> createObject(){
			// Supplies the map object behind the custom-column reference.
			return new CustomColumnsMap<>();
		}
	}	

	/**
	 * Leaves every field unset; restoreState fills them afterwards.
	 */
	ExperimentalGroupImpl(){}
	
	/**
	 * Rebuilds the samples and pair map as read-only copies and recreates both references with
	 * their saved ids so they find their stored column maps. The enum caches stay null and are
	 * rebuilt on first request.
	 */
	public void restoreState(Object state) throws ObjectStreamException{
		ExperimentalGroupImplValue value = (ExperimentalGroupImplValue)state;
		super.restoreStateClcObject(value);
		samples = Collections.unmodifiableList(new ArrayList<ExperimentalSample>(value.samples));
		// Copied into a HashMap, so the pair-name ordering made at construction is not rebuilt
		// here.
		pairToSampleMap = Collections.unmodifiableMap(new HashMap<String, ExperimentalSample>(value.pairToSampleMap));
		groupColumnsReference = new GroupColumnsReference(value.groupColumnsUniqueId, value.groupColumnsId);
		customColumnsReference = new CustomColumnsReference(value.customColumnsUniqueId, value.customColumnsId);
	}
	
	/**
	 * Stores only the samples, pair map and reference ids; the column maps are reached through
	 * those ids rather than written here.
	 */
	public Object writeReplace() throws ObjectStreamException{
		ExperimentalGroupImplValue value = new ExperimentalGroupImplValue();
		super.writeReplaceClcObject(value);
		value.samples = samples;
		value.pairToSampleMap = pairToSampleMap;
		value.groupColumnsUniqueId = groupColumnsReference.getUniqueId();
		value.groupColumnsId = groupColumnsReference.getId();
		value.customColumnsUniqueId = customColumnsReference.getUniqueId();
		value.customColumnsId = customColumnsReference.getId();
		return value;
	}
	
	/**
	 * Checks that the newly installed column has the proper length 
	 * @param column
	 */
	private void checkColumn(Column<?> column){
		// A null column passes, since null means the column is being removed.
		if(column != null){
			if(column.getLength() != getRowCount())
				throw new IllegalArgumentException("Wrong length of column "+column+". Was "+column.getLength()+", expected "+getRowCount()+".");
		}
	}
}

/*
 * Holds an expression sample as a fixed number of rows plus two keyed sets of columns: sample
 * columns and custom columns, each in a lazily loaded map reference. Every column change goes
 * through replaceSampleColumn or replaceCustomColumn. These check the column length, update the
 * checked-out map and keep the cached key lists in step. They then post an undoable edit, fire a
 * change event and mark the object dirty. Subsamples start from createEmptyClone and copy the
 * chosen columns, either by selecting rows or by permuting to a new probe ID set. Serialization
 * writes the reference ids, row count, view and expression column enum, with enums stored as
 * strings.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.util.model.BulkListSelectionModel;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceMap;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.main.base.data.experiment.Column;
import com.zalvevio.api.main.base.data.experiment.CustomColumnEnum;
import com.zalvevio.api.main.base.data.experiment.DefaultExperimentalSampleClcTableModel;
import com.zalvevio.api.main.base.data.experiment.DoubleColumn;
import com.zalvevio.api.main.base.data.experiment.Experiment;
import com.zalvevio.api.main.base.data.experiment.ExperimentFactory;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSampleClcTableModel;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSamples;
import com.zalvevio.api.main.base.data.experiment.IntegerColumn;
import com.zalvevio.api.main.base.data.experiment.ProbeIdSet;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.SampleData;
import com.zalvevio.api.main.base.data.experiment.SampleDataTools;
import com.zalvevio.api.main.base.data.experiment.SetupExperimentColumnPromotion;
import com.zalvevio.api.main.base.data.experiment.event.ExperimentalColumnDataChangedEvent;
import com.zalvevio.api.main.base.data.experiment.event.ExperimentalColumnsChangedEvent;
import com.zalvevio.api.main.base.data.experiment.event.ExperimentalViewChangedEvent;
import com.zalvevio.plugins.microarray.object.value.AbstractExperimentalSampleValue;
import com.zalvevio.plugins.microarray.object.value.AbstractExperimentalSampleValue2;
import com.zalvevio.plugins.microarray.object.value.ExperimentalSampleColumnsMapValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

abstract class AbstractExperimentalSample extends AbstractClcObject implements ExperimentalSample, LazyReferenceUser
{
	private static final long serialVersionUID = 1L;

	/**
	 * Lazily loaded map from sample column enum to column; every access goes through checkOut, and
	 * changes are written back with checkIn.
	 */
	private LazyReference<Map<SampleColumnEnum<?>, Column<?>>> sampleColumnsReference;
	/**
	 * Same as the sample column reference, but keyed by custom column enums and never patched on
	 * load.
	 */
	private LazyReference<Map<CustomColumnEnum<?>, Column<?>>> customColumnsReference;
	/**
	 * Records which sample column was last copied into EXPR_VAL by setExpressionColumnEnum; null
	 * when none has been chosen.
	 */
	private SampleColumnEnum<?> expressionColumnEnum = null;

	/**
	 * Current view name; starts as "Default" and changes only through setView, initView or
	 * restored state.
	 */
	private String view;

	/**
	 * Cached sorted copy of the sample column keys, built on first request by getSampleColumnEnums
	 * and then updated in place by replaceSampleColumn; transient, so it is rebuilt after
	 * deserialization.
	 */
	private transient List<SampleColumnEnum<?>> sampleEnumList;
	/**
	 * Read-only wrapper over the cached list, handed to callers so they see later in-place updates
	 * but cannot change the list.
	 */
	private transient List<SampleColumnEnum<?>> sampleEnumListPublic;

	/**
	 * Cached custom column keys in the map's key order, then kept in insertion or restore order by
	 * replaceCustomColumn; transient like the sample list.
	 */
	private transient List<CustomColumnEnum<?>> customEnumList;
	private transient List<CustomColumnEnum<?>> customEnumListPublic;

	/**
	 * Created on first call to getSelection; transient, so a restored sample builds a new one.
	 */
	private transient BulkListSelectionModel selection;

	/**
	 * Number of features; checkColumn requires every added column to have exactly this length.
	 */
	private int rowCount;

	protected AbstractExperimentalSample(int rowCount)
	{
		// Zero rows is allowed; only negative counts are rejected.
		if (rowCount < 0) throw new IllegalArgumentException("rowCount must be non-negative " + rowCount);
		this.sampleColumnsReference = new SampleColumnsReference();
		this.customColumnsReference = new CustomColumnsReference();
		this.rowCount = rowCount;
		this.view = "Default";
	}

	/**
	 * Must return a new, empty instance of the concrete type; the subsample methods fill it
	 * through copyFields or copyFieldsPermute.
	 */
	abstract AbstractExperimentalSample createEmptyClone();

	@Override
	protected boolean sameContentsAsInner(AbstractClcObject object)
	{
		// Compares row count, view and expression enum first. Then it checks that both key sets
		// match, so the per-column lookups below never hit a missing key on the other sample.
		AbstractExperimentalSample sample = (AbstractExperimentalSample)object;
		if (rowCount != sample.rowCount) return false;
		if (!Null.equals(view, sample.view)) return false;
		if (!Null.equals(expressionColumnEnum, sample.expressionColumnEnum)) return false;
		if (!getSampleColumns().keySet().equals(sample.getSampleColumns().keySet())) return false;
		if (!getCustomColumns().keySet().equals(sample.getCustomColumns().keySet())) return false;
		for (SampleColumnEnum sampleEnum : getSampleColumns().keySet())
		{
			Column sampleColumn = getSampleColumn(sampleEnum);
			Column otherSampleColumn = sample.getSampleColumn(sampleEnum);
			if (!sampleColumn.equals(otherSampleColumn)) return false;
		}
		for (CustomColumnEnum customEnum : getCustomColumns().keySet())
		{
			Column customColumn = getCustomColumn(customEnum);
			Column otherCustomColumn = sample.getCustomColumn(customEnum);
			if (!customColumn.equals(otherCustomColumn)) return false;
		}
		return true;
	}

	/**
	 * Allowed only while both column references still report id 0; after that, existing columns
	 * would no longer match the new length.
	 */
	protected void setRowCount(int rowCount)
	{
		if (sampleColumnsReference.getId() != 0 ||
			customColumnsReference.getId() != 0)
		{
			throw new IllegalStateException("Cannot change row count when columns have already been added");
		}
		this.rowCount = rowCount;
	}

	@Override
	public String getTypeName()
	{
		return "Expression analysis sample";
	}

	/**
	 * The base class offers only "Default"; setView rejects anything outside this set.
	 */
	public Set<String> getPossibleViews()
	{
		return Collections.singleton("Default");
	}

	/**
	 * A null or unknown view is rejected by the contains check. The edit is posted with the old
	 * view before the field changes, so undo can restore it.
	 */
	public final void setView(String view)
	{
		// Setting the current view again does nothing: no edit, no event and no dirty flag.
		if (this.view.equals(view)) return;
		if (!getPossibleViews().contains(view)) throw new IllegalArgumentException("Unknown view: " + view);
		postEdit(new ViewEdit(this.view));
		this.view = view;
		fireEvent(new ExperimentalViewChangedEvent(this));
		setDirty(true);
	}

	/**
	 * Sets the view without validation, undo edit, event or dirty flag, for use while a subclass
	 * is being set up.
	 */
	protected final void initView(String view)
	{
		this.view = view;
	}

	/**
	 * The base class knows only "Default" and returns itself for it; getTableModel relies on this
	 * to resolve the current view.
	 */
	@Override
	public ExperimentalSample asSampleView(String viewName)
	{
		if ("Default".equals(viewName)) return this;
		throw new IllegalArgumentException("Unknown view: " + viewName);
	}

	@Override
	public final String getView()
	{
		return view;
	}

	@Override
	public List<SetupExperimentColumnPromotion> getColumnPromotions()
	{
		return Collections.emptyList();
	}

	@Override
	public ExperimentalSampleClcTableModel getIntrinsicTableModel()
	{
		return new DefaultExperimentalSampleClcTableModel(this);
	}

	@Override
	public final ClcTableModel getTableModel()
	{
		// Builds the model for whatever sample the current view resolves to, not always for this
		// object.
		return asSampleView(getView()).getIntrinsicTableModel();
	}

	/**
	 * Created lazily through the overridable createSelectionModel, so a subclass can supply
	 * another model.
	 */
	public final BulkListSelectionModel getSelection()
	{
		if (selection == null) selection = createSelectionModel();
		return selection;
	}

	protected BulkListSelectionModel createSelectionModel()
	{
		return new BulkListSelectionModel();
	}

	/**
	 * Copies every sample and custom column present, restricted to the given rows; a null row set
	 * keeps the full row count, as createObjectInner uses.
	 */
	@Override
	public final ExperimentalSample createSubsample(SortedSet<Integer> rows, boolean undoable, Activity activity) throws InterruptedException
	{
		AbstractExperimentalSample sample = createEmptyClone();
		copyFields(sample, getSampleColumns().keySet(), getCustomColumns().keySet(), rows, undoable, activity);
		// Refreshes the new sample's object holder cache once all columns and fields have been
		// copied.
		sample.getObjectHolder().updateCache(sample);
		return sample;
	}

	/**
	 * Like the full subsample, but only the listed column enums are copied; keys not present in
	 * this sample are simply not found by the copy loops.
	 */
	public final ExperimentalSample createSubsample(
		Set<SampleColumnEnum<?>> sampleEnums,
		Set<CustomColumnEnum<?>> customEnums,
		SortedSet<Integer> rows,
		boolean undoable,
		Activity activity) throws InterruptedException
	{
		AbstractExperimentalSample sample = createEmptyClone();
		copyFields(sample, sampleEnums, customEnums, rows, undoable, activity);
		sample.getObjectHolder().updateCache(sample);
		return sample;
	}

	/**
	 * Reorders rows to match newProbeIds. Row order and count come from a permutation built
	 * against this sample's PROBE_ID column, so that column must exist.
	 */
	@Override
	public final ExperimentalSample createPermutedSubsample(
		Set<SampleColumnEnum<?>> sampleEnums,
		Set<CustomColumnEnum<?>> customEnums,
		ProbeIdSet newProbeIds,
		boolean undoable,
		Activity activity) throws InterruptedException
	{
		AbstractExperimentalSample sample = createEmptyClone();
		copyFieldsPermute(sample, sampleEnums, customEnums, newProbeIds, undoable, activity);
		sample.getObjectHolder().updateCache(sample);
		return sample;
	}

	/**
	 * Empty in the base class, so setExpressionColumnEnum throws for every enum unless this method
	 * is overridden.
	 */
	public Set<SampleColumnEnum<?>> getPossibleExpressionColumnEnums()
	{
		return Collections.emptySet();
	}

	@Override
	public final SampleColumnEnum<?> getExpressionColumnEnum()
	{
		return expressionColumnEnum;
	}

	/**
	 * Copies the chosen numeric column into EXPR_VAL and records the choice. It then removes the
	 * other columns that SampleDataTools reports as expression values, all inside one undo and
	 * event block.
	 */
	public final void setExpressionColumnEnum(SampleColumnEnum<?> expressionColumnEnum)
	{
		Set<SampleColumnEnum<?>> possibleExpressionColumnEnums = getPossibleExpressionColumnEnums();
		if (!possibleExpressionColumnEnums.contains(expressionColumnEnum))
		{
			throw new IllegalArgumentException("Sample does not allow " + expressionColumnEnum.getDescription() + " to determine expression value");
		}
		// Uses identity, which is enough for enum constants; re-selecting the current enum changes
		// nothing.
		if (expressionColumnEnum == this.expressionColumnEnum) return;

		// Groups the put, the removals and the enum edit below into one undoable step with batched
		// events.
		startUndoAndEventBlock("set expression column");

		Column sampleColumn = getSampleColumn(expressionColumnEnum);
		// Only integer or double columns can become EXPR_VAL; any other column type, or a missing
		// column, throws, though only after the undo block has been opened.
		if (sampleColumn instanceof IntegerColumn)
		{
			ExperimentalSamples.putSampleColumn(this, SampleColumnEnum.EXPR_VAL, (IntegerColumn)sampleColumn);
		}
		else if (sampleColumn instanceof DoubleColumn)
		{
			ExperimentalSamples.putSampleColumn(this, SampleColumnEnum.EXPR_VAL, (DoubleColumn)sampleColumn);
		}
		else
		{
			throw new IllegalArgumentException("Expression column enum must contain numbers");
		}

		// Posts the old enum before the field changes; the column changes in this block post their
		// own SampleColumnEdits.
		postEdit(new ExpressionColumnEdit(this.expressionColumnEnum));
		this.expressionColumnEnum = expressionColumnEnum;
		for (SampleData data : SampleDataTools.getAvailableExpressionValues(this))
		{
			// EXPR_VAL now holds the chosen values, so it is kept while every other reported
			// expression column is removed.
			if (data.columnEnum.equals(SampleColumnEnum.EXPR_VAL)) continue;
			removeSampleColumn(data.columnEnum);
		}

		endUndoAndEventBlock();
	}

	/**
	 * Undoes only the expressionColumnEnum field; the column map changes made alongside it are
	 * undone by their own edits.
	 */
	private final class ExpressionColumnEdit extends ClcUndoableEdit
	{
		private static final long serialVersionUID = 1L;

		private SampleColumnEnum<?> previousColumnEnum;

		public ExpressionColumnEdit(SampleColumnEnum<?> previousColumnEnum)
		{
			super(AbstractExperimentalSample.this);
			this.previousColumnEnum = previousColumnEnum;
		}

		protected void performRedo() throws CannotRedoException { performUndo(); }

		/**
		 * Swaps the stored enum with the current one, so the same call works as both undo and
		 * redo. Example: previous A, current B becomes previous B, current A.
		 */
		protected void performUndo() throws CannotUndoException
		{
			SampleColumnEnum current = previousColumnEnum;
			previousColumnEnum = expressionColumnEnum;
			expressionColumnEnum = current;
		}
	}

	@Override
	public String getSizeDescription()
	{
		// Formats the row count with thousands separators, for example 12345 rows as a "12,345"
		// feature count.
		return StringTools.getCountString(rowCount, "feature", "%,d");
	}

	/**
	 * Walks up the container chain and returns the nearest enclosing Experiment, or null if no
	 * container is one.
	 */
	@Override
	public Experiment getExperiment()
	{
		ClcObject containerObject = getContainerObject();
		while (containerObject != null)
		{
			if (containerObject instanceof Experiment) return (Experiment)containerObject;
			containerObject = containerObject.getContainerObject();
		}
		return null;
	}

	/**
	 * Makes a full copy of all columns and rows as an undoable subsample with no progress
	 * reporting.
	 */
	protected final ClcObject createObjectInner()
	{
		try {
			return createSubsample(null, true, NullActivity.INSTANCE);
		} catch (InterruptedException e) {
			// Turned into an AssertionError because no interruption is expected with
			// NullActivity.INSTANCE.
			throw new AssertionError(e);
		}
	}

	/**
	 * Fills the clone with the chosen columns rearranged by a permutation from this sample's probe
	 * IDs to newProbeIds. Rows that have no source receive values from the default providers.
	 */
	void copyFieldsPermute(
		AbstractExperimentalSample sample,
		Set<SampleColumnEnum<?>> sampleEnums,
		Set<CustomColumnEnum<?>> customEnums,
		ProbeIdSet newProbeIds,
		boolean undoable,
		Activity activity) throws InterruptedException
	{
		super.copyFields(sample);

		// Rows without a source row get null in every column except PROBE_ID.
		final ExperimentFactory.DefaultValueProvider<Object> defaults = new ExperimentFactory.DefaultValueProvider<Object>()
		{
			@Override public Object getDefaultValue(int index)
			{
				return null;
			}
		};
		// Fills missing PROBE_ID cells with the new probe ID at the same index, so every row of
		// the new sample has its ID.
		final ExperimentFactory.DefaultValueProvider<String> probeIdDefaults = new ExperimentFactory.DefaultValueProvider<String>()
		{
			private final List<String> probeIdList = newProbeIds.asList();
			@Override public String getDefaultValue(int index)
			{
				return probeIdList.get(index);
			}
		};
		Permutation permutation = newProbeIds.createPermutationFor((Column<String>)getSampleColumn(SampleColumnEnum.PROBE_ID));

		// Both maps are checked out for the whole loop; the copy's map is checked back in once
		// every column has been added.
		Map<SampleColumnEnum<?>, Column<?>> columns = sampleColumnsReference.checkOut();
		Map<SampleColumnEnum<?>, Column<?>> copyColumns = sample.sampleColumnsReference.checkOut();
		// The progress counter runs across both loops. For example, with 3 sample and 2 custom
		// enums, progress goes 0/5, 1/5 and so on up to 4/5, because it is set before done is
		// incremented.
		int total = sampleEnums.size() + customEnums.size();
		int done = 0;
		for (Map.Entry<SampleColumnEnum<?>, Column<?>> entry : columns.entrySet())
		{
			SampleColumnEnum key = entry.getKey();
			if (!sampleEnums.contains(key)) continue;
			Column value = entry.getValue();
			if (SampleColumnEnum.PROBE_ID == key)
			{
				// PROBE_ID is the one column whose new rows are filled from newProbeIds instead of
				// with null.
				copyColumns.put(key, ExperimentFactoryImpl.permuteLazyColumn(sample.sampleColumnsReference, value, permutation, probeIdDefaults));
			}
			else
			{
				copyColumns.put(key, ExperimentFactoryImpl.permuteLazyColumn(sample.sampleColumnsReference, value, permutation, defaults));
			}
			// Checked after each column, so a stop request leaves the clone partly filled and
			// throws InterruptedException.
			activity.checkStop();
			activity.setProgress((double)done++/total);
		}
		sample.sampleColumnsReference.checkIn(copyColumns);

		Map<CustomColumnEnum<?>, Column<?>> customColumns = customColumnsReference.checkOut();
		Map<CustomColumnEnum<?>, Column<?>> copyCustomColumns = sample.customColumnsReference.checkOut();
		for (Map.Entry<CustomColumnEnum<?>, Column<?>> entry : customColumns.entrySet())
		{
			CustomColumnEnum key = entry.getKey();
			if (!customEnums.contains(key)) continue;
			Column value = entry.getValue();
			copyCustomColumns.put(key, ExperimentFactoryImpl.permuteLazyColumn(sample.customColumnsReference, value, permutation, defaults));
			activity.checkStop();
			activity.setProgress((double)done++/total);
		}
		sample.customColumnsReference.checkIn(copyCustomColumns);

		// The new row count comes from the permutation, not from this sample, since rows may be
		// added or dropped.
		sample.rowCount = permutation.getNewLength();

		// The expression enum is carried over only if its column was among those copied.
		copyExpressionColumnEnumField(sample, sampleEnums);
	}

	/**
	 * Fills the clone with the chosen columns, keeping only the rows in rowIndexes. It also copies
	 * the view, the row count and, when its column is included, the expression enum.
	 */
	void copyFields(
		AbstractExperimentalSample sample,
		Set<SampleColumnEnum<?>> sampleEnums,
		Set<CustomColumnEnum<?>> customEnums,
		SortedSet<Integer> rowIndexes,
		boolean undoable,
		Activity activity) throws InterruptedException
	{
		super.copyFields(sample);

		Map<SampleColumnEnum<?>, Column<?>> columns = sampleColumnsReference.checkOut();
		Map<SampleColumnEnum<?>, Column<?>> copyColumns = sample.sampleColumnsReference.checkOut();
		int total = sampleEnums.size() + customEnums.size();
		int done = 0;
		for (Map.Entry<SampleColumnEnum<?>, Column<?>> entry : columns.entrySet())
		{
			if (!sampleEnums.contains(entry.getKey())) continue;
			// Each column is rebuilt as a lazy column bound to the clone's own reference, not to
			// this sample's.
			copyColumns.put(entry.getKey(), ExperimentFactoryImpl.selectLazyColumn(sample.sampleColumnsReference, entry.getValue(), rowIndexes));
			activity.checkStop();
			activity.setProgress((double)done++/total);
		}
		sample.sampleColumnsReference.checkIn(copyColumns);

		Map<CustomColumnEnum<?>, Column<?>> customColumns = customColumnsReference.checkOut();
		Map<CustomColumnEnum<?>, Column<?>> copyCustomColumns = sample.customColumnsReference.checkOut();
		for (Map.Entry<CustomColumnEnum<?>, Column<?>> entry : customColumns.entrySet())
		{
			if (!customEnums.contains(entry.getKey())) continue;
			copyCustomColumns.put(entry.getKey(), ExperimentFactoryImpl.selectLazyColumn(sample.customColumnsReference, entry.getValue(), rowIndexes));
			activity.checkStop();
			activity.setProgress((double)done++/total);
		}
		sample.customColumnsReference.checkIn(copyCustomColumns);
		sample.view = view;
		// With rowIndexes {2, 5, 9}, the copy has 3 rows; with null, all rows are kept and the
		// count is unchanged.
		sample.rowCount = rowIndexes == null ? rowCount : rowIndexes.size();

		copyExpressionColumnEnumField(sample, sampleEnums);
	}

	private void copyExpressionColumnEnumField(AbstractExperimentalSample sample, Set<SampleColumnEnum<?>> sampleEnums)
	{
		// Leaves the clone's enum at null when its column was not copied, so no enum points at a
		// column the clone lacks.
		if (sampleEnums.contains(expressionColumnEnum)) sample.expressionColumnEnum = expressionColumnEnum;
	}

	@Override
	public List<LazyReference<?>> getLazyChildren()
	{
		// Exposes both column references as lazy children so they are handled together with this
		// object.
		return CreateList.of((LazyReference<?>)sampleColumnsReference, customColumnsReference);
	}

	@Override
	public final List<SampleColumnEnum<?>> getSampleColumnEnums()
	{
		// Built once from the map keys and sorted; replaceSampleColumn then keeps it sorted in
		// place instead of rebuilding it.
		if (sampleEnumList == null)
		{
			sampleEnumList = new ArrayList<SampleColumnEnum<?>>(sampleColumnsReference.checkOut().keySet());
			Collections.sort(sampleEnumList);
			sampleEnumListPublic = Collections.<SampleColumnEnum<?>>unmodifiableList(sampleEnumList);
		}
		return sampleEnumListPublic;
	}

	public final List<CustomColumnEnum<?>> getCustomColumnEnums()
	{
		if (customEnumList == null)
		{
			// Unlike the sample list, this one is not sorted; it starts in map key order and
			// afterwards follows the positions given by replaceCustomColumn.
			customEnumList = new ArrayList<CustomColumnEnum<?>>(customColumnsReference.checkOut().keySet());
			customEnumListPublic = Collections.<CustomColumnEnum<?>>unmodifiableList(customEnumList);
		}
		return customEnumListPublic;
	}

	@Override
	public final <T> Column<T> getSampleColumn(SampleColumnEnum<T> sampleColumnEnum)
	{
		// Returns null when the enum has no column; the unchecked cast relies on each column
		// having been stored under an enum of matching type.
		return (Column<T>)sampleColumnsReference.checkOut().get(sampleColumnEnum);
	}

	public final <T> Column<T> getCustomColumn(CustomColumnEnum<T> customColumnEnum)
	{
		return (Column<T>)customColumnsReference.checkOut().get(customColumnEnum);
	}

	@Override
	public final Map<SampleColumnEnum<?>, Column<?>> getSampleColumns()
	{
		// The returned view is read-only, but it reflects the live map, so later column changes
		// show through it.
		return Collections.unmodifiableMap(sampleColumnsReference.checkOut());
	}

	@Override
	public final Map<CustomColumnEnum<?>, Column<?>> getCustomColumns()
	{
		return Collections.unmodifiableMap(customColumnsReference.checkOut());
	}

	@Override
	public final int getRowCount() { return rowCount; }

	/**
	 * Adds, or replaces, the column; whether the change is undoable is decided by shouldUndo.
	 */
	public final <T> void putSampleColumn(SampleColumnEnum<T> sampleColumnEnum, Column<T> column)
	{
		replaceSampleColumn(sampleColumnEnum, column, shouldUndo());
	}

	/**
	 * Removal is a replace with null; removing a column that is not present does nothing.
	 */
	@Override
	public final <T> void  removeSampleColumn(SampleColumnEnum<T> sampleColumnEnum)
	{
		replaceSampleColumn(sampleColumnEnum, null, shouldUndo());
	}

	/**
	 * Shared path for add, replace and remove of sample columns. It returns a copy of the old
	 * column when undoable (null otherwise), which is what lets SampleColumnEdit swap columns back
	 * and forth.
	 */
	private <T> Column<T> replaceSampleColumn(SampleColumnEnum<T> sampleColumnEnum, Column<T> column, boolean undoable)
	{
		// Checked before anything changes, so a column of the wrong length leaves map, cache and
		// undo history untouched.
		checkColumn(column);
		Map<SampleColumnEnum<?>, Column<?>> map = sampleColumnsReference.checkOut();
		Column sampleColumn = getSampleColumn(sampleColumnEnum);
		// Removing an absent column is a no-op: no edit, no event and no dirty flag.
		if (sampleColumn == null && column == null) return null;
		// Copied before the map entry is removed, so undo still holds the old data after the entry
		// is gone.
		Column previousColumn = undoable ? ExperimentFactoryImpl.copyColumn(sampleColumn) : null;

		map.remove(sampleColumnEnum);
		if (column != null)
		{
			// Stored as a lazy column bound to this reference, not as the column object passed in.
			map.put(sampleColumnEnum, ExperimentFactoryImpl.asLazyColumn(sampleColumnsReference, column));
		}
		sampleColumnsReference.checkIn(map);

		if (sampleEnumList != null)
		{
			if (sampleColumn == null)
			{
				// For a new key, binarySearch returns -(insertion point) - 1, and ~ gives back the
				// insertion point. Example: list [A, C], inserting B returns -2, ~(-2) is 1,
				// giving [A, B, C].
				int binarySearch = Collections.binarySearch(sampleEnumList, sampleColumnEnum);
				sampleEnumList.add(~binarySearch, sampleColumnEnum);
			}
			else
			{
				// When an existing column is replaced, its key stays where it is in the list.
				if (column == null) sampleEnumList.remove(sampleColumnEnum);
			}
		}

		postEdit(new SampleColumnEdit<T>(sampleColumnEnum, previousColumn));
		// Adding or removing a column changes the column set, so listeners get a columns-changed
		// event; replacing only changes that column's data.
		if (sampleColumn == null || column == null)
		{
			fireEvent(new ExperimentalColumnsChangedEvent(this));
		}
		else
		{
			fireEvent(new ExperimentalColumnDataChangedEvent(this, sampleColumnEnum));
		}
		setDirty(true);

		return previousColumn;
	}

	public final <T> void putCustomColumn(CustomColumnEnum<T> customColumnEnum, Column<T> column)
	{
		// Index -1 means that, for a new key, the key is appended to the cached custom list.
		replaceCustomColumn(customColumnEnum, column, -1, shouldUndo());
	}

	public final <T> void  removeCustomColumn(CustomColumnEnum<T> customColumnEnum)
	{
		replaceCustomColumn(customColumnEnum, null, -1, shouldUndo());
	}

	/**
	 * Works like replaceSampleColumn for custom columns. When index is 0 or more, the key is
	 * placed at that position in the cached list, which is how undoing a removal puts the key back
	 * where it was.
	 */
	private <T> Column<T> replaceCustomColumn(CustomColumnEnum<T> customColumnEnum, Column<T> column, int index, boolean undoable)
	{
		checkColumn(column);
		Map<CustomColumnEnum<?>, Column<?>> map = customColumnsReference.checkOut();
		Column customColumn = getCustomColumn(customColumnEnum);
		if (customColumn == null && column == null) return null;

		Column previousColumn = undoable ? ExperimentFactoryImpl.copyColumn(customColumn) : null;

		map.remove(customColumnEnum);
		if (column != null)
		{
			map.put(customColumnEnum, ExperimentFactoryImpl.asLazyColumn(customColumnsReference, column));
		}
		customColumnsReference.checkIn(map);

		// Stays -1 unless a key was removed from the cached list. The edit stores it so that
		// undoing the removal reinserts at the same place.
		int removedIndex = -1;
		if (customEnumList != null)
		{
			if (customColumn == null)
			{
				if (0 <= index)
				{
					customEnumList.add(index, customColumnEnum);
				}
				else
				{
					customEnumList.add(customColumnEnum);
				}
			}
			else
			{
				if (column == null)
				{
					removedIndex = customEnumList.indexOf(customColumnEnum);
					customEnumList.remove(removedIndex);
				}
				// else replaced
			}
		}

		postEdit(new CustomColumnEdit<T>(customColumnEnum, previousColumn, removedIndex));
		// Custom column changes always fire a columns-changed event, even when only data was
		// replaced.
		fireEvent(new ExperimentalColumnsChangedEvent(this));
		setDirty(true);

		return previousColumn;
	}

	/**
	 * A null column (removal) always passes. Example: with 100 rows, a column of length 99 throws
	 * IllegalArgumentException.
	 */
	private void checkColumn(Column<?> column)
	{
		if (column != null && column.getLength() != rowCount)
		{
			throw new IllegalArgumentException("Wrong length of column " + column +
				". Was " + column.getLength() + ", expected " + rowCount + ".");
		}
	}

	private final class ViewEdit extends ClcUndoableEdit
	{
		private static final long serialVersionUID = 6846885021947773060L;

		private String previousView;

		public ViewEdit(String previousView)
		{
			super(AbstractExperimentalSample.this);
			this.previousView = previousView;
		}

		/**
		 * Swaps the stored view with the current one through setView, so the same call serves as
		 * undo and redo.
		 */
		protected void performUndo() throws CannotRedoException
		{
			String current = view;
			setView(previousView);
			previousView = current;
		}

		protected void performRedo() throws CannotRedoException { performUndo(); }
	}

	/**
	 * Holds the column to put back (null means remove). Each undo or redo swaps it with the column
	 * currently stored under the enum.
	 */
	private final class SampleColumnEdit<T> extends ClcUndoableEdit
	{
		private static final long serialVersionUID = -2635088841346792307L;
		private final SampleColumnEnum<T> columnEnum;

		private Column<T> column;

		public SampleColumnEdit(SampleColumnEnum<T> columnEnum, Column<T> column)
		{
			super(AbstractExperimentalSample.this);
			this.columnEnum = columnEnum;
			this.column = column;
		}

		protected void performRedo()
		{
			// Replacing with true makes replaceSampleColumn return a copy of what is there now,
			// which becomes the value for the next swap.
			Column previous = replaceSampleColumn(columnEnum, column, true);
			// The held column has been handed to replaceSampleColumn, so it is cleaned up if it
			// supports that before the reference is replaced.
			if (column instanceof Cleanupable) ((Cleanupable)column).cleanup();
			column = previous;
		}

		protected void performUndo()
		{
			performRedo();
		}

		/**
		 * When the edit can no longer be undone or redone, the held column is cleaned up and
		 * dropped so it is not kept alive by the undo history.
		 */
		@Override
		public void die()
		{
			super.die();
			if (column instanceof Cleanupable)
			{
				((Cleanupable)column).cleanup();
				column = null;
			}
		}
	}

	/**
	 * Same swap as SampleColumnEdit for custom columns, plus the list position needed to reinsert
	 * a removed key.
	 */
	private final class CustomColumnEdit<T> extends ClcUndoableEdit
	{
		private static final long serialVersionUID = -2635088841346792307L;
		private final CustomColumnEnum<T> columnEnum;
		/**
		 * Position the key held in the cached custom list before removal, or -1 when no key was
		 * removed.
		 */
		private final int index;

		private Column<T> column;

		public CustomColumnEdit(CustomColumnEnum<T> columnEnum, Column<T> column, int index)
		{
			super(AbstractExperimentalSample.this);
			this.columnEnum = columnEnum;
			this.column = column;
			this.index = index;
		}

		protected void performRedo()
		{
			Column previous = replaceCustomColumn(columnEnum, column, index, true);
			if (column instanceof Cleanupable) ((Cleanupable)column).cleanup();
			column = previous;
		}

		protected void performUndo()
		{
			performRedo();
		}

		@Override
		public void die()
		{
			super.die();
			if (column instanceof Cleanupable)
			{
				((Cleanupable)column).cleanup();
				column = null;
			}
		}
	}

	/**
	 * Sample column reference that can patch the loaded map once through patchSampleColumns before
	 * handing it out.
	 */
	private final class SampleColumnsReference extends LazyReference<Map<SampleColumnEnum<?>, Column<?>>>
	{
		private static final long serialVersionUID = -2813511051066275772L;
		/**
		 * Cleared after the first checkOut, so the patch check runs at most once per reference
		 * instance.
		 */
		private boolean mayNeedPatching = true;

		SampleColumnsReference()
		{
			super(AbstractExperimentalSample.this, LazyReference.getNewUniqueId());
		}

		/**
		 * Rebinds to a stored map by unique id and id, as the restoreState methods do.
		 */
		SampleColumnsReference(String uniqueId, int id)
		{
			super(AbstractExperimentalSample.this, uniqueId);
			setId(id);
		}

		/**
		 * Synchronized so that two callers cannot both run the patch step on the same map.
		 */
		@Override
		public synchronized Map<SampleColumnEnum<?>, Column<?>> checkOut()
			throws PersistenceExceptionUnchecked
		{
			Map<SampleColumnEnum<?>, Column<?>> columns = super.checkOut();
			if (mayNeedPatching)
			{
				// Checks the map back in only when the patch reports a change, so an unchanged map
				// is not written again.
				if (AbstractExperimentalSample.this.patchSampleColumns(this, columns))
				{
					checkIn(columns);
				}
				mayNeedPatching = false;
			}
			return columns;
		}

		@Override
		protected Map<SampleColumnEnum<?>, Column<?>> createObject()
		{
			return new SampleColumnsMap();
		}
	}

	/**
	 * Hook for adjusting a just-loaded sample column map; returns true if it changed the map. The
	 * base version changes nothing.
	 */
	boolean patchSampleColumns(LazyReference<Map<SampleColumnEnum<?>, Column<?>>> map,
							   Map<SampleColumnEnum<?>, Column<?>> columns)
	{
		return false;
	}

	private final class CustomColumnsReference extends LazyReference<Map<CustomColumnEnum<?>, Column<?>>>
	{
		private static final long serialVersionUID = -2813511051066275772L;

		CustomColumnsReference()
		{
			super(AbstractExperimentalSample.this, LazyReference.getNewUniqueId());
		}

		CustomColumnsReference(String uniqueId, int id)
		{
			super(AbstractExperimentalSample.this, uniqueId);
			setId(id);
		}

		@Override
		protected Map<CustomColumnEnum<?>, Column<?>> createObject()
		{
			return new CustomColumnsMap<>();
		}
	}

	/**
	 * Map type for sample columns that persists its keys as strings instead of enum objects.
	 */
	static final class SampleColumnsMap extends LazyReferenceMap<SampleColumnEnum<?>, Column<?>>
	{
		public SampleColumnsMap() {}

		/**
		 * Lets the parent class fill keys and values first, then converts each key through
		 * toString in place.
		 */
		@Override
		public Object writeReplace() throws ObjectStreamException
		{
			ExperimentalSampleColumnsMapValue value = new ExperimentalSampleColumnsMapValue();
			super.writeReplaceLazyReferenceMap(value);
			for (int i = 0; i < value.keys.length; i++)
			{
				value.keys[i] = ((SampleColumnEnum)value.keys[i]).toString();
			}
			return value;
		}

		/**
		 * Converts the string keys back with SampleColumnEnum.fromString before the parent class
		 * rebuilds the map, since the parent needs real enum keys.
		 */
		@Override
		public void restoreState(Object state) throws ObjectStreamException
		{
			ExperimentalSampleColumnsMapValue value = (ExperimentalSampleColumnsMapValue)state;
			for (int i = 0; i < value.keys.length; i++)
			{
				value.keys[i] = SampleColumnEnum.fromString((String)value.keys[i]);
			}
			super.restoreStateLazyReferenceMap(value);
		}
	}

	// Genome

	@Override
	public Genome getGenome()
	{
		// The base sample has no genome.
		return null;
	}

	// serialization

	/**
	 * default constructor for serialization
	 */
	protected AbstractExperimentalSample() {}

	/**
	 * restores state from a {@link AbstractExperimentalSampleValue}
	 */
	protected final void restoreStateAbstractExperimentalSample(AbstractExperimentalSampleValue value)
		throws ObjectStreamException
	{
		// Older stored form: it has no expression enum or view, so the expression enum stays null
		// and the view is set to "Default".
		super.restoreStateClcObject(value);
		this.sampleColumnsReference = new SampleColumnsReference(value.sampleColumnsUniqueId, value.sampleColumnsId);
		this.customColumnsReference = new CustomColumnsReference(value.customColumnsUniqueId, value.customColumnsId);
		this.rowCount = value.featureCount;
		this.view = "Default";
	}

	/**
	 * restores state from an {@link AbstractExperimentalSampleValue2}
	 */
	protected final void restoreStateAbstractExperimentalSample(AbstractExperimentalSampleValue2 value)
		throws ObjectStreamException
	{
		super.restoreStateClcObject(value);
		this.sampleColumnsReference = new SampleColumnsReference(value.sampleColumnsUniqueId, value.sampleColumnsId);
		this.customColumnsReference = new CustomColumnsReference(value.customColumnsUniqueId, value.customColumnsId);
		this.rowCount = value.featureCount;
		// Stored as a string; null stays null, since no expression column had been chosen.
		this.expressionColumnEnum = value.expressionColumnEnum == null ? null : SampleColumnEnum.fromString(value.expressionColumnEnum);
		// A missing stored view falls back to "Default", matching the constructor's starting
		// value.
		this.view = value.view == null ? "Default" : value.view;
	}

	/**
	 * write state as an {@link AbstractExperimentalSampleValue2}
	 */
	protected final void writeReplaceAbstractExperimentalSample(AbstractExperimentalSampleValue2 value)
		throws ObjectStreamException
	{
		// Saves the references as unique id plus id, so restoreState can rebind them without
		// loading the column maps.
		super.writeReplaceClcObject(value);
		value.sampleColumnsUniqueId = sampleColumnsReference.getUniqueId();
		value.sampleColumnsId = sampleColumnsReference.getId();
		value.customColumnsUniqueId = customColumnsReference.getUniqueId();
		value.customColumnsId = customColumnsReference.getId();
		value.featureCount = rowCount;
		// Written as a string, the form read back by fromString in
		// restoreStateAbstractExperimentalSample.
		value.expressionColumnEnum = expressionColumnEnum == null ? null : expressionColumnEnum.toString();
		value.view = this.view;
	}

}

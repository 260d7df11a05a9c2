/*
 * Holds a fixed number of rows as columns in two maps, one keyed by built-in sample column enums
 * and one by custom column enums. Each map sits behind a lazy reference: it is checked out for
 * reading and checked back in after a change. Adding, replacing or removing a column goes through
 * the replace methods, which check the column length, keep the cached enum lists in step, post
 * undoable edits, fire change events and mark the object dirty. Subsamples are built by creating
 * an empty instance of the concrete type and filling its maps with lazy clones of the chosen
 * columns, either row-selected or permuted by probe ID. The view name and expression column enum
 * are tracked alongside the maps, and persistence writes and restores them together with the
 * references' identifiers and the row count.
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

abstract class AbstractExperimentalSample extends AbstractClcObject implements ExperimentalSample, LazyReferenceUser {
	private static final long serialVersionUID = 1L;
	/**
	 * Lazily loaded map from built-in sample column enums to columns; reads go through checkOut
	 * and changes are written back with checkIn.
	 */
	private LazyReference<Map<SampleColumnEnum<?>, Column<?>>> sampleColumnsReference;
	/**
	 * Same scheme for user-defined custom columns, stored apart from the sample columns.
	 */
	private LazyReference<Map<CustomColumnEnum<?>, Column<?>>> customColumnsReference;
	/**
	 * Column whose values feed the expression value; null until set or restored, and carried to a
	 * clone only when that column is copied too.
	 */
	private SampleColumnEnum<?> expressionColumnEnum = null;
	/**
	 * Current view name; starts as "Default" and is checked against getPossibleViews when changed
	 * through setView.
	 */
	private String view;
	/**
	 * Sorted cache of the sample column keys, built on first use and then patched in place by
	 * replaceSampleColumn; transient, so it is rebuilt after deserialization.
	 */
	private transient List<SampleColumnEnum<?>> sampleEnumList;
	/**
	 * Unmodifiable wrapper over sampleEnumList; it reflects later in-place changes because it
	 * wraps the same list.
	 */
	private transient List<SampleColumnEnum<?>> sampleEnumListPublic;
	/**
	 * Cache of custom column keys in map order; new keys are appended, or inserted at a given
	 * index when an undo restores a removed column.
	 */
	private transient List<CustomColumnEnum<?>> customEnumList;
	private transient List<CustomColumnEnum<?>> customEnumListPublic;
	private transient BulkListSelectionModel selection;
	/**
	 * Length every column must have; checkColumn rejects any other length.
	 */
	private int rowCount;

	/**
	 * Zero rows is allowed, negative throws; each map gets a reference with a fresh unique ID.
	 */
	protected AbstractExperimentalSample(int rowCount) {
		if (rowCount < 0) {
			throw new IllegalArgumentException("rowCount must be non-negative " + rowCount);
		}
		sampleColumnsReference = new SampleColumnsReference();
		customColumnsReference = new CustomColumnsReference();
		this.rowCount = rowCount;
		this.view = "Default";
	}

	/**
	 * Factory method that creates an empty instance of the same concrete type.
	 */
	abstract AbstractExperimentalSample createEmptyClone();

	/**
	 * Compares the cheap scalar state first, then the key sets, then each column with equals;
	 * since the key sets already match, every key looked up on other is one it holds.
	 */
	@Override
	protected boolean sameContentsAsInner(AbstractClcObject o) {
		AbstractExperimentalSample other = (AbstractExperimentalSample) o;
		if (rowCount != other.rowCount) {
			return false;
		}
		if (!Null.equals(view, other.view)) {
			return false;
		}
		if (!Null.equals(expressionColumnEnum, other.expressionColumnEnum)) {
			return false;
		}
		if (!getSampleColumns().keySet().equals(other.getSampleColumns().keySet())) {
			return false;
		}
		if (!getCustomColumns().keySet().equals(other.getCustomColumns().keySet())) {
			return false;
		}
		for (SampleColumnEnum<?> key : getSampleColumns().keySet()) {
			Column<?> col1 = getSampleColumn((SampleColumnEnum<?>) key);
			Column<?> col2 = other.getSampleColumn((SampleColumnEnum<?>) key);
			if (!col1.equals(col2)) {
				return false;
			}
		}
		for (CustomColumnEnum<?> key : getCustomColumns().keySet()) {
			Column<?> col1 = getCustomColumn(key);
			Column<?> col2 = other.getCustomColumn(key);
			if (!col1.equals(col2)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sets row count. Works only when no columns have been added.
	 */
	protected void setRowCount(int rowCount) {
		// A nonzero id on either reference is treated as columns having been stored, after which
		// the row count would no longer match them.
		if (sampleColumnsReference.getId() != 0 || customColumnsReference.getId() != 0) {
			throw new IllegalStateException("Cannot change row count when columns have already been added");
		}
		this.rowCount = rowCount;
	}

	@Override
	public String getTypeName() {
		return "Expression analysis sample"; //$NON-NLS-1$
	}

	/**
	 * The base class knows only the Default view, so setView accepts nothing else unless this is
	 * overridden.
	 */
	public Set<String> getPossibleViews() {
		return Collections.singleton("Default");
	}

	/**
	 * Sets the view of this {@link ExperimentalSample}. A view determines what
	 * parts of the underlying columns are otherwise transparently exposed to the
	 * outside.
	 * Fires {@link ExperimentalViewChangedEvent} and posts an undoable edit.
	 *
	 * @param view Must be one of {@code getPossibleViews()}
	 */
	public final void setView(String view) {
		// Setting the current view again posts no edit and fires no event; a null view fails the
		// membership check below and throws.
		if (this.view.equals(view)) {
			return;
		}
		if (!getPossibleViews().contains(view)) {
			throw new IllegalArgumentException("Unknown view: " + view);
		}
		// The edit captures the old view before the field is overwritten, so undo can bring it
		// back.
		postEdit(new ViewEdit(this.view));
		this.view = view;
		fireEvent(new ExperimentalViewChangedEvent(this));
		setDirty(true);
	}

	/**
	 * Sets the view without firing an event.
	 */
	protected final void initView(String view) {
		// Unlike setView, no validation, no edit, no event and no dirty flag.
		this.view = view;
	}

	@Override
	public ExperimentalSample asSampleView(String view) {
		// The base class exposes only the Default view, which is the sample itself.
		if (!"Default".equals(view)) {
			throw new IllegalArgumentException("Unknown view: " + view);
		}
		return this;
	}

	@Override
	public final String getView() {
		return view;
	}

	@Override
	public List<SetupExperimentColumnPromotion> getColumnPromotions() {
		return Collections.emptyList();
	}

	@Override
	public ExperimentalSampleClcTableModel getIntrinsicTableModel() {
		return new DefaultExperimentalSampleClcTableModel(this);
	}

	@Override
	public final ClcTableModel getTableModel() {
		// Resolves the current view to a sample object and asks that object for its own table
		// model.
		return asSampleView(getView()).getIntrinsicTableModel();
	}

	public final BulkListSelectionModel getSelection() {
		// Created on first request and reused afterwards; transient, so it is recreated after
		// deserialization.
		if (selection == null) {
			selection = createSelectionModel();
		}
		return selection;
	}

	/**
	 * Creates the selection model. Override to customize.
	 */
	protected BulkListSelectionModel createSelectionModel() {
		return new BulkListSelectionModel();
	}

	@Override
	public final ExperimentalSample createSubsample(SortedSet<Integer> selection, boolean includeAuxRowData,
			Activity activity) throws InterruptedException {
		// Copies every current column restricted to the rows in selection into an empty instance
		// of the same concrete type, then updates the holder cache of the finished result.
		AbstractExperimentalSample result = createEmptyClone();
		copyFields(result, getSampleColumns().keySet(), getCustomColumns().keySet(), selection, includeAuxRowData, activity);
		result.getObjectHolder().updateCache(result);
		return result;
	}

	public final ExperimentalSample createSubsample(Set<SampleColumnEnum<?>> sampleColumnEnums,
			Set<CustomColumnEnum<?>> customColumnEnums, SortedSet<Integer> selection, boolean includeAuxRowData,
			Activity activity) throws InterruptedException {
		// Same as above, but copies only the listed sample and custom column enums.
		AbstractExperimentalSample result = createEmptyClone();
		copyFields(result, sampleColumnEnums, customColumnEnums, selection, includeAuxRowData, activity);
		result.getObjectHolder().updateCache(result);
		return result;
	}

	@Override
	public final ExperimentalSample createPermutedSubsample(Set<SampleColumnEnum<?>> sampleColumnEnums,
			Set<CustomColumnEnum<?>> customColumnEnums, ProbeIdSet newProbeIds, boolean includeAuxRowData,
			Activity activity) throws InterruptedException {
		// Rows of the copy are rearranged to follow newProbeIds instead of being selected by
		// index.
		final AbstractExperimentalSample result = createEmptyClone();
		copyFieldsPermute(result, sampleColumnEnums, customColumnEnums, newProbeIds, includeAuxRowData, activity);
		result.getObjectHolder().updateCache(result);
		return result;
	}

	public Set<SampleColumnEnum<?>> getPossibleExpressionColumnEnums() {
		// With this empty set setExpressionColumnEnum throws for every argument, so subclasses
		// override this to allow any choice.
		return Collections.emptySet();
	}

	@Override
	public final SampleColumnEnum<?> getExpressionColumnEnum() {
		return expressionColumnEnum;
	}

	public final void setExpressionColumnEnum(SampleColumnEnum<?> columnEnum) {
		// The allowed-set check comes before the equality check, so even re-choosing the current
		// enum must be allowed.
		Set<SampleColumnEnum<?>> possibleColumnEnums = getPossibleExpressionColumnEnums();
		if (!possibleColumnEnums.contains(columnEnum)) {
			throw new IllegalArgumentException(
					"Sample does not allow " + columnEnum.getDescription() + " to determine expression value");
		}
		if (columnEnum == expressionColumnEnum) {
			return;
		}
		// The EXPR_VAL put, the enum edit and the removals below all happen inside one undo and
		// event block.
		startUndoAndEventBlock("set expression column");
		// Copies the chosen column's data into EXPR_VAL; only integer and double columns qualify,
		// any other kind throws.
		Column<?> column = getSampleColumn((SampleColumnEnum<?>) columnEnum);
		if (column instanceof IntegerColumn) {
			ExperimentalSamples.putSampleColumn(this, SampleColumnEnum.EXPR_VAL, (IntegerColumn) column);
		} else if (column instanceof DoubleColumn) {
			ExperimentalSamples.putSampleColumn(this, SampleColumnEnum.EXPR_VAL, (Column) ((DoubleColumn) column));
		} else {
			throw new IllegalArgumentException("Expression column enum must contain numbers");
		}
		// The edit records the previous enum before the field changes.
		postEdit(new ExpressionColumnEnumEdit(expressionColumnEnum));
		expressionColumnEnum = columnEnum;
		// Every other expression-value column that SampleDataTools reports for this sample is
		// removed, so among them only EXPR_VAL remains.
		Set<SampleData> set = SampleDataTools.getAvailableExpressionValues(new ClcObject[] { this });
		for (SampleData sd : set) {
			if (sd.columnEnum.equals(SampleColumnEnum.EXPR_VAL)) {
				continue;
			}
			removeSampleColumn(sd.columnEnum);
		}
		endUndoAndEventBlock();
	}

	/**
	 * Swaps the stored enum with the current one, so undo and redo are the same step: after A is
	 * replaced by B, undo restores A and keeps B, and redo restores B and keeps A. Column changes
	 * in the same block carry their own edits.
	 */
	private final class ExpressionColumnEnumEdit extends ClcUndoableEdit {
		private static final long serialVersionUID = 1L;
		private SampleColumnEnum<?> oldEnum;

		public ExpressionColumnEnumEdit(SampleColumnEnum<?> oldEnum) {
			super(AbstractExperimentalSample.this);
			this.oldEnum = oldEnum;
		}

		protected void performRedo() throws CannotRedoException {
			performUndo();
		}

		protected void performUndo() throws CannotUndoException {
			SampleColumnEnum<?> tmp = oldEnum;
			oldEnum = expressionColumnEnum;
			expressionColumnEnum = tmp;
		}
	};

	@Override
	public String getSizeDescription() {
		// Counts rows, formatted with the "%,d" pattern, which adds grouping separators.
		return StringTools.getCountString(rowCount, "feature", "%,d");
	}

	@Override
	public Experiment getExperiment() {
		// Walks up the container chain and returns the nearest Experiment, or null when no
		// container is one.
		for (ClcObject container = getContainerObject(); container != null; container = container.getContainerObject()) {
			if (container instanceof Experiment) {
				return (Experiment) container;
			}
		}
		return null;
	}

	/**
	 * A null selection copies all rows and all columns; NullActivity is taken never to interrupt,
	 * so an InterruptedException is turned into an AssertionError.
	 */
	protected final ClcObject createObjectInner() {
		try {
			ExperimentalSample clone = createSubsample(null /*
					 * => everything
					 */, true, NullActivity.INSTANCE);
			return clone;
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Fills clone with permuted lazy copies of the chosen columns; the clone's row count becomes
	 * the length of the permutation.
	 */
	void copyFieldsPermute(final AbstractExperimentalSample clone, Set<SampleColumnEnum<?>> sampleColumnEnums,
			Set<CustomColumnEnum<?>> customColumnEnums, final ProbeIdSet newProbeIds, boolean includeAuxRowData,
			Activity activity) throws InterruptedException {
		// Base object fields are copied first, before any column work.
		super.copyFields(clone);
		// Default values for every column except PROBE_ID: always null.
		final ExperimentFactory.DefaultValueProvider<Object> nullValueProvider = new ExperimentFactory.DefaultValueProvider<Object>() {
			@Override
			public Object getDefaultValue(int row) {
				return null;
			}
		};
		// For PROBE_ID the default for a row is that row's entry in the new probe ID list, which
		// is fetched once when the provider is built.
		final ExperimentFactory.DefaultValueProvider<String> probeIdProvider = new ExperimentFactory.DefaultValueProvider<String>() {
			private final List<String> newProbeIdList = newProbeIds.asList();

			@Override
			public String getDefaultValue(int row) {
				return newProbeIdList.get(row);
			}
		};
		// The permutation is built from this sample's PROBE_ID column against newProbeIds and is
		// shared by every copied column.
		final Permutation permutation = newProbeIds
				.createPermutationFor(getSampleColumn(SampleColumnEnum.PROBE_ID));
		Map<SampleColumnEnum<?>, Column<?>> sampleColumns = sampleColumnsReference.checkOut();
		Map<SampleColumnEnum<?>, Column<?>> clonedSampleColumns = clone.sampleColumnsReference.checkOut();
		// The denominator counts the requested enums, whether or not they are present; when both
		// sets are empty, no column matches and no division is made.
		final int columnCount = sampleColumnEnums.size() + customColumnEnums.size();
		int columnsDone = 0;
		for (Map.Entry<SampleColumnEnum<?>, Column<?>> entry : sampleColumns.entrySet()) {
			SampleColumnEnum<?> key = entry.getKey();
			if (sampleColumnEnums.contains(key)) {
				Column value = entry.getValue();
				// Only the PROBE_ID column gets the probe ID provider, so its cells carry the new
				// IDs.
				if (SampleColumnEnum.PROBE_ID == key) {
					clonedSampleColumns.put(key, ExperimentFactoryImpl.createLazyClonePermutation(clone.sampleColumnsReference,
							value, permutation, probeIdProvider));
				} else {
					clonedSampleColumns.put(key, ExperimentFactoryImpl.createLazyClonePermutation(clone.sampleColumnsReference,
							value, permutation, nullValueProvider));
				}
				activity.checkStop();
				// Post-increment reports the fraction done before this column: with 4 columns the
				// values are 0, 0.25, 0.5 and 0.75. The stop check comes first, so a cancel throws
				// before progress moves.
				activity.setProgress((double) (columnsDone++) / columnCount);
			}
		}
		// The clone's map is checked in once, after all sample columns are placed.
		clone.sampleColumnsReference.checkIn(clonedSampleColumns);

		Map<CustomColumnEnum<?>, Column<?>> customColumns = customColumnsReference.checkOut();
		Map<CustomColumnEnum<?>, Column<?>> clonedCustomColumns = clone.customColumnsReference.checkOut();
		for (Map.Entry<CustomColumnEnum<?>, Column<?>> entry : customColumns.entrySet()) {
			CustomColumnEnum<?> key = entry.getKey();
			if (customColumnEnums.contains(key)) {
				clonedCustomColumns.put(key, ExperimentFactoryImpl.createLazyClonePermutation(clone.customColumnsReference,
						(Column) entry.getValue(), permutation, nullValueProvider));
				activity.checkStop();
				activity.setProgress((double) (columnsDone++) / columnCount);
			}
		}
		clone.customColumnsReference.checkIn(clonedCustomColumns);
		// Row count comes from the permutation, not from this sample.
		clone.rowCount = permutation.getNewLength();
		// The expression enum is copied only if its column was among those copied.
		copyExpressionColumnEnumField(clone, sampleColumnEnums);
	}

	void copyFields(AbstractExperimentalSample clone, Set<SampleColumnEnum<?>> sampleColumnEnums,
			Set<CustomColumnEnum<?>> customColumnEnums, SortedSet<Integer> selection, boolean includeAuxRowData,
			Activity activity) throws InterruptedException {
		// Base object fields are copied first, then the selected columns of both maps.
		super.copyFields(clone);
		Map<SampleColumnEnum<?>, Column<?>> sampleColumns = sampleColumnsReference.checkOut();
		Map<SampleColumnEnum<?>, Column<?>> clonedSampleColumns = clone.sampleColumnsReference.checkOut();
		final int columnCount = sampleColumnEnums.size() + customColumnEnums.size();
		int columnsDone = 0;
		for (Map.Entry<SampleColumnEnum<?>, Column<?>> entry : sampleColumns.entrySet()) {
			if (sampleColumnEnums.contains(entry.getKey())) {
				// Each lazy clone is attached to the clone's reference, not to this sample's.
				clonedSampleColumns.put(entry.getKey(), ExperimentFactoryImpl.createLazyCloneSelection(
						clone.sampleColumnsReference, entry.getValue(), selection));
				activity.checkStop();
				activity.setProgress((double) (columnsDone++) / columnCount);
			}
		}
		clone.sampleColumnsReference.checkIn(clonedSampleColumns);

		Map<CustomColumnEnum<?>, Column<?>> customColumns = customColumnsReference.checkOut();
		Map<CustomColumnEnum<?>, Column<?>> clonedCustomColumns = clone.customColumnsReference.checkOut();
		for (Map.Entry<CustomColumnEnum<?>, Column<?>> entry : customColumns.entrySet()) {
			if (customColumnEnums.contains(entry.getKey())) {
				clonedCustomColumns.put(entry.getKey(), ExperimentFactoryImpl.createLazyCloneSelection(
						clone.customColumnsReference, entry.getValue(), selection));
				activity.checkStop();
				activity.setProgress((double) (columnsDone++) / columnCount);
			}
		}
		clone.customColumnsReference.checkIn(clonedCustomColumns);
		// The view is carried over so the copy presents the same view.
		clone.view = view;
		// A null selection keeps every row; otherwise one row per selected index, so {2, 5, 7}
		// gives 3 rows.
		clone.rowCount = selection == null ? rowCount : selection.size();
		copyExpressionColumnEnumField(clone, sampleColumnEnums);
	}

	private void copyExpressionColumnEnumField(AbstractExperimentalSample clone,
			Set<SampleColumnEnum<?>> sampleColumnEnums) {
		// If the expression column was left out, the clone's field is not touched.
		if (sampleColumnEnums.contains(expressionColumnEnum)) {
			clone.expressionColumnEnum = expressionColumnEnum;
		}
	}

	@Override
	public List<LazyReference<?>> getLazyChildren() {
		// Both column references are reported as lazy children of this object.
		return CreateList.of(sampleColumnsReference, customColumnsReference);
	}

	@Override
	public final List<SampleColumnEnum<?>> getSampleColumnEnums() {
		// Sorted once from the map's keys; afterwards replaceSampleColumn keeps the list sorted
		// without a full rebuild.
		if (sampleEnumList == null) {
			sampleEnumList = new ArrayList<SampleColumnEnum<?>>(sampleColumnsReference.checkOut().keySet());
			Collections.sort(sampleEnumList);
			sampleEnumListPublic = Collections.unmodifiableList(sampleEnumList);
		}
		return sampleEnumListPublic;
	}

	public final List<CustomColumnEnum<?>> getCustomColumnEnums() {
		if (customEnumList == null) {
			// Not sorted: keeps the map's key order, and later additions go to the end or to a
			// given index.
			customEnumList = new ArrayList<CustomColumnEnum<?>>(customColumnsReference.checkOut().keySet());
			customEnumListPublic = Collections.unmodifiableList(customEnumList);
		}
		return customEnumListPublic;
	}

	@Override
	public final <T> Column<T> getSampleColumn(SampleColumnEnum<T> sampleColumnEnum) {
		// Unchecked cast keyed on the enum's type parameter; null when the enum has no column.
		return (Column<T>) (sampleColumnsReference.checkOut()).get(sampleColumnEnum);
	}

	public final <T> Column<T> getCustomColumn(CustomColumnEnum<T> customColumnEnum) {
		return (Column<T>) (customColumnsReference.checkOut()).get(customColumnEnum);
	}

	@Override
	public final Map<SampleColumnEnum<?>, Column<?>> getSampleColumns() {
		// Read-only view of the checked-out map, so callers cannot bypass the replace methods.
		return Collections.unmodifiableMap(sampleColumnsReference.checkOut());
	}

	@Override
	public final Map<CustomColumnEnum<?>, Column<?>> getCustomColumns() {
		return Collections.unmodifiableMap(customColumnsReference.checkOut());
	}

	@Override
	public final int getRowCount() {
		return rowCount;
	}

	public final <T> void putSampleColumn(SampleColumnEnum<T> sampleColumnEnum, Column<T> column) {
		// shouldUndo decides whether a detached copy of any displaced column is kept for an undo
		// edit.
		replaceSampleColumn(sampleColumnEnum, column, shouldUndo());
	}

	@Override
	public final <T> void removeSampleColumn(SampleColumnEnum<T> sampleColumnEnum) {
		replaceSampleColumn(sampleColumnEnum, null, shouldUndo());
	}

	/**
	 * Central path for adding, replacing and removing a sample column; a null newColumn means
	 * removal. Returns the detached copy of the old column, or null when no undo copy was
	 * requested.
	 */
	private <T> Column<T> replaceSampleColumn(SampleColumnEnum<T> sampleColumnEnum, Column<T> newColumn,
			boolean createUndoObject) {
		// Null passes, since it means removal; any other column must be exactly rowCount long.
		checkColumn(newColumn);
		Map<SampleColumnEnum<?>, Column<?>> sampleColumns = sampleColumnsReference.checkOut();
		Column<T> oldColumn = getSampleColumn(sampleColumnEnum);
		// Removing a column that is absent is a no-op: no edit, no event, no dirty flag.
		if (oldColumn == null && newColumn == null) {
			return null;
		}
		// The detached copy is taken before the old column is removed from the map.
		Column<T> oldColumnClone = createUndoObject ? ExperimentFactoryImpl.createDetachedClone(oldColumn) : null;
		sampleColumns.remove(sampleColumnEnum);
		if (newColumn != null) {
			// The map stores an attached clone bound to this reference, not the caller's column
			// object.
			sampleColumns.put(sampleColumnEnum,
					ExperimentFactoryImpl.createAttachedClone(sampleColumnsReference, newColumn));
		}
		sampleColumnsReference.checkIn(sampleColumns);
		// The sorted cache is updated only if it has been built; otherwise it is built later from
		// the map.
		if (sampleEnumList != null) {
			if (oldColumn == null) {
				// The key is absent here, so binarySearch returns -(insertion point)-1 and ~ turns
				// it back into the insertion point: for [A, C] and key B it returns -2, and ~(-2)
				// = 1 puts B between them.
				int insertionPoint = Collections.binarySearch(sampleEnumList, sampleColumnEnum);
				sampleEnumList.add(~insertionPoint, sampleColumnEnum);
			} else if (newColumn == null) {
				sampleEnumList.remove(sampleColumnEnum);
			}
		}
		postEdit(new SampleColumnEdit<T>(sampleColumnEnum, oldColumnClone));
		// Adding or removing changes the column set; replacing an existing column changes only
		// that column's data, so a narrower event is fired.
		if (oldColumn == null || newColumn == null) {
			fireEvent(new ExperimentalColumnsChangedEvent(this));
		} else {
			fireEvent(new ExperimentalColumnDataChangedEvent(this, sampleColumnEnum));
		}
		setDirty(true);
		return oldColumnClone;
	}

	public final <T> void putCustomColumn(CustomColumnEnum<T> customColumnEnum, Column<T> column) {
		// An index of -1 appends a new key to the end of the custom key list.
		replaceCustomColumn(customColumnEnum, column, -1, shouldUndo());
	}

	public final <T> void removeCustomColumn(CustomColumnEnum<T> customColumnEnum) {
		replaceCustomColumn(customColumnEnum, null, -1, shouldUndo());
	}

	/**
	 * Same scheme as replaceSampleColumn, plus position tracking: indexForNewColumn places a new
	 * key in the cache, and the index of a removed key is recorded so that undo can reinsert it
	 * there.
	 */
	private <T> Column<T> replaceCustomColumn(CustomColumnEnum<T> customColumnEnum, Column<T> newColumn,
			int indexForNewColumn, boolean createUndoObject) {
		checkColumn(newColumn);
		Map<CustomColumnEnum<?>, Column<?>> customColumns = customColumnsReference.checkOut();
		Column<T> oldColumn = getCustomColumn(customColumnEnum);
		if (oldColumn == null && newColumn == null) {
			return null;
		}
		Column<T> oldColumnClone = createUndoObject ? ExperimentFactoryImpl.createDetachedClone(oldColumn) : null;
		customColumns.remove(customColumnEnum);
		if (newColumn != null) {
			customColumns.put(customColumnEnum,
					ExperimentFactoryImpl.createAttachedClone(customColumnsReference, newColumn));
		}
		customColumnsReference.checkIn(customColumns);
		// Stays -1 unless a key is removed while the cache exists, so replacements and additions
		// record no position.
		int oldColumnIndex = -1;
		if (customEnumList != null) {
			if (oldColumn == null) {
				if (0 <= indexForNewColumn) {
					customEnumList.add(indexForNewColumn, customColumnEnum);
				} else {
					customEnumList.add(customColumnEnum);
				}
			} else if (newColumn == null) {
				// Example: removing Y from [X, Y, Z] records index 1, and undoing the removal
				// reinserts Y at index 1.
				oldColumnIndex = customEnumList.indexOf(customColumnEnum);
				customEnumList.remove(oldColumnIndex);
			}
		}
		postEdit(new CustomColumnEdit<T>(customColumnEnum, oldColumnClone, oldColumnIndex));
		// Unlike sample columns, every custom column change fires the column-set event.
		fireEvent(new ExperimentalColumnsChangedEvent(this));
		setDirty(true);
		return oldColumnClone;
	}

	private void checkColumn(Column<?> column) {
		// With rowCount 100, a column of length 99 throws; null is let through.
		if (column != null && column.getLength() != rowCount) {
			throw new IllegalArgumentException("Wrong length of column " + column + ". Was " + column.getLength()
					+ ", expected " + rowCount + ".");
		}
	}

	/**
	 * Swaps the stored view with the current one through setView, so undo and redo are the same
	 * step.
	 */
	private final class ViewEdit extends ClcUndoableEdit {
		private static final long serialVersionUID = 6846885021947773060L;
		private String oldView;

		public ViewEdit(String oldView) {
			super(AbstractExperimentalSample.this);
			this.oldView = oldView;
		}

		protected void performUndo() throws CannotRedoException {
			String tmp = view;
			setView(oldView);
			oldView = tmp;
		}

		protected void performRedo() throws CannotRedoException {
			// Just call undo
			performUndo();
		}
	};

	/**
	 * Holds a detached copy of the displaced column; applying the edit puts the copy back and
	 * keeps the column it displaces, so undo and redo alternate.
	 */
	private final class SampleColumnEdit<T> extends ClcUndoableEdit {
		private static final long serialVersionUID = -2635088841346792307L;
		private final SampleColumnEnum<T> columnEnum;
		private Column<T> oldColumnClone;

		public SampleColumnEdit(SampleColumnEnum<T> columnEnum, Column<T> oldColumnClone) {
			super(AbstractExperimentalSample.this);
			this.columnEnum = columnEnum;
			this.oldColumnClone = oldColumnClone;
		}

		protected void performRedo() {
			// Passing true makes replaceSampleColumn return a detached copy of the column now
			// being displaced, which becomes the edit's state for the opposite direction.
			Column<T> old = replaceSampleColumn(columnEnum, oldColumnClone, true);
			// The map stored an attached clone of the copy, not the copy itself, so the used copy
			// can be cleaned up.
			if (oldColumnClone instanceof Cleanupable) {
				((Cleanupable) oldColumnClone).cleanup();
			}
			oldColumnClone = old;
		}

		protected void performUndo() {
			performRedo();
		}

		@Override
		public void die() {
			super.die();
			if (oldColumnClone instanceof Cleanupable) {
				((Cleanupable) oldColumnClone).cleanup();
				oldColumnClone = null;
			}
		}
	}

	/**
	 * Custom-column counterpart of SampleColumnEdit that also remembers where a removed key stood
	 * in the key list.
	 */
	private final class CustomColumnEdit<T> extends ClcUndoableEdit {
		private static final long serialVersionUID = -2635088841346792307L;
		private final CustomColumnEnum<T> columnEnum;
		private final int oldColumnIndex;
		private Column<T> oldColumnClone;

		public CustomColumnEdit(CustomColumnEnum<T> columnEnum, Column<T> oldColumnClone, int oldColumnIndex) {
			super(AbstractExperimentalSample.this);
			this.columnEnum = columnEnum;
			this.oldColumnClone = oldColumnClone;
			this.oldColumnIndex = oldColumnIndex;
		}

		protected void performRedo() {
			// Passing the recorded index returns a removed column to its former position in the
			// custom key list.
			Column<T> old = replaceCustomColumn(columnEnum, oldColumnClone, oldColumnIndex, true);
			if (oldColumnClone instanceof Cleanupable) {
				((Cleanupable) oldColumnClone).cleanup();
			}
			oldColumnClone = old;
		}

		protected void performUndo() {
			performRedo();
		}

		@Override
		public void die() {
			super.die();
			if (oldColumnClone instanceof Cleanupable) {
				((Cleanupable) oldColumnClone).cleanup();
				oldColumnClone = null;
			}
		}
	}

	/**
	 * Reference to the sample columns. On the first check-out the columns are
	 * passed to {@code patchSampleColumns} and checked in again if they were
	 * changed.
	 */
	private final class SampleColumnsReference extends LazyReference<Map<SampleColumnEnum<?>, Column<?>>> {
		private static final long serialVersionUID = -2813511051066275772L;
		/**
		 * Cleared after the first check-out, so the patch hook runs at most once per reference
		 * instance; restored objects get new references and are patched again.
		 */
		private boolean mayNeedPatching = true;

		SampleColumnsReference() {
			super(AbstractExperimentalSample.this, LazyReference.getNewUniqueId());
		}

		SampleColumnsReference(String uniqueId, int id) {
			super(AbstractExperimentalSample.this, uniqueId);
			setId(id);
		}

		@Override
		public synchronized Map<SampleColumnEnum<?>, Column<?>> checkOut() throws PersistenceExceptionUnchecked {
			Map<SampleColumnEnum<?>, Column<?>> map = super.checkOut();
			if (mayNeedPatching && patchSampleColumns(this, map)) {
				checkIn(map);
			}
			// Cleared even when the hook changed nothing, so later check-outs skip it.
			mayNeedPatching = false;
			return map;
		}

		@Override
		protected Map<SampleColumnEnum<?>, Column<?>> createObject() {
			return new SampleColumnsMap();
		}
	}

	/**
	 * Hook for subclasses to fill in missing columns.
	 *
	 * @return true if {@code sampleColumns} was changed
	 */
	boolean patchSampleColumns(LazyReference<Map<SampleColumnEnum<?>, Column<?>>> oldColumnsRef,
			Map<SampleColumnEnum<?>, Column<?>> sampleColumns) {
		// The base class never adds columns.
		return false;
	}

	private final class CustomColumnsReference extends LazyReference<Map<CustomColumnEnum<?>, Column<?>>> {
		private static final long serialVersionUID = -2813511051066275772L;

		CustomColumnsReference() {
			super(AbstractExperimentalSample.this, LazyReference.getNewUniqueId());
		}

		CustomColumnsReference(String uniqueId, int id) {
			super(AbstractExperimentalSample.this, uniqueId);
			setId(id);
		}

		@Override
		protected Map<CustomColumnEnum<?>, Column<?>> createObject() {
			return new CustomColumnsMap<>();
		}
	}

	/*
	 * A map whose keys are stored as strings when persisted.
	 */
	static final class SampleColumnsMap extends LazyReferenceMap<SampleColumnEnum<?>, Column<?>> {
		public SampleColumnsMap() {
		}

		@Override
		public Object writeReplace() throws ObjectStreamException {
			ExperimentalSampleColumnsMapValue value = new ExperimentalSampleColumnsMapValue();
			// The base map fills value first; its enum keys are then replaced by their string
			// forms.
			super.writeReplaceLazyReferenceMap(value);
			// convert to string based
			for (int i = 0; i < value.keys.length; i++) {
				value.keys[i] = ((SampleColumnEnum<?>) value.keys[i]).toString();
			}
			return value;
		}

		@Override
		public void restoreState(Object o) throws ObjectStreamException {
			ExperimentalSampleColumnsMapValue value = (ExperimentalSampleColumnsMapValue) o;
			// convert from string based
			for (int i = 0; i < value.keys.length; i++) {
				// Strings are turned back into enums before the base map restores itself, so it
				// receives enum keys.
				value.keys[i] = SampleColumnEnum.fromString((String) value.keys[i]);
			}
			super.restoreStateLazyReferenceMap(value);
		}
	}

	@Override
	public Genome getGenome() {
		// The base sample carries no genome.
		return null;
	}

	/**
	 * Used before a restore method assigns the references, row count and view.
	 */
	protected AbstractExperimentalSample() {
	}

	protected final void restoreStateAbstractExperimentalSample(AbstractExperimentalSampleValue value)
			throws ObjectStreamException {
		// Older value format: no expression enum and no view are stored, so the view falls back to
		// Default.
		super.restoreStateClcObject(value);
		sampleColumnsReference = new SampleColumnsReference(value.sampleColumnsUniqueId, value.sampleColumnsId);
		customColumnsReference = new CustomColumnsReference(value.customColumnsUniqueId, value.customColumnsId);
		rowCount = value.featureCount;
		view = "Default";
	}

	protected final void restoreStateAbstractExperimentalSample(AbstractExperimentalSampleValue2 value)
			throws ObjectStreamException {
		// Newer format: a missing expression enum stays null, and a missing view falls back to
		// Default.
		super.restoreStateClcObject(value);
		sampleColumnsReference = new SampleColumnsReference(value.sampleColumnsUniqueId, value.sampleColumnsId);
		customColumnsReference = new CustomColumnsReference(value.customColumnsUniqueId, value.customColumnsId);
		rowCount = value.featureCount;
		expressionColumnEnum = value.expressionColumnEnum == null ? null
				: SampleColumnEnum.fromString(value.expressionColumnEnum);
		view = value.view == null ? "Default" : value.view;
	}

	protected final void writeReplaceAbstractExperimentalSample(AbstractExperimentalSampleValue2 value)
			throws ObjectStreamException {
		super.writeReplaceClcObject(value);
		// Only the references' identifiers are written here; the column maps are reached through
		// getLazyChildren.
		value.sampleColumnsUniqueId = sampleColumnsReference.getUniqueId();
		value.sampleColumnsId = sampleColumnsReference.getId();
		value.customColumnsUniqueId = customColumnsReference.getUniqueId();
		value.customColumnsId = customColumnsReference.getId();
		value.featureCount = rowCount;
		// The enum is stored by its string form, which restore maps back with
		// SampleColumnEnum.fromString.
		value.expressionColumnEnum = expressionColumnEnum == null ? null : expressionColumnEnum.toString();
		value.view = view;
	}
}

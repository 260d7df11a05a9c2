/*
 * Holds a list of statistical comparison entries together with a view, a factor name and an
 * optional pair of factor values, and exposes them as a tag provider, a row-subsettable object and
 * a table model. The static block registers the class with the plot manager and with the
 * row-subsetting registry, which hands row selections to copyFromSelectedRows. Serialization goes
 * out through writeReplace into a value object and comes back only through REPLACER, since
 * restoreState throws. Table models and tag iterators read the shared entry list live; each table
 * model caches its column set and row names on first use.
 */
package com.zalvevio.base.algo.rnaseq;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.clc.base.algo.filtercustomcriteria.SubsettableByTableRowsRegistry;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.PlotableStatisticalComparison;
import com.zalvevio.api.clc.datatypes.bioinformatics.feature.QualifierRecognizer;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.StatisticalComparisonTagFactory;
import com.zalvevio.api.clc.datatypes.bioinformatics.smallRna.StatisticalComparisonTable;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.PlotManager;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.TypedClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.EffectSizeTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.GeneOntologyIdentifierTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.IntensityTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.PValueTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparisonTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.Tag;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProviderObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonItem;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.experiment.StatisticalComparisonTableImplValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class StatisticalComparisonTableImpl extends AbstractClcObject
		implements StatisticalComparisonTable, PlotableStatisticalComparison, Replaceable {

	/**
	 * Shared by getTypeName and the subsetting registry's user-facing description, so both always
	 * show the same text.
	 */
	private static final String TYPE_NAME = "Statistical comparison table";

	static {
		// Registered with an empty set; getPlot throws for every plot type.
		PlotManager.register(StatisticalComparisonTableImpl.class, Collections.emptySet());

		// The registry receives row indices from a table view; they are passed unchanged to
		// copyFromSelectedRows, so the same ordering, duplicate and range rules apply.
		SubsettableByTableRowsRegistry.register(new SubsettableByTableRowsRegistry.SubsettableByTableRow<StatisticalComparisonTableImpl>() {
			@Override
			public Class<StatisticalComparisonTableImpl> getObjectClass() {
				return StatisticalComparisonTableImpl.class;
			}

			@Override
			public StatisticalComparisonTableImpl createSubsetFrom(StatisticalComparisonTableImpl original, int[] rows) {
				return original.copyFromSelectedRows(rows);
			}

			@Override
			public TypedClcTableModel getTableModel(StatisticalComparisonTableImpl original) {
				return original.getTableModel();
			}

			@Override
			public String getUserFacingTypeDescription() {
				return TYPE_NAME;
			}
		});
	}

	private static final long serialVersionUID = 1L;

	/**
	 * Reverses writeReplace. A null view string becomes the default view. A pair is rebuilt only
	 * when the left value is non-null; the right value is taken as stored. The entry list from the
	 * value object is handed to the constructor as the same reference.
	 */
	public static final AbstractReplacer<StatisticalComparisonTableImplValue> REPLACER = new AbstractReplacer<StatisticalComparisonTableImplValue>(StatisticalComparisonTableImpl.class, StatisticalComparisonTableImplValue.class) {
		@Override
		public Replaceable getReplacementFor(final StatisticalComparisonTableImplValue value) {
			final List<StatisticalComparisonTableEntryImpl> entries = value.entries;
			final String viewString = value.view;
			final ExpressionView.View view = viewString == null ? ExpressionView.View.DEFAULT : ExpressionView.View.valueOfName(viewString);

			Pair<String, String> pairwiseFactorValues;
			if (value.pairwiseFactorLeft != null) {
				pairwiseFactorValues = Pair.of(value.pairwiseFactorLeft, value.pairwiseFactorRight);
			} else {
				pairwiseFactorValues = null;
			}

			final StatisticalComparisonTableImpl res = new StatisticalComparisonTableImpl(entries, view, value.factor, pairwiseFactorValues);
			// Restores the base-object state that writeReplace stored through
			// writeReplaceClcObject; without it, the rebuilt table would keep only the four
			// constructor fields.
			res.restoreStateClcObject(value);
			return res;
		}
	};

	/**
	 * Kept by reference: getEntries and getItems return this very list, and table models and tag
	 * iterators index into it live.
	 */
	private final List<StatisticalComparisonTableEntryImpl> entries;
	private final ExpressionView.View view;
	private final String factor;
	private final Pair<String, String> pairwiseFactorValues;

	/**
	 * Stores the arguments without checks. The view must be non-null, because getView,
	 * getPossibleViews and writeReplace call getName on it. A null pair is allowed and survives
	 * serialization as null.
	 */
	public StatisticalComparisonTableImpl(final List<StatisticalComparisonTableEntryImpl> entries, final ExpressionView.View view, final String factor, final Pair<String, String> pairwiseFactorValues) {
		this.entries = entries;
		this.view = view;
		this.factor = factor;
		this.pairwiseFactorValues = pairwiseFactorValues;
	}

	/**
	 * Throws for any plot type, which matches the empty registration in the static block.
	 */
	@Override
	public <P extends Plot> P getPlot(final Class<P> plotType) {
		throw new UnsupportedOperationException();
	}

	public List<StatisticalComparisonTableEntryImpl> getEntries() {
		return this.entries;
	}

	@Override
	public String getClassKey() {
		return StatisticalComparisonTableImpl.class.getName();
	}

	@Override
	public String getSizeDescription() {
		// The entry count as text, for example "3" for three entries.
		return "" + this.entries.size();
	}

	@Override
	public String getTypeName() {
		return TYPE_NAME;
	}

	@Override
	public TagProvider asTagProvider() {
		// A fresh provider on each call; its iterators read the current entry list.
		return new StatisticalComparisonTableAsTagProvider();
	}

	private class StatisticalComparisonTableAsTagProvider implements TagProvider {

		@Override
		public Iterator<Tag> getTagIterator() {
			return new StatisticalComparisonTableAsTagIterator();
		}

		@Override
		public TagProviderObject getObject() {
			return StatisticalComparisonTableImpl.this;
		}
	}

	public Iterable<? extends StatisticalComparisonItem> getItems() {
		return this.entries;
	}

	private class StatisticalComparisonTableAsTagIterator implements Iterator<Tag> {

		/**
		 * Taken when the tag iterator is created, so each iterator walks the list once in stored
		 * order.
		 */
		private final Iterator<StatisticalComparisonTableEntryImpl> iterator = entries.iterator();

		@Override
		public boolean hasNext() {
			return iterator.hasNext();
		}

		@Override
		public Tag next() {
			final StatisticalComparisonTableEntryImpl entry = iterator.next();
			final Tag tag = convertToTag(entry);
			return tag;
		}

		/**
		 * When the entry has no gene ontology identifier, its name is used instead. For example,
		 * an entry named "geneA" with no identifier gets a tag whose identifier is "geneA". The
		 * IDENTIFIER table column differs: it falls back to annotations, not to the name.
		 */
		private Tag convertToTag(final StatisticalComparisonTableEntryImpl entry) {
			String name = entry.getName();

			final String identifierByAnnotation = entry.getGeneOntologyIdentifier();
			final String identifier;
			if (identifierByAnnotation != null) {
				identifier = identifierByAnnotation;
			} else {
				identifier = name;
			}

			final Tag.Builder builder = StatisticalComparisonTagFactory.beginToTag(entry).
					withValue(GeneOntologyIdentifierTagPropertyEnum.GENE_ONTOLOGY_IDENTIFIER, identifier);
			final Tag tag = builder.done();
			return tag;
		}
	}

	/**
	 * Returns false for objects of another class. Otherwise it compares the entry count, then each
	 * entry in order, then the factor and the pair with null-tolerant equality. The view is not
	 * part of the comparison.
	 */
	@Override
	protected boolean sameContentsAsInner(final AbstractClcObject o) {
		boolean sameAs = false;
		if (o instanceof StatisticalComparisonTableImpl) {
			final StatisticalComparisonTableImpl other = (StatisticalComparisonTableImpl) o;

			if (this.entries.size() != other.entries.size()) {
				return false;
			}

			for (int i = 0; i < this.entries.size(); i++) {
				if (!this.entries.get(i).sameContentsAs(other.entries.get(i))) {
					return false;
				}
			}

			if (!Objects.equals(factor, other.factor)) {
				return false;
			}

			if (!Objects.equals(pairwiseFactorValues, other.pairwiseFactorValues)) {
				return false;
			}

			sameAs = true;
		}

		return sameAs;
	}

	@Override
	public String getFactor() {
		return factor;
	}

	@Override
	public Pair<String, String> getPairwiseFactorValues() {
		return pairwiseFactorValues;
	}

	@Override
	public String getView() {
		return view.getName();
	}

	/**
	 * Only the single stored view is offered.
	 */
	public Set<String> getPossibleViews() {
		return Collections.singleton(getView());
	}

	/**
	 * Picks entries in the order given, so rows {2, 0} yield [entry 2, entry 0]. A repeated index
	 * repeats its entry, and an index out of range fails in entries.get. The new table shares the
	 * entry objects, view, factor and pair.
	 */
	@Override
	public StatisticalComparisonTableImpl copyFromSelectedRows(final int[] rows) {
		if (rows == null) {
			throw new IllegalArgumentException("Did not expect null rows");
		}

		// Stream.toList returns an unmodifiable list, so the subset's entry list cannot be
		// changed.
		List<StatisticalComparisonTableEntryImpl> selectedEntries = Arrays.stream(rows).
				mapToObj((int r) -> entries.get(r)).toList();

		return new StatisticalComparisonTableImpl(selectedEntries, view, factor, pairwiseFactorValues);
	}

	/**
	 * Writes base-object state first, then this class's fields. The view is stored by name. The
	 * pair is split into left and right, and both stay unset when the pair is null, which REPLACER
	 * reads back as no pair.
	 */
	@Override
	public Object writeReplace() throws ObjectStreamException {
		final StatisticalComparisonTableImplValue value = new StatisticalComparisonTableImplValue(entries.size());
		super.writeReplaceClcObject(value);
		value.entries = this.entries;
		value.view = getView();
		value.factor = this.factor;

		if (pairwiseFactorValues != null) {
			value.pairwiseFactorLeft = pairwiseFactorValues.left();
			value.pairwiseFactorRight = pairwiseFactorValues.right();
		}

		return value;
	}

	/**
	 * Deserialization goes only through REPLACER, which builds a new immutable-field instance
	 * instead of filling in this one.
	 */
	@Override
	public void restoreState(final Object object) throws ObjectStreamException {
		throw new UnsupportedOperationException("This CLC object must be restored using the replacer.");
	}

	/**
	 * Each call builds a new model, so its column and row-name caches start empty and reflect the
	 * entries at first use.
	 */
	@Override
	public StatisticalComparisonTableModel getTableModel() {
		return new StatisticalComparisonTableModelImpl();
	}


	private class StatisticalComparisonTableModelImpl implements StatisticalComparisonTableModel {

		/**
		 * Filled lazily by getColumns and getRowNames and never cleared, so a model does not
		 * notice entries changed after first use.
		 */
		private List<StatisticalComparisonTableColumn> columns;
		private List<String> rowNames;

		@Override
		public Object getValueAt(final int row, final int column) {
			// The row index goes straight into the entry list, while the column index is checked
			// by getColumn against the visible columns, not the enum.
			final StatisticalComparisonTableEntryImpl entry = entries.get(row);
			final StatisticalComparisonTableColumn col = getColumn(column);
			return col.getValue(entry);
		}

		@Override
		public int getRowCount() {
			return entries.size();
		}

		@Override
		public String getHeaderText() {
			return null;
		}

		@Override
		public String getColumnName(final int column) {
			final StatisticalComparisonTableColumn col = getColumn(column);
			return col.getDisplayName();
		}

		@Override
		public int getColumnCount() {
			return getColumns().size();
		}

		@Override
		public String getColumnDescription(final int column) {
			final StatisticalComparisonTableColumn col = getColumn(column);
			return col.getDescription();
		}

		@Override
		public Class<?> getColumnClass(final int column) {
			final StatisticalComparisonTableColumn col = getColumn(column);
			return col.getValueClass();
		}

		/**
		 * Nothing to load: the model reads entries directly, so it reports itself initialized at
		 * all times.
		 */
		public void initialize(final Activity activity) throws InterruptedException {
		}

		public boolean isInitialized() {
			return true;
		}

		public void willInitializeLater() {
		}

		@Override
		public boolean containsSecondaryData(final int col) {
			return false;
		}

		/**
		 * Every visible column is shown by default.
		 */
		public boolean[] getDefaultColumns() {
			int columnCount = getColumnCount();
			final boolean[] defaulColumns = new boolean[columnCount];
			for (int i = 0; i < columnCount; i++) {
				defaulColumns[i] = true;
			}
			return defaulColumns;
		}

		/**
		 * Row names follow entry order and are computed once for each model.
		 */
		public List<String> getRowNames() {
			if (rowNames == null) {
				final List<String> newRowNames = new ArrayList<>(entries.size());
				for (StatisticalComparisonTableEntryImpl each : entries) {
					newRowNames.add(each.getName());
				}
				rowNames = newRowNames;
			}
			return rowNames;
		}

		/**
		 * Indices refer to visible columns only. With 7 visible columns, index 7 raises "Invalid
		 * column index 7 out of 7 columns".
		 */
		private StatisticalComparisonTableColumn getColumn(final int index) {
			final List<StatisticalComparisonTableColumn> cols = getColumns();
			if (index < 0 || cols.size() <= index) {
				throw new IllegalArgumentException("Invalid column index " + index + " out of " + cols.size() + " columns");
			}
			return cols.get(index);
		}

		/**
		 * Keeps every column in enum order, except that a column flagged only-if-values is kept
		 * only when at least one entry yields a non-null value for it. The scan stops at the first
		 * such entry. For example, if no entry has an identifier or an annotation, IDENTIFIER is
		 * dropped, leaving 7 columns, and MAX_GROUP_MEANS moves from index 2 to index 1.
		 */
		private List<StatisticalComparisonTableColumn> getColumns() {
			if (columns == null) {
				final List<StatisticalComparisonTableColumn> all = StatisticalComparisonTableColumn.getAll();
				final List<StatisticalComparisonTableColumn> result = new ArrayList<>();
				for (StatisticalComparisonTableColumn column : all) {
					if (!column.isOnlyIfValues()) {
						result.add(column);
					} else {
						for (StatisticalComparisonTableEntryImpl entry : entries) {
							final Object value = column.getValue(entry);
							if (value != null) {
								result.add(column);
								break;
							}
						}
					}
				}

				columns = result;
			}
			return columns;
		}

		public boolean canFilterString(final int filterableTableEntryColumnIndex) {
			return true;
		}

		/**
		 * True for the Double-valued statistic columns and false for the String columns NAME and
		 * IDENTIFIER.
		 */
		public boolean canFilterDouble(final int filterableTableEntryColumnIndex) {
			final Class<?> columnClass = getColumnClass(filterableTableEntryColumnIndex);
			return Number.class.isAssignableFrom(columnClass);
		}

		public boolean canfilterRegion(final int filterableTableEntryColumnIndex) {
			return false;
		}
	}

	/**
	 * The declaration order sets the column order in the table model. Constructors that take a tag
	 * property copy its name and description, and the Double-only constructor fixes the value
	 * class to Double.
	 */
	private enum StatisticalComparisonTableColumn {
		NAME("Name", "Name", String.class) {
			@Override
			public Object getValue(final StatisticalComparisonTableEntryImpl entry) {
				return entry.getName();
			}
		},
		IDENTIFIER("Identifier", "Identifier", String.class) {
			@Override
			public Object getValue(final StatisticalComparisonTableEntryImpl entry) {
				// Uses the gene ontology identifier when present. Otherwise it walks the
				// annotations and stops at the first one whose HTML rendering is non-null. It
				// returns null when neither exists, and then the column may be hidden.
				Object value = entry.getGeneOntologyIdentifier();
				final NoRemovalIterator<ClcKeyValue> entryAnnotationIt = entry.getAnnotationIterator();
				while (value == null && entryAnnotationIt.hasNext()) {
					final ClcKeyValue entryAnnotation = entryAnnotationIt.next();
					value = QualifierRecognizer.asHtmlStringWithOutReferenceInKey(entryAnnotation);
				}
				return value;
			}

			@Override
			public boolean isOnlyIfValues() {
				return true;
			}
		},
		MAX_GROUP_MEANS(IntensityTagPropertyEnum.MAX_GROUP_MEANS) {
			@Override
			public Object getValue(final StatisticalComparisonTableEntryImpl entry) {
				return entry.getMaxGroupMeans();
			}
		},
		LOG2_FOLD_CHANGE(EffectSizeTagPropertyEnum.LOG2_FOLD_CHANGE) {
			@Override
			public Object getValue(final StatisticalComparisonTableEntryImpl entry) {
				return entry.getLog2FoldChange();
			}
		},
		FOLD_CHANGE(EffectSizeTagPropertyEnum.FOLD_CHANGE) {
			@Override
			public Object getValue(final StatisticalComparisonTableEntryImpl entry) {
				return entry.getFoldChange();
			}
		},
		P_VALUE(PValueTagPropertyEnum.P_VALUE) {
			@Override
			public Object getValue(final StatisticalComparisonTableEntryImpl entry) {
				return entry.getPValue();
			}
		},
		FDR_CORRECTED(PValueTagPropertyEnum.FDR_CORRECTED) {
			@Override
			public Object getValue(final StatisticalComparisonTableEntryImpl entry) {
				return entry.getFDRCorrectedPValue();
			}
		},
		BONFERRONI_CORRECTED(PValueTagPropertyEnum.BONFERRONI_CORRECTED) {
			@Override
			public Object getValue(final StatisticalComparisonTableEntryImpl entry) {
				return entry.getBonferroniCorrectedPValue();
			}
		};

		private final String displayName;
		private final String description;
		private final Class<?> valueClass;

		StatisticalComparisonTableColumn(final TagPropertyEnum<Double> tagPropertyEnum) {
			this(tagPropertyEnum, Double.class);
		}

		StatisticalComparisonTableColumn(final TagPropertyEnum<?> tagPropertyEnum, final Class<?> valueClass) {
			this(tagPropertyEnum.getName(), tagPropertyEnum.getDescription(), valueClass);
		}

		StatisticalComparisonTableColumn(final String displayName, final String description, final Class<?> valueClass) {
			this.displayName = displayName;
			this.description = description;
			this.valueClass = valueClass;
		}

		public abstract Object getValue(final StatisticalComparisonTableEntryImpl entry);

		public String getDisplayName() {
			return displayName;
		}

		public String getDescription() {
			return description;
		}

		public Class<?> getValueClass() {
			return valueClass;
		}

		/**
		 * Only IDENTIFIER overrides this, so it is the only column that can be hidden.
		 */
		public boolean isOnlyIfValues() {
			return false;
		}

		/**
		 * A fixed-size list view over a fresh values() array, in declaration order.
		 */
		public static List<StatisticalComparisonTableColumn> getAll() {
			return Arrays.asList(values());
		}
	}
}

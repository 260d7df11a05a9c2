/*
 * Wraps a list of entries and an expression view as a persisted object, and exposes the entries
 * three ways: directly, as a TagProvider that builds a Tag per entry on demand, and as a table
 * model whose columns come from the ColumnType enum. The list is kept as given, not copied, and is
 * shared with the caller and with the value object on write. Persistence writes through
 * writeReplace and reads back only through REPLACER, which rebuilds the view from its stored name;
 * restoreState refuses. No plot types are registered, and getPlot always throws.
 */
package com.zalvevio.base.algo.rnaseq;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.PlotableStatisticalComparison;
import com.zalvevio.api.clc.datatypes.bioinformatics.smallRna.StatisticalComparisonTable;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.PlotManager;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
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
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.experiment.StatisticalComparisonTableImplValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class StatisticalComparisonTableImpl extends AbstractClcObject implements StatisticalComparisonTable, PlotableStatisticalComparison, Replaceable {

	static {
		// Runs once at class load and registers this class with an empty set of plot types.
		PlotManager.register(StatisticalComparisonTableImpl.class, Collections.emptySet());
	}

	private static final long serialVersionUID = 1L;
	
	/**
	 * Row indices in the table model are positions in this list, and getValueAt and getRowCount
	 * read it live.
	 */
	private final List<StatisticalComparisonTableEntryImpl> entries;
	private final ExpressionView.View view;

	public StatisticalComparisonTableImpl(List<StatisticalComparisonTableEntryImpl> entries, ExpressionView.View view) {
		this.entries = entries;
		this.view = view;
	}
	
	@Override
	public <P extends Plot> P getPlot(Class<P> plotClass) {
		throw new UnsupportedOperationException();
	}
	
	public List<StatisticalComparisonTableEntryImpl> getEntries() {
		return entries;
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.base.algo.rnaseq.StatisticalComparisonTableImpl";
	}

	@Override
	public String getSizeDescription() {
		// The entry count as decimal text, e.g. "42" for 42 entries.
		return entries.size() + "";
	}

	@Override
	public String getTypeName() {
		return "Statistical comparison table";
	}

	@Override
	public TagProvider asTagProvider() {
		// Each call makes a new adapter, and each of its iterators walks the entries from the
		// start.
		return new TagProviderAdapter();
	}

	@Override
	protected boolean sameContentsAsInner(AbstractClcObject object) {
		if (object instanceof StatisticalComparisonTableImpl) {
			final StatisticalComparisonTableImpl other = (StatisticalComparisonTableImpl) object;
			// The comparison is positional, so the same entries in a different order count as
			// different.
			if (entries.size() != other.entries.size()) {
				return false;
			}
			for (int i = 0; i < entries.size(); i++) {
				if (!entries.get(i).sameContentsAs(other.entries.get(i))) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	private class TagProviderAdapter implements TagProvider {
		@Override
		public Iterator<Tag> getTagIterator() {
			return new TagIterator();
		}

		@Override
		public TagProviderObject getObject() {
			return StatisticalComparisonTableImpl.this;
		}
	}

	private class TagIterator implements Iterator<Tag> {
		private final Iterator<StatisticalComparisonTableEntryImpl> entryIterator = entries.iterator();

		@Override
		public boolean hasNext() {
			return entryIterator.hasNext();
		}

		@Override
		public Tag next() {
			return toTag(entryIterator.next());
		}

		private Tag toTag(StatisticalComparisonTableEntryImpl entry) {
			final String name = entry.getName();
			final String geneOntologyIdentifier = entry.getGeneOntologyIdentifier();
			// Falls back to the entry name when no gene ontology identifier annotation is present,
			// so the tag carries that property whenever the name is non-null.
			final String geneOntologyIdentifierForTag = geneOntologyIdentifier != null ? geneOntologyIdentifier : name;
			return Tag.create(name)
					.withValue(IntensityTagPropertyEnum.MAX_GROUP_MEANS, entry.getMaxGroupMean())
					.withValue(EffectSizeTagPropertyEnum.LOG2_FOLD_CHANGE, entry.getLog2FoldChange())
					.withValue(EffectSizeTagPropertyEnum.FOLD_CHANGE, entry.getFoldChange())
					.withValue(PValueTagPropertyEnum.P_VALUE, entry.getPValue())
					.withValue(PValueTagPropertyEnum.FDR_CORRECTED, entry.getFdrCorrected())
					.withValue(PValueTagPropertyEnum.BONFERRONI_CORRECTED, entry.getBonferroniCorrected())
					.withValue(GeneOntologyIdentifierTagPropertyEnum.GENE_ONTOLOGY_IDENTIFIER, geneOntologyIdentifierForTag)
					.done();
		}
	}

	@Override
	public String getView() {
		// Requires a non-null view; REPLACER supplies DEFAULT when no view name was stored.
		return this.view.getName();
	}

	@Override
	public Set<String> getPossibleViews() {
		// Only the one stored view is ever offered.
		return Collections.singleton(getView());
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		// Base object state is copied first, then the entries list is handed over by reference.
		StatisticalComparisonTableImplValue result = new StatisticalComparisonTableImplValue(entries.size());
		super.writeReplaceClcObject(result);
		result.entries = entries;
		// The view is stored by name and looked up again with valueOfName in REPLACER.
		result.view = getView();
		return result;
	}

	@Override
	public void restoreState(Object state) throws ObjectStreamException {
		// Entries and view are final and set only by the constructor, so REPLACER is the only way
		// to read a table back.
		throw new UnsupportedOperationException("This CLC object must be restored using the replacer.");
	}

	@Override
	public StatisticalComparisonTableModel getTableModel() {
		return new TableModelImpl();
	}

	/**
	 * Declaration order is column order. Index 0 is always NAME. IDENTIFIER is index 1 only when
	 * some entry has an identifier; otherwise the numeric columns shift down by one.
	 */
	private enum ColumnType {
		/**
		 * The only column whose header text is written inline instead of taken from a tag
		 * property.
		 */
		NAME("Name", "Name", String.class) {
			@Override
			public Object extractValue(StatisticalComparisonTableEntryImpl entry) {
				return entry.getName();
			}
		},
		IDENTIFIER(GeneOntologyIdentifierTagPropertyEnum.GENE_ONTOLOGY_IDENTIFIER, String.class) {
			@Override
			public Object extractValue(StatisticalComparisonTableEntryImpl entry) {
				return entry.getGeneOntologyIdentifier();
			}

			@Override
			public boolean isSecondaryData() {
				return true;
			}
		},
		MAX_GROUP_MEANS(IntensityTagPropertyEnum.MAX_GROUP_MEANS) {
			@Override
			public Object extractValue(StatisticalComparisonTableEntryImpl entry) {
				return entry.getMaxGroupMean();
			}
		},
		LOG2_FOLD_CHANGE(EffectSizeTagPropertyEnum.LOG2_FOLD_CHANGE) {
			@Override
			public Object extractValue(StatisticalComparisonTableEntryImpl entry) {
				return entry.getLog2FoldChange();
			}
		},
		FOLD_CHANGE(EffectSizeTagPropertyEnum.FOLD_CHANGE) {
			@Override
			public Object extractValue(StatisticalComparisonTableEntryImpl entry) {
				return entry.getFoldChange();
			}
		},
		P_VALUE(PValueTagPropertyEnum.P_VALUE) {
			@Override
			public Object extractValue(StatisticalComparisonTableEntryImpl entry) {
				return entry.getPValue();
			}
		},
		FDR_CORRECTED(PValueTagPropertyEnum.FDR_CORRECTED) {
			@Override
			public Object extractValue(StatisticalComparisonTableEntryImpl entry) {
				return entry.getFdrCorrected();
			}
		},
		BONFERRONI_CORRECTED(PValueTagPropertyEnum.BONFERRONI_CORRECTED) {
			@Override
			public Object extractValue(StatisticalComparisonTableEntryImpl entry) {
				return entry.getBonferroniCorrected();
			}
		};

		private final String columnName, columnDescription;
		private final Class<?> columnClass;

		/**
		 * Numeric columns get Double.class, which is what makes canFilterDouble return true for
		 * them.
		 */
		ColumnType(TagPropertyEnum<Double> tpe) {
			this(tpe, Double.class);
		}

		ColumnType(final TagPropertyEnum<?> tpe, final Class<?> columnClass) {
			this(tpe.getName(), tpe.getDescription(), columnClass);
		}

		ColumnType(String columnName, final String columnDescription, final Class<?> columnClass) {
			this.columnName = columnName;
			this.columnDescription = columnDescription;
			this.columnClass = columnClass;
		}

		public abstract Object extractValue(StatisticalComparisonTableEntryImpl entry);

		public String getColumnName() {
			return this.columnName;
		}

		public String getColumnDescription() {
			return this.columnDescription;
		}

		public Class<?> getColumnClass() {
			return this.columnClass;
		}

		public boolean isSecondaryData() {
			return false;
		}

		public static List<ColumnType> listAll() {
			return Arrays.asList(values());
		}
	}

	/**
	 * Built fresh by each getTableModel call. The column list and row names are computed on first
	 * use and never cleared, while row values and the row count are read from entries each time.
	 */
	private class TableModelImpl implements StatisticalComparisonTableModel {
		private List<ColumnType> columnCache;
		private List<String> rowNameCache;

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// The row index is not checked here; an out-of-range index fails in the list's get.
			final StatisticalComparisonTableEntryImpl entry = entries.get(rowIndex);
			final ColumnType columnType = getColumn(columnIndex);
			return columnType.extractValue(entry);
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
		public String getColumnName(final int columnIndex) {
			return getColumn(columnIndex).getColumnName();
		}

		@Override
		public int getColumnCount() {
			return getColumns().size();
		}

		@Override
		public String getColumnDescription(int columnIndex) {
			return getColumn(columnIndex).getColumnDescription();
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return getColumn(columnIndex).getColumnClass();
		}

		@Override
		public boolean containsSecondaryData(int columnIndex) {
			// Returns false for every column; isSecondaryData in ColumnType only decides whether
			// the identifier column exists.
			return false;
		}

		@Override
		public boolean[] getDefaultColumns() {
			final boolean[] arr = new boolean[getColumnCount()];
			// Every column starts visible, e.g. 8 flags when identifiers exist and 7 when they
			// don't.
			for(int i = 0 ; i < arr.length ; i++) arr[i] = true;
			return arr;
		}

		@Override
		public List<String> getRowNames() {
			if (rowNameCache == null) {
				final List<String> l = new ArrayList<String>(entries.size());
				for (StatisticalComparisonTableEntryImpl entry : entries) {
					l.add(entry.getName());
				}
				rowNameCache = l;
			}
			return rowNameCache;
		}

		@Override
		public boolean canFilterString(int columnIndex) {
			return true;
		}

		@Override
		public boolean canFilterDouble(int columnIndex) {
			Class<?> columnClass = getColumnClass(columnIndex);
			// True for the Double columns and false for the two String columns.
			return Number.class.isAssignableFrom(columnClass);
		}

		@Override
		public boolean canfilterRegion(int columnIndex) {
			return false;
		}

		@Override
		public void initialize(Activity feedback) throws InterruptedException {
		}

		@Override
		public boolean isInitialized() {
			return true;
		}

		@Override
		public void willInitializeLater() {
		}

		private ColumnType getColumn(int index) {
			final List<ColumnType> columns = getColumns();
			// With 7 columns, indices 0 to 6 pass and both -1 and 7 throw.
			if (index < 0 || columns.size() <= index) {
				throw new IllegalArgumentException("Invalid column index " + index + " out of " + columns.size() + " columns");
			}
			return columns.get(index);
		}

		private List<ColumnType> getColumns() {
			if (columnCache == null) {
				final List<ColumnType> types = ColumnType.listAll();
				final List<ColumnType> l = new ArrayList<ColumnType>();
				for (ColumnType type : types) {
					if(type.isSecondaryData()) {
						// The scan stops at the first non-null value. With an empty list, or no
						// entry having one, the column is left out.
						for(StatisticalComparisonTableEntryImpl entry : entries) {
							final Object o = type.extractValue(entry);
							if(o != null) {
								l.add(type);
								break;
							}
						}
					} else {
						l.add(type);
					}
				}
				this.columnCache = l;
			}
			return columnCache;
		}
	}

	public static final AbstractReplacer<StatisticalComparisonTableImplValue> REPLACER = new AbstractReplacer<StatisticalComparisonTableImplValue>(StatisticalComparisonTableImpl.class, StatisticalComparisonTableImplValue.class) {
		@Override
		public Replaceable getReplacementFor(StatisticalComparisonTableImplValue value) {
			final List<StatisticalComparisonTableEntryImpl> entries = value.entries;
			// A missing view name maps to DEFAULT; any other name is resolved with valueOfName.
			final ExpressionView.View view = value.view == null ? ExpressionView.View.DEFAULT : ExpressionView.View.valueOfName(value.view);
			StatisticalComparisonTableImpl r = new StatisticalComparisonTableImpl(entries, view);
			// Restores the base object state after construction, matching writeReplaceClcObject on
			// the write side.
			r.restoreStateClcObject(value);
			return r;
		}
	};
}

/*
 * Wraps a list of isomiR count entries as a storable object that can be shown as a four-column
 * table, read as expression data through tags, and cut down to selected rows. The static block
 * registers a subsetting handler when the class is initialized, and that handler builds a new
 * table from chosen rows. The table model and tag iterator are inner classes that read the shared
 * entries field of their enclosing table. Serialization swaps the object for an
 * IsomirCountTableValue holding the entries as an Object array, which restoreState turns back into
 * a list.
 */
package com.zalvevio.datatypes.bioinformatics.smallrnaanalysis;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.clc.base.algo.filtercustomcriteria.SubsettableByTableRowsRegistry;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.TypedClcTableModel;
import com.zalvevio.api.free.datatypes.TypedTabular;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionDataTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.GeneOntologyIdentifierTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.Tag;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.expressiondata.ExpressionData;
import com.zalvevio.data.Replaceable;
import com.zalvevio.plugins.qiaseqsmallrnaanalysis.datatypes.IsomirCountTableValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

/**
 * Implementation of the IsomiR Count Table Type.
 */
public class IsomirCountTable extends AbstractClcObject implements ExpressionData, TypedTabular, Replaceable {

	/**
	 * Used both as the type name and as the user-facing description in the subsetting handler.
	 */
	private final static String TYPE_NAME = "IsomiR Table";

	private static final long serialVersionUID = 1L;

	/**
	 * The class key of this object type.
	 */
	public static final String CLASS_KEY = "com.zalvevio.datatypes.bioinformatics.smallrnaanalysis.IsomirCountTable";

	private static final Icon ICON = IconLoader.loadIcon("clcobjects/isomir_count_table_16_n_p.png");

	private List<IsomirCountTableEntry> entries;

	static {
		// Runs once, at class initialization, so the handler is registered only after something
		// has loaded this class.
		SubsettableByTableRowsRegistry.register(
				new SubsettableByTableRowsRegistry.SubsettableByTableRow<IsomirCountTable>() {

					@Override
					public Class<IsomirCountTable> getObjectClass() {
						return IsomirCountTable.class;
					}

					@Override
					public IsomirCountTable createSubsetFrom(final IsomirCountTable original, final int[] rows) {
						// Rows are taken in the order given and index the original list. A
						// repeated row yields a repeated entry, an out-of-range row makes List.get
						// throw, and the subset shares the same entry objects. For rows {2, 0} the
						// subset holds the third entry, then the first.
						final List<IsomirCountTableEntry> filteredEntries = new ArrayList<>();
						for (final int row : rows) {
							final IsomirCountTableEntry entry = original.entries.get(row);
							filteredEntries.add(entry);
						}
						return new IsomirCountTable(filteredEntries);
					}

					@Override
					public TypedClcTableModel getTableModel(final IsomirCountTable original) {
						return original.getTableModel();
					}

					@Override
					public String getUserFacingTypeDescription() {
						return TYPE_NAME;
					}
				}
		);
	}

	/**
	 * Constructor for object.
	 * 
	 * @param entries the entries to wrap.
	 */
	public IsomirCountTable(final List<IsomirCountTableEntry> entries) {
		// Keeps the caller's list itself rather than a copy, so later changes to that list show in
		// this table.
		this.entries = entries;
	}

	public IsomirCountTable() {
		// Collections.emptyList is immutable, so a table built this way has zero rows.
		this.entries = Collections.emptyList();
	}

	@Override
	public String getClassKey() {
		return CLASS_KEY;
	}

	public List<IsomirCountTableEntry> getEntries() {
		return entries;
	}

	/**
	 * The "View" identifier for this expression data.
	 */
	@Override
	public String getView() {
		return ExpressionView.View.ISOMIR.getName();
	}

	@Override
	public Set<String> getPossibleViews() {
		return Collections.singleton(getView());
	}

	@Override
	public String getTypeName() {
		return TYPE_NAME;
	}

	@Override
	public TagProvider asTagProvider() {
		// A new provider on each call; each tag iterator it hands out walks the entries from the
		// start.
		return new IsomirCountTableAsTagProvider();
	}

	@Override
	public TypedClcTableModel getTableModel() {
		return new IsomirCountTableModel();
	}

	@Override
	public Icon getIcon() {
		return ICON;
	}

	@Override
	public void restoreState(final Object intermediate) throws ObjectStreamException {
		// The cast throws ClassCastException for any other intermediate type; the shared object
		// state is restored before the entries.
		final IsomirCountTableValue value = (IsomirCountTableValue) intermediate;
		super.restoreStateClcObject(value);
		// Each stored element must be an IsomirCountTableEntry; Stream.toList gives an
		// unmodifiable list.
		entries = Arrays.stream(value.entries)
				.map(IsomirCountTableEntry.class::cast)
				.toList();
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		final IsomirCountTableValue value = new IsomirCountTableValue();
		super.writeReplaceClcObject(value);
		// Entries go out as a plain Object array, the form restoreState reads back.
		value.entries = entries.stream().toArray();
		return value;
	}


	private class IsomirCountTableAsTagProvider implements TagProvider {

		@Override
		public IsomirCountTagIterator getTagIterator() {
			return new IsomirCountTagIterator();
		}

		@Override
		public IsomirCountTable getObject() {
			return IsomirCountTable.this;
		}
	}

	private class IsomirCountTagIterator implements Iterator<Tag> {

		/**
		 * Created along with the iterator object, so it walks whichever list entries held at that
		 * moment.
		 */
		private final Iterator<IsomirCountTableEntry> iterator = entries.iterator();

		@Override
		public boolean hasNext() {
			return iterator.hasNext();
		}

		@Override
		public Tag next() {
			final IsomirCountTableEntry entry = iterator.next();
			final Tag tag = convertToTag(entry);
			return tag;
		}

		private Tag convertToTag(final IsomirCountTableEntry entry) {
			// The entry name becomes the tag name and the sequence is stored under the gene
			// ontology identifier property. The count is widened to double and used for both
			// expression value and total counts, so a count of 42 gives 42.0 in both.
			final Tag.Builder builder = Tag.create(
					entry.getName()
			).withValue(
					GeneOntologyIdentifierTagPropertyEnum.GENE_ONTOLOGY_IDENTIFIER,
					entry.getSequence()
			).withValue(
					ExpressionDataTagPropertyEnum.EXPRESSION_VALUE,
					(double) entry.getCount()
			).withValue(
					ExpressionDataTagPropertyEnum.TOTAL_COUNTS,
					(double) entry.getCount()
			);

			final Tag tag = builder.done();
			return tag;
		}
	}

	/**
	 * A new instance is made per getTableModel call. It holds no rows of its own and reads the
	 * enclosing entries on every call, so row i is entries.get(i).
	 */
	private class IsomirCountTableModel implements TypedClcTableModel {

		private static final int NAME_COLUMN_INDEX = 0;

		private static final int SEQUENCE_COLUMN_INDEX = 1;

		private static final int COUNT_COLUMN_INDEX = 2;

		private static final int AMBIGUOUS_COLUMN_INDEX = 3;

		private static final int FIXED_COLUMN_COUNT = 4;

		private final static String YES = "Yes";

		private final static String NO = "No";

		public IsomirCountTableModel() {

		}

		@Override
		public String getColumnName(final int column) {
			switch (column) {
				case NAME_COLUMN_INDEX:
					return "Name";
				case SEQUENCE_COLUMN_INDEX:
					return "Sequence";
				case COUNT_COLUMN_INDEX:
					return "Count";
				case AMBIGUOUS_COLUMN_INDEX:
					return "Ambiguous";
				default:
					throw new IllegalArgumentException("Unexpected column index " + column);
			}
		}

		@Override
		public int getColumnCount() {
			return FIXED_COLUMN_COUNT;
		}

		@Override
		public String getHeaderText() {
			// Null means no header text is supplied.
			return null;
		}

		@Override
		public Class<?> getColumnClass(final int column) {
			switch (column) {
				case NAME_COLUMN_INDEX:
					return String.class;
				case SEQUENCE_COLUMN_INDEX:
					return String.class;
				case COUNT_COLUMN_INDEX:
					return Integer.class;
				case AMBIGUOUS_COLUMN_INDEX:
					return String.class;
				default:
					throw new IllegalArgumentException("Unexpected column index " + column);
			}
		}

		@Override
		public String getColumnDescription(final int column) {
			switch (column) {
				case NAME_COLUMN_INDEX:
					return "The name of the IsomiR";
				case SEQUENCE_COLUMN_INDEX:
					return "The sequence of the IsomiR";
				case COUNT_COLUMN_INDEX:
					return "The number of times the sequence was found in the sample";
				case AMBIGUOUS_COLUMN_INDEX:
					return "The isomiR is ambiguous if the sequence mapped to multiple entries in miRBase or multiple entries in a custom database";
			}

			throw new IllegalArgumentException("Unexpected column index " + column);
		}

		@Override
		public int getRowCount() {
			return entries.size();
		}

		@Override
		public Object getValueAt(final int row, final int column) {
			// A row outside 0..size-1 makes List.get throw before the column is checked.
			final IsomirCountTableEntry entry = entries.get(row);

			switch (column) {
				case NAME_COLUMN_INDEX:
					return entry.getName();
				case SEQUENCE_COLUMN_INDEX:
					return entry.getSequence();
				case COUNT_COLUMN_INDEX:
					return entry.getCount();
				case AMBIGUOUS_COLUMN_INDEX:
					// The boolean flag is shown as the text Yes or No, which is why getColumnClass
					// reports String for this column.
					return entry.isAmbiguous() ? YES : NO;
			}

			throw new IllegalArgumentException("Unexpected column index " + column);
		}

		@Override
		public boolean containsSecondaryData(final int col) {
			return false;
		}
	}

	/**
	 * Calling this static method forces class initialization, which runs the static block that
	 * registers the subsetting handler.
	 */
	public static void triggerStaticInit() {
	}
}

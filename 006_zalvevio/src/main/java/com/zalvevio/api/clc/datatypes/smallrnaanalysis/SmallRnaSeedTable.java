/*
 * A stored table of small RNA seed entries that can be shown as a six-column table, walked as
 * expression tags, and cut down to chosen rows. The entries list is shared state: the table model,
 * tag iterator and subset builder all read it live. Serialization writes the base object state
 * plus entries into a value object, and restoreState reads them back. Registration with the subset
 * registry happens in the static block, so the class must be loaded before subsetting works.
 * triggerStaticInit loads it on purpose.
 */
package com.zalvevio.api.clc.datatypes.smallrnaanalysis;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.api.base.util.HtmlTools;
import com.zalvevio.api.clc.base.algo.filtercustomcriteria.SubsettableByTableRowsRegistry;
import com.zalvevio.api.clc.datatypes.bioinformatics.feature.QualifierRecognizer;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.TypedClcTableModel;
import com.zalvevio.api.free.datatypes.TypedTabular;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionDataTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.Tag;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.expressiondata.ExpressionData;
import com.zalvevio.data.Replaceable;
import com.zalvevio.plugins.qiaseqsmallrnaanalysis.datatypes.SmallRnaSeedTableValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

import org.apache.commons.lang3.StringUtils;

public class SmallRnaSeedTable extends AbstractClcObject implements ExpressionData, TypedTabular, Replaceable {

	private static final String TYPE_NAME = "miRNA Seed Table";
	private static final long serialVersionUID = 1L;
	/**
	 * Key returned by getClassKey to identify this object type; it does not match this class's own
	 * package.
	 */
	public static final String CLASS_KEY = "com.zalvevio.datatypes.bioinformatics.smallrna.SmallRnaSeedTableImpl";
	private static final Icon ICON = IconLoader.loadIcon("clcobjects/rna_seeds_table_16_n_p.png");

	/**
	 * Not final, because restoreState replaces it after the object is built.
	 */
	private List<SmallRnaSeedTableEntry> entries;

	/**
	 * The list is stored without copying, so the caller's later changes show through.
	 */
	public SmallRnaSeedTable(List<SmallRnaSeedTableEntry> entries) {
		this.entries = entries;
	}

	public SmallRnaSeedTable() {
		// Collections.emptyList is immutable, so a table built this way has no rows until
		// restoreState sets entries.
		entries = Collections.emptyList();
	}

	@Override
	public String getClassKey() {
		return CLASS_KEY;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<SmallRnaSeedTableEntry> getEntries() {
		return entries;
	}

	@Override
	public String getView() {
		return ExpressionView.View.SMALL_RNA_SEED.getName();
	}

	public Set<String> getPossibleViews() {
		// Only one view is offered, the small RNA seed view.
		return Collections.singleton(getView());
	}

	@Override
	public String getTypeName() {
		return TYPE_NAME;
	}

	@Override
	public TagProvider asTagProvider() {
		// Each call gives a new provider; its iterators read entries as they stand when iteration
		// starts.
		return new SmallRnaSeedTableAsTagProvider();
	}

	@Override
	public TypedClcTableModel getTableModel() {
		// Each call builds a new model; row count and values come from entries on every call.
		return new SmallRnaSeedTableModel();
	}

	@Override
	public Icon getIcon() {
		return ICON;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		SmallRnaSeedTableValue value = new SmallRnaSeedTableValue();
		// The base class writes its shared object state first, then this class adds its entries.
		super.writeReplaceClcObject(value);
		value.entries = entries;
		return value;
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		SmallRnaSeedTableValue cast = (SmallRnaSeedTableValue) value;
		// Base state is restored first, mirroring the order used in writeReplace.
		super.restoreStateClcObject(cast);
		entries = cast.entries;
	}

	private class SmallRnaSeedTableAsTagProvider implements TagProvider {
		@Override
		public SmallRnaSeedTagIterator getTagIterator() {
			return new SmallRnaSeedTagIterator();
		}

		@Override
		public SmallRnaSeedTable getObject() {
			return SmallRnaSeedTable.this;
		}
	}

	private class SmallRnaSeedTagIterator implements Iterator<Tag> {
		/**
		 * The iterator over entries is taken when this tag iterator is built.
		 */
		private final Iterator<SmallRnaSeedTableEntry> iterator = entries.iterator();

		@Override
		public boolean hasNext() {
			return iterator.hasNext();
		}

		@Override
		public Tag next() {
			SmallRnaSeedTableEntry entry = iterator.next();
			Tag tag = convertToTag(entry);
			return tag;
		}

		private Tag convertToTag(SmallRnaSeedTableEntry entry) {
			// Each entry becomes a tag named after the entry. The same expression value is stored
			// both as the expression value and as the total counts.
			Tag.Builder builder = Tag.create(entry.getName())
					.withValue(ExpressionDataTagPropertyEnum.EXPRESSION_VALUE, entry.getExpressionValue())
					.withValue(ExpressionDataTagPropertyEnum.TOTAL_COUNTS, entry.getExpressionValue());
			Tag tag = builder.done();
			return tag;
		}
	}

	private class SmallRnaSeedTableModel implements TypedClcTableModel {

		/**
		 * Fixed column order; getColumnName, getColumnClass and getValueAt must all use these
		 * indexes.
		 */
		private static final int NAME_COLUMN_INDEX = 0;
		private static final int FEATURE_ID_COLUMN_INDEX = 1;
		private static final int EXPRESSION_VALUE_COLUMN_INDEX = 2;
		private static final int RESOURCE_COLUMN_INDEX = 3;
		private static final int MICRO_RNAS_COLUMN_INDEX = 4;
		private static final int ACCESSIONS_NUMBER_COLUMN_INDEX = 5;
		private static final int FIXED_COLUMN_COUNT = 6;

		public SmallRnaSeedTableModel() {
		}

		@Override
		public String getColumnName(final int column) {
			switch (column) {
			case NAME_COLUMN_INDEX:
				return "Name";
			case FEATURE_ID_COLUMN_INDEX:
				return "Feature ID";
			case EXPRESSION_VALUE_COLUMN_INDEX:
				return "Expression values";
			case RESOURCE_COLUMN_INDEX:
				return "Resource";
			case MICRO_RNAS_COLUMN_INDEX:
				return "microRNAs in data";
			case ACCESSIONS_NUMBER_COLUMN_INDEX:
				return "Accession numbers";
			default:
				// Any index outside 0 to 5 throws instead of returning a default name.
				throw new IllegalArgumentException("Unexpected column index " + column);
			}
		}

		@Override
		public int getColumnCount() {
			return FIXED_COLUMN_COUNT;
		}

		@Override
		public String getHeaderText() {
			return null;
		}

		@Override
		public Class<?> getColumnClass(final int column) {
			switch (column) {
			case NAME_COLUMN_INDEX:
				return String.class;
			case FEATURE_ID_COLUMN_INDEX:
				return String.class;
			case EXPRESSION_VALUE_COLUMN_INDEX:
				return Double.class;
			case RESOURCE_COLUMN_INDEX:
				return String.class;
			case MICRO_RNAS_COLUMN_INDEX:
				return String.class;
			case ACCESSIONS_NUMBER_COLUMN_INDEX:
				// Accession numbers are rendered as HTML links, so this column holds HtmlString
				// rather than plain text.
				return HtmlString.class;
			default:
				throw new IllegalArgumentException("Unexpected column index " + column);
			}
		}

		@Override
		public String getColumnDescription(int col) {
			return getColumnName(col);
		}

		@Override
		public int getRowCount() {
			return entries.size();
		}

		@Override
		public Object getValueAt(int row, int column) {
			// A row outside the list range throws IndexOutOfBoundsException from the list.
			SmallRnaSeedTableEntry entry = entries.get(row);
			switch (column) {
			case NAME_COLUMN_INDEX:
				return entry.getName();
			case FEATURE_ID_COLUMN_INDEX:
				return entry.getFeatureId();
			case EXPRESSION_VALUE_COLUMN_INDEX:
				return entry.getExpressionValue();
			case RESOURCE_COLUMN_INDEX:
				return entry.getResource();
			case MICRO_RNAS_COLUMN_INDEX:
				Collection<String> microRnas = entry.getMicroRnas();
				// Example: microRNAs [x, y] give "x, y"; an empty list gives an empty string.
				return StringUtils.join(microRnas, ", ");
			case ACCESSIONS_NUMBER_COLUMN_INDEX:
				// An empty accession list yields null for this cell.
				return accessionNumbersToHtmlString(entry.getAccessionNumbers());
			default:
				throw new IllegalArgumentException("Unexpected column index " + column);
			}
		}

		@Override
		public boolean containsSecondaryData(int col) {
			return false;
		}

	}

	/**
	 * Builds one HTML string of comma-separated links, each link text being the accession number
	 * and its target coming from the miRBase qualifier recognizer. Example: [A, B] gives "<html>"
	 * + link(A) + "," + link(B) + "</html>". An empty list gives null rather than an empty tag
	 * pair.
	 */
	private static HtmlString accessionNumbersToHtmlString(List<String> accessionNumbers) {
		if (accessionNumbers.isEmpty()) {
			return null;
		}
		QualifierRecognizer qr = QualifierRecognizer.getMiRBaseQualifierRecognizer();
		StringBuilder sb = new StringBuilder("<html>");
		for (int i = 0; i < accessionNumbers.size(); i++) {
			String accessionNumber = accessionNumbers.get(i);
			if (i > 0) {
				sb.append(",");
			}
			sb.append(HtmlTools.getHyperlink(qr.getUrl(accessionNumber), accessionNumber));
		}
		sb.append("</html>");
		return new HtmlString(sb.toString());
	}

	public static void triggerStaticInit() {
		/*
		 * Calling this loads the class, which registers it with the subsettable
		 * registry in the static block below.
		 */
	}

	static {
		// Runs once at class load and registers how to subset this table by rows.
		SubsettableByTableRowsRegistry.register(new SubsettableByTableRowsRegistry.SubsettableByTableRow<SmallRnaSeedTable>() {
			@Override
			public Class<SmallRnaSeedTable> getObjectClass() {
				return SmallRnaSeedTable.class;
			}

			@Override
			public SmallRnaSeedTable createSubsetFrom(SmallRnaSeedTable original, int[] rows) {
				List<SmallRnaSeedTableEntry> filteredEntries = new ArrayList<SmallRnaSeedTableEntry>();
				for (int row : rows) {
					SmallRnaSeedTableEntry entry = original.entries.get(row);
					filteredEntries.add(entry);
				}
				return new SmallRnaSeedTable(filteredEntries);
			}

			@Override
			public TypedClcTableModel getTableModel(SmallRnaSeedTable original) {
				// Subset filtering uses the same six-column model as the table itself.
				return original.getTableModel();
			}

			@Override
			public String getUserFacingTypeDescription() {
				// Uses the same name as getTypeName.
				return TYPE_NAME;
			}
		});
	}

}

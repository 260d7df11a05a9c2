package com.zalvevio.api.clc.datatypes.tabular;

import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.feature.QualifierRecognizer;
import com.zalvevio.api.clc.url.KnownUrlBuilder;
import com.zalvevio.api.clc.url.KnownUrlContext;
import com.zalvevio.api.clc.url.KnownUrls;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Used to build up information about the content of the header names of a
 * {@link Tabular} object.
 */
public final class HeaderStructure {

	/** So that dbxref can be handled correctly */
	private final List<KnownUrlContext> urlBuilderContexts;

	/**
	 * Map from column names to their type.
	 */
	private final Map<String, Class<?>> annoKeysTypes = new HashMap<String, Class<?>>();

	/**
	 * Set of keys that we already laid eyes on this row. Cleared when the row
	 * is finished using {@link #finishRow()} or {@link #finishRow(Optional)}.
	 */
	private final Set<String> annoKeysSeenInThisRow = new HashSet<String>();

	/** The order of all annotation keys seen so far */
	private List<String> annoKeysOrder = new ArrayList<String>();

	/** The set of keys that were added this row */
	private final Set<String> annoAddedThisRow = new HashSet<String>();

	/** The annotation keys this row; assuming no duplicates */
	private final List<String> annoKeysOrderThisRow = new ArrayList<String>();

	/** The keys that had more than one value within a single row. */
	private Set<String> annoKeysWithMultipleValues = new HashSet<String>();

	/** The names of the columns */
	private List<String> columnNames;

	/** The classes of the columns */
	private List<Class<?>> columnClasses;

	/** Map from column names to indexes */
	private Map<String, Integer> columnIndexes;

	/**
	 * When true, LocalDateTime and LocalDate values give columns of those types; otherwise they
	 * are typed by their text like any other value.
	 */
	private final boolean allowLocalDateAndTime;

	public HeaderStructure() {
		this(Collections.emptyList());
	}
	
	public HeaderStructure(boolean allowLocalDateAndTime) {
		this(Collections.emptyList(), allowLocalDateAndTime);
	}

	public HeaderStructure(List<KnownUrlContext> urlBuilderContexts) {
		this(urlBuilderContexts, false);
	}
	
	public HeaderStructure(List<KnownUrlContext> urlBuilderContexts, boolean allowLocalDateAndTime) {
		this.urlBuilderContexts = urlBuilderContexts;
		this.allowLocalDateAndTime = allowLocalDateAndTime;
	}

	/**
	 * Keys that a context's URL builder recognizes are stored under the builder's name; all others
	 * under the dbxref key from QualifierRecognizer.
	 */
	public void parseAnnotationOrDbXref(ClcKeyValue kv) {
		KnownUrlBuilder builder = getUrlBuilder(kv);
		if (builder == null) {
			parseAnnotation(new ClcKeyValue(QualifierRecognizer.getDbXrefKey(kv), kv.getValue()));
		} else {
			parseAnnotation(new ClcKeyValue(builder.getName(), kv.getValue()));
		}
	}

	private KnownUrlBuilder getUrlBuilder(ClcKeyValue kv) {
		String key = kv.getKey().toString();
		// Contexts are tried in list order and the first one returning a builder wins.
		for(KnownUrlContext context : urlBuilderContexts) {
			KnownUrlBuilder builder = KnownUrls.getInstance().lookupUrlBuilder(context.withKey(key), Null.asString(kv.getValue(), null));
			if (builder != null) {
				return builder;
			}
		}
		return null;
	}

	/**
	 * Registers the key of an annotation in the current row and updates the
	 * type of its column according to the value.
	 */
	public void parseAnnotation(ClcKeyValue kv) {
		String key = kv.getKey().toString();
		if (key == null) {
			return;
		}

		if (annoKeysTypes.containsKey(key)) {
			final Object value = kv.getValue();
			if (value != null) {
				final Class existingClass = annoKeysTypes.get(key);
				// A key counts as multi-valued only when a second non-null value arrives in the
				// same row and the column already has a real type.
				if (!existingClass.equals(Object.class)) {
					// ignore that a column already exists once empty (the type of those are Object)
					if (annoKeysSeenInThisRow.contains(key)) {
						// OK, we've seen this one already in this row.
						// Let's update the multiple values set
						annoKeysWithMultipleValues.add(key);
					}
				}
				// An Object column (only nulls so far) takes the first value's type; a Long column
				// becomes Double on the first non-integer number; a value that is neither integer
				// nor double turns the column into HtmlString, which then never changes. Values
				// "3", "4.5", "x" give Long, Double, HtmlString.
				if (existingClass.equals(HtmlString.class)) {
					// don't update anything -- it's already a string
				} else if (existingClass.equals(Object.class)) {
					// This was one of the empty columns; just replace it
					annoKeysTypes.put(key, getValueClass(value));
				} else if (!existingClass.isAssignableFrom(getValueClass(value)) || annoKeysSeenInThisRow.contains(key)) {
					// check if we can also store this value in that type
					if (!valueIsInteger(value)) {
						// if the value cannot be stored, we check whether it's a double...
						if (!(valueIsDouble(value))) {
							// It's really not a double. Change the class
							// to a string to accommodate these.
							annoKeysTypes.put(key, HtmlString.class);
						} else {
							// There is at least one value that is a double
							// and that was no long until now.
							if (existingClass.equals(Long.class)) {
								// Upgrade from long to double when the first
								// double is found.
								annoKeysTypes.put(key, Double.class);
							}
						}
					}
				}
			}
		} else {
			annoAddedThisRow.add(key);
			// A null first value records Object as a placeholder type, resolved by later values or
			// by finish().
			if (kv.getValue() == null) {
				annoKeysTypes.put(key, Object.class);
			} else {
				annoKeysTypes.put(key, getValueClass(kv.getValue()));
			}
		}
		if (!annoKeysSeenInThisRow.contains(key)) {
			annoKeysOrderThisRow.add(key);
			annoKeysSeenInThisRow.add(key);
		}
	}

	public void finishRow() {
		finishRow(Optional.empty());
	}

	/**
	 * Merges this row's new keys into the global order. Each new key goes right after the old keys
	 * up to the highest-positioned existing key seen earlier in this row; a new key with no
	 * existing key before it goes after all old keys. Old [A,B,C] and row [A,X,C,Y] give
	 * [A,X,B,C,Y]. A prioritization reorders this row's keys first, which moves where new keys
	 * land.
	 */
	public void finishRow(Optional<String[]> columnPrioritization) {
		if (annoAddedThisRow.size() > 0) {
			// only adds something if there is something to add...
			// column ordering is row dependent, so we sort them
			columnPrioritization.ifPresent(p -> Collections.sort(annoKeysOrderThisRow, new PrioritizingColumnComparator(p)));
			Map<String, Integer> index = new HashMap<String, Integer>();
			int position = 0;
			for (String key : annoKeysOrder) {
				index.put(key, position);
				position++;
			}
			List<String> newOrder = new ArrayList<String>();
			int past = 0; // the position in the old list from which we last copied
			int keep = -1; // the highest old position of an existing key seen so far in this row
			for (String key : annoKeysOrderThisRow) {
				if (!annoAddedThisRow.contains(key)) {
					keep = Math.max(keep, index.get(key));
				} else {
					int through = keep == -1 ? annoKeysOrder.size() : keep + 1;
					// keep the indexes are 0-based, so to get all the ones from the old list up
					// (not inclusive) we use keep+1
					while (past < through) {
						newOrder.add(annoKeysOrder.get(past));
						past++;
					}
					newOrder.add(key);
				}
			}
			while (past < annoKeysOrder.size()) {
				newOrder.add(annoKeysOrder.get(past));
				past++;
			}
			// replace the order
			annoKeysOrder = newOrder;
		}

		// Per-row state is cleared even when nothing was added, ready for the next row.
		annoKeysSeenInThisRow.clear();
		annoKeysOrderThisRow.clear();
		annoAddedThisRow.clear();
	}

	/**
	 * Freezes names, classes and indexes; the column getters need this to have run, since their
	 * lists stay null until then. The multi-value set is kept for isMultiValueColumn.
	 */
	public void finish() {
		columnNames = new ArrayList<String>(annoKeysOrder);
		columnClasses = new ArrayList<Class<?>>();
		columnIndexes = new HashMap<String, Integer>();
		int pos = 0;
		for (String key : columnNames) {
			Class<?> clazz = annoKeysTypes.get(key);
			if (clazz.equals(Object.class)) {
				// only empty values were seen, so the type is not known
				columnClasses.add(HtmlString.class);
			} else {
				columnClasses.add(annoKeysTypes.get(key));
			}
			columnIndexes.put(key, pos);
			pos++;
		}
		// release some garbage
		annoKeysTypes.clear();
		annoKeysSeenInThisRow.clear();
		annoKeysOrder.clear();
		annoAddedThisRow.clear();
		annoKeysOrderThisRow.clear();
	}

	public void finish(String[] columnPrioritization) {
		// Collections.sort is stable: listed columns come first in the given order, the rest keep
		// their current relative order after them.
		Collections.sort(annoKeysOrder, new PrioritizingColumnComparator(columnPrioritization));
		finish();
	}

	public String getColumnName(int col) {
		return columnNames.get(col);
	}

	public Class<?> getColumnClass(int col) {
		return columnClasses.get(col);
	}

	public Integer getColumnIndex(String column) {
		return columnIndexes.get(column);
	}

	public Integer getColumnIndex(ClcKeyValue key) {
		return getColumnIndex(getColumnName(key));
	}

	private final String getColumnName(ClcKeyValue key) {
		KnownUrlBuilder builder = getUrlBuilder(key);
		if (builder == null) {
			return QualifierRecognizer.getDbXrefKey(key);
		} else {
			return builder.getName();
		}
	}

	public int size() {
		if (columnNames == null) {
			return 0;
		} else {
			return columnNames.size();
		}
	}

	public boolean isMultiValueColumn(int column) {
		return annoKeysWithMultipleValues.contains(getColumnName(column));
	}

	private boolean valueIsInteger(Object value) {
		String v = value.toString();
		return StringTools.INTEGER.matcher(v).matches();
	}

	private boolean valueIsDouble(Object value) {
		String v = value.toString();
		return StringTools.JAVA_DOUBLE_PATTERN.matcher(v).matches();
	}

	/**
	 * The integer test runs first, so "7" types as Long, not Double; date types are checked only
	 * when allowed and after the numeric tests.
	 */
	private Class<?> getValueClass(Object value) {
		if (valueIsInteger(value)) {
			return Long.class;
		} else if (valueIsDouble(value)) {
			return Double.class;
		} else if (allowLocalDateAndTime) {
			if (value instanceof LocalDateTime) {
				return LocalDateTime.class;
			} else if (value instanceof LocalDate) {
				return LocalDate.class;
			}
		}
		return HtmlString.class;
	}

	private final class PrioritizingColumnComparator implements Comparator<String> {
		private final String[] columnPrioritization;

		private PrioritizingColumnComparator(String[] columnPrioritization) {
			this.columnPrioritization = columnPrioritization;
		}

		@Override
		public int compare(String o1, String o2) {
			int p1 = priority(o1);
			int p2 = priority(o2);

			if (p1 == Integer.MAX_VALUE && p2 == Integer.MAX_VALUE) {
				return 0;
			}
			if (p1 == Integer.MAX_VALUE) {
				return 1;
			}
			if (p2 == Integer.MAX_VALUE) {
				return -1;
			}

			// Both priorities are array positions here, so the subtraction cannot overflow.
			return p1 - p2;
		}

		private int priority(String column) {
			int pos = 0;
			for (String s : columnPrioritization) {
				if (s.equals(column)) {
					return pos;
				}
				pos++;
			}
			return Integer.MAX_VALUE;
		}
	}

}

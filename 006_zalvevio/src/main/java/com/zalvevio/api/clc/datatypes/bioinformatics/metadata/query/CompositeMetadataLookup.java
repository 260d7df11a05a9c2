package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Looks up columns and values through several lookups in list order. An earlier delegate wins both
 * for column order and for values.
 */
public class CompositeMetadataLookup implements MetadataLookup {
	private final List<MetadataLookup> delegates;
	/**
	 * Filled on first use and then reused, so each delegate's column names are read once per
	 * instance. Later changes to a delegate's columns are not seen.
	 */
	private List<Collection<String>> perDelegateColumnNames;
	
	/**
	 * @param delegates to use. At least one must be given
	 */
	public CompositeMetadataLookup(List<MetadataLookup> delegates) {
		if (delegates.isEmpty()) {
			throw new IllegalArgumentException("At least one delegate must be given");
		}
		// The list is kept as given. Index i in it must match index i in perDelegateColumnNames.
		this.delegates = delegates;
	}
	
	public CompositeMetadataLookup(MetadataLookup... delegates) {
		this(Arrays.asList(delegates));
	}

	/**
	 * Collect column names from the delegates. The earlier delegates has precedence over the later.
	 * @throws MetadataLookupException 
	 */
	@Override
	public List<String> getColumnNames() throws MetadataLookupException {
		// LinkedHashSet drops duplicates but keeps first-seen order. For example, delegates with
		// [a, b] and [b, c] give [a, b, c].
		Set<String> distinct = new LinkedHashSet<String>();
		Collection<Collection<String>> allColumnNames = getPerDelegateColumnNames();
		for (Collection<String> columnNames : allColumnNames) {
			distinct.addAll(columnNames);
		}
		return new ArrayList<>(distinct);
	}

	/**
	 * @return value from the first delegate that can find the column, and was able to find the value.
	 * @throws NoMetadataForObjectException if no metadata was found for the given object in any delegate
	 * @throws NoMetadataForColumnException if no delegate supports the column
	 * @throws MetadataLookupException otherwise
	 */
	@Override
	public MetadataValue getValueOrFail(ClcObject object, String columnName) throws NoMetadataForObjectException, NoMetadataForColumnException, MetadataLookupException {
		NoMetadataForObjectException noMetadataForObjectException = null;
		NoMetadataForColumnException noMetadataForColumnException = null;
		MetadataLookupException metadataLookupException = null;
		List<Collection<String>> perDelegate = getPerDelegateColumnNames();
		boolean anyHasColumn = false;
		// Only delegates that list the column are asked. A failing delegate does not stop the
		// search: its exception is kept and the next delegate is tried.
		for (int i = 0; i < perDelegate.size(); i++) {
			Collection<String> columnNames = perDelegate.get(i);
			if (columnNames.contains(columnName)) {
				anyHasColumn = true;
				MetadataLookup delegate = delegates.get(i);
				// The two subclass catches must stay before the MetadataLookupException catch,
				// because both extend it.
				try {
					MetadataValue value = delegate.getValueOrFail(object, columnName);
					return value;
				} catch (NoMetadataForObjectException e) {
					noMetadataForObjectException = e;
				} catch (NoMetadataForColumnException e) {
					noMetadataForColumnException = e;
				} catch (MetadataLookupException e) {
					metadataLookupException = e;
				}
			}
		}
		// Rethrow priority is: no column anywhere, then a general lookup failure, then a column
		// failure, then an object failure. For each kind, the last delegate's exception is the one
		// thrown.
		if (!anyHasColumn) throw new NoMetadataForColumnException(object, columnName);
		if (metadataLookupException != null) throw metadataLookupException;
		if (noMetadataForColumnException != null) throw noMetadataForColumnException;
		if (noMetadataForObjectException != null) throw noMetadataForObjectException;
		throw new MetadataLookupException("Failed to look up metadata yet got no failures");
	}
	
	/**
	 * @return column names from all delegates, each one represented as a list. Ordering corresponds.
	 */
	private List<Collection<String>> getPerDelegateColumnNames() {
		// Calls getColumnNames on every delegate, so a MetadataLookupException from any of them
		// escapes here.
		if (perDelegateColumnNames == null) {
			List<Collection<String>> result = new ArrayList<>();
			for (MetadataLookup delegate : delegates) {
				Collection<String> columnNames = delegate.getColumnNames();
				result.add(columnNames);
			}
			this.perDelegateColumnNames = result; 
		} 
		return perDelegateColumnNames;
	}

}

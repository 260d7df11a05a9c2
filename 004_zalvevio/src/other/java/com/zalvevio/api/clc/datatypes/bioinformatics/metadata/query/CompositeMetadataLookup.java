/*
 * Combines several lookups into one. The column names are the union of every delegate's names,
 * kept in first-seen order. A value comes from the first delegate, in list order, that lists the
 * column and answers without throwing. Delegate column names are fetched once and cached, and when
 * every relevant delegate fails, the most general failure is rethrown.
 */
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
 * A metadata lookup that looks up values in several other {@link MetadataLookup} objects.
 */
public class CompositeMetadataLookup implements MetadataLookup {

	private final List<MetadataLookup> delegates;
	private List<Collection<String>> perDelegateColumnNames;

	public CompositeMetadataLookup(List<MetadataLookup> delegates) {
		if (delegates.isEmpty()) {
			throw new IllegalArgumentException("At least one delegate must be given");
		}
		this.delegates = delegates;
	}
	
	public CompositeMetadataLookup(MetadataLookup... delegates) {
		this (Arrays.asList(delegates));
	}

	@Override
	public List<String> getColumnNames() throws MetadataLookupException {
		// LinkedHashSet drops duplicates while keeping first-seen order: delegates with [x, y] and
		// [y, z] give [x, y, z].
		Set<String> keepOrder = new LinkedHashSet<>();
		for (Collection<String> colNames:getPerDelegateColumnNames()) {
			keepOrder.addAll(colNames);
		}
		return new ArrayList<>(keepOrder);
	}

	@Override
	public MetadataValue getValueOrFail(ClcObject object, String column)
			throws NoMetadataForObjectException, NoMetadataForColumnException, MetadataLookupException {
		NoMetadataForObjectException objEx = null;
		NoMetadataForColumnException colEx = null;
		MetadataLookupException exc = null;
		List<Collection<String>> perDelegateColumnNames = getPerDelegateColumnNames();
		boolean found = false;
		for (int i = 0 ; i<perDelegateColumnNames.size() ; i++) {
			Collection<String> cols = perDelegateColumnNames.get(i);
			// Delegates that do not list the column are skipped. In the example above, a lookup of
			// y reaches the second delegate only if the first one throws.
			if (cols.contains(column)) {
				found = true;
				MetadataLookup lookup = delegates.get(i);
				try {
					return lookup.getValueOrFail(object, column);
				}
				catch (NoMetadataForObjectException e) {
					objEx = e;
				}
				catch (NoMetadataForColumnException e) {
					colEx = e;
				}
				catch (MetadataLookupException e) {
					// Both subclasses extend MetadataLookupException, so the catch order keeps
					// this clause to other lookup failures. A later failure of the same kind
					// overwrites an earlier one.
					exc = e;
				}
			}
		}
		if (!found) {
			throw new NoMetadataForColumnException(object, column);
		}
		// Priority order: a general lookup failure outranks a missing column, which outranks a
		// missing object.
		if (exc != null)		throw exc;
		if (colEx != null)		throw colEx;
		if (objEx != null)		throw objEx;
		throw new MetadataLookupException("Failed to look up metadata yet got no failures");
	}
	
	private List<Collection<String>> getPerDelegateColumnNames() {
		if (perDelegateColumnNames == null) {
			List<Collection<String>> colNames = new ArrayList<>();
			for (MetadataLookup d : delegates) {
				colNames.add(d.getColumnNames());
			}
			// Assigned only after every delegate has answered, so if any getColumnNames call
			// throws, the cache stays null and the next call retries.
			perDelegateColumnNames = colNames;
		}
		return perDelegateColumnNames;
	}

}

/*
 * Holds a cell of several HtmlString values, with plain text, HTML and filter strings built lazily
 * by init on first use and then cached. init joins the values with ", ", and when any value
 * carries markup it merges them under a single html wrapper. Sorting compares the plain strings
 * case-insensitively. Persistence stores each value's HTML text, from which restoreState rebuilds
 * the HtmlString objects.
 */
package com.zalvevio.api.base.util.table;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.api.base.tools.TableSorterObject;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.table.MultiValueTableCellHtmlStringsValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class MultiValueTableCellHtmlStrings implements TableSorterObject<MultiValueTableCellHtmlStrings>, FilterableTableEntry, Replaceable {

	private static final Comparator<HtmlString> COMPARATOR = new Comparator<HtmlString>() {
		@Override
		public int compare(HtmlString o1, HtmlString o2) {
			// Compares the plain strings ignoring case, so "abc" and "ABC" compare as 0 whatever
			// their markup.
			return o1.getString().compareToIgnoreCase(o2.getString());
		}
	};
	private static final long serialVersionUID = 1L;
	private List<HtmlString> htmlStrings;
	private String asString;
	private String asHtml;
	private List<String> filterStrings;
	
	public MultiValueTableCellHtmlStrings() {
	}

	public MultiValueTableCellHtmlStrings(List<HtmlString> htmlStrings) {
		this.htmlStrings = htmlStrings;
	}

	/**
	 * A non-null filterStrings marks the cache as built. The method is synchronized so two threads
	 * cannot build it at once, and the cache is never cleared, so it reflects htmlStrings as they
	 * were at first use.
	 */
	private synchronized void init() {
		if (filterStrings != null) {
			return;
		}
		filterStrings = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		StringBuilder sbHtml= new StringBuilder();
		boolean hasValueWithHtml = false;
		for (final HtmlString htmlString : htmlStrings) {
			filterStrings.add(htmlString.getString());
			if (sb.length() > 0) {
				sb.append(", ");
				sbHtml.append(", ");
			}
			// A value counts as HTML when its markup starts with "<", and its own html tags are
			// stripped so the joined result has one wrapper. Example: "<html><b>a</b></html>" and
			// "b" give "<html><b>a</b>, b</html>", while two plain values give the plain "a, b".
			if (htmlString.getHtml().startsWith("<")) {
				hasValueWithHtml = true;
				sbHtml.append(htmlString.getHtml().replace("<html>", "").replace("</html>", ""));
			} else {
				sbHtml.append(htmlString.getHtml());
			}
			sb.append(htmlString.toString());
		}
		if (hasValueWithHtml) {
			sbHtml.insert(0, "<html>");
			sbHtml.append("</html>");
		}
		this.asString = sb.toString();
		// The joined text is added after the single values, so filtering can match either one
		// value or the whole cell text.
		filterStrings.add(asString);
		this.asHtml = sbHtml.toString();
	}
	
	public String getHtml() {
		init();
		return asHtml;
	}
	
	public String toString() {
		init();
		return asString;
	}
	
	@Override
	public int compareTo(MultiValueTableCellHtmlStrings o) {
		return CollectionTools.compare(htmlStrings, o.htmlStrings, COMPARATOR);
	}

	@Override
	public List<Double> filterDoubles() {
		return Collections.emptyList();
	}

	@Override
	public List<String> filterStrings() {
		init();
		return filterStrings;
	}

	@Override
	public List<RegionTableEntry<?>> filterRegions() {
		return Collections.emptyList();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// hashCode and equals both rest on the list, so they agree, and two cells with null lists
		// are equal.
		result = prime * result + ((htmlStrings == null) ? 0 : htmlStrings.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		MultiValueTableCellHtmlStrings other = (MultiValueTableCellHtmlStrings) obj;
		if (htmlStrings == null) {
			if (other.htmlStrings != null) {
				return false;
			}
		} else if (!htmlStrings.equals(other.htmlStrings)) {
			return false;
		}
		return true;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		final MultiValueTableCellHtmlStringsValue value = new MultiValueTableCellHtmlStringsValue();
		value.htmlStrings = new String[htmlStrings.size()];
		for (int i = 0; i < htmlStrings.size(); i++) {
			// Only getHtml is kept for each value, so restoreState must rebuild each HtmlString
			// from that markup alone.
			value.htmlStrings[i] = htmlStrings.get(i).getHtml();
		}
		return value;
	}

	/**
	 * The cached fields are not reset, so restoring into an instance whose init already ran leaves
	 * the old text cached; REPLACER restores into a fresh instance.
	 */
	public void restoreState(Object valueObject) throws ObjectStreamException {
		final MultiValueTableCellHtmlStringsValue value = (MultiValueTableCellHtmlStringsValue) valueObject;
		htmlStrings = new ArrayList<HtmlString>();
		for (String htmlString : value.htmlStrings) {
			htmlStrings.add(new HtmlString(htmlString));
		}
	}

	public static final Replacer<MultiValueTableCellHtmlStringsValue> REPLACER = new AbstractReplacer<MultiValueTableCellHtmlStringsValue>(MultiValueTableCellHtmlStrings.class, MultiValueTableCellHtmlStringsValue.class) {
		@Override
		public Replaceable getReplacementFor(final MultiValueTableCellHtmlStringsValue value) {
			MultiValueTableCellHtmlStrings res = new MultiValueTableCellHtmlStrings();
			try {
				res.restoreState(value);
			} catch (ObjectStreamException e) {
				// The exception is wrapped unchecked because this override declares no checked
				// exception.
				throw new PersistenceExceptionUnchecked(e);
			}
			return res;
		}
		
		public int getTypeVersion() {
			return 0;
		}
	};
	
}

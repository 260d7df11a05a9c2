/*
 * Looks up elements of a report by identifier and wraps structured table elements in a
 * ReportTableQuerying. Each lookup walks the whole report tree with a new FindByIdentifierVisitor,
 * which collects the matching elements, visiting each composite before its children. The strict
 * forTable throws when nothing matches, while the try variants return null or the table null
 * instance. Exact-match lookups throw when more than one element matches. forPartialElements
 * matches by string prefix and returns every hit.
 */
package com.zalvevio.api.clc.report.query;

import com.zalvevio.api.clc.datatypes.report.AbstractReportElement;
import com.zalvevio.api.clc.datatypes.report.GeneralReportElementVisitor;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

//SUPPRESS CHECKSTYLE DesignForExtension FOR 1 LINE
public class ReportQuerying {
	
	private final Report report;
	
	
	
	public ReportQuerying(Report report) {
		this.report = report;
	}

	/**
	 * Throws ReportQueryingException when the identifier matches no element or several, and
	 * ReportQueryingNotStructuredTableException when the single match is not a structured table.
	 */
	public ReportTableQuerying forTable(ReportElementIdentifier id) throws ReportQueryingException {
		return toTableQuerying(findElement(id));
	}
	
	/* Returns the null instance when no element has the identifier */
	public ReportTableQuerying tryForTable(ReportElementIdentifier id) throws ReportQueryingException {
		ReportElement element = tryFindElement(id);
		if (element == null) {
			return ReportTableQuerying.NULL_INSTANCE;
		} else {
			return toTableQuerying(element);
		}
	}
	
	public ReportElement tryForElement(ReportElementIdentifier id)
	{
		return tryFindElement(id);
	}
	
	/**
	 * Returns an empty list when nothing matches; several hits are allowed here, unlike the exact
	 * lookups.
	 */
	public List<ReportElement> forPartialElements(ReportElementIdentifier id)
	{
		return tryFindPartialElements(id);
	}
	
	

	private ReportTableQuerying toTableQuerying(ReportElement element) throws ReportQueryingException {
		if (!(element instanceof ReportStructuredTableElement)) {
			throw new ReportQueryingNotStructuredTableException(element);
		}
		
		return new ReportTableQuerying((ReportStructuredTableElement) element);
	}

	private ReportElement findElement(ReportElementIdentifier identifier) {
		ReportElement found = tryFindElement(identifier);
		if (found == null) {
			throw new ReportQueryingException("No element for " + identifier);
		}
		
		return found;
	}
	
	private ReportElement tryFindElement(ReportElementIdentifier identifier) {
		if (identifier == null) {
			throw new IllegalArgumentException("The identifier searched for cannot be null");
		}
		
		FindByIdentifierVisitor finder = new FindByIdentifierVisitor(identifier);
		report.accept(finder);
		
		Collection<AbstractReportElement> matches = finder.getMatches();
		// Identifiers must be unique within the report; two matches throw rather than one being
		// picked.
		if (matches.size() > 1) {
			throw new ReportQueryingException("Multiple report elements with identifier " + identifier + ": " + matches);
		}
		
		return matches.size() == 1 ? matches.iterator().next() : null;
	}
	
	private List<ReportElement> tryFindPartialElements(ReportElementIdentifier identifier) {
		if (identifier == null) {
			throw new IllegalArgumentException("The identifier searched for cannot be null");
		}

		FindByIdentifierVisitor finder = new FindByIdentifierVisitor(identifier, true);
		report.accept(finder);
		
		Collection<AbstractReportElement> matches = finder.getMatches();
		// List.of() gives an immutable empty list, while hits come back as a mutable copy, so
		// callers must not add to the result.
		if(matches.size()==0) {
			return List.of();
		} else {
			return new ArrayList<>(matches);
		}
	}
	
	
	private static class FindByIdentifierVisitor extends GeneralReportElementVisitor {
		
		private final ReportElementIdentifier identifier;
		
		private final Collection<AbstractReportElement> matches = new ArrayList<>();

		/**
		 * Set once by the constructor: false means matching with equals, true means matching by
		 * string prefix.
		 */
		private boolean prefix = false;
		
		public FindByIdentifierVisitor(ReportElementIdentifier identifier, boolean prefix)
		{
			this.identifier = identifier;
			this.prefix = prefix;
		}
		
		public FindByIdentifierVisitor(ReportElementIdentifier identifier) {
			this(identifier, false);
		}

		
		public Collection<AbstractReportElement> getMatches() {
			return matches;
		}
		
		
		
		@Override
		public void visitComposite(ReportCompositeElement element) {
			// The composite itself is checked before its children, so parents come ahead of their
			// descendants in the matches.
			visitElement(element);
			element.acceptInChildren(this);
		}

		@Override
		public void visitElement(AbstractReportElement element) {
			if (matches(element.getIdentifier())) {
				matches.add(element);
			}
		}
		
		private boolean matches(ReportElementIdentifier elementId) {
			if (elementId == null) {
				return false;
			}
			
			if(this.prefix)
			{
				// Plain startsWith on the string forms, with no separator boundary: a search
				// string "cnv" matches "cnv.calls" and also "cnvx".
				return elementId.getAsString().startsWith(identifier.getAsString());
			} else {
				return elementId.equals(identifier);
			}
		}

	}
	
	

	public static ReportQuerying forReport(Report report) {
		return new ReportQuerying(report);
	}

	
}

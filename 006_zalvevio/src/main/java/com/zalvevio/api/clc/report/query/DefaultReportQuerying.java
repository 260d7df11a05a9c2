/*
 * Answers identifier lookups against one report by walking it with a visitor that collects every
 * element whose identifier matches, either exactly or by string prefix. The exact path,
 * tryFindElement, gives null for no match and throws for more than one, and findElement and the
 * three table methods build on it. Those methods differ only in how a missing element is reported:
 * by exception, by ReportTableQuerying.NULL_INSTANCE, or by null. A found element must be a
 * structured table element, or ReportQueryingNotStructuredTableException is thrown. Prefix lookups
 * return every match in visit order, with no uniqueness check.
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

public class DefaultReportQuerying implements ReportQuerying {
    
    /**
     * Each lookup walks this report again, and nothing found is kept between calls.
     */
    private final Report report;
    
    public DefaultReportQuerying(Report report) {
        this.report = report;
    }
    
    @Override
    public ReportTableQuerying forTable(ReportElementIdentifier identifier) throws ReportQueryingException {
        // findElement throws when nothing matches, so a missing table fails before the type check
        // in toTableQuerying is reached.
        ReportElement element = findElement(identifier);
        return toTableQuerying(element);
    }
    
    @Override
    public ReportTableQuerying tryForTable(ReportElementIdentifier identifier)
            throws ReportQueryingException {
        // Only a missing element yields NULL_INSTANCE; an existing element that is not a
        // structured table still throws, as do duplicate identifiers.
        ReportElement element = tryFindElement(identifier);
        if (element == null)
            return ReportTableQuerying.NULL_INSTANCE;
        return toTableQuerying(element);
    }
    
    @Override
    public ReportTableQuerying forTableOrNull(ReportElementIdentifier identifier)
            throws ReportQueryingException {
        // Same as tryForTable except that a missing element gives null; duplicates and non-table
        // elements still throw.
        ReportElement element = tryFindElement(identifier);
        if (element == null)
            return null;
        return toTableQuerying(element);
    }
    
    @Override
    public ReportElement tryForElement(ReportElementIdentifier identifier) {
        return tryFindElement(identifier);
    }
    
    @Override
    public List<ReportElement> forPartialElements(ReportElementIdentifier identifier) {
        // Unlike the exact lookups, several matches are allowed here and all are returned.
        return tryFindPartialElements(identifier);
    }
    
    private ReportTableQuerying toTableQuerying(ReportElement element)
            throws ReportQueryingException {
        if (element instanceof ReportStructuredTableElement) {
            ReportStructuredTableElement rste = (ReportStructuredTableElement) element;
            return new ReportTableQuerying(rste);
        } else {
            // The exception keeps the element, so callers can use isPlot() to tell a plot graphic
            // apart from other non-table elements.
            throw new ReportQueryingNotStructuredTableException(element);
        }
    }
    
    private ReportElement findElement(ReportElementIdentifier identifier) {
        ReportElement element = tryFindElement(identifier);
        if (element == null)
            throw new ReportQueryingException("No element for " + identifier);
        return element;
    }
    
    private ReportElement tryFindElement(ReportElementIdentifier identifier) {
        // A null identifier is rejected up front instead of being compared against every element
        // in the tree.
        if (identifier == null)
            throw new IllegalArgumentException(
                    "The identifier searched for cannot be null");
        FindByIdentifierVisitor visitor = new FindByIdentifierVisitor(identifier);
        // The visitor scans the whole tree rather than stopping at the first hit, which is what
        // lets duplicates be detected below.
        report.accept(visitor);
        Collection<AbstractReportElement> matches = visitor.getMatches();
        // Example: two elements anywhere in the tree that share an identifier give size 2, and the
        // lookup throws with both listed instead of picking one.
        if (matches.size() > 1)
            throw new ReportQueryingException("Multiple report elements with identifier "
                    + identifier + ": " + matches);
        if (matches.size() == 1) {
            return matches.iterator()
                    .next();
        }
        return null;
    }
    
    private List<ReportElement> tryFindPartialElements(ReportElementIdentifier identifier) {
        if (identifier == null)
            throw new IllegalArgumentException(
                    "The identifier searched for cannot be null");
        FindByIdentifierVisitor visitor = new FindByIdentifierVisitor(identifier, true);
        report.accept(visitor);
        Collection<AbstractReportElement> matches = visitor.getMatches();
        // An empty result is an immutable List.of(), while a non-empty one is a fresh ArrayList,
        // so callers must not rely on being able to modify the list.
        if(matches.size() == 0) {
            return List.of();
        }
        return new ArrayList<>(matches);
    }
    
    private static class FindByIdentifierVisitor extends GeneralReportElementVisitor {
        private final ReportElementIdentifier identifier;
        private final Collection<AbstractReportElement> matches = new ArrayList<>();
        // When set, match every identifier whose string form starts with the searched one
        private final boolean prefix;
        
        public FindByIdentifierVisitor(ReportElementIdentifier identifier, boolean prefix) {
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
            // The composite is tested before its children are visited, so a composite can itself
            // match and lands in matches ahead of its descendants; without acceptInChildren nested
            // elements would never be reached.
            visitElement(element);
            element.acceptInChildren(this);
        }
        
        @Override
        public void visitElement(AbstractReportElement element) {
            ReportElementIdentifier curIdentifier = element.getIdentifier();
            if (matches(curIdentifier))
                matches.add(element);
        }
        
        private boolean matches(ReportElementIdentifier curIdentifier) {
            // Elements without an identifier never match, in either mode.
            if(curIdentifier == null) {
                return false;
            }
            if(prefix) {
                // Example: searching "sales" in prefix mode matches "sales" and "sales.q1", but
                // also "salesman", because this is plain startsWith on the string forms with no
                // separator check.
                return curIdentifier.getAsString().startsWith(identifier.getAsString());
            }
            // Exact mode depends on the identifier type's equals.
            return curIdentifier.equals(identifier);
        }
    }
    
}

/*
 * Decides whether report sections, section elements and table columns are kept by testing their
 * keys against exclusion sets that fromExcludeUnits builds once. Each kind of target has an exact
 * set and a wildcard set, and every wildcard entry is also put into the exact set, so an empty
 * exact set means nothing of that kind is excluded. A key produced by report retyping is also
 * reduced to the key it forwards to, and that key is looked up in the wildcard set, so a wildcard
 * exclusion removes retyped copies as well. The Section-based column test derives a parent key and
 * then hands off to the string-based test.
 */
package com.zalvevio.progene.base.algo.report;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.report.combine.Section;
import com.zalvevio.api.clc.report.combine.SectionBuilderAsserts;
import com.zalvevio.api.clc.report.combine.SectionBuilderPredicate;
import com.zalvevio.api.clc.report.combine.TableColumnDefinition;
import com.zalvevio.api.clc.report.combine.TrueSectionBuilderPredicate;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ExcludeSectionBuilderPredicate implements SectionBuilderPredicate {
    /**
     * Exact section keys to exclude; this set also holds every wildcard section key.
     */
    private final Set<String> sectionKeyBlacklist;
    /**
     * Section keys whose retyped forms are excluded too; always a subset of sectionKeyBlacklist.
     */
    private final Set<String> sectionKeyBlacklistWildcard;
    private final Set<ReportElementIdentifier> elementIdentifierBlacklist;
    private final Set<ReportElementIdentifier> elementIdentifierBlacklistWildcard;
    /**
     * Pairs of parent key (a section key or an element identifier string) and column identifier; a
     * column is excluded only under its paired parent.
     */
    private final Set<Pair<String, ReportTableColumnIdentifier>> columnsBlacklist;
    private final Set<Pair<String, ReportTableColumnIdentifier>> columnsBlacklistWildcard;

    /**
     * Stores the sets without copying them; only fromExcludeUnits calls this, and no method
     * changes the sets afterwards.
     */
    private ExcludeSectionBuilderPredicate(Set<String> sectionKeyBlacklist, Set<String> sectionKeyBlacklistWildcard, Set<ReportElementIdentifier> elementIdentifierBlacklist, Set<ReportElementIdentifier> elementIdentifierBlacklistWildcard, Set<Pair<String, ReportTableColumnIdentifier>> columnsBlacklist, Set<Pair<String, ReportTableColumnIdentifier>> columnsBlacklistWildcard) {
        this.sectionKeyBlacklist = sectionKeyBlacklist;
        this.sectionKeyBlacklistWildcard = sectionKeyBlacklistWildcard;
        this.elementIdentifierBlacklist = elementIdentifierBlacklist;
        this.elementIdentifierBlacklistWildcard = elementIdentifierBlacklistWildcard;
        this.columnsBlacklist = columnsBlacklist;
        this.columnsBlacklistWildcard = columnsBlacklistWildcard;
    }

    @Override
    public boolean testSection(Section section) {
        return testSection(section.getKey());
    }

    @Override
    public boolean testSection(String sectionKey) {
        // The wildcard set is a subset of this one, so an empty exact set means no key can be
        // excluded and every lookup is skipped.
        if (sectionKeyBlacklist.isEmpty()) {
            return true;
        } else if (sectionKeyBlacklist.contains(sectionKey)) {
            return false;
        } else if (!sectionKeyBlacklistWildcard.isEmpty()) {
            String forWildcard = tryGetForWildcard(sectionKey);
            if (forWildcard != null) {
                if (sectionKeyBlacklistWildcard.contains(forWildcard)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean testSectionElement(Section section, int elementIndex) {
        // Same shortcut as for sections: wildcard identifiers are always in the exact set too.
        if (elementIdentifierBlacklist.isEmpty()) {
            return true;
        }
        ReportElementIdentifier elementIdentifier = section.getElementIdentifier(elementIndex);
        if (elementIdentifier != null) {
            if (elementIdentifierBlacklist.contains(elementIdentifier)) {
                return false;
            } else if (!elementIdentifierBlacklistWildcard.isEmpty()) {
                String forWildcard = tryGetForWildcard(elementIdentifier.getAsString());
                if (forWildcard != null) {
                    // The forwarded key is wrapped again because the wildcard set holds
                    // ReportElementIdentifier values, not strings.
                    ReportElementIdentifier elementIdentifierForWildcard = new ReportElementIdentifier(forWildcard);
                    if (elementIdentifierBlacklistWildcard.contains(elementIdentifierForWildcard)) {
                        return false;
                    }
                }
            }
        } else {
            // An element without an identifier cannot match any set, so it is kept once the
            // assertion call has run.
            SectionBuilderAsserts.assertElementIdentifierWhenMultiple();
        }
        return true;
    }

    @Override
    public boolean testTableColumn(Section section, int elementIndex, TableColumnDefinition column) {
        SectionBuilderAsserts.assertElementIdentifierWhenMultiple();
        String parentKey;
        // With several elements, columns are keyed by the element's identifier string; a
        // single-element section uses its section key. Exclusion pairs must use the parent key
        // that matches the case.
        if (section.getNumberOfElements() > 1) {
            ReportElementIdentifier elementIdentifier = section.getElementIdentifier(elementIndex);
            parentKey = elementIdentifier.getAsString();
        } else {
            parentKey = section.getKey();
        }
        ReportTableColumnIdentifier columnIdentifier = column.getIdentifier();
        return testTableColumn(parentKey, columnIdentifier);
    }

    @Override
    public boolean testTableColumn(String parentKey, ReportTableColumnIdentifier identifier) {
        if (columnsBlacklist.isEmpty()) {
            return true;
        }
        // Both parts must match, so excluding column C under parent P leaves C under any other
        // parent alone.
        Pair<String, ReportTableColumnIdentifier> pair = Pair.of(parentKey, identifier);
        if (columnsBlacklist.contains(pair)) {
            return false;
        } else if (!columnsBlacklistWildcard.isEmpty()) {
            String forWildcard = tryGetForWildcard(parentKey);
            if (forWildcard != null) {
                // Only the parent key is replaced by its forward key; the column identifier must
                // still match exactly.
                Pair<String, ReportTableColumnIdentifier> pairForWildcard = Pair.of(forWildcard, identifier);
                if (columnsBlacklistWildcard.contains(pairForWildcard)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the key a retyped key forwards to, or null for a key not in retyped form. The user
     * type ends at the first separator after the prefix, so "retyped.t.x.y" yields "x.y".
     */
    private static String tryGetForWildcard(String key) {
        if (ReportRetypingTools.isKeyForRetyped(key)) {
            ReportRetypingTools.ParsedRetypedKey parsed = ReportRetypingTools.parseRetyped(key);
            return parsed.getForwardToKey();
        } else {
            return null;
        }
    }
    
    /**
     * Returns TrueSectionBuilderPredicate.TRUE_INSTANCE for an empty collection instead of
     * building an instance with empty sets.
     */
    public static SectionBuilderPredicate fromExcludeUnits(Collection<? extends CombinedSectionExcludeUnit> excludeUnits) {
        if (excludeUnits.isEmpty()) {
            return TrueSectionBuilderPredicate.TRUE_INSTANCE;
        }
        Set<String> sectionKeyBlacklist = new HashSet<>();
        Set<String> sectionKeyBlacklistWildcard = new HashSet<>();
        Set<ReportElementIdentifier> elementIdentifierBlacklist = new HashSet<>();
        Set<ReportElementIdentifier> elementIdentifierBlacklistWildcard = new HashSet<>();
        Set<Pair<String, ReportTableColumnIdentifier>> columnsBlacklist = new HashSet<>();
        Set<Pair<String, ReportTableColumnIdentifier>> columnsBlacklistWildcard = new HashSet<>();
        
        // Duplicate units collapse in the sets, and a unit of any other subtype is ignored; if
        // every unit is ignored, all sets stay empty and every test returns true.
        for (CombinedSectionExcludeUnit excludeUnit : excludeUnits) {
            if (excludeUnit instanceof CombinedSectionExcludeUnit.SectionExcludeUnit) {
                CombinedSectionExcludeUnit.SectionExcludeUnit sectionExcludeUnit = (CombinedSectionExcludeUnit.SectionExcludeUnit) excludeUnit;
                String sectionKey = sectionExcludeUnit.getSectionKey();
                sectionKeyBlacklist.add(sectionKey);
                // Wildcard-mode keys go into both sets, which keeps each wildcard set a subset of
                // its exact set.
                if (sectionExcludeUnit.getWildcardMode() == CombinedSectionExcludeUnit.WildcardMode.WILDCARD) {
                    sectionKeyBlacklistWildcard.add(sectionKey);
                }
            } else if (excludeUnit instanceof CombinedSectionExcludeUnit.SectionElementExcludeUnit) {
                CombinedSectionExcludeUnit.SectionElementExcludeUnit sectionElementExcludeUnit = (CombinedSectionExcludeUnit.SectionElementExcludeUnit) excludeUnit;
                ReportElementIdentifier elementIdentifier = new ReportElementIdentifier(sectionElementExcludeUnit.getElementKey());
                elementIdentifierBlacklist.add(elementIdentifier);
                if (sectionElementExcludeUnit.getWildcardMode() == CombinedSectionExcludeUnit.WildcardMode.WILDCARD) {
                    elementIdentifierBlacklistWildcard.add(elementIdentifier);
                }
            } else if (excludeUnit instanceof CombinedSectionExcludeUnit.ColumnExcludeUnit) {
                CombinedSectionExcludeUnit.ColumnExcludeUnit columnExcludeUnit = (CombinedSectionExcludeUnit.ColumnExcludeUnit) excludeUnit;
                ReportTableColumnIdentifier columnIdentifier = new ReportTableColumnIdentifier(columnExcludeUnit.getColumnIdentifier());
                Pair<String, ReportTableColumnIdentifier> pair = Pair.of(columnExcludeUnit.getParentKey(), columnIdentifier);
                columnsBlacklist.add(pair);
                if (columnExcludeUnit.getWildcardMode() == CombinedSectionExcludeUnit.WildcardMode.WILDCARD) {
                    columnsBlacklistWildcard.add(pair);
                }
            }
        }        
        return new ExcludeSectionBuilderPredicate(sectionKeyBlacklist, sectionKeyBlacklistWildcard, 
                elementIdentifierBlacklist, elementIdentifierBlacklistWildcard, 
                columnsBlacklist, columnsBlacklistWildcard);
    }
    
}

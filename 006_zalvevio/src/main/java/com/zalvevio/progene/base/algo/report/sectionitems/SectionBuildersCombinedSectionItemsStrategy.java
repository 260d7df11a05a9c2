/*
 * Fills a caller-supplied container with the tree of items for a combined section. It first sorts
 * the report type options into specific and wildcard, rejects a mix of both, and sets the
 * container's wildcard mode. It then gets section builders for the collected types in a dry run
 * and adds the items of each distinct builder key once. For each builder the section comes first,
 * then its own contents, then every subsection with its contents. Each reference the container
 * returns is passed down as the parent of the next level.
 */
package com.zalvevio.progene.base.algo.report.sectionitems;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.report.combine.Section;
import com.zalvevio.api.clc.report.combine.SectionBuilder;
import com.zalvevio.api.clc.report.combine.SectionBuilderAsserts;
import com.zalvevio.api.clc.report.combine.TableColumnDefinition;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.progene.base.algo.report.CombinableReportType;
import com.zalvevio.progene.base.algo.report.CombinedSectionExcludeUnit;
import com.zalvevio.progene.base.algo.report.ReportTypeOption;
import com.zalvevio.progene.base.algo.report.SectionBuildersFactory;
import com.zalvevio.progene.base.algo.report.sectionitems.CombinedSectionItemsStrategyInput.ItemReference;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * {@link com.zalvevio.api.clc.report.combine.SectionBuilder SectionBuilder} based
 * implementation of the CombinedSectionItemsStrategy.
 *
 */
public class SectionBuildersCombinedSectionItemsStrategy implements CombinedSectionItemsStrategy {
    /** Singleton. */
    public static final CombinedSectionItemsStrategy INSTANCE =
            new SectionBuildersCombinedSectionItemsStrategy();

    /**
     * Specific options give their report type directly, wildcard options give a type built from
     * their report identifier, and options of any other kind are skipped.
     */
    public void populate(CombinedSectionItemsStrategyInput input) {
        List<? extends ReportTypeOption> reportTypeOptions = input.getReportTypes();
        List<CombinableReportType> reportTypes =
                new ArrayList<CombinableReportType>(reportTypeOptions.size());
        boolean hasSpecifics = false;
        boolean hasWildcards = false;
        for (ReportTypeOption reportTypeOption : reportTypeOptions) {
            if (reportTypeOption instanceof ReportTypeOption.Specific) {
                ReportTypeOption.Specific specific = (ReportTypeOption.Specific) reportTypeOption;
                reportTypes.add(specific.getReportType());
                hasSpecifics = true;
            } else if (reportTypeOption instanceof ReportTypeOption.Wildcard) {
                ReportTypeOption.Wildcard wildcard = (ReportTypeOption.Wildcard) reportTypeOption;
                reportTypes.add(CombinableReportType.forType(wildcard.getReportIdentifier()));
                hasWildcards = true;
            }
        }
        // A mix such as one specific and one wildcard option always throws. With no options at all
        // both flags are false, so the mode falls to SPECIFIC.
        if (hasSpecifics && hasWildcards) {
            assertCannotMixSpecificsAndWildcards();
            throw new UnsupportedOperationException("Mixture of specific and wildcard summary items is not supported");
        } else if (hasWildcards) {
            input.setWildcardMode(CombinedSectionExcludeUnit.WildcardMode.WILDCARD);
        } else {
            input.setWildcardMode(CombinedSectionExcludeUnit.WildcardMode.SPECIFIC);
        }

        // Builders sharing a key are added once, at the first one met; keys a, b, a add sections a
        // and b only.
        Set<String> visitedKeys = new HashSet<String>();
        List<? extends SectionBuilder> sectionBuilders =
                SectionBuildersFactory.dryRunInstantiateSectionBuilders(reportTypes);
        for (SectionBuilder sectionBuilder : sectionBuilders) {
            String key = sectionBuilder.getKey();
            if (visitedKeys.contains(key)) {
                continue;
            }
            addItems(sectionBuilder, input);
            visitedKeys.add(key);
        }
    }

    // Marks the unsupported mixture of specifics and wildcards. Not part of interface.
    public static void assertCannotMixSpecificsAndWildcards() {}

    /**
     * The builder is passed to addItemsForContents as a Section, so its own elements and columns
     * hang directly under the new section item, ahead of any subsection items.
     */
    private static void addItems(SectionBuilder sectionBuilder,
                                 CombinedSectionItemsStrategyInput input) {
        String sectionBuilderKey = sectionBuilder.getKey();
        ItemReference sectionItem = input.addSection(sectionBuilderKey, sectionBuilder.getCaption());
        // Add any items solely of the section.
        addItemsForContents(sectionBuilder, input, sectionItem);

        // Add items for subsections of this section.
        List<? extends Section> subSections = sectionBuilder.getSubsections();
        for (Section subSection : subSections) {
            // Each subsection item is parented to the section item, and its contents go beneath
            // it.
            ItemReference subSectionItem = input.addSubSection(subSection.getKey(), subSection.getCaption(), sectionItem);
            addItemsForContents(subSection, input, subSectionItem);
        }
    }

    /**
     * With more than one element, each element gets its own container item and its columns go
     * under that container. With exactly one element, its columns attach straight to the given
     * parent, and with none nothing is added. For example, two elements with 3 and 1 columns give
     * two element items holding 3 and 1 columns, while a single element with 3 columns adds 3
     * columns directly under the parent.
     */
    private static void addItemsForContents(Section section,
                                            CombinedSectionItemsStrategyInput input, ItemReference parentItem) {
        int numberOfElements = section.getNumberOfElements();
        for (int elementIndex = 0; elementIndex < numberOfElements; elementIndex++) {
            final ItemReference elementContentsParentItem;
            if (numberOfElements > 1) {
                // Multiple elements for this section.
                // Add a container item for each element.
                // Table columns are added to this container.
                SectionBuilderAsserts.assertElementTitleWhenMultiple();
                SectionBuilderAsserts.assertElementIdentifierWhenMultiple();
                ReportElementIdentifier elementIdentifier = section.getElementIdentifier(elementIndex);
                String elementTitle = section.getElementTitle(elementIndex);
                elementContentsParentItem =
                        input.addSectionElement(elementIdentifier, elementTitle, parentItem);
            } else {
                // Only single element for each. The elements
                // of the section are to be added as children of the section
                // (i.e. pass in the actual parentItem).
                elementContentsParentItem = parentItem;
            }
            List<? extends TableColumnDefinition> tableColumns = section.getTableColumns(elementIndex);
            for (TableColumnDefinition tableColumn : tableColumns) {
                ReportTableColumnIdentifier identifier = tableColumn.getIdentifier();
                String caption = tableColumn.getCaption();
                // The returned reference is not used, because table columns are leaves and nothing
                // is added beneath them.
                input.addTableColumn(identifier, caption, elementContentsParentItem);
            }
        }
    }
}

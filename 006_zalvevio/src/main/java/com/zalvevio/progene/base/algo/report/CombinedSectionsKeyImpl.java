/*
 * Key implementation that stores each exclude unit as its getAsString text and rebuilds the units
 * with fromString when they are read. setExcludeUnits sorts the units with
 * CombinedSectionExcludeUnit.COMPARATOR before writing them, and the two strategies are copied
 * from the builder once, at construction.
 */
package com.zalvevio.progene.base.algo.report;

import com.zalvevio.api.base.algorithm.parameter.keys.AbstractStringKey;
import com.zalvevio.progene.base.algo.report.sectionitems.CombinedSectionItemsStrategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CombinedSectionsKeyImpl extends AbstractStringKey implements CombinedSectionsKey {

    public static final String INTERNAL_SEPARATOR = ";";

    private final CombinedSectionItemsStrategy itemsStrategy;
    private final OrderedReportStrategy orderedReportStrategy;

    /**
     * Takes the builder's current strategy fields, so builder calls made after done() do not
     * affect this key.
     */
    protected CombinedSectionsKeyImpl(CombinedSectionsKeyBuilder builder) {
        super(builder);
        this.itemsStrategy = builder.itemsStrategy;
        this.orderedReportStrategy = builder.orderedReportStrategy;
    }

    @Override
    public Collection<? extends CombinedSectionExcludeUnit> getExcludeUnits() {
        // Builds a new list on every call by parsing the stored strings; a malformed stored value
        // throws IllegalArgumentException here.
        return getExcludeUnitsInternal();
    }


    @Override
    public void setExcludeUnits(Collection<? extends CombinedSectionExcludeUnit> excludeUnits) {
        // Copies into an ArrayList so the caller's collection is not reordered and any Collection,
        // including an unmodifiable one, can be sorted.
        List<CombinedSectionExcludeUnit> ordered = new ArrayList<>(excludeUnits);
        Collections.sort(ordered, CombinedSectionExcludeUnit.COMPARATOR);
        setExcludeUnitsInternal(ordered);
    }

    List<? extends CombinedSectionExcludeUnit> getExcludeUnitsInternal() {
        List<String> stringValues = getAll();
        List<CombinedSectionExcludeUnit> result = new ArrayList<>(stringValues.size());
        for (String stringValue : stringValues) {
            result.add(CombinedSectionExcludeUnit.fromString(stringValue));
        }
        return result;
    }

    void setExcludeUnitsInternal(List<? extends CombinedSectionExcludeUnit> excludeUnits) {
        List<String> stringValues = new ArrayList<>(excludeUnits.size());
        for (CombinedSectionExcludeUnit unit : excludeUnits) {
            stringValues.add(unit.getAsString());
        }
        putAll(stringValues);
    }

    @Override
    public CombinedSectionItemsStrategy getItemsStrategy() {
        return itemsStrategy;
    }

    @Override
    public OrderedReportStrategy getOrderedReportStrategy() {
        return orderedReportStrategy;
    }

}

/*
 * Works out a taxonomy string for each sequence from its tax id and exposes it as a single string
 * column. The tax id is taken, in that order, from a preceding accessor whose column matches the
 * TAXID name, then from the TAXID annotation, then from the sequence's own taxon id. Lookups go to
 * the TaxonomySource and are remembered in two shared caches, one for resolved strings and one for
 * ids with no taxonomy. The getters and the optional prefetch both fill these caches; prefetch
 * collects every id across the lists and asks the source in a single call.
 */
package com.zalvevio.main.base.algo.sequence.attributes;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.clc.base.taxonomy.Taxonomies;
import com.zalvevio.api.clc.base.taxonomy.Taxonomy;
import com.zalvevio.api.clc.base.taxonomy.TaxonomySource;
import com.zalvevio.api.clc.base.taxonomy.TaxonomySourceException;
import com.zalvevio.api.clc.base.taxonomy.format.TaxonomyParseTool;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.SequenceAnnotationKeys;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.SequenceKnownAnnotationNames;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.main.base.algo.sequence.common.SingleSequenceSource;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Exposes the taxonomies of sequences as string columns.
 * <p>
 * NB! The accessor does not expose taxonomy ids as a column of their own.
 */
public class TaxonomySequenceValuesAccessor implements SequenceValuesAccessor {

    /**
     * Queried for one id at a time on a cache miss, and for the whole id set in prefetch.
     */
    private final TaxonomySource taxonomySource;
    /**
     * Only read on the first tax id lookup, when they are searched for a column matching the TAXID
     * name.
     */
    private final Collection<SequenceValuesAccessor> precedingValuesAccessors;

    /**
     * Told once each time an id is put into either cache, and each time a tax id annotation fails
     * to parse as an integer.
     */
    private final UpdateSequenceStats stats;

    public static final String TAX_ID_ANNOTATION_KEY = SequenceAnnotationKeys.getAnnotationKeyFromName(
            SequenceKnownAnnotationNames.TAXID);

    public static final String COLUMN_NAME = "Taxonomy";

    /**
     * If there is a preceding accessor for Tax ID its values take precedence over
     * the tax ids we look up ourself.
     */
    private IncomingTaxIdAccessor incomingTaxIdAccessor;

    /**
     * Cache of fetched taxonomies.
     */
    private final Map<Integer, String> taxIdToTaxonomyCache = new HashMap<>();

    /**
     * Cache of taxonomy ids we failed to resolve.
     */
    private final Set<Integer> unresolvedTaxIdsCache = new HashSet<>();

    /**
     * No lookups happen here; the preceding accessors are only inspected on the first call that
     * needs a tax id.
     */
    public TaxonomySequenceValuesAccessor(TaxonomySource taxonomySource, Collection<SequenceValuesAccessor> precedingValuesAccessors, UpdateSequenceStats stats) {
        this.taxonomySource = taxonomySource;
        this.precedingValuesAccessors = precedingValuesAccessors;
        this.stats = stats;
    }

    @Override
    public List<String> getColumnNames() {
        return Collections.singletonList(COLUMN_NAME);
    }

    @Override
    public ColumnType getColumnType(String columnName) {
        return ColumnType.STRING;
    }

    @Override
    public boolean hasValue(SingleSequenceSource sss, String columnName) {
        // May query the source and update stats as a side effect; it is true only if a tax id was
        // found and the source knows a taxonomy for it.
        Integer taxId = getTaxId(sss);
        if (taxId == null) {
            return false;
        }

        String taxonomy = getTaxonomy(taxId);
        return taxonomy != null;
    }

    @Override
    public String getStringValue(SingleSequenceSource sss, String columnName) throws IllegalArgumentException {
        Integer taxId = getTaxId(sss);
        if (taxId == null) {
            // Callers are expected to check hasValue first: with no tax id this throws, and with
            // an unresolved tax id it returns null.
            throw new IllegalArgumentException("No taxId on " + sss.getFromBasicSequence(BasicSequence::getName));
        }

        return getTaxonomy(taxId);
    }

    /**
     * A resolved id is served from the string cache and a known-missing id returns null at once,
     * so each id reaches the source at most once unless the source call fails. A failure is not
     * cached, so the next call for that id queries again.
     */
    private String getTaxonomy(int taxId) {
        String cached = taxIdToTaxonomyCache.get(taxId);
        if (cached != null) {
            return cached;
        }

        // Without this negative check every sequence carrying an unknown id would trigger its own
        // source query.
        if (unresolvedTaxIdsCache.contains(taxId)) {
            return null;
        }

        Taxonomies taxonomies;
        try {
            taxonomies = taxonomySource.getTaxonomies(Collections.singleton(taxId), NullActivity.INSTANCE);
        } catch (TaxonomySourceException e) {
            // The getters declare no checked exception, so the source failure is wrapped in an
            // unchecked one.
            throw new RuntimeException("Failed to retrieve taxonomy for " + taxId, e);
        }
        return cacheTaxonomyReturnString(taxonomies, taxId);
    }

    /**
     * Places the id in exactly one of the two caches and reports the outcome to stats. It returns
     * the formatted string, or null when the source had no entry.
     */
    private String cacheTaxonomyReturnString(Taxonomies taxonomies, int taxId) {
        if (taxonomies.hasTaxonomy(taxId)) {
            Taxonomy taxonomy = taxonomies.getTaxonomy(taxId);
            String taxonomyString = TaxonomyParseTool.format(taxonomy);

            taxIdToTaxonomyCache.put(taxId, taxonomyString);
            stats.onRetrievedTaxonomy();

            return taxonomyString;
        } else {
            unresolvedTaxIdsCache.add(taxId);
            stats.onNoSuchTaxonomy(taxId);
            return null;
        }
    }

    @Override
    public void close() {
    }

    /**
     * Prefetch taxonomies of all sequences.
     * <p>
     * Tax id can be fetched from an annotation or user defined column ("{@link SequenceKnownAnnotationNames#TAXID}") or from
     * the actual sequence object on the list.
     * <p>
     * The tax id may not be available because the responsible column is missing or the value is blank or
     * non-integer.
     */
    public void prefetch(Collection<? extends SequenceList> sequenceLists, Activity activity) throws InterruptedException, TaxonomySourceException {
        // Scan through the sequence lists to find taxonomy ids.
        double getTaxIdsRelativeProgress = 0.5;
        // Scanning gets half of the parent progress and fetching the other half.
        Activity getTaxIdsProgress = activity.getChildActivity(getTaxIdsRelativeProgress);
        Set<Integer> taxIds = getTaxIds(sequenceLists, getTaxIdsProgress);

        // With no ids there is nothing to fetch, so the source is never called and progress jumps
        // to complete.
        if (taxIds.isEmpty()) {
            activity.setProgress(1.0);
            return;
        }

        // Retrieve taxonomy for found taxonomy ids from the TaxonomySource.
        double fetchTaxonomiesRelativeProgress = 1.0 - getTaxIdsRelativeProgress;
        Activity fetchTaxonomiesActivity = activity.getChildActivity(fetchTaxonomiesRelativeProgress);
        // Unlike the per-sequence path, a source failure here is passed on to the caller
        // unwrapped.
        Taxonomies taxonomies = taxonomySource.getTaxonomies(taxIds, fetchTaxonomiesActivity);

        // Cache resolved or unresolved status. If not retrieved then accessing the taxonomy of
        // a given tax id later on will again query the TaxonomySource - this time without progress info.
        for (int taxId : taxIds) {
            // Ids the source did not return go to the unresolved set, so later getters return null
            // for them without another query.
            cacheTaxonomyReturnString(taxonomies, taxId);
        }
    }

    /**
     * Gathers the distinct tax ids across all lists. Progress is reported after each list as its
     * index over the list count, so with four lists it reports 0, 1, 2 and 3 of 4. Cancellation is
     * only checked between lists, not inside a long list.
     */
    private Set<Integer> getTaxIds(Collection<? extends SequenceList> sequenceLists, Activity activity) throws InterruptedException {
        Set<Integer> result = new HashSet<>();

        int sequenceListIndex = 0;
        for (SequenceList sequenceList : sequenceLists) {
            activity.setCurrentActivity("Get taxonomy ids from " + sequenceList.getName());
            int sequenceCount = sequenceList.size();
            for (int sequenceIndex = 0; sequenceIndex < sequenceCount; sequenceIndex++) {
                SingleSequenceSource sss = SingleSequenceSource.of(sequenceList, sequenceIndex);
                Integer taxId = getTaxId(sss);
                if (taxId != null) {
                    result.add(taxId);
                }
            }
            activity.setProgress(sequenceListIndex, sequenceLists.size());
            activity.checkStop();

            sequenceListIndex++;
        }

        return result;
    }

    /**
     * The first source that yields an id wins, so a preceding column overrides the annotation, and
     * the annotation overrides the sequence's taxon id.
     */
    private Integer getTaxId(SingleSequenceSource sss) {
        // Is there an incoming tax id accessor on this?
        // This would be e.g. a user defined tax id column.
        Integer byIncoming = getIncomingTaxIdAccessor().getTaxId(sss);
        if (byIncoming != null) {
            return byIncoming;
        }

        // Is there an annotation of tax id?
        Object byAnnotation = sss.getFromBasicSequence(basicSequence -> basicSequence.getAnnotation(TAX_ID_ANNOTATION_KEY));
        if (byAnnotation != null) {
            if (byAnnotation instanceof Integer) {
                return (Integer) byAnnotation;
            }

            try {
                return Integer.parseInt(byAnnotation.toString());
            } catch (NumberFormatException e) {
                // An unparsable annotation is counted and then falls through to the sequence's
                // taxon id instead of ending the lookup.
                stats.onInvalidTaxIdAnnotation();
            }
        }

        // Is there a tax id set on the sequence instance?
        Integer bySequence = sss.getFromSequence(Sequence::getTaxonId);
        // Negative taxon ids are treated as unset.
        if (bySequence != null && bySequence >= 0) {
            return bySequence;
        }

        return null;
    }

    /**
     * Resolved lazily and only once; the null-object result is stored too, so the search over
     * preceding accessors is not repeated when no column matched.
     */
    private IncomingTaxIdAccessor getIncomingTaxIdAccessor() {
        if (incomingTaxIdAccessor == null) {
            incomingTaxIdAccessor = determineIncomingTaxIdAccessor();
        }
        return incomingTaxIdAccessor;
    }

    /**
     * Returns an adapter for the first preceding accessor and column that ColumnNames.matches
     * pairs with the TAXID name; later matches are ignored.
     */
    private IncomingTaxIdAccessor determineIncomingTaxIdAccessor() {
        for (SequenceValuesAccessor precedingValuesAccessor : precedingValuesAccessors) {
            List<String> columnNames = precedingValuesAccessor.getColumnNames();
            for (String columnName : columnNames) {
                if (ColumnNames.matches(SequenceKnownAnnotationNames.TAXID, columnName)) {
                    return new PrecedingSequenceValuesAccessorAsIncomingTaxIdAccessor(precedingValuesAccessor, columnName);
                }
            }
        }

        return NullIncomingTaxIdAccessor.NULL_INSTANCE;
    }

    /**
     * Yields null whenever no usable tax id exists for the sequence.
     */
    private interface IncomingTaxIdAccessor {
        Integer getTaxId(SingleSequenceSource sss);
    }

    /**
     * Stands in when no preceding column matched, so getTaxId needs no null check on the accessor.
     */
    private static class NullIncomingTaxIdAccessor implements IncomingTaxIdAccessor {

        public static final IncomingTaxIdAccessor NULL_INSTANCE = new NullIncomingTaxIdAccessor();

        @Override
        public Integer getTaxId(SingleSequenceSource sss) {
            return null;
        }
    }

    /**
     * Reads a tax id from another accessor's string column and converts it to an integer.
     */
    private static class PrecedingSequenceValuesAccessorAsIncomingTaxIdAccessor implements IncomingTaxIdAccessor {

        private final SequenceValuesAccessor valuesAccessor;
        private final String columnName;

        public PrecedingSequenceValuesAccessorAsIncomingTaxIdAccessor(SequenceValuesAccessor valuesAccessor, String columnName) {
            this.valuesAccessor = valuesAccessor;
            this.columnName = columnName;
        }

        @Override
        public Integer getTaxId(SingleSequenceSource sss) {
            if (!valuesAccessor.hasValue(sss, columnName)) {
                return null;
            }

            String formatted = valuesAccessor.getStringValue(sss, columnName);
            // Blank values count as absent rather than as a parse failure.
            if (StringUtils.isBlank(formatted)) {
                return null;
            }

            // Non-integer text such as "abc" or "12.5" yields null without being reported to
            // stats, so the caller falls back to the annotation.
            try {
                return Integer.parseInt(formatted);
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
    }
}

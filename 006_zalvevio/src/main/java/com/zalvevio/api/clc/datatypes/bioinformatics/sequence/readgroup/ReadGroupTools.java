/*
 * Helpers for read groups: copying one onto another sequencing platform, building a new one when a
 * sequence list has none, deciding whether several can be merged, classifying long-read platforms
 * and finding the first warning among the read groups carried by a set of objects.
 * tryGetMergedReadGroup collects one read group per list, creating it with getReadGroupWhenMissing
 * when absent, then passes the set to getMergedReadGroupWhenPossible, which accepts it only if
 * every member matches the first under areReadGroupsSimilar. Read groups are built through the
 * builder from the session's FactoryManager.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequence.readgroup;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupPlatform;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

public final class ReadGroupTools {
    private ReadGroupTools() {
    }

    /**
     * Optional fields are set only when non-null so the builder keeps its own defaults otherwise;
     * the id is carried over as a string, orientation and sample are copied as they are, and only
     * the platform changes.
     */
    public static ReadGroup  copyOfReadGroupOnPlatform(ReadGroup oldReadGroup, ReadGroupPlatform newPlatform) {
        ReadGroupFactory readGroupFactory = FactoryManager.getInstance().getReadGroupFactory();
        ReadGroupBuilder builder = readGroupFactory.createReadGroupBuilder();
        if (oldReadGroup.getId() != null) {
            builder.setId(oldReadGroup.getId().asString());
        }
        Integer minDistance = oldReadGroup.getMinDistance();
        if (minDistance != null) {
            builder.setMinDistance(minDistance);
        }
        Integer maxDistance = oldReadGroup.getMaxDistance();
        if (maxDistance != null) {
            builder.setMaxDistance(maxDistance);
        }
        Integer medianSize = oldReadGroup.getPredictedMedianInsertSize();
        if (medianSize != null) {
            builder.setPredictedMedianInsertSize(medianSize);
        }
        builder.setPlatform(newPlatform);

        builder.setReadOrientation(oldReadGroup.getReadOrientation());
        builder.setSample(oldReadGroup.getSample());
        return builder.finish();
    }

    /**
     * Only compares information contained in the ReadGroup objects.
     * Returns null if the collection is empty or the read groups are not similar,
     * otherwise the first read group.
     *
     * Will only compare parameters linked to reference mapping, so sample for instance will NOT be compared.
     *
     */
    public static ReadGroup getMergedReadGroupWhenPossible(Collection<? extends ReadGroup> incoming) {
        if (incoming.isEmpty()) {
            return null;
        }

        if (incoming.size() == 1) {
            return incoming.iterator().next();
        }

        Iterator<? extends ReadGroup> iterator = incoming.iterator();
        // Every other member is compared with the first only, not with each other, and the first
        // is returned to stand for the whole collection.
        ReadGroup first = iterator.next();
        while (iterator.hasNext()) {
            ReadGroup next = iterator.next();
            if (!areReadGroupsSimilar(first, next)){
                return null;
            }
        }
        return first;
    }

    /**
     * Compares minimum distance, maximum distance and read orientation via Objects.equals, so two
     * nulls count as equal; id, sample, platform and predicted median insert size are ignored.
     */
    public static boolean areReadGroupsSimilar(ReadGroup lhs, ReadGroup rhs) {
        if (!Objects.equals(lhs.getMinDistance(), rhs.getMinDistance())) {
            return false;
        }
        if (!Objects.equals(lhs.getMaxDistance(), rhs.getMaxDistance())) {
            return false;
        }
        if (!Objects.equals(lhs.getReadOrientation(), rhs.getReadOrientation())) {
            return false;
        }
        // TODO: Research if we also should check predicted median insert size ?
        return true;
    }

    /**
     * Each call makes a fresh random UUID id, so two lists lacking read groups get read groups
     * with distinct ids; the list name becomes the sample.
     */
    public static ReadGroup getReadGroupWhenMissing(SequenceList list) {

        ReadGroupFactory readGroupFactory = FactoryManager.getInstance().getReadGroupFactory();
        // Only paired lists carry distance bounds and read orientation into the new read group.
        if (PairedSequenceListTools.isPairedSequenceList(list)) {
            ReadGroupBuilder builder = readGroupFactory.createReadGroupBuilder();
            builder.setId(UUID.randomUUID().toString());
            builder.setSample(list.getName());

            builder.setMinDistance(PairedSequenceListTools.getMinDistance(list));
            builder.setMaxDistance(PairedSequenceListTools.getMaxDistance(list));
            builder.setReadOrientation(PairedSequenceListTools.getReadOrientation(list));
            return  builder.finish();

        } else  {
            ReadGroupBuilder builder = readGroupFactory.createReadGroupBuilder();
            builder.setId(UUID.randomUUID().toString());
            builder.setSample(list.getName());
            return builder.finish();
        }

    }

    public static ReadGroup tryGetMergedReadGroup(Collection<? extends SequenceList> sequenceLists) {
        // A HashSet drops read groups equal under ReadGroup.equals, and its iteration order is
        // unspecified, so when several similar groups remain, the one returned is not necessarily
        // from the first list.
        Set<ReadGroup> readGroups = new HashSet<>();
        for (SequenceList sequenceList : sequenceLists) {
            ReadGroup rg = sequenceList.getReadGroup();
            if (rg != null) {
                readGroups.add(rg);
                continue;
            }

            ReadGroup fallback = getReadGroupWhenMissing(sequenceList);
            readGroups.add(fallback);
        }

        return getMergedReadGroupWhenPossible(readGroups);
    }

    public static boolean  hasLongReads(ReadGroup readGroup) {
        // A missing read group or platform counts as short reads.
        if ( readGroup == null || readGroup.getPlatform() == null ) {
            return false;
        }
        switch (readGroup.getPlatform()) {
            // Only these three platforms count as long-read; PACBIO_ONSO is listed with the
            // short-read ones.
            case PACBIO:
            case NANOPORE:
            case PACBIO_HIFI:
                return true;
            case BGISEQ:
            case CAPILLARY:
            case ELEMENT_BIO:
            case GENEREADER:
            case HELICOS:
            case ILLUMINA:
            case IONTORRENT:
            case LS454:
            case PACBIO_ONSO:
            case SOLID:
            case ULTIMA:
            case SINGULAR:
                return false;
            // Any other constant is treated as short reads.
            default:
                return false;
        }
    }

    public static String getReadGroupWarningText(Function<ReadGroup, String> readGroupWarningTexter, ClcObject... clcObjectsArrays) {
        // Wraps the varargs array as the only row of a two-dimensional array so both overloads
        // share one scan.
        return getReadGroupWarningText(readGroupWarningTexter, new ClcObject[][] {clcObjectsArrays});
    }

    /**
     * Scans every object in every non-null array in order and returns the first non-null text the
     * texter produces, or null; the texter decides what counts as a warning and is called once per
     * read group examined.
     */
    public static String getReadGroupWarningText(Function<ReadGroup, String> readGroupWarningTexter, ClcObject[]... clcObjectsArrays) {
        for (ClcObject[] clcObjects : clcObjectsArrays)  {
            if (clcObjects == null) {
                continue;
            }
            for (ClcObject clcObject : clcObjects) {
                // Each object is handled by the first instanceof branch it matches, so branch
                // order decides how an object of several of these types is read.
                if (clcObject instanceof  SequenceList) {
                    SequenceList sequenceList = (SequenceList) clcObject;
                    // The list's read group may be null and is passed to the texter as is.
                    String warning = readGroupWarningTexter.apply(sequenceList.getReadGroup());
                    if (warning != null) {
                        return warning;
                    }
                } else if (clcObject instanceof ReadMappingObject) {
                    ReadMappingObject readMapping = (ReadMappingObject) clcObject;
                    ReadMapping sequenceMapping = readMapping.asSequenceMapping();
                    // Mappings with no entries are skipped; otherwise only the read groups of
                    // match list 0 are checked.
                    if (sequenceMapping.size() < 1) {
                        continue;
                    }
                    for (ReadGroup readGroup : sequenceMapping.getMatchList(0).getReadGroups()) {
                        String warning = readGroupWarningTexter.apply(readGroup);
                        if (warning != null) {
                            return warning;
                        }
                    }
                } else if (clcObject instanceof BasicSequenceAccessible) {
                    BasicSequenceAccessible basicSequenceAccessible = (BasicSequenceAccessible) clcObject;
                    // Caps the scan: the counter is tested after incrementing, so at most 101
                    // groups are examined, e.g. the 101st raises it to 101 and breaks before the
                    // 102nd is read.
                    int sequencesExamined = 0;
                    for (BasicSequenceAccessor.BasicSequenceGroup group :
                            IteratorTools.foreach(basicSequenceAccessible.getBasicSequenceAccessor().getGroupedBasicSequenceIterator(SequenceType.REGULAR))
                    ) {
                        String warning = readGroupWarningTexter.apply(group.readGroup);
                        if (warning != null) {
                            return warning;
                        }
                        sequencesExamined++;
                        if (sequencesExamined > 100) {
                            break;
                        }
                    }
                }
            }
        }
        return null;
    }
}

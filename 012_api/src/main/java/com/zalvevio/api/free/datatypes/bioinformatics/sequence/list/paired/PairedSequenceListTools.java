/*
 * Records whether a nucleotide sequence list holds paired-end reads by storing a
 * PairedEndAnnotationObject under a fixed annotation key, and answers queries about that mark for
 * single objects, arrays, collections and iterators. Setters write the annotation and mirror
 * orientation and distances onto the list's read group when one exists. Getters fall back to a
 * shared default annotation when no usable annotation is found. PairedEndSetting wraps the
 * annotation state so that lists can be compared and the state can be copied between lists.
 * ReadOrientation describes how the two reads of a pair map.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired;

import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.CloneableAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.pairedend.PairedSequenceListAnnotationValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class PairedSequenceListTools {
    /**
     * Annotation key. Being present marks a list as paired, and its value holds the orientation
     * and distances.
     */
    private static final String CONSISTS_OF_PAIRED_ENDS = "consistsofpairedends";

    public static final int MIN_DISTANCE = 1;
    public static final int MAX_DISTANCE = 1000;
    public static final ReadOrientation ORIENTATION = ReadOrientation.FORWARD_REVERSE;

    /**
     * Shared fallback returned by getAnnotationObject, with minimum 1, maximum 1000 and
     * orientation FORWARD_REVERSE. It is handed to callers as is, so nothing may modify it.
     */
    private static final PairedEndAnnotationObject DEFAULT_ANNOTATION = new PairedEndAnnotationObject(MIN_DISTANCE, MAX_DISTANCE, ReadOrientation.FORWARD_REVERSE);

    private PairedSequenceListTools() {
    }

    public static void setPairedSequenceList(SequenceList sequenceList) {
        // No check is needed here because the four-argument overload performs it.
        setPairedSequenceList(sequenceList, DEFAULT_ANNOTATION.orientation, DEFAULT_ANNOTATION.minDistance, DEFAULT_ANNOTATION.maxDistance);
    }

    public static void setPairedSequenceList(SequenceList sequenceList, ReadOrientation orientation) {
        // The four-argument overload repeats this check, so calling it here only makes the failure
        // happen before any defaults are looked up.
        checkCanSetPairedEnd(sequenceList);
        setPairedSequenceList(sequenceList, orientation, DEFAULT_ANNOTATION.minDistance, DEFAULT_ANNOTATION.maxDistance);
    }

    public static void setPairedSequenceList(SequenceList sequenceList, ReadOrientation orientation, int minDistance, int maxDistance) {
        checkCanSetPairedEnd(sequenceList);
        // Adding under the same key again replaces the earlier settings, so calling this twice
        // leaves only the last orientation and distances.
        sequenceList.addAnnotation(CONSISTS_OF_PAIRED_ENDS, new PairedEndAnnotationObject(minDistance, maxDistance, orientation));
        setReadGroup(sequenceList, orientation, minDistance, maxDistance);
    }

    /**
     * The read group is updated only when the list has one. A missing read group is skipped
     * silently while the annotation still gets written.
     */
    private static void setReadGroup(SequenceList sequenceList, ReadOrientation orientation, Integer minDistance, Integer maxDistance) {
        ReadGroup readGroup = sequenceList.getReadGroup();
        if (readGroup != null) {
            readGroup.setReadOrientation(orientation);
            readGroup.setMinDistance(minDistance);
            readGroup.setMaxDistance(maxDistance);
        }
    }

    /**
     * Lists that are not nucleotide lists are ignored without an error, unlike the setters, which
     * throw.
     */
    public static void removePairedSequenceList(SequenceList sequenceList) {
        if (isPairedEndSupported(sequenceList)) {
            sequenceList.removeAnnotation(CONSISTS_OF_PAIRED_ENDS);
            setReadGroup(sequenceList, null, null, null);
        }
    }

    public static boolean isPairedSequenceList(ClcObject sequenceList) {
        if(sequenceList == null)
            throw new IllegalArgumentException("Sequencelist can't be null");

        // Tests only that the key is present, not the type of its value, so it can be true where
        // getPairedEndSetting returns NotPairedEnd.
        return sequenceList.hasAnnotation(CONSISTS_OF_PAIRED_ENDS);
    }

    public static boolean containsPairedSequenceData(Collection<? extends ClcObject> objects) {
        if (objects == null)
            throw new IllegalArgumentException("objects can't be null");
        // Returns at the first paired object, and an empty collection gives false.
        for (ClcObject o : objects) {
            if (o.hasAnnotation(CONSISTS_OF_PAIRED_ENDS)) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsPairedSequenceData(KnownEndIterator<? extends ClcObject> iterator) {
        if (iterator == null)
            throw new IllegalArgumentException("Iterator can't be null");
        // Goes through isPairedSequenceList, so a null element throws IllegalArgumentException.
        // The iterator is consumed only up to the first paired object.
        while(iterator.hasNext()) {
            if(isPairedSequenceList(iterator.next()))
                return true;
        }
        return false;
    }

    public static boolean containsPairedSequenceData(ClcObject[] objects) {
        if (objects == null)
            throw new IllegalArgumentException("Object can't be null");
        return containsPairedSequenceData(Arrays.asList(objects));
    }

    public static boolean containsPairedSequenceData(final Iterator<ClcObject> iterator) {
        // Stops at the first match, leaving the rest of the iterator unread.
        while(iterator.hasNext()) {
            if(isPairedSequenceList(iterator.next())) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsOnlyPairedSequenceData(Collection<ClcObject> objects) {
        if (objects == null)
            throw new IllegalArgumentException("Object can't be null");

        // An empty collection gives true because no element can fail the test.
        for (ClcObject o : objects) {
            if (!o.hasAnnotation(CONSISTS_OF_PAIRED_ENDS)) {
                return false;
            }
        }
        return true;
    }

    public static boolean containsOnlyPairedSequenceData(ClcObject[] objects) {
        if (objects == null)
            throw new IllegalArgumentException("Object can't be null");

        return containsOnlyPairedSequenceData(Arrays.asList(objects));
    }

    public static boolean containsOnlyPairedSequenceData(Iterator<? extends ClcObject> iterator) {
        if(iterator == null)
            throw new IllegalArgumentException("Iterator can't be null");

        // Consumes the iterator up to the first unpaired object, and a null element throws
        // IllegalArgumentException.
        while(iterator.hasNext()) {
            if(!isPairedSequenceList(iterator.next())) {
                return false;
            }
        }
        return true;
    }

    public static boolean isValidPairedSequenceList(ClcObject sequenceList) {
        // Example: a nucleotide list of 7 sequences carrying the annotation gives false because 7
        // is odd, while 8 sequences give true.
        return canBeValidPairedSequenceList(sequenceList) && isPairedSequenceList(sequenceList);
    }

    public static boolean canBeValidPairedSequenceList(ClcObject object) {
        if(isPairedEndSupported(object)) {
            // Reads are stored as consecutive mates, so the count must be even. An empty list
            // passes, since 0 % 2 == 0.
            return ((SequenceList) object).size() % 2 == 0;
        }
        return false;
    }

    public static ReadOrientation getReadOrientation(ClcObject object) {
        if(isPairedSequenceList(object)) {
            // If the key holds a value of another type, getAnnotationObject falls back to the
            // default, so the result is FORWARD_REVERSE rather than UNKNOWN.
            return getAnnotationObject(object).orientation;
        }
        return ReadOrientation.UNKNOWN;
    }

    public static int getMinDistance(ClcObject object) {
        // There is no "unpaired" sentinel value. An unannotated object returns the default 1 here
        // and 1000 from getMaxDistance.
        return getAnnotationObject(object).minDistance;
    }

    public static int getMaxDistance(ClcObject object) {
        return getAnnotationObject(object).maxDistance;
    }

    /**
     * Two conditions must hold to get the stored object: the key is present and its value has the
     * right type. Otherwise the shared default comes back.
     */
    private static PairedEndAnnotationObject getAnnotationObject(ClcObject object) {
        if(isPairedSequenceList(object)) {
            final Object o = object.getAnnotation(CONSISTS_OF_PAIRED_ENDS);
            if(o instanceof PairedEndAnnotationObject)
                return(PairedEndAnnotationObject) o;
        }
        return DEFAULT_ANNOTATION;
    }

    public static void copyPairedEndStatus(ClcObject orig, ClcObject copy) {
        // The target is checked before the source is looked at, so a copy that is not a nucleotide
        // list fails even when the original is unpaired.
        checkCanSetPairedEnd(copy);
        if(isPairedSequenceList(orig)) {
            final PairedEndAnnotationObject annotation = getAnnotationObject(orig);
            // Cloning keeps the two lists from sharing one mutable annotation. Unlike
            // setPairedSequenceList, this leaves the copy's read group untouched.
            copy.addAnnotation(CONSISTS_OF_PAIRED_ENDS, annotation.clone());
        }
    }

    public static boolean isPairedEndSupported(ClcObject object) {
        return object instanceof NucleotideSequenceList;
    }

    private static void checkCanSetPairedEnd(ClcObject target) {
        if(!isPairedEndSupported(target))
            throw new IllegalArgumentException("Only nucleotide sequence list can be marked as paired data");
    }

    public static PairedEndSetting getPairedEndSetting(ClcObject object) {
        Object annotation = object.getAnnotation(CONSISTS_OF_PAIRED_ENDS);

        // Decides by the type of the stored value alone, so a missing key and a value of another
        // type both yield NotPairedEnd.
        if(annotation instanceof PairedEndAnnotationObject) {
            final PairedEndAnnotationObject pairedEndAnnotationObject = (PairedEndAnnotationObject) annotation;
            // The wrapper holds the list's own annotation instance rather than a clone.
            return new PairedEnd(pairedEndAnnotationObject);
        } else {
            return NotPairedEnd.INSTANCE;
        }
    }

    /**
     * Returns null for an empty list or for any mismatch. Example: three lists all FORWARD_REVERSE
     * with 1..1000 give a PairedEnd, but if one of them is unpaired the result is null.
     */
    public static PairedEndSetting tryGetPairedEndSettingIfUnique(List<? extends SequenceList> sequenceLists) {
        if (sequenceLists.isEmpty())
            return null;
        PairedEndSetting forFirst = getPairedEndSetting(sequenceLists.get(0));
        for (int i = 1; i < sequenceLists.size(); i++) {
            PairedEndSetting pairedEndSetting = getPairedEndSetting(sequenceLists.get(i));
            if (!forFirst.isSameAs(pairedEndSetting))
                return null;
        }
        return forFirst;
    }

    public static boolean isPaired(PairedEndSetting pairedEndSetting) {
        return pairedEndSetting instanceof PairedEnd;
    }

    public static void setPairedEndSetting(SequenceList target, PairedEndSetting pairedEndSetting) {
        // A NotPairedEnd or a null setting does nothing, so an existing paired mark on the target
        // is kept rather than removed.
        if (pairedEndSetting instanceof PairedEnd) {
            checkCanSetPairedEnd(target);
            PairedEndAnnotationObject annotation = ((PairedEnd) pairedEndSetting).pairedEndAnnotationObject;
            target.addAnnotation(CONSISTS_OF_PAIRED_ENDS, annotation.clone());
        }
    }

    /**
     * Represents the relative orientation of a paired end read on a sequence.
     * <p>
     * <code>FF</code> : Read1 and Read2 both map forward.
     * <code>FR</code> : Read1 maps forward, Read2 maps reverse.
     * <code>RF</code> : Read1 maps reverse, Read2 maps forward.
     * <code>RR</code> : Read1 and Read2 both map reverse.
     *
     */
    public enum ReadOrientation {
        /**
         * Read1 and Read2 both map forward.
         */
        FORWARD_FORWARD("Forward Forward", "ff", "se"),

        /**
         * Read1 maps forward, Read2 maps reverse.
         */
        FORWARD_REVERSE("Forward Reverse", "fb", "ss"),

        /**
         * Read1 and Read2 both map reverse.
         */
        REVERSE_REVERSE("Reverse Reverse", "bb", "es"),

        /**
         * Read1 maps reverse, Read2 maps forward.
         */
        REVERSE_FORWARD("Reverse Forward", "bf", "ee"),

        /**
         * Read orientation has not been assigned.
         */
        UNKNOWN("Unknown", "unknown", "unknown");

        /**
         * Same constant as the outer ORIENTATION field.
         */
        final static public ReadOrientation DEFAULT = FORWARD_REVERSE;

        /**
         * Returned by both getCaption and toString, so history entries and PairedEnd descriptions
         * show this caption rather than the constant name.
         */
        private final String desc;
        final public String abbrev;
        final public String distAbbrev;

        private ReadOrientation(String desc, String abbrev, String distAbbrev) {
            this.desc = desc;
            this.abbrev = abbrev;
            this.distAbbrev = distAbbrev;
        }

        public String getCaption() {
            return desc;
        }

        public String toString() {
            return desc;
        }

        /**
         * True when read 1 maps reverse. UNKNOWN gives false here and in isRightReversed.
         */
        public boolean isLeftReversed() {
            return this == REVERSE_FORWARD || this == REVERSE_REVERSE;
        }

        /**
         * True when read 2 maps reverse.
         */
        public boolean isRightReversed() {
            return this == FORWARD_REVERSE || this == REVERSE_REVERSE;
        }

        /**
         * UNDEFINED on either strand yields UNKNOWN. Any strand other than PLUS counts as reverse,
         * so PLUS then a non-PLUS strand gives FORWARD_REVERSE.
         */
        public static ReadOrientation valueOf(Region.Strand r1, Region.Strand r2) {
            if (r1 == Region.Strand.UNDEFINED || r2 == Region.Strand.UNDEFINED) {
                return UNKNOWN;
            }
            if (r1 == Region.Strand.PLUS) {
                return r2 == Region.Strand.PLUS ? FORWARD_FORWARD : FORWARD_REVERSE;
            } else {
                return r2 == Region.Strand.PLUS ? REVERSE_FORWARD : REVERSE_REVERSE;
            }
        }

        /**
         * Never yields UNKNOWN. For the four known orientations, passing isLeftReversed() and
         * isRightReversed() returns the same constant, e.g. REVERSE_FORWARD gives true, false and
         * maps back to REVERSE_FORWARD.
         */
        public static ReadOrientation valueOf(boolean reversed1, boolean reversed2) {
            if (reversed1) {
                return reversed2 ? REVERSE_REVERSE : REVERSE_FORWARD;
            } else {
                return reversed2 ? FORWARD_REVERSE : FORWARD_FORWARD;
            }
        }
    }

    /**
     * Registers PairedSequenceListAnnotationValue as the stored form and supplies an empty
     * PairedEndAnnotationObject that restoreState can fill.
     */
    public static List<Resolvable> getResolvables() {
        return CreateList.of(new Resolvable() {
            public Replaceable getReplaceable() {
                return new PairedEndAnnotationObject();
            }

            public Class<?> getValueObjectClass() {
                return PairedSequenceListAnnotationValue.class;
            }
        });
    }

    public static ReadOrientation[] getValidReadOrientations() {
        // Every known orientation except UNKNOWN. A new array is built on each call, so callers
        // may change it freely.
        return new ReadOrientation[]{ReadOrientation.FORWARD_FORWARD, ReadOrientation.FORWARD_REVERSE, ReadOrientation.REVERSE_FORWARD, ReadOrientation.REVERSE_REVERSE};
    }

    public static void enrichHistoryEntry(ClcObject obj, HistoryEntry he) {
        // Records nothing unless the object is a nucleotide list, is annotated and has an even
        // number of sequences.
        if(PairedSequenceListTools.isValidPairedSequenceList(obj))
            PairedSequenceListTools.getAnnotationObject(obj).enrichHistoryEntry(he);
    }

    /**
     * Annotation value holding the orientation and the allowed distance range. Its fields change
     * only in the constructors and restoreState.
     */
    private static class PairedEndAnnotationObject implements Replaceable, SizeEstimateable, CloneableAnnotation {
        /**
         * Fixed part of the size estimate, to which two ints and one reference are added for the
         * fields.
         */
        private static final int BASE_SIZE = 32;
        private int minDistance, maxDistance;
        private ReadOrientation orientation;

        /**
         * Leaves the distances at 0 and the orientation null until restoreState is called.
         */
        public PairedEndAnnotationObject() {
        }

        public PairedEndAnnotationObject(PairedEndAnnotationObject pairedEndAnnotationObject) {
            this.minDistance = pairedEndAnnotationObject.minDistance;
            this.maxDistance = pairedEndAnnotationObject.maxDistance;
            this.orientation = pairedEndAnnotationObject.orientation;
        }

        /**
         * No check that min <= max is made.
         */
        public PairedEndAnnotationObject(int min, int max, ReadOrientation orientation) {
            maxDistance = max;
            minDistance = min;
            this.orientation = orientation;
        }

        public int getEstimatedSizeInBytes() {
            return BASE_SIZE + SizeEstimateable.SizeUnit.INTS.toBytes(2) + SizeEstimateable.SizeUnit.REFERENCES.toBytes(1);
        }

        public void restoreState(Object state) throws ObjectStreamException {
            // Any other state type raises ClassCastException.
            PairedSequenceListAnnotationValue value = (PairedSequenceListAnnotationValue) state;
            minDistance = value.minDistance;
            maxDistance = value.maxDistance;
            // Uses the enum's generated valueOf(String), so an unknown name raises
            // IllegalArgumentException.
            orientation = ReadOrientation.valueOf(value.orientation);
        }

        public Object writeReplace() throws ObjectStreamException {
            PairedSequenceListAnnotationValue value = new PairedSequenceListAnnotationValue();
            value.maxDistance = maxDistance;
            value.minDistance = minDistance;
            // Stores the constant name, not the caption, so renaming a constant would break
            // restoreState for existing data.
            value.orientation = orientation.name();
            return value;
        }

        public Object clone() {
            // A field-by-field copy. The orientation is an enum constant, so sharing it is
            // harmless.
            return new PairedEndAnnotationObject(this);
        }

        public void enrichHistoryEntry(HistoryEntry he) {
            // The labels and values here appear in history entries, with the orientation shown by
            // its caption.
            he.addParameterEntry("Paired orientation", orientation.toString());
            he.addParameterEntry("Minimum distance", Integer.toString(minDistance));
            he.addParameterEntry("Maximum distance", Integer.toString(maxDistance));
        }
    }

    public static abstract class PairedEndSetting {
        public abstract boolean isSameAs(PairedEndSetting that);

        public boolean isSameTypeAs(PairedEndSetting that) {
            // Compares only the runtime class, paired against unpaired, ignoring orientation and
            // distances.
            return this.getClass() == that.getClass();
        }

        public abstract String getDescription();
    }

    private static class NotPairedEnd extends PairedEndSetting {
        /**
         * Single shared instance returned by getPairedEndSetting for every unpaired object.
         */
        final static NotPairedEnd INSTANCE = new NotPairedEnd();

        @Override
        public boolean isSameAs(PairedEndSetting that) {
            return that instanceof NotPairedEnd;
        }

        @Override
        public String getDescription() {
            return "Unpaired";
        }
    }

    private static class PairedEnd extends PairedEndSetting {
        private final PairedEndAnnotationObject pairedEndAnnotationObject;

        public PairedEnd(PairedEndAnnotationObject pairedEndAnnotationObject) {
            this.pairedEndAnnotationObject = pairedEndAnnotationObject;
        }

        @Override
        public boolean isSameAs(PairedEndSetting that) {
            if (that instanceof PairedEnd) {
                PairedEndAnnotationObject thatPairedEndAnnotationObject = ((PairedEnd) that).pairedEndAnnotationObject;
                // Compares values rather than annotation identity, so two lists with separate but
                // equal annotations match.
                return pairedEndAnnotationObject.orientation == thatPairedEndAnnotationObject.orientation &&
                        pairedEndAnnotationObject.minDistance == thatPairedEndAnnotationObject.minDistance &&
                        pairedEndAnnotationObject.maxDistance == thatPairedEndAnnotationObject.maxDistance;
            }
            return false;
        }

        @Override
        public String getDescription() {
            // Example for the default values: "Paired in orientation Forward Reverse with min
            // distance 1 and max 1000".
            return "Paired in orientation " + pairedEndAnnotationObject.orientation + " with min distance " + pairedEndAnnotationObject.minDistance + " and max " + pairedEndAnnotationObject.maxDistance;
        }
    }

}

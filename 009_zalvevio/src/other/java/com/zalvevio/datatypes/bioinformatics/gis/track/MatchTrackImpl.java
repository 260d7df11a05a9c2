/*
 * Holds a genome-wide track of ScatteredLocalAlignment matches, with one MatchTracklet per
 * chromosome, and exposes it as a ReadMapping view. asReadMapping returns an anonymous ReadMapping
 * that treats index i as getGenome().chromosome(i), and each indexed accessor fetches that
 * chromosome's tracklet. size and getMatchListSession build a fresh ReadMapping on every call and
 * delegate to it. For persistence, writeReplace produces a MatchTrackValue and restoreState reads
 * one back into a blank instance, which the Resolvable creates through the private no-arg
 * constructor.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListSession;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.MatchTrackValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

public class MatchTrackImpl extends AbstractTrack<ScatteredLocalAlignment> implements MatchTrack, Replaceable {

    private static final long serialVersionUID = 1L;

    /**
     * Restoration hook: it supplies a blank instance and the value class, so that stored
     * MatchTrackValue data can be fed to restoreState.
     */
    public static final Resolvable resolvable = new Resolvable() {
        public Replaceable getReplaceable() {
            return new MatchTrackImpl();
        }

        public Class<?> getValueObjectClass() {
            return MatchTrackValue.class;
        }
    };

    /**
     * The package-private constructor binds the track to a genome; the private no-arg constructor
     * is used only for copies and restoration.
     */
    MatchTrackImpl(Genome genome) {
        super(genome);
    }

    public String getClassKey() {
        return classKey;
    }

    @Override
    public MatchTracklet getTracklet(Chromosome c) {
        // The cast assumes that each tracklet held by this track is a MatchTracklet; any other
        // tracklet type raises ClassCastException here and in getReferenceSequence.
        return (MatchTracklet)getTrackletFor(c);
    }
    public SymbolSource getReferenceSequence(Chromosome c) {
        return ((MatchTracklet)getTrackletFor(c)).getReferenceSequence();
    }

    @Override
    public ReadMapping asReadMapping() {
        // The view keeps no state of its own and reads the genome and tracklets on every call, so
        // its answers follow the current contents of the track.
        return new ReadMapping() {
            public int size() {
                return getGenome().size();
            }
            public long getReadCount() {
                // Sums the per-chromosome read counts in a long. For example, chromosomes with
                // 1,000 and 2,500 reads give 3,500; an empty genome gives 0.
                long totalReadCount = 0;
                for (Chromosome chromosome : getGenome()) {
                    MatchList matchList = getTracklet(chromosome).asMatchList();
                    totalReadCount += matchList.getReadCount();
                }
                return totalReadCount;
            }
            public ReadMappingObject getObject() {
                return MatchTrackImpl.this;
            }
            public boolean isDeNovo() {
                return false;
            }
            public boolean isBasedOnPairedData() {
                // Stops at the first chromosome that shows pairing evidence; it returns false only
                // after every chromosome has been checked.
                boolean areSomePaired = false;
                for (Chromosome chromosome : getGenome()) {
                    MatchList matchList = getTracklet(chromosome).asMatchList();
                    // Paired if the statistics carry the paired annotation key or any reads are grouped in pairs
                    boolean hasPaired = matchList.getStatistics().getAnnotationKeys().contains(strings[0]);
                    if (hasPaired)
                        return true;
                    long pairedReadPairCount = matchList.getBasicSequenceAccessor().getGroupedBasicSequenceCount(SequenceType.REGULAR, 2);
                    areSomePaired |= pairedReadPairCount>0;
                    if (areSomePaired) break;
                }

                return areSomePaired;
            }
            public ClcObject getObject(int i) {
                // getObject, getMatchList and getMainSequence check the index against size()
                // first, while getChromosome passes i straight to the genome.
                checkIndex(i);
                return getTracklet(getGenome().chromosome(i));
            }
            public MatchList getMatchList(int i) {
                checkIndex(i);
                return getTracklet(getGenome().chromosome(i)).asMatchList();
            }
            public SymbolSource getMainSequence(int i) {
                checkIndex(i);
                return getTracklet(getGenome().chromosome(i)).getReferenceSequence();
            }
            public Chromosome getChromosome(int i) {
                return getGenome().chromosome(i);
            }

            // Valid indices run from 0 to size()-1. With 3 chromosomes, i=3 throws
            // IndexOutOfBoundsException, and the message carries both i and n.
            private void checkIndex(int i)
            {
                int n = size();
                if(i<0 || i>=n)
                    throw new IndexOutOfBoundsException(strings[1]+i+strings[2]+n+"");
            }

            // Filled once when the class loads: each character is XORed with the key at position i
            // % 5, and the result is interned.
            private static final String[] strings;

            static {
                String[] encodedStrings = {"", "", ""};
                int[] keys = {66, 18, 113, 41, 27};
                strings = new String[encodedStrings.length];
                for (int s = 0; s < encodedStrings.length; s++) {
                    char[] stringsChars = encodedStrings[s].toCharArray();
                    for (int i = 0, len = stringsChars.length;
                         i < len; i++) {
                        stringsChars[i] ^= keys[i % 5];
                    }
                    strings[s] = new String(stringsChars).intern();
                }
            }
        };
    }

    @Override
    protected Track<ScatteredLocalAlignment> createObjectInner(Activity activity) throws InterruptedException {
        // The copy starts from the private constructor, with no genome, and copyFields then
        // supplies all inherited state.
        MatchTrackImpl m = new MatchTrackImpl();
        super.copyFields(m);
        return m;
    }

    private MatchTrackImpl() {
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void restoreState(Object valueObject) throws ObjectStreamException {
        // valueObject must be a MatchTrackValue, or the cast fails. Only AbstractTrack state is
        // restored because this class adds no persistent fields.
        super.restoreStateAbstractTrack((MatchTrackValue)valueObject);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public Object writeReplace() throws ObjectStreamException {
        // Serialization writes this MatchTrackValue, which holds only the inherited track state,
        // in place of the track itself.
        MatchTrackValue state = new MatchTrackValue();
        super.writeReplaceAbstractTrack(state);
        return state;
    }

    /**
     * Computed once at class load with the same per-character XOR loop, using its own five keys.
     */
    private static final String classKey; static {
        char[] classKeyChars = "".toCharArray();
        int[] keys = {25, 24, 114, 4, 116};
        for (int i = 0, len = classKeyChars.length;
             i < len; i++) {
            classKeyChars[i] ^= keys[i % 5];
        }
        classKey = new String(classKeyChars).intern();
    }

    public int size() {
        // Returns the number of chromosomes in the genome, reached through a new ReadMapping view.
        return asReadMapping().size();
    }

    @Deprecated
    public MatchListSession getMatchListSession(int matchListIndex) throws IndexOutOfBoundsException {
        // An invalid index makes getMatchList throw IndexOutOfBoundsException before any session
        // is built.
        ReadMapping readMapping = asReadMapping();
        return MatchListSession.forMatchList(readMapping.getMatchList(matchListIndex), readMapping.getMainSequence(matchListIndex));
    }
}

/*
 * Supplies the restriction enzymes known to SequenceCutterDB as RestrictionEnzyme objects.
 * getDefaultList converts every cutter with exactly one cut on each strand through createEnzyme,
 * sorts the result by the enzymes' natural ordering and caches it as an unmodifiable list.
 * createEnzyme can also be called on its own and rejects cutters with any other number of cuts.
 */
package com.zalvevio.api.clc.util.bioinformatics.restriction;

import com.zalvevio.api.base.bioinformatics.cloning.Cutter;
import com.zalvevio.api.base.bioinformatics.cloning.SimpleCutter;
import com.zalvevio.api.base.bioinformatics.cloning.enzymes.RestrictionEnzyme;
import com.zalvevio.api.base.bioinformatics.cloning.enzymes.SimpleRestrictionEnzyme;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutterDB;
import com.zalvevio.api.free.bioinformatics.cloning.enzymes.RestrictionEnzymeDb;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetPattern;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RestrictionEnzymeDbImpl extends RestrictionEnzymeDb
{
    // lazy loaded in getDefaultList()
    private List<RestrictionEnzyme> defaultList;

    /**
     * Being synchronized makes concurrent first calls build the list only once; later calls return
     * the same cached instance.
     */
    public synchronized List<RestrictionEnzyme> getDefaultList()
    {
        if (defaultList == null)
        {
            SequenceCutter[] sqs = SequenceCutterDB.getAllSequenceCutters();
            List<RestrictionEnzyme> result = new ArrayList<RestrictionEnzyme>();
            for (SequenceCutter sq: sqs) {
                // This filter repeats createEnzyme's precondition, so cutters it would reject are
                // skipped instead of throwing.
                if (sq.getCutsOnPlusStrand().length == 1 && sq.getCutsOnMinusStrand().length == 1) {
                    result.add(createEnzyme(sq));
                }
            }
            Collections.sort(result);
            defaultList = Collections.unmodifiableList(result);
        }
        return defaultList;
    }

    public static RestrictionEnzyme createEnzyme(SequenceCutter sequenceCutter)
    {
        if (sequenceCutter.getCutsOnPlusStrand().length == 1 &&
                sequenceCutter.getCutsOnMinusStrand().length == 1) {
            // The site pattern is compiled over the DNA alphabet with GTE match mode and no fixed
            // strand, then paired with the single plus-strand and minus-strand cut positions.
            Cutter cutter = new SimpleCutter(AlphabetPattern.compile(sequenceCutter.getPattern(), AlphabetTools.getDnaAlphabet(), AlphabetPattern.MatchMode.GTE, Region.STRAND_UNDEFINED),
                sequenceCutter.getCutsOnPlusStrand()[0], sequenceCutter.getCutsOnMinusStrand()[0]);
            // Star activity is true only for the exact, case-sensitive string Yes; any other
            // value, or null, gives false.
            boolean hasStarActivity = "Yes".equals(sequenceCutter.getStarActivity());
            String methylation3 = sequenceCutter.getMethylationType(3);
            String methylation5 = sequenceCutter.getMethylationType(5);
            // The constructor takes the 5 methylation type before the 3 one, the reverse of the
            // order in which they were read above.
            return new SimpleRestrictionEnzyme(sequenceCutter.getName(), cutter, hasStarActivity, methylation5, methylation3);
        } else {
            throw new IllegalArgumentException("Exactly one cut position on the both the PLUS(was: "+ sequenceCutter.getCutsOnPlusStrand().length + ") and the MINUS(was: "+sequenceCutter.getCutsOnMinusStrand().length+") strands is required.");
        }
    }
}

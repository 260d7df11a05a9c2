package com.zalvevio.dna.base.algo.multisitegatewaycloning.util;

import com.zalvevio.api.base.bioinformatics.cloning.CutSearchTools;
import com.zalvevio.api.base.bioinformatics.cloning.CutSite;
import com.zalvevio.api.base.bioinformatics.cloning.Cutter;
import com.zalvevio.api.base.bioinformatics.cloning.RestrictionTools;
import com.zalvevio.api.base.bioinformatics.cloning.SimpleCutter;
import com.zalvevio.api.base.math.misc.CircularRange;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetMatcher;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetPattern;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.dna.base.algo.multisitegatewaycloning.config.GatewayCloningConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Helpers for finding att sites, digesting vectors and ligating fragments. Site sets, suicide-gene
 * data and match thresholds all come from the configuration passed in.
 */
public final class GatewayCloningTools {

    private static final Alphabet DNA = AlphabetTools.getDnaAlphabet();

    private final transient GatewayCloningConfiguration config;

    public GatewayCloningTools(GatewayCloningConfiguration config) {
        this.config = config;
    }

    public BasicSequence reverseComplement(BasicSequence s) {
        SequenceFactory seqFactory = FactoryManager.getInstance().getSequenceFactory();
        return seqFactory.createReverseComplement(s);
    }

    /**
     * Closes a linear sequence into a circle and returns null if closing throws. Null or
     * already-circular input comes back unchanged.
     */
    public NucleotideSequence circularize(NucleotideSequence seq) {
        if (seq != null && seq.isLinear()) {
            try {
                return (NucleotideSequence)RestrictionTools.closeLinear(seq);
            } catch (Exception e) {
                return null;
            }
        }

        return seq;
    }

    /**
     * Moves the symbol at toPosition to index 0, taken modulo the length. For example, with length
     * 10 and toPosition 13, position is 3, so symbols 3..9 come first and 0..2 follow.
     */
    public void rotateInSitu(Sequence seq, int toPosition) {
        int position = toPosition % seq.getLength();
        
        byte[] firstHalf = seq.getSymbols(position, seq.getLength());
        byte[] lastHalf = seq.getSymbols(0, position);
        seq.replaceSymbols(firstHalf, 0, firstHalf.length);
        seq.replaceSymbols(lastHalf, firstHalf.length, seq.getLength());
    
        // Features shift by -position and wrap onto the circle. A region that now crosses the
        // origin is turned into ordered intervals that do not overlap.
        for (Feature f : seq.getFeatures()) {
            Region region = f.getRegion().getShifted(-position);
            region = RegionTools.getCircularized(region, seq.getLength());
            if (!region.isSingleInterval()) {
                region = RegionTools.getOrderedRegionWithoutOverlaps(region);
            }
            f.setRegion(region);
        }
    }

    public LinkedHashMap<NucleotideSequence, NucleotideSequence> digestSourceVectors(Collection<NucleotideSequence> seqs, int reaction) {
        return digest(seqs, flatten(config.getSourceSites(reaction)));
    }

    public LinkedHashMap<NucleotideSequence, NucleotideSequence> digestTargetVectors(Collection<NucleotideSequence> seqs, int reaction) {
        return digest(seqs, flatten(config.getTargetSites(reaction)));
    }

    /**
     * Maps each fragment to the vector it was cut from. Iteration follows input order, then
     * fragment order within each vector.
     */
    public LinkedHashMap<NucleotideSequence, NucleotideSequence> digest(Collection<NucleotideSequence> seqs, Collection<AttSite> sites) {
        LinkedHashMap<NucleotideSequence, NucleotideSequence> map = new LinkedHashMap<>();
        for (NucleotideSequence seq : seqs) {
            List<NucleotideSequence> pieces = digest(seq, sites);
            for (NucleotideSequence piece : pieces) {
                map.put(piece, seq);
            }
        }
        return map;
    }

    public List<NucleotideSequence> digestTargetVector(NucleotideSequence seq, int reaction) {
        return digest(seq, flatten(config.getTargetSites(reaction)));
    }

    public List<NucleotideSequence> digestSourceVector(NucleotideSequence seq, int reaction) {
        return digest(seq, flatten(config.getSourceSites(reaction)));
    }

    /**
     * Cut sites reach RestrictionTools.digest in ascending position order.
     */
    public List<NucleotideSequence> digest(NucleotideSequence seq, Collection<AttSite> sites) {
        List<CutSite> cutsites = sortCutSites(findCutSites(seq, sites));
        List<NucleotideSequence> pieces = new ArrayList<>();
        Iterator<Sequence> iter = RestrictionTools.digest(seq, cutsites.iterator());
        while (iter.hasNext()) {
            NucleotideSequence piece = (NucleotideSequence)iter.next();
            pieces.add(piece);
        }
        return pieces;
    }

    public NucleotideSequence ligate(NucleotideSequence left, NucleotideSequence right) {
        Iterator<NucleotideSequence> iter = CreateList.of(left, right).iterator();
        return ligate(iter);
    }

    /**
     * Needs at least two sequences, since both next() calls run before any check. Ligates left to
     * right and releases each intermediate construct once the next one exists. It stops early if a
     * ligation gives null and returns null on any exception.
     */
    public NucleotideSequence ligate(Iterator<NucleotideSequence> iter) {
        ClcObject previous = null;
        Sequence left = iter.next();
        Sequence right = iter.next();
        try {
            NucleotideSequence construct = (NucleotideSequence)RestrictionTools.performLigation(left, right);
            while (construct != null && iter.hasNext()) {
                previous = construct;
                left = construct;
                right = iter.next();
                construct = (NucleotideSequence)RestrictionTools.performLigation(construct, right);
                release(previous);
            }
            return construct;
        } catch (Exception e) {
            release(previous);
            return null;
        }
    }

    /**
     * True if a feature name matches the suicide gene name, with quotes removed and case ignored.
     * It is also true if the configured suicide gene sequence is found in seq.
     */
    public boolean hasLethalGene(BasicSequence seq) {
        String geneName = config.getSuicideGeneName();
        boolean hasFeature = false;
        for (Feature f : seq.getFeatures()) {
            if (StringTools.removeQuotes(f.getName()).equalsIgnoreCase(geneName)) {
                hasFeature = true;
                break;
            }
        }

        return hasFeature || AlphabetPattern.compile(config.getSuicideGeneSequence(), DNA, AlphabetPattern.MatchMode.GTE, Region.Strand.UNDEFINED).matcher(seq).find();
    }

    public Set<AttSite> findAttSites(BasicSequence seq) {
        Set<AttSite> found = new HashSet<>();
        for (AttSite site : flatten(config.getAllSites())) {
            if (!fuzzyFindCutSites(seq, site).isEmpty()) {
                found.add(site);
            }
        }
        return found;
    }

    /**
     * Valid only with exactly two distinct cut sites from the reaction's source sites. Zero, one,
     * or three or more all fail.
     */
    public boolean isValidReactionSource(BasicSequence seq, int reaction) {
        Collection<AttSite> sites = flatten(config.getSourceSites(reaction));
        int cutsites = findCutSites(seq, sites).size();
        return cutsites == 2;
    }

    /**
     * Same rule as for a source, but using the reaction's target sites.
     */
    public boolean isValidReactionTarget(BasicSequence seq, int reaction) {
        Collection<AttSite> sites = flatten(config.getTargetSites(reaction));
        int cutsites = findCutSites(seq, sites).size();
        return cutsites == 2;
    }

    /**
     * Hits from different sites that cut at the same plus- and minus-strand positions count once.
     */
    public Set<CutSite> findCutSites(BasicSequence seq, Collection<AttSite> sites) {
        Set<CutSite> found = new HashSet<>();
        for (AttSite site : sites) {
            found.addAll(fuzzyFindCutSites(seq, site));
        }
        return getDistinctCutSites(found);
    }

    /**
     * Sorts by pos() ascending.
     */
    private List<CutSite> sortCutSites(Collection<CutSite> cutsites) {
        List<CutSite> sorted = new ArrayList<>(cutsites);
        Collections.sort(sorted, new Comparator<CutSite>() {
            @Override
            public int compare(CutSite cutsiteA, CutSite cutsiteB) {
                return cutsiteA.pos() - cutsiteB.pos();
            }
        });
        return sorted;
    }

    private String repeat(String text, int times) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < times; i++) {
            sb.append(text);
        }
        return sb.toString();
    }

    /**
     * Windows are first found by the overhang alone, with prefix and suffix masked as N. Each
     * window is then kept only if it fuzzy-matches the full pattern. Its actual bases are compiled
     * as an exact pattern so the cut search finds those literal symbols. Cuts fall at prefix
     * length and prefix+overhang length: a prefix of 5 and overhang of 7 give 5 and 12.
     */
    public Set<CutSite> fuzzyFindCutSites(BasicSequence seq, AttSite site) {
        Set<CutSite> found = new HashSet<>();

        List<Region> matches = find(createOverhangMask(site), seq);
        for (Region match : matches) {
            byte[] actualSymbols = seq.getSymbols(match);
            if (isFuzzyMatch(actualSymbols, site.pattern.patternSymbols())) {
                AlphabetPattern ap = AlphabetPattern.compile(actualSymbols, DNA, AlphabetPattern.MatchMode.ID, match.getStrand());
                Cutter c = new SimpleCutter(ap, site.prefix.length(), site.prefix.length()+site.overhang.length());
                found.addAll(CutSearchTools.collectCutSites(seq, c));
            }
        }

        return getDistinctCutSites(found);
    }

    /**
     * Each match spans s.length() symbols. On a linear sequence, a stranded match is recorded on
     * both PLUS and MINUS, and an undefined one is kept as is. On a circular sequence this is the
     * reverse, and CircularRange lets a match wrap past the origin.
     */
    public List<Region> find(String s, BasicSequence seq) {
        AlphabetPattern pattern = AlphabetPattern.compile(s, DNA, AlphabetPattern.MatchMode.GTE, Region.Strand.UNDEFINED);
        AlphabetMatcher matcher = pattern.matcher(seq);
        List<Region> matches = new ArrayList<>();
        while (matcher.find()) {
            int firstPos = matcher.position();
            int lastPos = firstPos + s.length();
            Region.Strand strand = matcher.strand();
            if (seq.isLinear()) {
                if (!strand.equals(Region.Strand.UNDEFINED)) {
                    matches.add(new Region(firstPos, lastPos, Region.Strand.PLUS));
                    matches.add(new Region(firstPos, lastPos, Region.Strand.MINUS));
                } else {
                    matches.add(new Region(firstPos, lastPos, strand));
                }
            } else {
                if (!strand.equals(Region.Strand.UNDEFINED)) {
                    matches.add(new Region(CircularRange.fromInterval(firstPos, lastPos, seq.getLength()), strand));
                } else {
                    matches.add(new Region(CircularRange.fromInterval(firstPos, lastPos, seq.getLength()), Region.Strand.PLUS));
                    matches.add(new Region(CircularRange.fromInterval(firstPos, lastPos, seq.getLength()), Region.Strand.MINUS));
                }
            }
        }
        return matches;
    }

    /**
     * A negative maximumMismatches turns off the mismatch test. A minimumSimilarity outside 0..1
     * turns off the similarity test. For example, 20 symbols with 2 mismatches give similarity
     * 0.9, which passes a limit of 2 mismatches and a minimum of 0.9.
     */
    public boolean isFuzzyMatch(byte[] first, byte[] second) {
        int mismatches = countMismatches(first, second);
        float similarity = (float)(first.length - mismatches) / (float)first.length;
        boolean mismatchesAreAcceptable = mismatches <= config.maximumMismatches();
        boolean similarityIsAcceptable = similarity >= config.minimumSimilarity();
        boolean considerMismatches = config.maximumMismatches() >= 0;
        boolean considerSimilarity = config.minimumSimilarity() >= 0 && config.minimumSimilarity() <= 1;

        if (considerMismatches && considerSimilarity) {
            return mismatchesAreAcceptable && similarityIsAcceptable;
        } else if (considerMismatches) {
            return mismatchesAreAcceptable;
        } else if (considerSimilarity) {
            return similarityIsAcceptable;
        }

        // Accept only exact matches by default
        return mismatches == 0 && similarity == 1.0f;
    }

    /**
     * Records one CutSite per accepted window, at the window start, using site.cutter. Wrapping is
     * allowed only on circular sequences.
     */
    public List<CutSite> fuzzyFindSites(Sequence seq, AttSite site, int maximumMismatches, float minimumSimilarity) {
        List<CutSite> found = new ArrayList<>();
        byte[] expected = site.pattern.patternSymbols();
        for (Region match : find(createOverhangMask(site), seq)) {
            byte[] actual = seq.getSymbols(match);
            if (isFuzzyMatch(expected, actual)) {
                int pos = match.getFirstPos().getMin();
                Region.Strand matchStrand = match.getStrand();
                int len = seq.getLength();
                boolean allowWrapping = !seq.isLinear();
                found.add(new CutSite(site.cutter, pos, matchStrand, len, allowWrapping));
            }
        }
        return found;
    }

    /**
     * For a prefix of length 3, overhang "TTG" and a suffix of length 2, the mask is "NNNTTGNN".
     */
    private String createOverhangMask(AttSite site) {
        return repeat("N", site.prefix.length())+site.overhang+repeat("N", site.suffix.length());
    }

    /**
     * Only the shared length is compared, so extra symbols in the longer array never count.
     * Ambiguous symbols that could be identical count as matches.
     */
    public int countMismatches(byte[] first, byte[] second) {
        int mismatches = 0;
        int smallest = Math.min(first.length, second.length);
        for (int i = 0; i < smallest; i++) {
            if (!DNA.couldBeIdentical(first[i], second[i])) {
                mismatches += 1;
            }
        }
        return mismatches;
    }

    /**
     * Two cut sites are the same when both their plus- and minus-strand cut positions match. Which
     * duplicate survives depends on HashSet iteration order.
     */
    private Set<CutSite> getDistinctCutSites(Collection<CutSite> cutsites) {
        Set<CutSite> result = new HashSet<>();
        for (CutSite candidate : cutsites) {
            boolean isDistinct = true;
            for (CutSite distinct : result) {
                if (candidate.cutPosition(Region.Strand.PLUS) == distinct.cutPosition(Region.Strand.PLUS) && candidate.cutPosition(Region.Strand.MINUS) == distinct.cutPosition(Region.Strand.MINUS)) {
                    isDistinct = false;
                    break;
                }
            }
            if (isDistinct) {
                result.add(candidate);
            }
        }
        return result;
    }

    // Raises and then lowers the usage count so an object nobody else uses gets released
    private void release(ClcObject obj) {
        if (obj != null) {
            obj.increaseUsage();
            obj.decreaseUsage();
        }
    }

    /**
     * Joins the inner collections in iteration order and keeps duplicates.
     */
    public <T> Collection<T> flatten(Collection<? extends Collection<T>> nested) {
        List<T> result = new ArrayList<>();
        for (Collection<T> c : nested) {
            result.addAll(c);
        }
        return result;
    }

}

/*
 * Models one lane of a simulated gel as a list of bands plus a set of enzyme names and a marker
 * flag. Bands come from one of three sources: restriction cut sites passed to addHits, which
 * builds them through addBand; sequence lengths passed to the sequence constructors; or
 * restriction fragments passed to the fragment constructor. Each band's migration distance comes
 * from one of the dist overloads, and normalizeBands later passes the Gel.log10 of the smallest
 * fragment to every band's adjust. Serialization swaps the lane for a GelLaneValue holding the
 * name, bands and marker flag, and restoreState reads those three back.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.gel;

import com.zalvevio.api.base.util.iterator.MovableSequenceIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.CutterAndSites;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionFragment;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionHit;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gel.GelLaneValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class GelLane implements Replaceable
{
        
    private static final long serialVersionUID = -1761448111788692805L;
    private String name = null;
    /**
     * Bands in the order they were added; every method that adds bands appends here.
     */
    private List<GelBand> bands = new ArrayList();       
    /**
     * A set, so an enzyme added twice is stored once. Only the fragment constructor and the enzyme
     * methods fill it.
     */
    private Set<String> enzymes = new HashSet(); // The enzymes used to cut
    private boolean isMarkerLane = false;

    public boolean isMarkerLane()
    {
        return isMarkerLane;
    }

    public void setMarkerLane(boolean isMarkerLane)
    {
        this.isMarkerLane = isMarkerLane;
    }
        
    /**
     * Returns the smallest migration distance among the bands, but never more than 1, because the
     * running minimum starts at 1. An empty lane returns 1.
     */
    public float calculateMaxBand()
    {
        float maxBand = 1; // to make sure that it is context save, the location of the smallest band cannot be <0
        for (GelBand band : bands) {
            maxBand = Math.min(maxBand,(float) band.getMigrationDistance());
        }            
        return maxBand;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String value)
    {
        name = value;
    }    
       
    public int size()
    {
        return bands.size();
    }
    
    /**
     * Adds to the enzymes already held rather than replacing them.
     */
    public void setEnzymes(List<String> list)
    {
        this.enzymes.addAll(list);
    }
    
    /**
     * Order is not defined, since the names come from a HashSet.
     */
    public String[] getEnzymes()
    {
        return enzymes.toArray(new String[0]);
    }
    
    public void addEnzyme(String name)
    {
        enzymes.add(name);
    }

    /**
     * Returns the length of the shortest band added from the cuts, or Integer.MAX_VALUE if none
     * was added. It also returns Integer.MAX_VALUE in the uncut case, where the whole-molecule
     * band is added but not counted.
     */
    public int addLinearHits(List<CutterAndSites> cAndS, int moleculeLength)
    {
        int shortestBand = Integer.MAX_VALUE;
        if ((cAndS == null) || cAndS.isEmpty()) { // the sequence has no cut sites, and only a single band will appear on the gel
            addBand(moleculeLength, 0);
            return shortestBand;
        }
        // Cuts on a plus-strand hit lie at the hit position plus each cutter offset; cuts on a
        // minus-strand hit lie at the position minus the offset.
        List<Integer> plusStrand = new ArrayList();
        List<Integer> minusStrand = new ArrayList();
        for (CutterAndSites cs : cAndS) {
            if (cs.positions == null) {
                continue;
            }
            for (int j = 0; j < cs.positions.size(); ++j) {
                RestrictionHit rh = cs.positions.get(j);
                if (rh.isOnPosStrand()) { // the cut site is on the "+" strand
                    for (int c = 0; c < cs.cutter.getCutsOnPlusStrand().length; ++c) {
                        plusStrand.add(rh.getPos() + cs.cutter.getCutsOnPlusStrand()[c]);
                    }
                    for (int c = 0; c < cs.cutter.getCutsOnMinusStrand().length; ++c) {
                        minusStrand.add(rh.getPos() + cs.cutter.getCutsOnMinusStrand()[c]);
                    }
                } else { // the cut site is on the minus strand
                    for (int c = 0; c < cs.cutter.getCutsOnPlusStrand().length; ++c) {
                        plusStrand.add(rh.getPos() - cs.cutter.getCutsOnPlusStrand()[c]);
                    }
                    for (int c = 0; c < cs.cutter.getCutsOnMinusStrand().length; ++c) {
                        minusStrand.add(rh.getPos() - cs.cutter.getCutsOnMinusStrand()[c]);
                    }
                }
            }
        }
        // Each list is sorted on its own, and cuts are then paired by index. Both lists are read
        // up to plusStrand.size()-1, so minusStrand must hold at least as many entries.
        Collections.sort(plusStrand);
        Collections.sort(minusStrand);
        // If every entry had null positions, this returns before any band is added, not even the
        // whole molecule.
        if (plusStrand.isEmpty() || minusStrand.isEmpty()) {
            return shortestBand;
        }
        // Add the bands between consecutive cuts, pairing the "+" and "-" strand cuts by index
        for (int j = 0; j < plusStrand.size(); ++j) {
            // The first band runs from 0 to the nearer cut of the first pair. It is added with
            // that start as its length and the pair's overhang width as its comigration, e.g. cuts
            // 10 and 14 give addBand(10, 4).
            if (j == 0) { // this is the first band
                int start = Math.min(plusStrand.get(j), minusStrand.get(j));
                int length = Math.max(plusStrand.get(j), minusStrand.get(j)) - start;
                if (start > 0) { // we don't want to find bands starting at 0
                    addBand(start, length);
                    shortestBand = Math.min(shortestBand, start);
                }
            } else {
                // Length spans from the later cut of the previous pair to the earlier cut of this
                // pair, and comigration is both overhangs added together. For example, previous
                // cuts 10/14 and current cuts 50/54 give length 50-14=36 and comigration
                // 54-10-36=8.
                int length = Math.min(plusStrand.get(j), minusStrand.get(j)) - Math.max(plusStrand.get(j - 1), minusStrand.get(j - 1));
                int comigration = Math.max(plusStrand.get(j), minusStrand.get(j)) - Math.min(plusStrand.get(j - 1), minusStrand.get(j - 1)) - length;
                if (length > 1) { // ignoring bands that are too short
                    addBand(length, comigration);
                    shortestBand = Math.min(shortestBand, length);
                }
            }
        }
        // Add the remaining end
        int length = moleculeLength - Math.max(plusStrand.get(plusStrand.size() - 1), minusStrand.get(plusStrand.size() - 1));
        int comigration = Math.max(plusStrand.get(plusStrand.size() - 1), minusStrand.get(plusStrand.size() - 1)) - Math.min(plusStrand.get(plusStrand.size() - 1), minusStrand.get(plusStrand.size() - 1));
        if (length > 1) { // we don't want bands with no molecule
            addBand(length, comigration);
            shortestBand = Math.min(shortestBand, length);
        }
        return shortestBand;
    }
    
    /**
     * Works like addLinearHits, except that there is no band from position 0 and the space after
     * the last cut joins the space before the first cut into one band.
     */
    public int addCircularHits(List<CutterAndSites> cAndS, int moleculeLength)
    {
        int shortestBand = Integer.MAX_VALUE;
        if ((cAndS == null) || cAndS.isEmpty()) { // the sequence has no cut sites, and only a single band will appear on the gel
            addBand(moleculeLength, 0);
            return shortestBand;
        }
        List<Integer> plusStrand = new ArrayList();
        List<Integer> minusStrand = new ArrayList();
        for (CutterAndSites cs : cAndS) {
            if (cs.positions == null) {
                continue;
            }
            for (int j = 0; j < cs.positions.size(); ++j) {
                RestrictionHit rh = cs.positions.get(j);
                if (rh.isOnPosStrand()) { // the cut site is on the "+" strand
                    for (int c = 0; c < cs.cutter.getCutsOnPlusStrand().length; ++c) {
                        plusStrand.add(rh.getPos() + cs.cutter.getCutsOnPlusStrand()[c]);
                    }
                    for (int c = 0; c < cs.cutter.getCutsOnMinusStrand().length; ++c) {
                        minusStrand.add(rh.getPos() + cs.cutter.getCutsOnMinusStrand()[c]);
                    }
                } else { // the cut site is on the minus strand
                    for (int c = 0; c < cs.cutter.getCutsOnPlusStrand().length; ++c) {
                        plusStrand.add(rh.getPos() - cs.cutter.getCutsOnPlusStrand()[c]);
                    }
                    for (int c = 0; c < cs.cutter.getCutsOnMinusStrand().length; ++c) {
                        minusStrand.add(rh.getPos() - cs.cutter.getCutsOnMinusStrand()[c]);
                    }
                }
            }
        }
        Collections.sort(plusStrand);
        Collections.sort(minusStrand);
        if (plusStrand.isEmpty() || minusStrand.isEmpty()) {
            return shortestBand;
        }
        // Add the bands between consecutive cuts, pairing the "+" and "-" strand cuts by index
        for (int j = 1; j < plusStrand.size(); ++j) {
            int length = Math.min(plusStrand.get(j), minusStrand.get(j)) - Math.max(plusStrand.get(j - 1), minusStrand.get(j - 1));
            int comigration = Math.max(plusStrand.get(j), minusStrand.get(j)) - Math.min(plusStrand.get(j - 1), minusStrand.get(j - 1)) - length;
            if (length > 1) { // ignoring bands that are too short
                addBand(length, comigration);
                shortestBand  = Math.min(shortestBand, length);
            }
        }        
        // Add the remaining space between last and first index
        int end1 = Math.min(plusStrand.get(0), minusStrand.get(0));
        int comigration1 = Math.max(plusStrand.get(0), minusStrand.get(0)) - end1;
        int length = (moleculeLength - Math.max(plusStrand.get(plusStrand.size() - 1), minusStrand.get(plusStrand.size() - 1))) + end1;
        int comigration = (Math.max(plusStrand.get(plusStrand.size() - 1), minusStrand.get(plusStrand.size() - 1)) - Math.min(plusStrand.get(plusStrand.size() - 1), minusStrand.get(plusStrand.size() - 1)) + comigration1);
        if (length > 1) { // not adding molecules with no length 
            addBand(length, comigration);
            shortestBand = Math.min(shortestBand, length);
        }
        return shortestBand;
    }   
    
    
    /**
     * Picks the linear or circular pairing and returns that method's shortest band length.
     */
    public int addHits(List<CutterAndSites> cAndS, int moleculeLength, boolean isLinear)
    {
        if (isLinear) {
            return addLinearHits(cAndS, moleculeLength);
        } else {
            return addCircularHits(cAndS, moleculeLength);
        }
    }
    
    public String toString()
    {
        String s = "";
        s += "lane name: " + name + "\n";
        s+= "no. bands: " + bands.size() + "\n";
        for (GelBand b : bands) {
            s += b + "\n";
        }
        return s;
    }
    
    // This function determines the distance where band is going to be located
    public double dist(int fragmentLength)
    {
        if (fragmentLength < 1) {
            return 1.0;
        }
        return 1.0 / Gel.log10(fragmentLength);
    }
    
    /**
     * A smallestFragment of 0 or less makes every band adjust by 0.0.
     */
    public void normalizeBands(int smallestFragment)
    {
        double normal = 0.0;
        if (smallestFragment > 0) {
            normal = Gel.log10(smallestFragment);
        }
        for (GelBand b : bands) {
            b.adjust(normal);
        }
    }
    
    // Distance of a sequence band, scaled by the stretch factor
    private double dist(Sequence sequence, double stretch)
    {
        return Gel.log10(stretch) / Gel.log10(sequence.getLength());
    }
    
    /**
     * One band per non-empty sequence, named after it and with comigration 0, placed by the
     * stretch-scaled dist.
     */
    public GelLane(SequenceList seq, double stretch)
    {
        removeAllBands();
        name = "Separated sequences";
        MovableSequenceIterator msi = seq.getSequenceIterator();
        while (msi.hasNext()) {
            Sequence s = msi.next();
                if (s.getLength() == 0) {
                    // No band for sequences with no length
                    continue;
                }
                GelBand band = new GelBand(dist(s,stretch), s.getLength(), 0);
                band.setName(s.getName());
                addBand(band);
            }
    }
    
    /**
     * Same as the SequenceList constructor, but it uses the GelBand constructor that takes the
     * name directly.
     */
    public GelLane(List<Sequence> seqs, double stretch)
    {
        removeAllBands();
        name = "Separated sequences";
        for (int i = 0; i < seqs.size(); ++i) {
            Sequence s = seqs.get(i);
            if (s.getLength() == 0) {
                continue;
            }
            addBand(new GelBand(dist(s,stretch),s.getLength(), s.getName()));
        }
    }
    
    public GelLane(String name)
    {
        this.name = name;
    }
    
    /**
     * The lane takes the sequence's name and gets at most one band.
     */
    public GelLane(Sequence sequence, double stretch)
    {
        removeAllBands();
        name = sequence.getName();
        if (sequence.getLength() > 0) { // only add bands with length
            GelBand b = new GelBand(dist(sequence, stretch), sequence.getLength(), 0);
            b.setName(sequence.getName());
            addBand(b);
        }
    }   
    
    public GelLane()
    {
        // Creates a newly allocated GelLane, with no associated bands
    }
    
    /**
     * One band per fragment, appended in list order.
     */
    public GelLane(List<RestrictionFragment> fragments, String seqName, int moleculeLength)
    {
        name = seqName;                
        for (int j = 0; j < fragments.size(); ++j) {
            RestrictionFragment f = fragments.get(j);
            GelBand band;
            int size = f.getRegionLength();
            
            // Only the right-end enzyme is recorded in the enzyme set; duplicates collapse in the
            // set.
            addEnzyme(f.getRightEndEnzyme());
            
            // A start after the end means the fragment wraps past the origin, e.g. molecule 100,
            // start 90, end 10 gives size 100-90+10=20.
            if (f.getRegionStart() > f.getRegionEnd()) {
                // this is from a circular sequence
                size = moleculeLength - f.getRegionStart() + f.getRegionEnd();
            }
            // The band is placed by the fragment size, while moleculeLength is passed as the
            // second constructor argument and the size is stored separately through
            // setLengthOfFragment.
            band = new GelBand(dist(size), moleculeLength, seqName);
            band.setLengthOfFragment(size);
            band.setRegionOfFragment(getCorrectRegion(f.getRegionStart(), f.getRegionEnd(), moleculeLength));
            band.setLeftCutter(f.getLeftEndEnzyme());
            band.setRightCutter(f.getRightEndEnzyme());

            bands.add(band);
        }
    }
    
    /**
     * Builds a region string. For example, (10, 50, 100) gives "10..50"; (90, 10, 100) gives
     * "join(90, 10)"; (95, 110, 100) wraps the end to 10 and gives "join(95, 10)"; (105, 110, 100)
     * gives "5..10".
     */
    public String getCorrectRegion(int start, int end, int moleculeLength)
    {
        if ((start > end) | (end > moleculeLength)) {
            if (end > moleculeLength) {
                end = end - moleculeLength;
            }
            if (start > moleculeLength) {
                return (start - moleculeLength) + ".." + end;
            } else {
                return "join(" + start + ", " + end + ")";
            }
        } else if ((start > moleculeLength) | (end > moleculeLength)) {
            if (start > moleculeLength) {
                start = start - moleculeLength;
            }
            if (end > moleculeLength) {
                end = end - moleculeLength;
            }            
        } 
        return start + ".." + end;
    }
    
    //--------------------------------------------------------------------------------

    public void addBand(GelBand band)
    {
        bands.add(band);
    }

    /**
     * Zero-length bands are dropped. Negative lengths still get a band, placed at distance 1.0 by
     * dist.
     */
    public void addBand(int length, int comigration)
    {
        if (length == 0) {
            return;
        }
        GelBand b = new GelBand(dist(length), length, comigration); 
        bands.add(b);
    }

    /**
     * Replaces the list instead of clearing it, so a list earlier handed to writeReplace keeps its
     * bands.
     */
    public void removeAllBands()
    {
        bands = new ArrayList();
    }

    /**
     * Removes the first band that equals the argument, if any.
     */
    public void removeBand(GelBand band)
    {
        bands.remove(band);
    }

    /**
     * Iterates the lane's own list, so adding bands during iteration makes the iterator throw
     * ConcurrentModificationException.
     */
    public Iterator<GelBand> getBandIterator()
    {
        return bands.iterator();
    }

    public int bands()
    {
        return bands.size();
    }
    
    // #############################
    //            Replaceable
    // #############################
    public Object writeReplace() throws ObjectStreamException
    {
        GelLaneValue subst = new GelLaneValue();
        subst.name = name;
        subst.bands = bands;
        subst.isMarkerLane = isMarkerLane;
        return subst;
    }
    
    /**
     * The value must be a GelLaneValue or the cast throws ClassCastException. Enzymes already in
     * this lane are left as they are.
     */
    public void restoreState(Object value)
    {
        GelLaneValue subst = (GelLaneValue) value;
        name = subst.name;
        bands = (List<GelBand>) subst.bands;
        isMarkerLane = subst.isMarkerLane;
    }
    
}

/*
 * Finds open reading frames in nucleotide sequences and returns them as ORF features. addOrfs
 * walks each of the three forward frames codon by codon. It opens a candidate at a start codon, or
 * at the frame's beginning when open-ended, and closes it at the first codon that translates to
 * the protein stop symbol. addOrf applies the minimum length and builds the annotated feature.
 * addOrfsNegativeStrand runs the same scan on the reverse complement and maps every feature back
 * onto forward-strand coordinates, while isIdentical lets start-codon matching treat alphabet
 * synonyms as equal.
 */
package com.zalvevio.api.base.tools;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.translation.Translator;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReadingFrameTools 
{

    public static List<Feature> addOrfsNegativeStrand(Sequence sequence, int minLength, Translator translator, List<byte[]> startCodons, boolean includeStopCodon, boolean openEnded, final Activity status) throws InterruptedException
    {
        final Sequence reverse = SequenceTools.getReverseComplement(sequence);
        final List<Feature> orfs;
        try
        {
            orfs = addOrfs(reverse, minLength, translator, startCodons, includeStopCodon, openEnded, status, true);
        }
        finally
        {
            // Placed in finally so both usage calls run even when the scan throws.
            reverse.increaseUsage();
            reverse.decreaseUsage();
        }

        // shift features back to positive strand
        final List<Feature> newFeatures = new ArrayList<Feature>();
        if (orfs != null)
        {
            for (Iterator<Feature> i = orfs.iterator(); i.hasNext();)
            {
                Feature feat = i.next();
                // Complementing and then reversing against the original length turns each region
                // found on the reverse complement into the matching forward-strand position.
                Feature reverseFeat = feat.getComplement().getReverse(sequence.getLength());
                newFeatures.add(reverseFeat);
            }
        }       

        return newFeatures;
    }

    

    /**
     * minLength counts codons, so the span end-start+1 must reach minLength*3. For example, start
     * 0 and end 8 give 9, which is accepted for minLength 3 and rejected for 4. Returns null when
     * the span is too short.
     */
    private static Feature addOrf(int start,int end,int minLength, int frame,boolean isNeagtiveStrand,String startCodon)
    {
        if (end - start + 1 >= minLength * 3) {
            final Feature simpleFeature = new Feature("ORF",new Region(start,end));
            simpleFeature.setType(FeatureTypes.ORF);
            simpleFeature.addAnnotation("note", "Length: " + (end-start));
            simpleFeature.addAnnotation("note", "Found at strand: " + (isNeagtiveStrand ? "negative" : "positive"));
            simpleFeature.addAnnotation("note","Start codon: "+startCodon);
            return simpleFeature;
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Throws IllegalArgumentException for a non-complementable alphabet. A null startCodons list
     * makes every codon a start, and each start codon array needs at least three entries.
     * status.checkStop is polled once per codon, and progress moves to 1/3, 2/3 and 1 as frames
     * finish.
     */
    public static List<Feature> addOrfs(Sequence sequence, int minLength, Translator translator, List<byte[]> startCodons, boolean includeStopCodon,
            boolean openEnded, final Activity status, boolean isNeagtiveStrand) throws InterruptedException
    {
        Alphabet alphabet = sequence.getAlphabet();
        if (!alphabet.isComplementable()) 
        {
            throw new IllegalArgumentException("Open reading frames can only be found in RNA or DNA sequences");
        }

        Alphabet proteins = AlphabetTools.getProteinAlphabet();
        // Translated codons are compared with the protein alphabet's index for '*' to detect stop
        // codons.
        byte stopSymbolIndex = proteins.getSymbolIndex('*');
        
        List<Feature> orfs = new ArrayList<Feature>();
        MovableByteIterator symbolIterator = sequence.getSymbolIterator();
        int length = sequence.getLength();
        byte[] codon = new byte[3];
        StringBuilder startCod = new StringBuilder();
        
        // The condition frame+3 <= length skips frames too short to hold one codon, so a sequence
        // of four symbols scans only frames 0 and 1.
        for (int frame = 0; frame < 3 && frame + 3 <= length; frame++)
        {
            int start = -1;

            if (openEnded)
            {
                start = frame;
            }
            // The iterator advances three symbols per step, in step with i, so positioning it at
            // the frame once per frame is enough.
            symbolIterator.moveTo(frame);
            for (int i = frame; i + 3 <= length; i += 3)
            {
                status.checkStop();

                codon[0] = symbolIterator.next();
                codon[1] = symbolIterator.next();
                codon[2] = symbolIterator.next();
                startCod.setLength(0);

                // Only a frame with no open ORF looks for a start. While an ORF is open, further
                // start codons are ignored, so each ORF begins at the first start after the
                // previous stop.
                if (start == -1)
                {
                    if (startCodons == null)
                    {
                        start = i;
                    } 
                    else 
                    {
                        for (Iterator<byte[]> j = startCodons.iterator(); j.hasNext();) 
                        {
                            byte[] startCodon = j.next();
                            boolean isStart = true;
                            for (int k = 0; k < codon.length; k++) 
                            {
                                if (!isIdentical(alphabet, codon[k], startCodon[k])) 
                                {
                                    isStart = false;
                                    break;
                                }
                            }
                            // The loop keeps going after a match; further matches just set the
                            // same start again.
                            if (isStart) 
                            {
                                start = i;
                            }
                        }
                    }
                }
                //get the start codon. 
                if (start!=-1)
                {
                    // Rebuilds the start codon text from the sequence at start, not from the
                    // current codon, so it names the codon that opened the ORF.
                    MovableByteIterator iterator = sequence.getSymbolIterator(start,start+3);
                    for (int k=0; k<3; k++)
                    {
                        startCod.append(alphabet.getSymbol(iterator.next()).getCharName());
                    }
                }

                byte[] trans = translator.translate(codon);
                for (int k = 0; k < trans.length; k++)
                {
                    // A stop only closes an open ORF; a stop with no open start is skipped.
                    if (trans[k] == stopSymbolIndex && start!=-1)
                    {
                        // stop codon !
                        int end = i;
                        // Including the stop extends end by three and raises minLength by one
                        // codon. For example, start 0 and a stop at i=9 give end 12 and a span of
                        // 13, which must satisfy 13 >= (minLength+1)*3.
                        if (includeStopCodon) {
                            Feature tmp = addOrf(start,end + 3,minLength+1,frame,isNeagtiveStrand,startCod.toString());
                            if (tmp!=null)
                                orfs.add(tmp);
                        }
                        else {
                            Feature tmp = addOrf(start,end,minLength,frame,isNeagtiveStrand,startCod.toString());
                            if (tmp!=null)
                                orfs.add(tmp);
                        }
                        // Reset so the next start codon in this frame can open a new ORF.
                        start = -1;
                    }

                }
            }
            if (openEnded && start != -1) 
            {
                MovableByteIterator iter = sequence.getSymbolIterator(start,start+3);
                codon[0] = iter.next();
                codon[1] = iter.next();
                codon[2] = iter.next();
                
                StringBuffer startCodon = new StringBuffer();
                for (int k=0; k<3; k++)
                {
                    startCodon.append(alphabet.getSymbol(codon[k]).getCharName());
                }
                        
                // Ends an open-ended ORF that was never closed at the last codon boundary of its
                // frame. For example, with length 10, frame 1 gives 9/3*3+1 = 10 and frame 0 gives
                // 9.
                int end = (length-frame) / 3 * 3 + frame;
                Feature tmp = addOrf(start, end, minLength, frame, isNeagtiveStrand,startCodon.toString());
                if (tmp!=null)
                        orfs.add(tmp);
            }

            status.setProgress((frame + 1) / 3.0);
        }

        return orfs;
    }

    /**
     * Equal bytes always match, including two -1 values. Otherwise -1 never matches, and other
     * symbols match when the alphabet maps them to the same synonym.
     */
    static boolean isIdentical(Alphabet alphabet, byte symbol1, byte symbol2) 
    {
        if (symbol1 == symbol2) return true;
        if (symbol1 == -1 || symbol2 == -1) return false;

        return alphabet.getSynonym(symbol1) == alphabet.getSynonym(symbol2);
    }
}

/*
 * Turns a BlastOutput into plain report text. createBlastTextReport joins a heading, a hit table
 * with one row per HSP, and alignment blocks built by createAlignmentHeader and createHitText,
 * while getToolTip reuses the same score lines without the alignment. Fixed text pieces come from
 * the reportStrings table, and numbers go through three DecimalFormat instances built on US
 * symbols. Alignments are printed in rows of up to 60 columns: a query line, a midline and a hit
 * line, with start and end coordinates derived by counting gap symbols. Most methods read the
 * static BlastOutput.flowFlag, which stops loops early and skips sections, and createStatistics
 * flips that flag when Resolver.flowCounter is nonzero, so the order of calls changes later
 * output.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.blast;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.baseimplementation.Resolver;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Blast text report creator.
 *
 * 
 */
public class BlastTextFormatter {
    /**
     * Lookup table of fixed report text, indexed by position; every later use reads a slot by a
     * literal index, so reordering entries changes which text each call site gets.
     */
    private static final String[] reportStrings;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", ""
        };
        // This static block must stay above the formatter fields, because static initializers run
        // in textual order and D2, D2_1 and DE read reportStrings while they are being built.
        reportStrings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            reportStrings[i] = decode(encoded[i]);
        }
    }

    /**
     * US symbols fix the decimal and grouping characters whatever the default locale is, so the
     * same number formats identically on every machine.
     */
    private static final DecimalFormatSymbols BLAST_FORMAT_SYMBOLS = new DecimalFormatSymbols(Locale.US);

    /**
     * Each formatter's pattern is a reportStrings slot, so the table must already be filled when
     * this line runs.
     */
    public static final NumberFormat D2 = new DecimalFormat(reportStrings[44],BLAST_FORMAT_SYMBOLS);
    public static final NumberFormat D2_1 = new DecimalFormat(reportStrings[43],BLAST_FORMAT_SYMBOLS);
    public static final NumberFormat DE = new DecimalFormat(reportStrings[45],BLAST_FORMAT_SYMBOLS);

    /**
     * Number of alignment columns printed per row; createHitText steps through the aligned
     * sequence in blocks of this size.
     */
    private static final int SYMBOLS_WITH = 60;

    /**
     * Undoes the XOR encoding of the report strings.
     */
    private static String decode(String encoded) {
        // Each character is XORed with a key picked by its position modulo 5, so the five keys
        // repeat every five characters; an empty input gives an empty string.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 75;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 83;
                    break;
                case 3:
                    key = 102;
                    break;
                default:
                    key = 4;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning lets equal table entries share one instance; the program comparisons below
        // still use equals, not identity.
        return new String(chars).intern();
    }

    /**
     * createBlastTextReport
     *
     * Create the report as a String, as opposed to in a Component.
     *
     * @param blastResult BlastOutput
     * @return a String containing the report
     */
    public static String createBlastTextReport(BlastOutput blastResult) {

        // Statistics are not part of this report; the heading, hit table and alignments are
        // appended in that order, and each helper returns its own buffer.
        StringBuffer buffer = new StringBuffer();
        buffer.append(BlastTextFormatter.createHeading(blastResult));

        buffer.append("\n");

        buffer.append(BlastTextFormatter.createHitTable(blastResult));
        // Fixed separator text placed between the hit table and the first alignment block.
        buffer.append(reportStrings[2]);
        buffer.append(BlastTextFormatter.createAlignments(blastResult));

        return buffer.toString();
    }

    /**
     * Create the report heading.
     */

    public static StringBuffer createHeading(BlastOutput blastResult){
        // Writes the version, the reference wrapped at 80 columns, the RID, the database and then
        // the query details.
        StringBuffer buffer = new StringBuffer();
        buffer.append(blastResult.getVersion() + "\n");
        buffer.append(StringTools.wrapWholeWord(reportStrings[41]+blastResult.getReference(), 80, "\n"));
        buffer.append("\n");
        buffer.append(reportStrings[40] + blastResult.getRid() + "\n");
        buffer.append(reportStrings[0]);
        buffer.append(reportStrings[42]);
        buffer.append(blastResult.getDb());
        buffer.append("\n");
        buffer.append(reportStrings[38]);

        // Query name and length are written only while flowFlag is false; a null query sequence
        // leaves the name empty but still writes the line break and the length.
        if (!BlastOutput.flowFlag) {
            if (blastResult.getQuerySequence()!=null)
                buffer.append(blastResult.getQuerySequence().getName());
            buffer.append("\n");
            buffer.append(reportStrings[39] + blastResult.getQueryLen());
            buffer.append("\n");
        }

        return buffer;
    }

    public static StringBuffer createHitTable(BlastOutput blastResult){
        StringBuffer buffer = new StringBuffer();
        buffer.append(reportStrings[36]);
        buffer.append(reportStrings[37]);
        buffer.append("\n");

        // Only the last iteration's hits are listed; a hit with several HSPs gets one row per HSP,
        // each repeating the hit's id and definition.
        for (BlastHit hit : blastResult.getLastIteration().getHits()) {
            for (BlastHsp hsp : hit.getHsps()) {

                // Id and definition are joined and cut or padded to 65 characters, so the score
                // columns after them line up.
                buffer.append(StringTools.formatToWidthTruncated(hit.getId()+ reportStrings[34] +hit.getDef(), 65));
                buffer.append(reportStrings[35]);
                buffer.append(D2.format(hsp.getBitScore()));
                buffer.append(reportStrings[27]);
                buffer.append(BlastTextFormatter.DE.format(hsp.getEvalue()));
                buffer.append("\n");
                // When flowFlag is set, only the first HSP of the first hit is written before both
                // loops stop.
                if (BlastOutput.flowFlag) break;
            }
            if (BlastOutput.flowFlag) break;
        }
        return buffer;
    }

    public static StringBuffer createAlignments(BlastOutput blastResult){
        StringBuffer buffer = new StringBuffer();
        // Each hit gets one header followed by one text block per HSP, each block ending with an
        // extra line break.
        for (BlastHit hit : blastResult.getLastIteration().getHits()) {
            BlastHsp[] hsps = hit.getHsps();
            buffer.append(BlastTextFormatter.createAlignmentHeader(hit));
            // With flowFlag set, the method returns after the first header and prints no HSP text
            // at all.
            if (BlastOutput.flowFlag) return buffer;
            for (int i = 0; !BlastOutput.flowFlag && i < hsps.length; i++) {
                buffer.append(BlastTextFormatter.createHitText(hit, hsps[i], blastResult));
                buffer.append("\n");
                if (BlastOutput.flowFlag) break;
                if (!BlastOutput.flowFlag) continue;
            }
            if (BlastOutput.flowFlag) break;
        }
        return buffer;
    }

    public static StringBuffer createAlignmentHeader(BlastHit hit){
        StringBuffer buffer = new StringBuffer();

        // Keeps the part of the id after the first character with code 124 found at or after index
        // 3; if none is found, indexOf returns -1, so adding one keeps the whole id.
        String s =hit.getId().substring(hit.getId().indexOf(124,3)+1);
        buffer.append(""+ StringTools.wrapAtChar(s + " " + hit.getDef(), "", true));
        // The hit length sits between two fixed text pieces after the wrapped name.
        buffer.append(reportStrings[1]+hit.getLen()+reportStrings[0]);

        return buffer;
    }

    /**
     * Formats the scores and the alignment of one HSP.
     */
    public static StringBuffer createHitText(BlastHit hit,BlastHsp hsp,BlastOutput blastResult ){
        StringBuffer buffer = new StringBuffer();

        // Bit score uses D2_1, raw score D2 and the expect value DE; all three share the same US
        // symbols.
        buffer.append(reportStrings[13] + D2_1.format(hsp.getBitScore()) + reportStrings[6] + D2.format(hsp.getScore()) + reportStrings[17]
                + BlastTextFormatter.DE.format(hsp.getEvalue()) + "\n");

        // Identity is also shown as a percentage of the alignment length, computed in double
        // arithmetic, so 45 identities over 50 columns gives 90 and a zero length gives NaN or
        // Infinity rather than an exception.
        buffer.append(reportStrings[19]+hsp.getIdentity()+""+hsp.getAlignLen()
                + reportStrings[18] + D2.format(100.0 * hsp.getIdentity() / hsp.getAlignLen()) + reportStrings[12]);

        // The program name picks which extra lines follow: one branch prints gaps and strand
        // signs, and the other four print positives, gaps and frame numbers.
        String program = blastResult.getProgram();

        if (!BlastOutput.flowFlag) {
            if (reportStrings[20].equals(program)) {
                buffer.append(reportStrings[9]+hsp.getGaps()+""+hsp.getAlignLen()
                    + reportStrings[18] + D2.format(100.0 * hsp.getGaps() / hsp.getAlignLen()) + reportStrings[14]);

                buffer.append("\n");
                // Each frame becomes a sign string through plusMinusString, where zero counts as
                // positive.
                buffer.append(reportStrings[11] + plusMinusString(hsp.getQueryFrame()) + "" + plusMinusString(hsp.getHitFrame())
                        + reportStrings[0]);
                if (BlastOutput.flowFlag) Resolver.flowCounter++;
            } else if (reportStrings[5].equals(program)) {
                buffer.append(reportStrings[10]+hsp.getPositive()+""+hsp.getAlignLen()
                        + reportStrings[18] + D2.format(100.0 * hsp.getPositive() / hsp.getAlignLen()) + reportStrings[12]);
                buffer.append(reportStrings[9]+hsp.getGaps()+""+hsp.getAlignLen()
                        + reportStrings[18] + D2.format(100.0 * hsp.getGaps() / hsp.getAlignLen()) + reportStrings[14]);
                buffer.append("\n");
                buffer.append(Platform.getLineSeparator());
            } else if (reportStrings[8].equals(program)) {
                buffer.append(reportStrings[10]+hsp.getPositive()+""+hsp.getAlignLen()
                        + reportStrings[18] + D2.format(100.0 * hsp.getPositive() / hsp.getAlignLen()) + reportStrings[12]);
                buffer.append(reportStrings[9]+hsp.getGaps()+""+hsp.getAlignLen()
                        + reportStrings[18] + D2.format(100.0 * hsp.getGaps() / hsp.getAlignLen()) + reportStrings[14]);
                buffer.append("\n");
                buffer.append(reportStrings[16]+(hsp.getHitFrame()>0?"":"")+hsp.getHitFrame() + reportStrings[0]);
            } else if (reportStrings[7].equals(program)) {
                buffer.append(reportStrings[10]+hsp.getPositive()+""+hsp.getAlignLen()
                        + reportStrings[18] + D2.format(100.0 * hsp.getPositive() / hsp.getAlignLen()) + reportStrings[12]);
                buffer.append(reportStrings[9]+hsp.getGaps()+""+hsp.getAlignLen()
                        + reportStrings[18] + D2.format(100.0 * hsp.getGaps() / hsp.getAlignLen()) + reportStrings[14]);
                buffer.append("\n");
                buffer.append(reportStrings[16]+ (hsp.getQueryFrame() > 0 ? "" : "")+hsp.getQueryFrame()+ reportStrings[0]);
            } else if (reportStrings[15].equals(program)) {
                buffer.append(reportStrings[10]+hsp.getPositive()+""+hsp.getAlignLen()
                        + reportStrings[18] + D2.format(100.0 * hsp.getPositive() / hsp.getAlignLen()) + reportStrings[12]);
                buffer.append(reportStrings[9]+hsp.getGaps()+""+hsp.getAlignLen()
                        + reportStrings[18] + D2.format(100.0 * hsp.getGaps() / hsp.getAlignLen()) + reportStrings[14]);
                buffer.append("\n");
                buffer.append(reportStrings[16]+ (hsp.getQueryFrame() > 0 ? "" : "")+hsp.getQueryFrame() + "" + (hsp.getHitFrame() > 0 ? "" : "")+hsp.getHitFrame()+ reportStrings[0]);
            }
        }
        int queryFrom = hsp.getQueryFrom();
        int queryTo = hsp.getQueryTo();
        int hitFrom = hsp.getHitFrom();
        int hitTo = hsp.getHitTo();


        if (!BlastOutput.flowFlag) {
            // The from and to values are swapped into ascending order so that forward rows count
            // up from queryFrom or hitFrom and reverse rows count down from queryTo or hitTo; a
            // reverse range of 500 to 301 becomes 301 to 500.
            if (queryFrom > queryTo){ int temp = queryFrom;queryFrom = queryTo;queryTo=temp;}
            if (!BlastOutput.flowFlag) {
                if (hitFrom > hitTo) {
                    int temp = hitFrom;
                    hitFrom = hitTo;
                    hitTo = temp;
                }
            }
        }

        String queryseq = hsp.getQseq();
        String hitseq   = hsp.getHseq();

        // Digits of the larger coordinates after the swap set a shared width, e.g. queryTo 1234
        // and hitTo 98 give 4, so both position columns line up.
        int querySeqFromLength = new Integer(queryTo).toString().length();
        int hitSeqToLength     = new Integer(hitTo).toString().length();
        int numberLength = Math.max(querySeqFromLength, hitSeqToLength);
        int queryseqLength = hsp.getQseq().length();

        // A frame of zero counts as forward, the same as a positive frame.
        boolean queryForward = hsp.getQueryFrame() >= 0;
        boolean hitForward = hsp.getHitFrame() >= 0;
        // a coordinate span longer than the aligned residues means a translated sequence, three bases per residue
        boolean queryWrap = (hsp.getQueryTo() - hsp.getQueryFrom()) > queryseqLength - countGaps(hsp.getQseq());
        // Unlike queryWrap, the hit span here is compared with the query's aligned length minus
        // the gaps in the hit sequence.
        boolean hitWrap = (hsp.getHitTo() - hsp.getHitFrom()) > queryseqLength - countGaps(hsp.getHseq());

        // The last row takes whatever is left, e.g. 130 aligned columns give rows of 60, 60 and
        // 10.
        for(int i = 0; i < queryseqLength; i+= SYMBOLS_WITH){

            int copyLength = Math.min(SYMBOLS_WITH, queryseqLength - i);

            int queryStart;
            int queryEnd;
            if (queryForward) {
                if (queryWrap) {
                    // Residues before this row are i minus the gaps before it. Forward translated
                    // example: queryFrom 100, i 60 with no gaps gives start 100 + 180 = 280, and a
                    // gapless row of 60 ends at 280 + 180 - 1 = 459.
                    queryStart= queryFrom + (i-countGaps(queryseq,0,i))*3;
                    queryEnd=   queryStart+(copyLength-countGaps(queryseq,i,i+copyLength))*3-1;
                } else {
                    // Untranslated example: queryFrom 100, i 60 with 2 gaps before gives start
                    // 158, and one gap in the row gives end 158 + 59 - 1 = 216.
                    queryStart=queryFrom+1*         (i-countGaps(queryseq,0,i));
                    queryEnd=  queryStart+1*(copyLength-countGaps(queryseq,i,i+copyLength))-1;
                }
            } else if (queryWrap) {
                // Reverse rows count down from the upper coordinate, so the start is above the end
                // and the end is found by subtracting the row's residues.
                queryStart= queryTo - (i-countGaps(queryseq,0,i))*3;
                queryEnd=   queryStart-(copyLength-countGaps(queryseq,i,i+copyLength))*3 + 1;
            } else {
                queryStart=queryTo - 1*(i-countGaps(queryseq,0,i));
                queryEnd=  queryStart -1*(copyLength-countGaps(queryseq,i,i+copyLength))+ 1;
            }
            buffer.append(
                reportStrings[32]+
                StringTools.formatToWidth(""+queryStart,numberLength)+
                reportStrings[34]+
                hsp.getQseq().substring(i, i+copyLength)+
                reportStrings[34]+
                StringTools.formatToWidth(""+queryEnd, numberLength)+
                "\n");
            String mids = hsp.getMidline();
            // Math.min keeps the substring inside a midline shorter than the query sequence.
            String midLine = mids.substring(i,Math.min(i+copyLength,mids.length()));
            // The midline is right-aligned to the position width plus 9 plus the row length.
            buffer.append(StringTools.formatToWidthRightAdjust(midLine,numberLength+9+copyLength)+"\n");
            int hitStart;
            int hitEnd;
            if (hitForward){
                // Hit coordinates use the hit sequence's own gaps, so each line's numbers can
                // advance by different amounts in the same row.
                int beforeGaps = countGaps(hitseq,0,i);
                int beforeAndCopyGaps =  countGaps(hitseq,i,i+copyLength);
                if (hitWrap) {
                    hitStart = hitFrom + (i - beforeGaps) * 3;
                    hitEnd = hitStart + (copyLength - beforeAndCopyGaps) * 3 - 1;
                } else {
                    hitStart = hitFrom + 1 * (i - beforeGaps);
                    hitEnd = hitStart + 1 * (copyLength - beforeAndCopyGaps) - 1;
                }
            } else {
                int beforeGaps = countGaps(hitseq,0,i);
                int beforeAndCopyGaps =  countGaps(hitseq,i,i+copyLength);
                if (hitWrap) {
                    // Reverse translated hit: each non-gap column steps down three positions from
                    // hitTo, e.g. hitTo 900 and i 60 with no gaps gives 720.
                    hitStart = hitTo - (i - beforeGaps) * 3;
                    hitEnd = hitStart - (copyLength - beforeAndCopyGaps) * 3 + 1;
                } else {
                    hitStart = hitTo - (i - beforeGaps);
                    hitEnd = hitStart - (copyLength - beforeAndCopyGaps) + 1;
                }
            }


            // The hit line mirrors the query line, padding both coordinates to the same
            // numberLength.
            buffer.append(reportStrings[33]+StringTools.formatToWidth(""+hitStart,numberLength)+ reportStrings[34]+
                hsp.getHseq().substring(i, i+copyLength)+
                reportStrings[34]+
                StringTools.formatToWidth(""+hitEnd,numberLength)+reportStrings[0]
                );

        }


        return buffer;
    }

    /**
     *
     * @param s String to count gaps in
     * @return number of gaps
     */
    public static int countGaps(String s) {
        // Counts over the whole string, since the two-argument form takes one-based inclusive
        // bounds from 1 to length.
        return countGaps(s,1,s.length());
    }

    /**
     * Counts the gap symbols from position start to position end, both one-based and inclusive.
     */
    public static int countGaps(String s, int start,int end){
        int counter = 0;
        // Bounds are turned into zero-based indexes; a start of 0 gives -1, which indexOf treats
        // as 0.
        int f = start-1;
        int l = end-1;
        int index = s.indexOf("",f);
        // Each match at or before index l is counted and the search resumes one past it; a -1
        // result ends the loop.
        while (index<=l){
            if (BlastOutput.flowFlag) return index;
            if (index<0) break;
            counter++;
            index = s.indexOf("",index+1);
        }
        return counter;
    }

    public static String plusMinusString(int frame){
        // Zero and positive frames share the first string, and negative frames take the second.
        if (frame>=0) return reportStrings[3];
        else return reportStrings[4];
    }

    public static StringBuffer createStatistics(BlastOutput blastResult){
        StringBuffer buffer = new StringBuffer();
        // Reads statistics from the last iteration only and parameters from the result; the
        // lambda, kappa and entropy line is written twice, each time after its own heading text.
        BlastStatistics blastStatistics = blastResult.getLastIteration().getStat();
        BlastParameters parm = blastResult.getParam();
        buffer.append(reportStrings[22]);
        buffer.append(reportStrings[25]);
        buffer.append(reportStrings[30]+blastStatistics.getDbLen()+"\n");
        buffer.append(reportStrings[31]+blastStatistics.getDbNum()+"\n");
        buffer.append(reportStrings[23]);
        buffer.append(reportStrings[27]+blastStatistics.getLambda()+reportStrings[27]+blastStatistics.getKappa()+reportStrings[27]+blastStatistics.getEntropy()+"\n");
        buffer.append(reportStrings[21]);
        buffer.append(reportStrings[23]);
        buffer.append(reportStrings[27]+blastStatistics.getLambda()+reportStrings[27]+blastStatistics.getKappa()+reportStrings[27]+blastStatistics.getEntropy()+"\n");
        buffer.append(reportStrings[28]+blastResult.getProgram()+reportStrings[24]+parm.getScMatch()+" "+parm.getScMismatch()+"\n");
        buffer.append(reportStrings[29]+parm.getGapOpen()+reportStrings[26]+parm.getGapExtend()+"\n");

        // Flips the shared flowFlag as a side effect when Resolver.flowCounter is nonzero, so any
        // report formatted after this call takes the other branches.
        if (Resolver.flowCounter != 0) BlastOutput.flowFlag = !BlastOutput.flowFlag;
        return buffer;
    }

    /**
     * Tool tip text
     *
     * @param hit BlastHit used for defline
     * @param hsp BlastHsp used for alignment scores and identity
     * @param blastResult BlastOutput used for the blast program
     * @return String with tool tip text
     */
    public static String getToolTip(BlastHit hit, BlastHsp hsp, BlastOutput blastResult) {
        StringBuffer buffer = new StringBuffer();

        // Same id trimming and wrapping as createAlignmentHeader, but the tooltip uses the
        // platform line separator instead of newline.
        String s =hit.getId().substring(hit.getId().indexOf(124,3)+1);
        buffer.append(""+ StringTools.wrapAtChar(s + " " + hit.getDef(), "", true));
        buffer.append(Platform.getLineSeparator());
        buffer.append(reportStrings[13] + D2_1.format(hsp.getBitScore()) + reportStrings[6] + D2.format(hsp.getScore()) + reportStrings[17]
                + BlastTextFormatter.DE.format(hsp.getEvalue()));
        buffer.append(Platform.getLineSeparator());

        buffer.append(reportStrings[19]+hsp.getIdentity()+""+hsp.getAlignLen()
                + reportStrings[18] + D2.format(100.0 * hsp.getIdentity() / hsp.getAlignLen()) + reportStrings[12]);

        String program = blastResult.getProgram();

        // Program checks are separate ifs, not else-ifs: each branch returns at once while
        // flowFlag is false, but with the flag set control falls through to the later checks.
        if (reportStrings[20].equals(program)) {
            buffer.append(reportStrings[9]+hsp.getGaps()+""+hsp.getAlignLen()
                + reportStrings[18] + D2.format(100.0 * hsp.getGaps() / hsp.getAlignLen()) + reportStrings[14]);

            buffer.append(Platform.getLineSeparator());
            buffer.append(reportStrings[11] + plusMinusString(hsp.getQueryFrame()) + "" + plusMinusString(hsp.getHitFrame())
                    + reportStrings[0]);
            if (!BlastOutput.flowFlag) {return buffer.append(Platform.getLineSeparator()).toString();}
        }
        if (reportStrings[5].equals(program)) {
            buffer.append(reportStrings[10]+hsp.getPositive()+""+hsp.getAlignLen()
                    + reportStrings[18] + D2.format(100.0 * hsp.getPositive() / hsp.getAlignLen()) + reportStrings[12]);
            buffer.append(reportStrings[9]+hsp.getGaps()+""+hsp.getAlignLen()
                    + reportStrings[18] + D2.format(100.0 * hsp.getGaps() / hsp.getAlignLen()) + reportStrings[14]);
            buffer.append(Platform.getLineSeparator());
            buffer.append(Platform.getLineSeparator());
            if (!BlastOutput.flowFlag) {return buffer.append(Platform.getLineSeparator()).toString();}
        }
        if (reportStrings[8].equals(program)) {
            buffer.append(reportStrings[10]+hsp.getPositive()+""+hsp.getAlignLen()
                    + reportStrings[18] + D2.format(100.0 * hsp.getPositive() / hsp.getAlignLen()) + reportStrings[12]);
            buffer.append(reportStrings[9]+hsp.getGaps()+""+hsp.getAlignLen()
                    + reportStrings[18] + D2.format(100.0 * hsp.getGaps() / hsp.getAlignLen()) + reportStrings[14]);
            buffer.append(Platform.getLineSeparator());
            buffer.append(reportStrings[16]+(hsp.getHitFrame() > 0 ? "" : "")+hsp.getHitFrame()+ reportStrings[0]);
            if (!BlastOutput.flowFlag) {return buffer.append(Platform.getLineSeparator()).toString();}
        }
        if (reportStrings[7].equals(program)) {
            buffer.append(reportStrings[10]+hsp.getPositive()+""+hsp.getAlignLen()
                    + reportStrings[18] + D2.format(100.0 * hsp.getPositive() / hsp.getAlignLen()) + reportStrings[12]);
            buffer.append(reportStrings[9]+hsp.getGaps()+""+hsp.getAlignLen()
                    + reportStrings[18] + D2.format(100.0 * hsp.getGaps() / hsp.getAlignLen()) + reportStrings[14]);
            buffer.append(Platform.getLineSeparator());
            buffer.append(reportStrings[16]+(hsp.getQueryFrame() > 0 ? "" : "")+hsp.getQueryFrame() + reportStrings[0]);
            if (!BlastOutput.flowFlag) {return buffer.append(Platform.getLineSeparator()).toString();}
        }
        if (reportStrings[15].equals(program)) {
            buffer.append(reportStrings[10]+hsp.getPositive()+""+hsp.getAlignLen()
                    + reportStrings[18] + D2.format(100.0 * hsp.getPositive() / hsp.getAlignLen()) + reportStrings[12]);
            buffer.append(reportStrings[9]+hsp.getGaps()+""+hsp.getAlignLen()
                    + reportStrings[18] + D2.format(100.0 * hsp.getGaps() / hsp.getAlignLen()) + reportStrings[14]);
            buffer.append(Platform.getLineSeparator());
            buffer.append(reportStrings[16]+(hsp.getQueryFrame() > 0 ? "" : "")+hsp.getQueryFrame() + "" + (hsp.getHitFrame() > 0 ? "" : "")+hsp.getHitFrame()+ reportStrings[0]);
        }
        // Reached by the last program branch, by an unmatched program, or after fall-through when
        // flowFlag is set; a line separator is always appended last.
        return buffer.append(Platform.getLineSeparator()).toString();
    }

}

/*
 * Writes an alignment as Clustal text: a header, then blocks of up to 60 columns, one line per
 * sequence with a padded name, each block followed by a conservation line. A first pass over the
 * sequences builds unique names, the longest name length and a residue buffer per row, and notes
 * whether any sequence is protein. It reports progress and checks for a stop request on each row.
 * The conservation string for all columns is computed once, up front. The write loop then cuts the
 * same 60-column slices from each buffer and from that string, so sequence and conservation
 * columns stay aligned.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.io.IOException;
import java.io.Writer;

//----------------------------------------------------------------------------------------
/**
 * Writes the alignment in Clustal format.
 */
public final class ClustalWriter {


    private ClustalWriter() {
    }

    // routine to write the clustal file
    public static void writeAlignment(Writer writer, Alignment alignment, Activity activity) throws IOException, PersistenceException, InterruptedException {


        // write header information
        writer.write("CLUSTAL multiple sequence alignment\n\n\n");

        int sequenceCount = alignment.getSequenceCount();
        StringBuffer[] bufferArray = new StringBuffer[sequenceCount];
        String[] nameArray = new String[sequenceCount];
        boolean nucleotide = true;
        int longest = 0;
        int nameCount;


        // determine longest display name, to know the padding
        for (int i = 0; i < alignment.getSequenceCount(); i++) {
            // The fraction is taken before row i is handled: row 3 of 10 reports 0.3.
            activity.setProgress(new Integer(i).doubleValue() / new Integer(alignment.getSequenceCount()).doubleValue());
            // A stop request surfaces here as an exception that aborts the write before any
            // sequence letters are output.
            activity.checkStop();

            nameCount = 0;
            // this is to give the alignment sequences a unique name identifier with an underscore and a numeric value attached to the sequence name. 
            nameArray[i] = StringTools.trim(alignment.getSequence(i).getName());
            // Compares against earlier names after their own renaming. For three rows named A, the
            // second becomes A_1. For the third, "A" matches first, giving A_1, which then matches
            // row 1's A_1; the count becomes 2, the text after the last underscore is cut off and
            // the name becomes A_2.
            for (int j = 0; j < i; j++) {
                if (nameArray[j] != null && nameArray[j].compareTo(nameArray[i]) == 0) {
                    nameCount++;
                    if (nameCount != 1) {
                        nameArray[i] = nameArray[i].substring(0, nameArray[i].lastIndexOf('_'));
                        nameArray[i] = nameArray[i] + "_" + nameCount;
                    }
                    else {
                        nameArray[i] = nameArray[i] + "_" + nameCount;
                    }
                }
            }

            // Measured after renaming, so suffixes such as "_2" count toward the padding width.
            if (nameArray[i].length() > longest) {
                longest = nameArray[i].length();
            }
            try {
                if (bufferArray[i] == null) {
                    bufferArray[i] = new StringBuffer(alignment.getSequenceString(i));
                }
            }
            catch (IOException ioe) {
                throw ioe;
            }
            // One protein row is enough to treat the whole alignment as protein when the
            // conservation line is cleaned.
            if (alignment.getSequence(i).getAlphabetType().equalsIgnoreCase(AlphabetTools.PROTEINTYPE)) {
                nucleotide = false;
            }
        }
        String outLine = null;

        // Now write the letters themselves  
        boolean last = false;

        // Must run before the write loop, because that loop deletes letters from these same
        // buffers.
        outLine = conservationLine(bufferArray);
        // For nucleotide alignments only '*' and spaces remain on the conservation line.
        if (nucleotide == true) {
            outLine = outLine.replace('.',' '); // should not be done for protein alignments
            outLine = outLine.replace(':',' '); // should not be done for protein alignments            
        }


        int j;
        while (last == false) {
            for (j = 0; j < sequenceCount; j++ ) {
                // A row with more than 60 letters left gets 60 uppercased letters, which are then
                // removed from its buffer. Otherwise the rest is written and this becomes the last
                // block. A 130-letter row is written as 60, 60 and 10; a row of exactly 60 is
                // written in one final block.
                if (bufferArray[j].length() > 60) {
                    writer.write(nameArray[j] +  // Writes padded sequence name
                        padSequenceName(nameArray[j], longest) +
                    bufferArray[j].substring(0,60).toUpperCase());
                    bufferArray[j].delete(0, 60);
                }
                else {
                    last = true;
                    writer.write(nameArray[j] +
                            padSequenceName(nameArray[j], longest) + // applies the padding to the sequence name
                            bufferArray[j].toString().toUpperCase());
                }
                writer.write("\n");
            }
            // The conservation slice uses an empty-name pad, so its columns start where the
            // sequence letters do. A blank line then separates the blocks.
            if (outLine.length() > 60) {
            writer.write(padSequenceName("", longest) +
            outLine.substring(0,60));
            outLine = outLine.substring(60);
            writer.write("\n\n");
            }
            else {
                writer.write(padSequenceName("", longest) +
outLine);
                // Leaving here ends the loop after the final conservation slice. The conservation
                // string has the length of the first row.
                break;
            }
        }
        // Only this final separator uses the platform line ending; all earlier breaks are "\n".
        writer.write(Platform.getLineSeparator());
        writer.flush();
    }


    /**
     * Returns spaces only; the caller prepends the name. The name is padded to the longest name,
     * then to at least 10 characters, then six more spaces are added. With name "seq1" and longest
     * 7: 3 spaces give 7 characters, 3 more reach 10 and 6 are added, so the letters start in
     * column 17.
     */
    private static String padSequenceName(String seqName, int maxlength) {
        StringBuffer modString;
        int i;
        modString = new StringBuffer();
        for (i = 0; i < (maxlength-seqName.length()); i++) {
            modString.append(" ");
        }
        i = modString.length() + seqName.length();
        if (i < 10) {
            for (int j = 0; j < (10 - i); j++) {  // pad names shorter than 10 characters
                modString.append(" ");
            }
        }
        modString.append("      ");
        return modString.toString();
    }


    // Makes the alignment conservation line
    private static String conservationLine(StringBuffer[] alignment) {
        // Clustal-style conservation groups
        String[] type1conservationGroups = {"STA","NEQK","NHQK","NDEQ","QHRK","MILV","MILF","HY","FYW"};
        String[] type2conservationGroups = {"CSA","ATV","SAG","STNK","STPA","SGND","SNDEQK","NDEQHK",
                        "NEQHRK","FVLIM","HFY"};
        // The column count comes from the first row; every other row is indexed by the same column
        // numbers.
        int alignmentLength = alignment[0].length();
        StringBuffer alignmentStringArray = new StringBuffer();
        boolean gap = false;
        boolean type3Conservation = false;
        boolean type1ConservationGroups[][] = null;
        boolean type2ConservationGroups[][] = null;
        //run along sequence column by column
        for (int i = 0; i < alignmentLength; i++) {
            // Fresh flags per column, indexed [group][row]. A flag is set when that row's letter
            // belongs to that group.
            type1ConservationGroups = new boolean[type1conservationGroups.length][alignment.length];
            type2ConservationGroups = new boolean[type2conservationGroups.length][alignment.length];
            // Assumed identical until a row differs from the row above it, compared without case.
            type3Conservation = true;
            // check letter in all alignment rows for each column
            for (int j = 0; j < alignment.length; j++) {
                // A '-' or '*' in any row makes the column a gap. The row scan stops at once, and
                // the partly filled group flags are never read.
                if ((alignment[j].charAt(i) == '-' || alignment[j].charAt(i) == '*')) {
                    type3Conservation = false;
                    gap = true;
                    break;
                }
                else if (type3Conservation == true && j != 0 &&
					!(String.valueOf(alignment[j].charAt(i)).equalsIgnoreCase(String.valueOf(alignment[j-1].charAt(i))))) {
					type3Conservation = false;
				}
                for (int k = 0; k < type1conservationGroups.length; k++) {
                    // ensure that the alignment characters check against these can be both capital and lowercase
                    if (type1conservationGroups[k].matches(".*" + alignment[j].charAt(i) + ".*")
                        || type1conservationGroups[k].toLowerCase().matches(".*" + alignment[j].charAt(i) + ".*")) {
                        type1ConservationGroups[k][j] = true;
                    }
                }
                for (int k = 0; k < type2conservationGroups.length; k++) {
                    // ensure that the alignment characters check against these can be both capital and lowercase
                    if (type2conservationGroups[k].matches(".*" + alignment[j].charAt(i) + ".*")
                        || type2conservationGroups[k].toLowerCase().matches(".*" + alignment[j].charAt(i) + ".*")) {
                        type2ConservationGroups[k][j] = true;
                    }
                }
            }
            if (gap == true) {
                alignmentStringArray = alignmentStringArray.append(" ");
                // Cleared here so the next column starts without a gap.
                gap = false;
            }
            else if (type3Conservation == true) {
                alignmentStringArray = alignmentStringArray.append("*");
            } else {
                boolean type1 = false;
                boolean type2 = false;
                // Group j of the first set is tested before group j of the second set. The first
                // group whose flags are set for every row decides, so for the column C,A "CSA"
                // gives '.', while for S,A "STA" gives ':'.
                for ( int j = 0; j < type2ConservationGroups.length; j++ ) {
                    boolean allTrue = true;
                    boolean type = false;
                    if ( j < type1ConservationGroups.length ) {
                        // type ends true only if every row is flagged. Once one row fails, allTrue
                        // freezes type at false, so rows S,T,A against "STA" give true but S,T,C
                        // give false.
                        for ( int k = 0; k < type1ConservationGroups[0].length; k++ ) {
                            if (allTrue == true) {
                                if (type1ConservationGroups[j][k]) {
                                    type = true;
                                } else {
                                    type = false;
                                    allTrue = false;
                                }
                            }
                        }
                        if (type == true) {
                            type1 = true;
                            break;
                        }
                    }
                    type = false;
                    allTrue = true;
                    for ( int k = 0; k < type2ConservationGroups[0].length; k++ ) {
                        if ( allTrue == true) {
                            if (type2ConservationGroups[j][k]) {
                                type = true;
                            } else {
                                type = false;
                                allTrue = false;
                            }
                        }
                    }
                    if (type == true) {
                        type2 = true;
                        break;
                    }
                }
                // Symbols follow the order tested: ':' for a full first-set group, else '.' for a
                // full second-set group, else a space.
                if ( type1 == true ) {
                    alignmentStringArray = alignmentStringArray.append(":");
                } else if (type2 == true) {
                    alignmentStringArray = alignmentStringArray.append(".");
                } else {
                    alignmentStringArray = alignmentStringArray.append(" ");
                }
            }
        }
        return alignmentStringArray.toString();
    }
}

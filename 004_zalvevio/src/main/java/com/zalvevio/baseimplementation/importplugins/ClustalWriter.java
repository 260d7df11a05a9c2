/*
 * Writes an alignment as CLUSTAL-style text: a fixed header line, then blocks of up to 60
 * upper-cased residues per sequence, each block followed by a consensus line. writeAlignment first
 * walks every sequence once to report progress, make names unique, find the longest name, buffer
 * the residues and note whether any sequence is protein. It then asks buildConsensus for one
 * symbol per column and writes the blocks, using padName so that residues and consensus start in
 * the same column. The buffers are consumed as blocks are written, so the consensus must be built
 * before the block loop starts.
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

// ---------------------------------------------------------------------------
public final class ClustalWriter
{
    // ------------------------------------------------------------------
    private ClustalWriter() {}
// ---------------------------------------------------------------------------

    public static void
    writeAlignment(Writer out, Alignment alignment, Activity activity)
    throws IOException, PersistenceException, InterruptedException
    {
        // The header is followed by two blank lines before the first block.
        out.write("CLUSTAL multiple sequence alignment\n\n\n");
        int seqCount = alignment.getSequenceCount();
        StringBuffer[] bufferArr = new StringBuffer[seqCount];
        // Find longest seq name and protect sequence names
        int longestName = 0;
        String[] sequenceNames = new String[seqCount];

        boolean dnaOnly = true;
        // This single pass does everything that needs the whole alignment before writing: progress
        // and stop checks, unique names, the longest name and the residue buffers.
        for(int a = 0; a < alignment.getSequenceCount(); a++)
        {
            activity.setProgress(a, alignment.getSequenceCount());
            activity.checkStop();

            int duplicateCount = 0;

            // Make the sequence name unique among the names before it
            sequenceNames[a] = StringTools.trim(alignment.getSequence(a).getName());
            // Each earlier equal name bumps the suffix, and the name being compared grows with it.
            // For names x, x, x: the second becomes x_1. The third first matches x and becomes
            // x_1, then matches x_1, drops its last two characters and becomes x_2.
            for(int n = 0; n < a; n++)
            {
                if(sequenceNames[n] == null) continue;
                if(sequenceNames[n].compareTo(sequenceNames[a]) == 0)
                {
                    duplicateCount++;
                    if(duplicateCount == 1)
                    {
                        sequenceNames[a] = sequenceNames[a] + "_" + duplicateCount;
                        continue;
                    }
                    sequenceNames[a] =
                            sequenceNames[a].substring(0, sequenceNames[a].length() - 2);

                    sequenceNames[a] = sequenceNames[a] + "_" + duplicateCount;
                }
            }

            // The longest unique name, including any suffix, sets the column where every block's
            // residues begin.
            if(sequenceNames[a].length() > longestName)
            {
                longestName = sequenceNames[a].length();
            }

            // Buffer alignment seqs
            if(bufferArr[a] == null)
                bufferArr[a] = new StringBuffer(alignment.getSequenceString(a));

            // One sequence whose alphabet type equals the protein type, ignoring case, is enough
            // to keep the strong and weak group marks in the consensus.
            if (alignment.getSequence(a).getAlphabetType()
                    .equalsIgnoreCase(AlphabetTools.PROTEINTYPE))
                    dnaOnly=false;
        }
        // Generate a consensus sequence

        String consensus = buildConsensus(bufferArr);
        // Without a protein sequence only '*' for identical columns and spaces remain, because
        // residue group similarity is only reported for proteins.
        if (dnaOnly)
        {
            consensus=(consensus.replace('.',' ')).replace(':',' ');
        }

        boolean lastWrite = false;
        // Each pass writes one block, one line per sequence. The pass that finds some buffer with
        // 60 or fewer letters left is the last one. For a 130-column alignment the blocks hold 60,
        // 60 and 10 letters.
        while(!lastWrite)
        {
            for(int r = 0; r < seqCount; r++)
            {
                // If buffer is longer than 60 nucs we can make up to 60 letters
                if(bufferArr[r].length() > 60)
                {
                    // Deleting the written 60 letters lets the next pass continue where this one
                    // stopped.
                    out.write(sequenceNames[r] + padName(sequenceNames[r], longestName) + bufferArr[r].substring(0, 60).toUpperCase());
                    bufferArr[r].delete(0, 60);
                }
                else
                // Since buffer is not longer than 60, this is the last block
                {
                    out.write(sequenceNames[r] + padName(sequenceNames[r], longestName) + bufferArr[r].toString().toUpperCase());
                    // The rest of this block is still written for all remaining sequences before
                    // the loop ends.
                    lastWrite = true;
                }
                out.write("\n");
            }
            // If there are no more than 60 characters remaining in the consensus, we write the rest

            if(consensus.length() <= 60)
            {
                // The consensus has one symbol per column of the first sequence, so its last piece
                // lines up with the last block. The loop ends here.
                out.write(padName("", longestName) + consensus);
                break;
            }
            else
            {
                // Two newlines leave a blank line between blocks.
                out.write(padName("", longestName) + consensus.substring(0, 60));
                consensus = consensus.substring(60);
                out.write("\n\n");
            }
        }
        out.write(Platform.getLineSeparator());
        out.flush();
    }
// ---------------------------------------------------------------------------

    private static String padName(String sequenceName, int longestName)
    {
        // Plug up names to max length of other names
        StringBuffer plugBuffer = new StringBuffer();
        // The name is first padded to the longest name. With name abc and longest 5, this adds 2
        // spaces. Since 5 is below 10, 5 more are added, and then 6, giving 13 spaces. Called with
        // an empty name it yields the indent for the consensus line.
        for(int a = 0; a < longestName - sequenceName.length(); a++)
            plugBuffer.append(" ");
        // Pad up to a minimum width of 10

        int paddedLength = plugBuffer.length() + sequenceName.length();

        if(paddedLength < 10)
        {
            for(int a = 0; a < 10 - paddedLength; a++)
                plugBuffer.append(" ");
        }
        // A gap of six spaces always separates the name field from the residues.
        for(int a = 0; a < 6; a++)
            plugBuffer.append(" ");
        return plugBuffer.toString();
    }
// ---------------------------------------------------------------------------

    private static String buildConsensus(StringBuffer[] bufferArr)
    {
        // A column whose letters all fall in one strong group gets ':'. A column whose letters all
        // fall in one weak group gets '.'.
        String[] strongGroups = {
                                    "STA",
                                    "NEQK",
                                    "NHQK",
                                    "NDEQ",
                                    "QHRK",
                                    "MILV",
                                    "MILF",
                                    "HY",
                                    "FYW"
                                };
        String[] weakGroups = {
                                "CSA",
                                "ATV",
                                "SAG",
                                "STNK",
                                "STPA",
                                "SGND",
                                "SNDEQK",
                                "NDEQHK",
                                "NEQHRK",
                                "FVLIM",
                                "HFY"
        };
        String consensus = "";

        boolean hasGap = false;

        // The first sequence's length sets the column count, so every buffer must be at least that
        // long.
        for(int col = 0; col < bufferArr[0].length(); col++)
        {
            boolean conserved = true;
            boolean hasStrongGroup = false;
            boolean hasWeakGroup = false;

            // Rows are groups and columns are sequences. The matrices are new for each alignment
            // column, so no marks carry over between columns.
            boolean[][] strongGroupMat = new boolean[strongGroups.length][bufferArr.length];
            boolean[][] weakGroupMat = new boolean[weakGroups.length][bufferArr.length];

            for(int seq = 0; seq < bufferArr.length; seq++)
            {
                char seqLetter = bufferArr[seq].charAt(col);
                // A gap or '*' in any sequence makes the column blank. The break skips filling the
                // group matrices, which is harmless because they are not read for such a column.
                if(seqLetter == '-' || seqLetter == '*')
                {
                    conserved = false;
                    hasGap = true;
                    break;
                }
                else if(conserved && seq != 0)
                {
                    // Each letter is compared with the one above it, ignoring case. Equal
                    // neighbours throughout the column mean every letter is the same.
                    if( !(String.valueOf(seqLetter).equalsIgnoreCase(
                            String.valueOf(bufferArr[seq - 1].charAt(col))) ))
                        conserved = false;
                }
                // Goes through all the groups and fills their positions in the matrix
                for(int strGrp = 0; strGrp < strongGroups.length; strGrp++)
                {
                    // A sequence is marked for a group when its letter occurs in the group, in
                    // upper or lower case.
                    if(    strongGroups[strGrp].matches(".*" + seqLetter + ".*")
                        || strongGroups[strGrp].toLowerCase().matches(".*" + seqLetter + ".*")
                      )
                    {
                        strongGroupMat[strGrp][seq] = true;
                    }
                }
                for(int weaGrp = 0; weaGrp < weakGroups.length; weaGrp++)
                {
                    if(    weakGroups[weaGrp].matches(".*" + seqLetter + ".*")
                        || weakGroups[weaGrp].toLowerCase().matches(".*" + seqLetter + ".*"))
                        weakGroupMat[weaGrp][seq] = true;
                }
            }
            // If hasGap, we just write a space and carry on
            if(hasGap)
            {
                consensus = consensus.concat(" ");
                hasGap = false;
                continue;
            }
            // if conserved, we just write a * and continue
            if(conserved)
            {
                consensus = consensus.concat("*");
                continue;
            }
            // Go through the groups and look for strong, then weak conservation
            for(int strCol = 0; strCol < weakGroupMat.length; strCol++)
            {
                // There are fewer strong groups than weak groups
                if(strCol < strongGroupMat.length)
                {
                    // Groups are tested by index, strong group i before weak group i, and the
                    // first hit stops the search. A strong group holds only if every sequence is
                    // marked in its row.
                    hasStrongGroup = true;
                    for(int posCol = 0; posCol < strongGroupMat[0].length; posCol++)
                    {
                        if(!(hasStrongGroup && strongGroupMat[strCol][posCol]))
                        {
                            hasStrongGroup = false;
                            break;
                        }
                    }
                    if(hasStrongGroup)
                    {
                        break;
                    }
                }
                // A weak group at index i is tried only after strong group i has failed.
                hasWeakGroup = true;
                for(int posCol = 0; posCol < weakGroupMat[0].length; posCol++)
                {
                    if(!(hasWeakGroup && weakGroupMat[strCol][posCol]))
                    {
                        hasWeakGroup = false;
                        break;
                    }
                }
                if(hasWeakGroup)
                {
                    break;
                }
            }
            // If we found a strong group that is always present, write :
            if(hasStrongGroup)
            {
                // ':' takes precedence over '.', since the search stops as soon as a strong group
                // is found.
                consensus = consensus.concat(":");
            }
            // Look for weak groups that are always present
            else if(hasWeakGroup)
            {
                consensus = consensus.concat(".");
            }
            // If no groups were found, we issue a space
            else
            {
                // A space means no identity and no shared group in that column.
                consensus = consensus.concat(" ");
            }
        }

        return consensus;
    }
}

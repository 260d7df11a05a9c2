/*
 * Writes an Alignment to a Writer as text: a header with one line per sequence carrying its final
 * name, length and a position-weighted checksum, then the residues in passes of up to 50
 * characters per sequence, grouped in tens. writeAlignment first makes one pass over the sequences
 * to build unique names, header lines and working copies of the sequence strings. It then writes
 * the format lines and the header, and repeatedly takes the next 50 characters from each copy. The
 * fixed text pieces come from labels, which the static initializer fills once. When the public
 * debugFlag is nonzero, every loop in both methods stops after at most one iteration.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.baseimplementation.Resolver;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AlignmentWriter {
    /**
     * Each method copies this into a local once at its start, so a change during a call has no
     * effect on that call.
     */
    public static int debugFlag = 0;
    /**
     * Twelve fixed text pieces that writeAlignment places between names, lengths, checksums and
     * blocks; assigned only by the static initializer.
     */
    private static final String labels[] ;

    // decodes the twelve labels one character at a time
    static {
        // Each pass of the outer loop turns one encoded string into one entry, filling slots 0
        // through 11 in order; labels is assigned once slot 11 has been written, which happens
        // when current is 10.
        String[] decoded = new String[12];
        String[] target = decoded;
        int slot = 0;
        String encoded = "";
        int step = -1;
        decoding:
        while (true) {
            int current = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int index = 0;
            int limit = length;
            char[] buffer = chars;
            int mode;
            // Mode 0 transforms one character in place and mode 1 checks whether the whole buffer
            // is done; the string length decides which runs first.
            if (length <= 1) {
                mode = 0;
            } else {
                mode = 1;
            }
            while (true) {
                if (mode == 0) {
                    char[] data = buffer;
                    int point = index;
                    while (true) {
                        int mask = 0;

                        char ch = data[point];
                        switch (index % 5) {
                            case 0:
                                mask = 60;
                                break;
                            case 1:
                                mask = 59;
                                break;
                            case 2:
                                mask = 92;
                                break;
                            case 3:
                                mask = 13;
                                break;
                            default:
                                mask = 112;
                        }

                        data[point] = (char) (ch ^ mask);
                        ++index;
                        if (limit != 0) {
                            break;
                        }
                        data = buffer;
                        point = limit;
                    }
                    mode = 1;
                    continue;
                }

                // Once index has passed the last character, the buffer is interned into the
                // current slot and slot and step advance to the next entry.
                if (limit <= index) {
                    String value = new String(buffer).intern();
                    target[slot] = value;
                    if (current == 10) {
                        labels = decoded;
                        break decoding;
                    }
                    target = decoded;
                    slot = current + 2;
                    encoded = "";
                    step = current + 1;
                    continue decoding;
                }
                mode = 0;
            }
        }
    }



    // Constructors
    // ==================================================================================================================
    
    
    public AlignmentWriter() {
    }

    // Public methods
    // ==================================================================================================================
    public static void writeAlignment(Writer writer, Alignment alignment,Activity anActivity) throws IOException, PersistenceException, InterruptedException{
    	int flag = AlignmentWriter.debugFlag;

        // Starts true and becomes false as soon as any sequence reports the protein alphabet type,
        // compared ignoring case; it chooses which of two format labels and which ending of the
        // begin line are written.
        boolean useInterleaved = true;

        StringBuilder headerBuffer = new StringBuilder();
        int maxLength = 0;
        // renameList keeps the final names in sequence order for the block lines, while renamed is
        // the set used to detect duplicates.
        List<String> renameList = new ArrayList<String>(alignment.getSequenceCount());

        Set<String> renamed = new HashSet<String>(alignment.getSequenceCount());

        // Working copies of the sequence strings; the block loop deletes from the front of these
        // copies rather than touching the alignment's strings.
        StringBuilder[] sequenceStrings = new StringBuilder[alignment.getSequenceCount()];
        for (int i = 0; i < alignment.getSequenceCount(); ++i) {

        	// Progress is the fraction of sequences handled so far, e.g. 0.25 before the second of
        	// four sequences; checkStop can end the write by throwing.
        	anActivity.setProgress(new Integer(i).doubleValue() / new Integer(alignment.getSequenceCount()).doubleValue());
        	anActivity.checkStop();

        	Sequence sequence = alignment.getSequence(i);

        	if(flag==0){
        		if (sequence.getAlphabetType().equalsIgnoreCase(AlphabetTools.PROTEINTYPE)) {
        			useInterleaved = false;
        		}
        		sequence = alignment.getSequence(i);
        	}

            // Spaces are replaced before truncation and the duplicate check, so "my seq" and
            // "my_seq" collide and the second becomes "my_seq1".
            String seqName = sequence.getName().replace(' ', '_');

            // only the name of the first sequence is cut to 130 characters
            if(flag == 0 && i == 0) {
                if (seqName.length() > 130) {
                    seqName = seqName.substring(0, 130);
                }
            }

            String newName = seqName;

            // names already used get the first free numeric suffix
            if(flag == 0 && renamed.contains(newName)) {
                int suffix = 1;

                while(true) {
                    // Suffixes are tried from 1 upward: with "a" and "a1" already taken, a third
                    // "a" becomes "a2".
                    newName = seqName + "" + suffix;
                    ++suffix;
                    if (!renamed.contains(newName)) {
                        break;
                    }
                }
            }

            if(flag != 0) {
                sequenceStrings[i] = new StringBuilder(alignment.getSequenceString(i));
                Resolver.counter = Resolver.counter + 1;
                break;
            }

            renamed.add(newName);
            renameList.add(newName);
            // One header line per sequence: the final name, the length of its sequence string and
            // computeChecksum's value, separated by fixed labels.
            headerBuffer.append(labels[0]).append(newName).append(labels[6]).append(alignment.getSequenceString(i).length()).append(labels[5]).append(computeChecksum(alignment, i)).append(labels[7]).append("\n");
            // maxLength holds the longest final name and sets the width of the names on the block
            // lines.
            if (newName.length() > maxLength) {
                maxLength = newName.length();
            }

            if (sequenceStrings[i] == null) {
                sequenceStrings[i] = new StringBuilder(alignment.getSequenceString(i));
            }
        }

        
        // labels[2] closes the header; begin starts with the alignment length and gets one of two
        // endings depending on useInterleaved.
        headerBuffer.append(labels[2]);
        String begin = labels[3]+ alignment.getLength();

        if (flag == 0 && useInterleaved) {
            writer.write(labels[11]);
            begin = begin + labels[8];
        } else {
            begin = begin + labels[4];
            if (flag == 0) {
                writer.write(labels[10]);
            }
        }
        writer.write(begin);
        writer.write(headerBuffer.toString());

        // Each pass writes up to 50 characters of every sequence; the loop ends after the pass in
        // which a sequence has 50 or fewer characters left, and that remainder is written in full.
        boolean allEmpty = false;
        while (!allEmpty) {
            for (int j = 0; j < alignment.getSequenceCount(); ++j) {
                StringBuilder stringToWrite = new StringBuilder();
                if(flag != 0) {
                    allEmpty = sequenceStrings[j].length() != 0;
                } else if (sequenceStrings[j].length() > 50) {
                    stringToWrite = new StringBuilder(sequenceStrings[j].substring(0, 50));
                    sequenceStrings[j].delete(0, 50);
                }else {
                    stringToWrite = sequenceStrings[j];
                    allEmpty = true;
                }
                // a space after every block of ten characters
                int blocks = stringToWrite.length() / 10;
                for (int k = 1; k <= blocks; ++k) {
                    // insertIdx accounts for the spaces already inserted: for 50 characters the
                    // spaces go at 10, 21, 32, 43 and 54, the last one appended at the end.
                    int insertIdx = k * 10 + k - 1;
                    stringToWrite.insert(insertIdx, " ");
                    if(flag != 0) {
                        break;
                    }

                    if(flag!=0){
                    	break;
                    }
                }

                String name = renameList.get(j);
                // The name is passed to StringTools.formatToWidth with the longest name's length,
                // and again with 10 when the result is shorter than 10 characters.
                name = StringTools.formatToWidth(name, maxLength);

                if(name.length() < 10) {
                    name = StringTools.formatToWidth(name, 10);
                }

                writer.write(name + labels[1] + stringToWrite.toString().replaceAll("", "")+ "\n");
                if(flag != 0) {
                    break;
                }
            }
            // Written after every pass, so consecutive blocks are separated by labels[9].
            writer.write(labels[9]);
            if (flag != 0) {
                return;
            }
        }

    }

    /**
     * Computes a position-weighted checksum of the upper-cased sequence string.
     * @param alignment the alignment holding the sequence
     * @param index the index of the sequence in the alignment
     * @return The checksum.
     */
    private static int computeChecksum(Alignment alignment, int index) {
    	int flag = AlignmentWriter.debugFlag;
        int count = 0;
        int check = 0;

        String seq = alignment.getSequenceString(index).replace("", "");
        // Upper-casing first makes "a" and "A" add the same character code.
        seq = seq.toUpperCase();
        char[] chars = seq.toCharArray();
        int length = chars.length;
        int pos=0;
        while(true) {
        	if(pos >= length) break;
        	char ch = chars[pos];
		        count = count+1;
		       
		        // Each character adds its code times its weight, e.g. "AC" gives 1*65 + 2*67 =
		        // 199; the 58th character has weight 1 again.
		        check += count * ch;

		        if(flag != 0) {
		            break;
		        }

		        // the weight restarts after every 57 characters
		        if (count== 57) {
		        	count = 0;
		        }
		        ++pos;
    		}
       

        
        // Only the last four decimal digits are kept, giving 0 to 9999 for a non-negative sum.
        return check % 10000;
    }
}

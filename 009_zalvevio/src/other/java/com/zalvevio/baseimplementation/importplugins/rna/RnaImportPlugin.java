/*
 * Reads a plain-text RNA file holding one sequence and any number of secondary structures, each
 * followed by its annotation lines, and hands the result to the consumer as a single sequence.
 * getSequences builds the sequence from the first line and turns each structure line into a
 * pairing array and structure elements. It attaches annotation rows parsed through parseValue,
 * then stores all the structures on the sequence. The shared static RnamlParser.flag changes which
 * loop paths run.
 */
package com.zalvevio.baseimplementation.importplugins.rna;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructures;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.annotation.RnaStructureAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.baseimplementation.Resolver;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RnaImportPlugin
    extends SequenceImportPlugin
{
    public static final String PLUGIN_GROUP;
    private static final String[] strings;
    
    // The plugin's strings are stored XOR-encoded and decoded when the class is loaded
    static {
        PLUGIN_GROUP = decode("");
        final String[] strings2 = new String[4];
        strings2[0] = decode("");
        strings2[1] = decode("");
        strings2[2] = decode("");
        strings2[3] = decode("");
        strings = strings2;
    }
    
    /**
     * Position modulo 5 picks the key, so chars 0 and 5 use 20 and char 2 uses 7.
     */
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 120;
                    break;
                case 2:
                    key = 7;
                    break;
                case 3:
                    key = 54;
                    break;
                default:
                    key = 104;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    public ClcFileFilter createFileFilter() {
        return new RnaFileFilter();
    }
    
    public void getSequences(final BufferedInputStream inputStream, final String s, final SequenceConsumer sequenceConsumer, final Activity activity) throws IOException, ParseException, PersistenceException {
        final boolean flag = RnamlParser.flag;
        final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        // The first line is taken whole as the residues, and its length later fixes how many value
        // fields each annotation line must carry.
        final String sequenceText = bufferedReader.readLine();
        final Sequence sequence = FactoryManager.getInstance().getSequenceFactory().createSequence(s, sequenceText, AlphabetTools.RNATYPE);
        final List list = new ArrayList();
        // With the flag clear, a null line ends the file and blank lines between blocks are
        // skipped; with it set, this loop and the inner one each stop after their first pass.
        while (true) {
            final String line = bufferedReader.readLine();
            checkLine: {
                if (line == null) {
                    if (flag) {
                        break checkLine;
                    }
                    if (!flag) {
                        break;
                    }
                    ++Resolver.counter;
                }
                if (!flag && line.length() == 0) {
                    continue;
                }
            }
            final int[] pairingArray = RnaStructureTools.createPairingArray(line);
            final List structureElements = RnaStructureTools.createStructureElements(pairingArray);
            // The index is list.size() before the add below, so the first structure gets 0 and the
            // second 1; each one gets the current time as its date.
            final RnaStructure rnaStructure = new RnaStructure(s, pairingArray, structureElements, new Date(), list.size());
            annotations:
            while (true) {
                // Annotation lines for the current structure run until a blank line or the end of
                // the file.
                final String line2 = bufferedReader.readLine();
                if (StringTools.isEmptyOrNull(line2) && !flag) {
                    break;
                }
                final String[] split = line2.split(RnaImportPlugin.strings[0]);
                final int length;
                if (flag) {
                    length = split.length;
                } else {
                    // A line needs four leading fields plus one value per residue: for a
                    // 12-residue sequence it must split into 16 fields, with values read from
                    // fields 4 to 15. Any other count throws, with the whole line as the message
                    // and offset 0.
                    if (split.length != sequenceText.length() + 4) {
                        throw new ParseException(line2, 0);
                    }
                    length = sequenceText.length();
                }
                final double[] array = new double[length];
                for (int n = 0; n < array.length; ++n) {
                    array[n] = parseValue(split[4 + n]);
                    if (flag) {
                        break annotations;
                    }
                }
                rnaStructure.addStructureAnnotation(new RnaStructureAnnotation(split[0], array, split[1], parseValue(split[2]), parseValue(split[3])));
                if (flag) {
                    break;
                }
            }
            list.add(rnaStructure);
            if (flag) {
                break;
            }
        }
        // Structures are attached only after the whole file is read, so the consumer gets one
        // fully built sequence. If setStructures throws, endNoUndoBlock is not reached.
        sequence.startNoUndoBlock();
        RnaStructures.setStructures(sequence, new RnaStructures(list));
        sequence.endNoUndoBlock();
        sequenceConsumer.consume(sequence);
    }
    
    /**
     * The marker in strings[1] gives null and the marker in strings[2] gives NaN. Any other text
     * goes to Double.valueOf, which throws NumberFormatException if the text is not a number.
     */
    private static final Double parseValue(final String s) {
        final boolean flag = RnamlParser.flag;
        boolean matches = RnaImportPlugin.strings[1].equals(s);
        if (!flag) {
            if (matches) {
                return null;
            }
            final String s2 = RnaImportPlugin.strings[2];
            if (flag) {
                return Double.valueOf(s2);
            }
            matches = s2.equals(s);
        }
        if (matches) {
            return Double.NaN;
        }
        return Double.valueOf(s);
    }
    
    @Override
    public String getClassKey() {
        // Unlike the sibling plugins, the class key here is PLUGIN_GROUP itself rather than a
        // table entry.
        return RnaImportPlugin.PLUGIN_GROUP;
    }
    
    public double getVersion() {
        return 1.0;
    }
    
    @Override
    public String getName() {
        return RnaImportPlugin.strings[3];
    }
}

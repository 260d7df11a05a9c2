/*
 * Reads a line-based RNA structure format into one RNA sequence named after the source file. The
 * first line is the sequence itself. Each later non-empty line starts a block: that line becomes a
 * pairing array and structure, and each further line up to a blank line or end of input becomes an
 * annotation on it. All structures are attached in a no-undo block before the single sequence goes
 * to the consumer.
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

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RnaImportPlugin extends SequenceImportPlugin {

    public static final String PLUGIN_GROUP = "rna";

    public ClcFileFilter createFileFilter() {
        return new RnaFileFilter();
    }

    @Override
    public void getSequences(BufferedInputStream fileStream, String sourceFileName, SequenceConsumer sc, Activity activity) throws
            IOException, ParseException, PersistenceException {
        String line;
        BufferedReader br = new BufferedReader(new InputStreamReader(fileStream));
        // The whole first line is taken verbatim as the residue string, and its length fixes how
        // many tokens each annotation line needs.
        String sequenceUnchanged = br.readLine();
        Sequence sequence = FactoryManager.getInstance().getSequenceFactory().createSequence(sourceFileName, sequenceUnchanged,
                AlphabetTools.RNATYPE);

        List<RnaStructure> structures = new ArrayList<RnaStructure>();
        // Blank lines between blocks are skipped here; inside a block, a blank line ends it.
        while ((line = br.readLine()) != null) {
            if (line.length() == 0) {
                continue;
            }
            int[] pairing = RnaStructureTools.createPairingArray(line);
            List structureElements = RnaStructureTools.createStructureElements(pairing);
            // Each structure is named after the file and numbered by its place in the list, so the
            // first block gets 0 and the second gets 1.
            RnaStructure s = new RnaStructure(sourceFileName, pairing, structureElements, new Date(),
                    structures.size());
            // This loop reads from the same reader as the outer one, so it consumes the blank line
            // that ends a block, and the outer loop goes on with the next line.
            while ((line = br.readLine()) != null) {
                if (StringTools.isEmptyOrNull(line)) {
                    break;
                }
                // Lines are split without trimming, so leading whitespace adds an empty first
                // token. For a 3-letter sequence a line needs 7 tokens, such as "a b 1.0 2.0 0.1
                // 0.2 0.3". Tokens 0 and 1 pass as strings, 2 and 3 as nullable numbers, and the
                // rest give one energy per residue.
                String[] words = line.split("\\s+");
                if (words.length != sequenceUnchanged.length() + 4) {
                    throw new ParseException(line, 0);
                }
                double[] energies = new double[sequenceUnchanged.length()];
                for (int m = 0; m < energies.length; ++m) {
                    energies[m] = parseNullableDouble(words[4 + m]);
                }
                RnaStructureAnnotation annotation = new RnaStructureAnnotation(words[0], energies, words[1],
                        parseNullableDouble(words[2]), parseNullableDouble(words[3]));
                s.addStructureAnnotation(annotation);
            }
            // A block is added after its annotations, including the last one when input ends
            // without a blank line.
            structures.add(s);
        }
        sequence.startNoUndoBlock();
        RnaStructures.setStructures(sequence, new RnaStructures(structures));
        sequence.endNoUndoBlock();
        sc.consume(sequence);
    }

    /**
     * The literal tokens null and NaN are handled here; any other text goes to Double.valueOf,
     * which throws NumberFormatException for a non-number.
     */
    private static final Double parseNullableDouble(String s) {
        if ("null".equals(s)) {
            return null;
        }
        if ("NaN".equals(s)) {
            return Double.NaN;
        }
        return Double.valueOf(s);
    }

    @Override
    public String getClassKey() {
        return "rna";
    }

    public double getVersion() {
        return 1.0;
    }

    public String getName() {
        return "RNA File Importer";
    }
}

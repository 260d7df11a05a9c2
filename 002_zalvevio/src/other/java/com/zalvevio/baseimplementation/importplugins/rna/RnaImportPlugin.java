/*
 * Reads a line-based RNA structure text format into one RNA sequence that carries a list of
 * structures. The first line is the sequence itself. Each later non-empty line is a structure
 * string, turned into a pairing array and structure elements, followed by annotation rows up to
 * the next empty line or end of input. Once all input is read, the structures are attached to the
 * sequence inside a no-undo block and the sequence goes to the consumer.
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

/**
 * An import plugin that reads a simple RNA structure text format.
 */
public class RnaImportPlugin extends SequenceImportPlugin {

  public final static String PLUGIN_GROUP = "rna";

  @Override
  public ClcFileFilter createFileFilter() {
    return new RnaFileFilter();
  }

  @Override
  public void getSequences(BufferedInputStream in, String file, SequenceConsumer consumer, Activity activity) throws IOException, ParseException, PersistenceException {
    BufferedReader r = new BufferedReader(new InputStreamReader(in));
    // The length of this line sets how many fields every annotation row must have.
    String searchedSequence = r.readLine();
    Sequence sequence = FactoryManager.getInstance().getSequenceFactory().createSequence(file, searchedSequence, AlphabetTools.RNATYPE);
    List<RnaStructure> structures = new ArrayList<RnaStructure>();
    // Blank lines between blocks are skipped; the next non-empty line starts a new structure.
    for (String s = r.readLine(); s != null; s = r.readLine()) {
      if (s.length() == 0) {
        continue;
      }
      int[] pairs = RnaStructureTools.createPairingArray(s);
      List structureElements = RnaStructureTools.createStructureElements(pairs);
      // Taking structures.size() before the add gives each structure its zero-based position in
      // input order.
      RnaStructure st = new RnaStructure(file, pairs, structureElements,
          new Date(), structures.size());
      // The inner loop consumes rows up to and including the first empty line. The outer loop's
      // readLine then begins the next block. At end of input s is null and both loops stop.
      s = r.readLine();
      for (; !StringTools.isEmptyOrNull(s); s = r.readLine()) {
        String[] data = s.split("\\s+");
        // A row is split on whitespace into four leading fields plus one value per nucleotide, so
        // a 10-nucleotide sequence needs exactly 14 fields. A row with leading whitespace gets an
        // empty first field and so has one field too many. Any mismatch throws a ParseException
        // carrying the row, with offset 0.
        if (data.length != searchedSequence.length() + 4) {
          throw new ParseException(s, 0);
        }
        double[] nukeEnergies = new double[searchedSequence.length()];
        for (int i = 0; i < nukeEnergies.length; i++) {
          // Field i + 4 holds the value for nucleotide i.
          nukeEnergies[i] = parseNullableDouble(data[i + 4]);
        }
        // Fields 0 and 1 are passed as strings. Fields 2 and 3 go through parseNullableDouble and
        // may become null.
        st.addStructureAnnotation(new RnaStructureAnnotation(data[0], nukeEnergies, data[1], parseNullableDouble(data[2]), parseNullableDouble(data[3])));
      }
      structures.add(st);
    }
    sequence.startNoUndoBlock();
    RnaStructures.setStructures(sequence, new RnaStructures(structures));
    sequence.endNoUndoBlock();
    consumer.consume(sequence);
  }

  /**
   * The literal "null" gives null and "NaN" gives NaN. All other text goes to Double.valueOf,
   * which throws NumberFormatException for input such as "-".
   */
  private static final Double parseNullableDouble(String str) {
    if ("null".equals(str)) {
      return null;
    }
    if ("NaN".equals(str)) {
      return Double.NaN;
    }
    return Double.valueOf(str);
  }

  @Override
  public
  String getClassKey() {
    return "rna";
  }

  @Override
  public double getVersion() {
    return 1.0;
  }

  @Override
  public String getName() {
    return "RNA File Importer";
  }

}

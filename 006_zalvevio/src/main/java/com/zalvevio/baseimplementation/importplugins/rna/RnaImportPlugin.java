/*
 * Reads a plain-text RNA file into one RNA sequence that carries zero or more secondary
 * structures, each with optional per-position annotation tracks. getSequences reads the first line
 * as the residues. It treats each following non-empty line as a structure, builds pairing data and
 * elements for it through RnaStructureTools, and attaches the annotation lines that follow it up
 * to a blank line. The finished structure list is attached to the sequence, which is handed to the
 * consumer once per file.
 */
package com.zalvevio.baseimplementation.importplugins.rna;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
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

public class RnaImportPlugin extends com.zalvevio.api.base.io.SequenceImportPlugin
{
  public static final String PLUGIN_GROUP = "rna";

  public com.zalvevio.api.base.io.ClcFileFilter createFileFilter()
  {
    return new RnaFileFilter();
  }

  public void getSequences(
    BufferedInputStream stream,
    String name,
    com.zalvevio.api.base.io.SequenceConsumer callback,
    com.zalvevio.api.base.process.Activity progressMeasurer)
    throws IOException, ParseException,
    com.zalvevio.api.base.persistence.PersistenceException
  {
    // The reader uses the platform default charset. The first line must be the residue string,
    // because its length fixes how many values each annotation line carries.
    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
    //First read the sequence
    String symbols = reader.readLine();
    Sequence seq = com.zalvevio.api.base.session.FactoryManager.getInstance().
      getSequenceFactory().
      createSequence(name, symbols,
                     AlphabetTools.RNATYPE);
    //Now generate the RNA structure
    List<RnaStructure> structures = new ArrayList<RnaStructure>();
    while (true)
    {
      String structureString = reader.readLine();
      if (structureString == null)
        break;
      // Blank lines between structure blocks are skipped here, so one or more blank lines can
      // separate blocks.
      if (structureString.length() == 0)
        continue;
      //Create the pairing array.
      int[] pairing = RnaStructureTools.createPairingArray(structureString);
      //Create the elements from the pairing array
      List<RnaStructureElement> elements = RnaStructureTools.
        createStructureElements(pairing);
      //Create the structure from the pairing array
      RnaStructure structure = new RnaStructure(name, pairing, elements, new Date(),
                                                structures.size());

      //Parse the annotations
      while (true)
      {
        String valueLine = reader.readLine();
        // A blank line or the end of input closes the current structure's annotations; at end of
        // input the outer loop then stops as well.
        if (StringTools.isEmptyOrNull(valueLine))
          break;
        String[] split = valueLine.split("\\s+");
        // A line needs four leading fields plus one value per residue. For residues "ACGU" that is
        // 8 whitespace-separated fields, such as "a b 0.5 1.0 0.1 0.2 0.3 0.4". Leading whitespace
        // produces an empty first field and breaks the count.
        if (split.length != symbols.length() + 4)
          throw new ParseException(valueLine, 0);
        double[] values = new double[symbols.length()];
        for (int i = 0; i < values.length; i++)
        {
          values[i] = toDouble(split[i + 4]);
        }
        structure.addStructureAnnotation(new RnaStructureAnnotation(split[0], values,
          split[1],
          toDouble(split[2]), toDouble(split[3])));

      }
      structures.add(structure);
    }
    //Add the structures to the sequence.
    seq.startNoUndoBlock();
    RnaStructures.setStructures(seq, new RnaStructures(structures));
    seq.endNoUndoBlock();
    callback.consume(seq);
  }

  /**
   * Convert the string to a double
   * @param s String
   * @return Double
   */
  private static final Double toDouble(String s)
  {
    // Only the literal tokens "null" and "NaN" are mapped here. Any other text goes to
    // Double.valueOf, which throws NumberFormatException for non-numeric tokens such as "n/a".
    if ("null".equals(s))
      return null;
    if ("NaN".equals(s))
      return Double.NaN;
    return Double.valueOf(s);
  }

  public RnaImportPlugin()
  {
  }

  public String getClassKey()
  {
    return PLUGIN_GROUP;
  }

  public double getVersion()
  {
    return 1.0;
  }

  public String getName()
  {
    return "RNA File Importer";
  }

}

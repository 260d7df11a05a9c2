/*
 * Loads a trace file through the trace data factory and turns its called bases into a DNA
 * sequence. The trace data and, when they fit the sequence, its quality scores are attached to
 * that sequence. A summary of length, ambiguous residues and counts per quality band is appended
 * to the description. All edits after creation happen inside one no-undo block. The path of the
 * file comes from the parameter map, not from the filename argument.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.iterator.ByteIterator;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceData;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.baseimplementation.importplugins.filters.TraceFilter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Importer that imports trace files.
 */
public class TraceImportPlugin extends ImportPlugin {
   /**
    * Lower bounds of the two upper quality bands, so QUALITY_NAMES has one more entry than
    * QUALITY_LIMIT: confidence below 20 is low, 20 to 39 is medium, and 40 or more is high.
    */
   private static final int[] QUALITY_LIMIT = { 20, 40 };
   private static final String[] QUALITY_NAMES = { "low", "medium", "high" };

   /**
    * Creates the file filter for this plugin.
    */
   public ClcFileFilter createFileFilter() {
      return new TraceFilter();
   }

   @Override
   public ClcObject[] doImport(BufferedInputStream stream, String filename, Map<String, ? extends Object> paramMap, Activity measurer)
          throws IOException, ParseException, PersistenceException {
      // The caller must put a File under "file", otherwise a PersistenceException is thrown. Its
      // absolute path goes to the loader and the description, while the sequence itself is named
      // with the filename argument.
      File file = (File) paramMap.get("file");
      if (file == null)
         throw new PersistenceException("File name must be supplied for project import");
      String fileName = file.getAbsolutePath();
      // A null pair means the loader produced nothing, and control falls to the exception at the
      // end.
      Pair<TraceData, QualityScores> pair = FactoryManager.getInstance().getTraceDataFactory().loadFile(stream, fileName);
      if (pair != null) {
         TraceData traceData = pair.left();
         QualityScores qualityScores = pair.right();
         String seqString = traceData.getSequence();

         // Replace gaps with N
         Pattern pattern = Pattern.compile("-|:");
         // Every '-' and ':' becomes 'N', so "AC-G:T" turns into "ACNGNT" before the DNA sequence
         // is made.
         Matcher matcher = pattern.matcher(seqString);
         seqString = matcher.replaceAll("N");

         // First, create the sequence
         Sequence sequence = FactoryManager.getInstance().getSequenceFactory().createSequence(filename, seqString,
                 AlphabetTools.DNATYPE);
         sequence.startNoUndoBlock();
         sequence.setDescription("Trace of " + fileName);
         // The organism fields are set to empty strings.
         sequence.setLatinName("");
         sequence.setCommonName("");
         sequence.setTaxonomy("");
         // Now, add the trace data to the sequence
         TraceDataTools.addTraceData(sequence, traceData);
         // Quality scores are attached only when isValidFor accepts them for this sequence. The
         // confidence summary below is still built from them whenever confidences exist.
         if (qualityScores.isValidFor(sequence)) {
            TraceDataTools.addQualityScores(sequence, qualityScores);
         }
         sequence.addHistory(new HistoryEntry("Imported trace file", getApplicationContext()));
         StringBuffer summary = new StringBuffer();
         summary.append("; length: " + sequence.getLength());
         // Counts residues whose code is at or above the alphabet size; the summary reports these
         // as ambiguous and leaves that part out when the count is zero.
         int amb = 0;
         Alphabet alph = sequence.getAlphabet();
         ByteIterator i = sequence.getResidueIterator();
         while (i.hasNext()) {
            int d = i.next();
            if (d >= alph.size())
               amb++;
         }
         if (amb > 0)
            summary.append("; ambiguous " + amb);
         if (qualityScores.getConfidence() != null) {
            int[] counts = new int[QUALITY_NAMES.length];
            int nrOfBases = traceData.getNrOfBases();
            // Iterates over getNrOfBases of the trace, not the sequence length. For each base the
            // limits are tried from highest down and the first one met sets the level: confidence
            // 35 fails 40, meets 20 and gives level 1, medium, while 15 meets neither and stays at
            // level 0, low.
            for (int baseIndex = 0; baseIndex < nrOfBases; baseIndex++) {
               int conf = qualityScores.getConfidence(baseIndex);
               int level = 0;
               for (int j = QUALITY_LIMIT.length - 1; j >= 0; j--) {
                  if (conf >= QUALITY_LIMIT[j]) {
                     level = j + 1;
                     break;
                  }
               }
               counts[level]++;
            }
            for (int j = 0; j < QUALITY_NAMES.length; j++) {
               summary.append("; " + QUALITY_NAMES[j] + " quality " + counts[j]);
            }
         }
         // The result reads like "Trace of <path>; length: 650; ambiguous 3; low quality 20;
         // medium quality 80; high quality 550".
         sequence.setDescription(sequence.getDescription() + summary.toString());
         sequence.endNoUndoBlock();
         return new ClcObject[] { sequence };
      }
      // Reached only when loadFile returned null.
      throw new IllegalArgumentException("No data was import. File not a trace file. ");
   }

   /**
    * @see com.zalvevio.api.base.io.ImportPlugin#getClassKey()
    */
   @Override
   public String getClassKey() {
      return "trace";
   }

   /**
    * @return The version of this plugin.
    */
   @Override
   public double getVersion() {
      return 1.0;
   }

   /**
    * @return The name of this plugin.
    */
   @Override
   public String getName() {
      return "Trace Importer";
   }
}

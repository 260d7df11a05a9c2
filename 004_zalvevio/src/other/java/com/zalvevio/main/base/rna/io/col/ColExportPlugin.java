package com.zalvevio.main.base.rna.io.col;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructures;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.baseimplementation.importplugins.rna.ColFileFilter;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Exports RNA secondary structures to COL format.
 */
public class ColExportPlugin extends ExportPlugin {
   
   /**
    * The plugin is defined for plugin group <code>{@link #PLUGIN_GROUP rna}</code>.
    */
   public static final String PLUGIN_GROUP = "rna";
   
   /**
    * @param cls array of classes that are to be exported
    * @return <code>true</code> if the plugin can export the given classes
    */
   @Override
   public boolean canExport(Class<?>[] cls) {
      boolean answer = false;
      
      // A null or empty array is never exportable.
      if (cls != null) {
         if (cls.length == 1) {
            // A single class may be a whole nucleotide sequence list or a single nucleotide
            // sequence.
            answer = NucleotideSequenceList.class.isAssignableFrom(cls[0]) ||
                  NucleotideSequence.class.isAssignableFrom(cls[0]);
            
         } else if (cls.length > 1) {
            // With several classes, every one must be a nucleotide sequence. A sequence list is
            // accepted only on its own.
            if (NucleotideSequence.class.isAssignableFrom(cls[0])) {
               Class<?> target = NucleotideSequence.class;
               answer = true;
               for (Class<?> cl : cls) {
                  if (!Sequence.class.isAssignableFrom(cl) || !target.isAssignableFrom(cl)) {
                     answer = false;
                     break;
                  }
               }
            }
         }
      }
      
      return answer;
   }
   
   /**
    * @return the channel description
    */
   @Override
   public ChannelDescription<NucleotideSequenceSource> canExport() {
      return new ChannelDescription<NucleotideSequenceSource>(
            "Nucleotide Sequences",
            "Nucleotide Sequences",
            NucleotideSequenceSource.class,
            "input-elements");
   }
   
   /**
    * @param parameters AlgoParameters
    * @return ExportAlgoParameters
    */
   @Override
   public ExportAlgoParameters getParameters(AlgoParameters parameters) {
      return new ExportAlgoParameters(parameters, true);
   }
   
   /**
    * @return a file filter for Col files
    */
   public ClcFileFilter createFileFilter() {
      return new ColFileFilter();
   }
   
   /**
    * Exports the RNA secondary structures of the given objects, to the given output stream.
    *
    * @param objects the objects to export
    * @param bos     the BufferedOutputStream to use for writing
    * @param params0 file specific export parameters (unused)
    * @param activity the activity (unused)
    * @return <code>true</code> if the objects were exported, <code>false</code>
    * if there was nothing to export
    * @throws IOException
    * @throws PersistenceException
    */
   @Override
   public boolean doExport(ClcObject[] objects, BufferedOutputStream bos, Map<String, Object> params0, Activity activity)
         throws IOException, PersistenceException {
      try {
         // A null array writes nothing and leaves the stream open.
         return objects != null ? exportObject(objects, bos) : false;
      } catch (IOException e) {
         // Rethrows the same IOException unchanged.
         throw passThrough(e);
      }
   }
   
   /**
    * Takes Object so that a single sequence can be passed as well as an array. doExport always
    * passes the array, so only the array branch runs from there.
    */
   private boolean exportObject(Object objects, BufferedOutputStream bos)
         throws IOException, PersistenceException {
      boolean answer = false;
      if (objects instanceof NucleotideSequence) {
         Sequence seq = (Sequence)objects;
         RnaStructures structure = RnaStructures.getStructures(seq);
         // A single sequence is written without the banner that writeAll puts in front.
         ColWriter.writeRecord(seq, structure, new BufferedWriter(new OutputStreamWriter(bos)));
         // This plugin closes the stream it was given, so callers must not write to it afterwards.
         bos.close();
         answer = true;
         
      } else if (objects instanceof ClcObject[]) {
         List<Sequence> seqs = new ArrayList<Sequence>();
         // Only the first element picks the branch. canExport only lets a list through when it is
         // the sole element, so the rest are sequences.
         ClcObject clcObject = ((ClcObject[])objects)[0];
         if (clcObject instanceof SequenceList) {
            SequenceList<Sequence> sl = (SequenceList<Sequence>)((ClcObject[])objects)[0];
            for (int i = 0; i < sl.size(); i++) {
               seqs.add(sl.getSequence(i));
            }
            // writeAll writes the banner once, then one record per sequence in list order.
            ColWriter.writeAll(seqs, bos);
         } else if (clcObject instanceof NucleotideSequence) {
            for (int i = 0; i < ((ClcObject[])objects).length; i++) {
               seqs.add((Sequence)((ClcObject[])objects)[i]);
            }
            ColWriter.writeAll(seqs, bos);
         }
         bos.close();
         answer = true;
      }
      return answer;
   }
   
   /**
    * @return version number for class
    */
   @Override
   public double getVersion() {
      return 1.0;
   }
   
   /**
    * @return name of plugin
    */
   @Override
   public String getName() {
      return "Col";
   }
   
   /**
    * @return description of plugin
    */
   public String getDescription() {
      return "Export RNA secondary structure information in Col format";
   }
   
   /**
    * The plugin is defined for plugin group <code>{@link #PLUGIN_GROUP rna}</code> and for
    * classkey <code>col</code>.
    *
    * @return key used to relate plugin to similar plugins
    */
   @Override
   public String getClassKey() {
      return "col";
   }
   
   /**
    * Returns its argument, so the throw rethrows the original exception.
    */
   private static IOException passThrough(IOException e) {
      return e;
   }
}

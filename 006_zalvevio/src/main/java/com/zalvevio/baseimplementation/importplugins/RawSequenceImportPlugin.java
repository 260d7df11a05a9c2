/*
 * Reads the whole stream as one unformatted sequence, rejects punctuation and non-ASCII
 * characters, and hands the finished sequence to the consumer. getSequences checks each buffer of
 * characters and appends the accepted text to a single builder. It then names the sequence and
 * records a history entry inside a no-undo block before passing it on. The file filter accepts
 * every file, so any input reaches the character check.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;

/**
 * SequenceImportPlugin to import files that contains raw (unformatted) sequences.
 */
public class RawSequenceImportPlugin extends SequenceImportPlugin {
   /**
    * Makes a sequence using the raw file content.
    */
   public void getSequences(BufferedInputStream stream, String filename, SequenceConsumer consumer, Activity progressMeasurer)
       throws IOException, ParseException, PersistenceException {
      // No charset is given to the reader, so bytes are decoded with the platform default charset.
      BufferedReader br = new BufferedReader(new InputStreamReader(stream));
      // Must equal the length of chars, because the truncation below compares charsRead against it
      // to tell a partly filled buffer.
      int bufferSize = 1024;
      char[] chars = new char[1024];
      SequenceBuilder sb = FactoryManager.getInstance().getSequenceFactory().createBuilder();
      sb.setAlphabet(null);
      for (int charsRead = br.read(chars); charsRead != -1; charsRead = br.read(chars)) {

         // Check validity of the chars read
         for (int i = 0; i < charsRead; i++) {
            // Characters up to and including space, '*', '-', digits and ASCII letters are
            // allowed. Everything from '!' to ')', '+', ',', '.', '/', ':' to '@', '[' to '`' and
            // above 'z' is rejected, so "ACGT-N*" passes and "ACG.T" fails at the '.'.
            if (chars[i] > ' ' && chars[i] < '*')
               throw new ParseException("Unexpected character: " + chars[i], i);
            else if (chars[i] > '*' && chars[i] < '-')
               throw new ParseException("Unexpected character: " + chars[i], i);
            else if (chars[i] > '-' && chars[i] < '0')
               throw new ParseException("Unexpected character: " + chars[i], i);
            else if (chars[i] > '9' && chars[i] < 'A')
               throw new ParseException("Unexpected character: " + chars[i], i);
            else if (chars[i] > 'Z' && chars[i] < 'a')
               throw new ParseException("Unexpected character: " + chars[i], i);
            else if (chars[i] > 'z')
               throw new ParseException("Unexpected character: " + chars[i], i);
         }
         // Positions past charsRead still hold characters from an earlier read, so the string must
         // be cut to charsRead; a final read of 300 chars keeps only the first 300.
         String string = new String(chars);
         // Take only what we have read.
         if (charsRead < bufferSize)
            string = string.substring(0, charsRead);
         sb.addSequenceData(string);
      }
      // Update name of sequence
      Sequence seq = sb.finish();
      // The name and history changes are wrapped in a no-undo block that is closed before the
      // sequence reaches the consumer.
      seq.startNoUndoBlock();
      // CLC_PREFIX is inherited. Other names are cut at the first dot only when that dot is not
      // the first character, so "seq.v2.fa" becomes "seq" while ".fa" stays ".fa".
      if (filename.startsWith(CLC_PREFIX))
         seq.setName("Raw sequence data");
      else {
         String newName = filename;
         int indexOfDot = newName.indexOf('.');
         if (indexOfDot > 0)
            newName = newName.substring(0, indexOfDot);
         seq.setName(newName);
      }
      seq.addHistory(new HistoryEntry("Raw sequence data import", getApplicationContext()));
      seq.endNoUndoBlock();
      // Exactly one sequence is consumed per call, even when the stream held no characters.
      consumer.consume(seq);
   }

   /**
    * Creates a file filter that accepts all files.
    */
   protected ClcFileFilter createFileFilter() {
      return new ClcFileFilter(new String[] {}, "Raw sequence data") {
         @Override
         public boolean accept(File f) {
            // Returns true for every file, so the empty extension list plays no part in this
            // check.
            return true;
         }
      };
   }

   /**
    * @return The name of this plugin.
    */
   @Override
   public String getName() {
      return "Raw";
   }

   /**
    * @return The version of this plugin.
    */
   @Override
   public double getVersion() {
      return 1.0;
   }

   /**
    * @see com.zalvevio.api.base.io.SequenceImportPlugin#getClassKey()
    */
   @Override
   public String getClassKey() {
      return "raw_sequence";
   }
}

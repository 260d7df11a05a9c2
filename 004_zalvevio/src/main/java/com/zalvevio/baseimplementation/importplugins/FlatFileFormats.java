/*
 * Turns Sequence objects into fixed-column flat-file text and hands reading to parser classes.
 * Three writers produce three record layouts. One has LOCUS, FEATURES and ORIGIN blocks, one has
 * two-letter line codes and a one-line-per-feature table, and one has an ID line, an FH/FT feature
 * table and numbered sequence lines. The first and last share writeFeature and writeQualifier, so
 * both emit the same qualifier text. All three order features through getSortedFeatures and
 * byFirstPosition. toGenBankString runs the LOCUS writer on a second thread over a pipe and
 * collects its lines into a string, which is why failures are passed back through a shared holder.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Keywords;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Reference;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.OpenPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.Position;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.UncertainPosition;
import com.zalvevio.baseimplementation.importplugins.parsers.EmblParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Class for handling the flat file formats, such as the GenBank format and the
 * EMBL format.
 * <p>The data are stored in a {@link Sequence Sequence}
 * object. The write methods accepts any sequence, but if e.g. there is no GenBank 
 * information stored for the sequence, then most of the data previously extracted 
 * from the format will be empty.
 */
public class FlatFileFormats
{
    /**
     * Ends every output line, and is re-added by toGenBankString after readLine strips the
     * terminators, so line endings follow the host platform rather than a fixed newline.
     */
    private static final String lineSeparator = Platform.getLineSeparator();

    /**
     * Qualifier keys whose values are not quoted.
     */
    private static final Set<String> unquotedQualifiers = CreateSet.of(
            "anticodon", "citation", "codon_start", "compare", "direction",
            "estimated_length", "mod_base", "number", "rpt_type", "rpt_unit_range",
            "tag_peptide", "transl_except", "transl_table"
            );

    /**
     * Prefix placed before each feature key in the LOCUS-style feature table; qualifierIndent
     * extends it so qualifier lines start to the right of the 15-wide key column that writeFeature
     * pads.
     */
    private static final String featureIndent = StringTools.indent("", 5);
    /**
     * Passed to writeQualifier both as the wrap prefix and as the width deducted from 79 when line
     * breaks are inserted.
     */
    private static final String qualifierIndent = featureIndent + StringTools.indent(" ", 15);
    /**
     * Counterpart of qualifierIndent for the FT table, with the five-character "FT   " code in
     * place of featureIndent so every wrapped qualifier line keeps the FT line code.
     */
    private static final String emblQualifierIndent = "FT   " + StringTools.indent(" ", 15);

    /**
     * Object that compares features by their first actual position.
     */
    private static final Comparator<Feature> byFirstPosition = new Comparator<Feature>()
    {
        // Orders features by the minimum of their first position; the sign of the difference
        // decides, so a feature starting at 10 sorts before one starting at 250 because 10-250 is
        // -240. List.sort is stable, so features with equal starts keep their iterator order.
        @Override
        public int compare(Feature feature, Feature other)
        {
            return feature.getRegion().getFirstPos().getMin()-other.getRegion().getFirstPos().getMin();
        }
    };

    /**
     * Format the information contained in the SOURCE and ORGANISM keys.
     *
     * @param sequence the sequence to format...
     * 
     * @return ...the source section
     */
    public static String formatSourceSection(Sequence sequence)
    {
        // Returns an empty string when there is no Latin name, so writeGenBankRecord can write the
        // result unconditionally and simply gets no SOURCE block.
        StringBuffer buffer = new StringBuffer();
        String latinName = sequence.getLatinName();
        if (latinName != null && latinName.length() > 0)
        {
            // Keys in this layout occupy a 12-character column, and the wrapped value continues at
            // column 12 on later lines.
            buffer.append(StringTools.formatToWidth("SOURCE", 12));
            String commonName = sequence.getCommonName();
            // A missing or empty common name becomes "unknown", so a Latin name alone still yields
            // a line such as "Homo sapiens (unknown)".
            if (Null.isEmpty(commonName))
            {
                commonName = "unknown";
            }
            buffer.append(StringTools.formatWrapped(latinName + " (" + commonName + ")", 12, false));
            buffer.append(lineSeparator);

            // The ORGANISM line and the lineage under it appear only when a taxonomy is set; the
            // Latin name is repeated there after the indented ORGANISM key.
            if (sequence.getTaxonomy() != null)
            {
                buffer.append(StringTools.formatToWidth(StringTools.indent("ORGANISM", 2), 12));
                buffer.append(StringTools.formatWrapped(latinName, 12, false));
                buffer.append(lineSeparator);

                // The lineage has no key of its own and is wrapped at column 12 with the third
                // argument set to true, unlike the keyed lines above.
                buffer.append(StringTools.formatWrapped(sequence.getTaxonomy(), 12, true));
                buffer.append(lineSeparator);
            }
        }
        return buffer.toString();
    }

    /**
    * @param reader reads data.
    *
    * @param sequenceConsumer object that is to receive the parsed data.
    *
    * @param context describes the environment in which the data are parsed.
    *
    * @throws IOException if the reader throws it.
    * @throws ParseException ...if the data are incorrectly formatted.
    */
    public static void readGenBank(LineNumberReader reader, SequenceConsumer sequenceConsumer, final ApplicationContext context)
        throws IOException, ParseException
    {
        // Passes the reader, consumer and context unchanged to SwissProtParser.parse; all parsing
        // and any ParseException come from there.
        SwissProtParser.parse(reader, sequenceConsumer, context);
    }

    /**
    * @param reader reads data.
    *
    * @param sequenceConsumer object that is to receive the parsed data.
    *
    * @param context describes the environment in which the data are parsed.
    *
    * @throws IOException if the reader throws it.
    * @throws ParseException ...if the data are incorrectly formatted.
    */
    public static void readEmbl(LineNumberReader reader, SequenceConsumer sequenceConsumer, ApplicationContext context)
        throws IOException, ParseException
    {
        // Passes the reader, consumer and context unchanged to EmblParser.parse; all parsing and
        // any ParseException come from there.
        EmblParser.parse(reader, sequenceConsumer, context);
    }

        /**
     * Write the {@link Sequence Sequence} object in GenBank format.
     * If maxNumberOfSymbols is positive, the number of features and the
     * number of sequence lines written are limited.
     * @param sequence the sequence to write.
     * @param outputStream to write data to.
     * @param maxNumberOfSymbols Limit the number of symbols written to file
     * @throws IOException if it occurs during writing to the outputstream.
     */
    public static void writeGenBankWithLimit(Sequence sequence, OutputStream outputStream, int maxNumberOfSymbols)
        throws IOException
    {
        // Goes through writeGenBankLimited, which runs writeGenBankRecord with a no-op activity. A
        // positive limit caps both the feature list and the ORIGIN lines.
        writeGenBankLimited(sequence, outputStream, maxNumberOfSymbols);
    }

    /**
     * Write the {@link Sequence Sequence} object in GenBank format.
     * @param sequence the sequence to write.
     * @param outputStream to write data to.
     * @param activity used for controlling the export.
     * @throws IOException if it occurs during writing to the outputstream.
     */
    public static void writeGenBankWithActivity(Sequence sequence, OutputStream outputStream, Activity activity)
        throws IOException
    {
        // Passing -1 turns both caps off, because each limit check in writeGenBankRecord first
        // requires maxNumberOfSymbols > 0; only the given activity receives progress.
        writeGenBankRecord(sequence, outputStream, -1, activity);
    }

    /**
    * Get a GenBank String of the provided Sequence.
    *
    * @throws IOException ...if something goes wrong.
    *
    * @return ...the GenBank text...
    * @param seq ...the sequece to save in GenBank format
    */
    public static String toGenBankString(final Sequence seq) throws IOException {

      // Exceptions thrown inside run() cannot reach this caller, so the writer thread stores them
      // here and they are rethrown after the join. The atomic reference makes the stored value
      // visible across threads.
      final AtomicReference<Exception> failureHolder = new AtomicReference();
      // The writer thread fills the pipe while this thread drains it. A piped stream has a bounded
      // buffer, so writing and reading on one thread would block once the buffer filled.
      PipedInputStream pin = new PipedInputStream();
	  final PipedOutputStream out = new PipedOutputStream(pin);
      // Decodes with the default charset, the same one the OutputStreamWriter in
      // writeGenBankRecord encodes with, so characters come back as they were written.
      BufferedReader pipeReader = new BufferedReader(new InputStreamReader(pin));

      // Runnable that writes the record into the pipe with a symbol limit and always closes the
      // pipe, whatever happens.
      class FlatFileWriter implements Runnable
      {
        public void run()
        {
          try
          {
            writeGenBankWithLimit(seq, out, 12000);
          }
          catch (IOException ioe)
          {
            // Both exception kinds are stored rather than thrown so the caller can rethrow them
            // with their original types.
            failureHolder.set(ioe);
          }
          catch (RuntimeException rte)
          {
            failureHolder.set(rte);
          }
          finally
          {
            // Flushing and closing in finally lets the reading loop reach end of stream even after
            // a failure. Errors from flush and close are swallowed so they cannot replace an
            // exception already stored.
            try
            {
              out.flush();
            }
            catch (IOException ioe)
            {
            }

            try
            {
              out.close();
            }
            catch (IOException ioe)
            {
            }
          } // end finally
        } // end run

      } // end FlatFileWriter

      // Started before reading begins, so output flows through the pipe while the loop below
      // consumes it.
      Thread writerThread = new Thread(new FlatFileWriter());
      writerThread.start();
      StringBuffer b = new StringBuffer();
      // readLine drops line terminators, so each line is re-appended with lineSeparator. The
      // returned text therefore ends with the separator after the final "//".
      String line = pipeReader.readLine();
      while (line != null)
      {
        b.append(line);
        b.append(lineSeparator);
        line = pipeReader.readLine();
      }

      try
      {
        // Reading stopped because the writer closed the pipe; joining then waits for run() to
        // finish before the failure holder is inspected.
        writerThread.join();
      }
      catch (InterruptedException ie)
      {
        // Restores the interrupt flag instead of dropping it, and carries on to check for a stored
        // failure.
        Thread.currentThread().interrupt();
      }

      // On failure the collected text is discarded and the original exception is rethrown, so
      // IOExceptions stay checked and runtime exceptions keep their type.
      Exception failure = failureHolder.get();
      if (failure instanceof IOException)
      {
        throw (IOException)failure;
      }
      else if (failure instanceof RuntimeException)
      {
        throw (RuntimeException)failure;
      }

      return b.toString();
    }

    /**
     * Write the {@link Sequence Sequence} object in GenBank format.
     * If maxNumberOfSymbols is positive, the number of features and the
     * number of sequence lines written are limited.
     * @param sequence the sequence to write.
     * @param outputStream to write data to.
     * @param maxNumberOfSymbols Limit the number of symbols written to file
     * @throws IOException if it occurs during writing to the outputstream.
     */
    private static void writeGenBankLimited(Sequence sequence, OutputStream outputStream, int maxNumberOfSymbols)
        throws IOException
    {
        // NullActivity makes every progress call in writeGenBankRecord a no-op for this limited
        // path.
        writeGenBankRecord(sequence, outputStream, maxNumberOfSymbols, NullActivity.INSTANCE);
    }

    /**
     * Writes one record in a fixed order: LOCUS line, header fields, SOURCE, REFERENCE blocks,
     * COMMENT, FEATURES table, ORIGIN sequence and "//". Progress is reported at 0.01 and 0.05,
     * through a 0.10 child activity for references and a 0.8 child for features, and finally at
     * 1.0. A maxNumberOfSymbols of zero or less means no limit.
     */
    private static void writeGenBankRecord(Sequence sequence, OutputStream outputStream, int maxNumberOfSymbols, Activity activity)
        throws IOException
    {
        activity.setProgress(0.01);
        // Buffered, and flushed at the end but never closed, so the caller's stream stays open for
        // further records; skipping that final flush would lose the buffered text.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream));
        writer.write(StringTools.formatToWidth("LOCUS", 12));
        // Spaces in the name become underscores so the name stays a single token on the LOCUS
        // line.
        writer.write(StringTools.replaceSpacesWithAnUnderscore(sequence.getName()));
        writer.write(" ");
        // Protein alphabets are measured in "aa" and all others in "bp", with the length
        // right-adjusted in 9 columns; a length of 1500 gives "     1500 bp ".
        if (sequence.getAlphabetType().equals(AlphabetTools.PROTEINTYPE)) {
          writer.write(StringTools.formatToWidthRightAdjust(sequence.getLength()+"", 9)+" aa ");
        } else {
          writer.write(StringTools.formatToWidthRightAdjust(sequence.getLength()+"", 9)+" bp ");
        }
        // A stored molecule_type annotation wins. Otherwise the alphabet type is used, except that
        // a protein type leaves the field blank.
        String molec_type = (String) sequence.getAnnotation("molecule_type");
        if (molec_type == null) {
          molec_type = sequence.getAlphabetType();
          if (molec_type.equals(AlphabetTools.PROTEINTYPE)) {
            molec_type = "";
          }
        }
        // The molecule type is right-adjusted in 6 columns, then the result is padded to 11, which
        // keeps the topology column in a fixed position.
        writer.write(StringTools.formatToWidth(StringTools.formatToWidthRightAdjust(molec_type, 6), 11));
        String linear = sequence.isLinear() ? "linear" : "circular";
        writer.write(StringTools.formatToWidth(linear, 9));
        String gbDivision = sequence.getGbDivision();
        // A missing division falls back to "UNA" so the four-column division field is never empty.
        if (gbDivision == null)
        {
            gbDivision = "UNA";
        }
        writer.write(StringTools.formatToWidth(gbDivision, 4));

        // The modification date is written exactly as stored, without reformatting; when it is
        // absent the LOCUS line just ends after the division.
        String modificationDate = sequence.getModificationDate();
        if (modificationDate != null)
        {
            writer.write(modificationDate);
        }
        writer.write(lineSeparator);

        // Each header field is optional and goes through writeField, which needs a non-null value;
        // hence the null check before each call.
        if (sequence.getDescription() != null)
        {
            writeField(writer, "DEFINITION", sequence.getDescription());
        }

        if (sequence.getAccession()!= null)
        {
            // Semicolons are removed from the accession, so "AB000001;" is written as "AB000001".
            writeField(writer, "ACCESSION", sequence.getAccession().replaceAll(";",""));
        }

        // Both the version object and its inner value must be present, because writeField would
        // otherwise print a null value.
        if (sequence.getVersion() != null && sequence.getVersion().getVersion() != null)
        {
            writeField(writer, "VERSION", sequence.getVersion().getVersion());
        }

        if (sequence.getDbSource() != null)
        {
            writeField(writer, "DBSOURCE", sequence.getDbSource());
        }

        if (sequence.getKeywords() != null && sequence.getKeywords().getKeywords() != null)
        {
            writeField(writer, "KEYWORDS", sequence.getKeywords().getKeywords());
        }

        if (sequence.getSegment() != null)
        {
            writeField(writer, "SEGMENT", sequence.getSegment());
        }
        activity.setProgress(0.05);

        // May write nothing at all; formatSourceSection returns an empty string when the sequence
        // has no Latin name.
        writer.write(formatSourceSection(sequence));
        // References are numbered from 1 in list order, independent of any numbering stored in the
        // Reference objects.
        int referenceCounter = 1;
        Activity referenceActivity = activity.getChildActivity(0.10);
        if (sequence.getReferences() != null)
        {
            List references = sequence.getReferences();
            for (Reference reference : (List<Reference>)references)
            {
                String number = ""+referenceCounter;
                referenceCounter++;
                // The number column is at least 3 wide and always one wider than the number: "1"
                // is padded to 3 and "100" to 4.
                int width = Math.max(3, number.length()+1);
                writer.write(StringTools.formatToWidth("REFERENCE", 12));
                writer.write(StringTools.formatToWidth(number, width));
                // The region is printed only when it begins with "(", for example "(bases 1 to
                // 500)"; any other region text is left off the REFERENCE line.
                if (reference.getRegion() != null && reference.getRegion().startsWith("("))
                {
                    writer.write(reference.getRegion());
                }
                writer.write(lineSeparator);
                // The remaining lines of each reference block come from Reference.toString().
                writer.write(reference.toString());
                // Each reference advances the child activity by 1/size, so four references step it
                // 0.25 at a time.
                referenceActivity.setProgress(referenceActivity.getProgress()+(1.0/references.size()));
            }
        }
        // Set to 1.0 even when there are no references, so the child's 0.10 share of overall
        // progress is always completed.
        referenceActivity.setProgress(1.0);

        if (sequence.getComments()!=null)
        {
            writeField(writer, "COMMENT", sequence.getComments());
        }

        writer.write("FEATURES             Location/Qualifiers");
        writer.write(lineSeparator);

        // Make sure the features are sorted
        List<Feature> features = null;
        // The total feature count decides whether the 100000-feature cap below applies.
        int featureCount = sequence.getFeatureCount(null);
        // Limit the number of features written out when a symbol limit is given
        final int maxFeatures = 100000;
        // The cap applies only when a symbol limit is set. It takes the first 100000 features in
        // iterator order and then sorts them, so they are not necessarily the 100000 earliest by
        // position.
        if (maxNumberOfSymbols > 0 && featureCount > maxFeatures)
        {
          writer.write("...Too many annotations to be shown. Showing only first "+ maxFeatures+". Use the graphical viewer instead");
          writer.write(lineSeparator);
          features = new ArrayList();
          int count = 0;
          for (Iterator iterator = sequence.getFeatureIterator(); iterator.hasNext() && count < maxFeatures; )
          {
            features.add((Feature)iterator.next());
            count++;
          }
          features.sort(byFirstPosition);
        }
        else
        {
          // Without the cap, every feature is copied and sorted by first position.
          features = getSortedFeatures(sequence);
        }
        // The feature loop owns 0.8 of overall progress and reports it after each feature as an
        // index out of the total.
        Activity features2ActivityGenbank = activity.getChildActivity(0.8);
        for (int i = 0; i < features.size(); ++i)
        {
            // Uses the shared feature writer with the LOCUS-style indents; the EMBL writer calls
            // the same method with FT prefixes.
            writeFeature(writer, features.get(i), featureIndent, qualifierIndent);
            features2ActivityGenbank.setProgress(i, features.size());
        }

        writer.write("ORIGIN");
        writer.write(lineSeparator);
        // The iterator advances exactly once per printed symbol, so it stays in step with the
        // index i; it is not rewound between lines.
        MovableByteIterator symbolIterator = sequence.getSymbolIterator();
        int line = 0;
        Alphabet alphabet = sequence.getAlphabet();
        // Sixty symbols per line. Each line starts with its 1-based first position, right-adjusted
        // in 9 columns, so the second line begins "       61 ".
        while (line*60 < sequence.getLength())
        {
          if (maxNumberOfSymbols > 0 && line*60 > maxNumberOfSymbols)
          {
            writer.write("...The rest of the sequence is not shown in order to avoid memory problems.");
            writer.write(lineSeparator);
            writer.write("Use the graphical viewer instead.");
            writer.write(lineSeparator);
            break;
          }
          writer.write(StringTools.formatToWidthRightAdjust(""+(line*60+1), 9));
          writer.write(" ");
          // The last line can be short; stop clamps it to the sequence length, so a 125-symbol
          // sequence ends with a 5-symbol line.
          int stop = Math.min((line+1)*60, sequence.getLength());
          for (int i = line*60; i < stop; ++i)
          {
              writer.write(alphabet.getSymbol(symbolIterator.next()).getCharName());
              // A space follows every tenth symbol unless it is the last on the line. A full line
              // has six groups with five spaces, and a 25-symbol line reads as groups of 10, 10
              // and 5.
              if ((i+1)%10 == 0 && i != stop-1)
              {
                  writer.write(" ");
              }
          }
          writer.write(lineSeparator);
          line++;
        }
        writer.write("//");
        writer.write(lineSeparator);
        // Flush only; the stream belongs to the caller and stays open.
        writer.flush();
        activity.setProgress(1.0);
    }

    /**
     * Writes a 12-wide key and wraps the value's toString() at column 12. The value must be
     * non-null, which every caller checks first.
     */
    private static void writeField(Writer writer, String fieldName, Object object)
        throws IOException
    {
        writer.write(StringTools.formatToWidth(fieldName, 12));
        writer.write(StringTools.formatWrapped(object.toString(), 12, false));
        writer.write(lineSeparator);
    }

    /**
     * Writes one feature: a location line with a 15-wide key, then an optional type qualifier,
     * then every string-valued annotation, then a label when the name is not already among the
     * values. The two indents decide whether this is LOCUS-style or FT-style output.
     */
    private static void writeFeature(Writer writer, Feature feature, String featureIndent, String qualifierIndent)
        throws IOException
    {
        ClcKeyValue feature_type = null;
        String type = feature.getType();
        String gbType = type;
        // Known internal types are translated to their GenBank key. Unknown types containing a
        // space or longer than 15 characters cannot fit the key column. They become misc_feature,
        // with the original type kept in a feature_type qualifier, so "my custom element" is
        // written as misc_feature with /feature_type="my custom element".
        if (FeatureTypes.ALL_FEATURE_TYPES.contains(type))
        {
          gbType = FeatureTools.getClcToGbType(feature);
        }
        else if (type.indexOf(' ') >= 0 || type.length()>15)
        {
            feature_type = makeQualifier(feature, "feature_type", type);
            // Changing type here also affects the label check at the end, which then compares the
            // name with the misc-feature constant instead of the original type.
            type = FeatureTypes.MISC_FEATURE;
            gbType = "misc_feature";
        }
        // The key is padded to 15 columns and followed by one space and the location text from
        // toUserString().
        gbType = StringTools.formatToWidth(gbType, 15);
        writer.write(featureIndent+gbType+" "+feature.getRegion().toUserString());
        writer.write(lineSeparator);
        // A missing name becomes "", so the comparisons below never see null.
        String name = feature.getName() != null ? feature.getName() : "";

        // When the misc_feature branch found the feature_type value already present as the first
        // annotation, makeQualifier returned null and the normal type lookup runs instead.
        if (feature_type == null)
        {
          feature_type = getFeatureTypeQualifier(feature);
        }
        boolean hasNoteMatch = false;
        // The derived type qualifier is written before all annotations, so it always comes first
        // in the qualifier list.
        if (feature_type != null)
        {
            writeQualifier(writer, feature_type.getKey().toString(), feature_type.getValue().toString(), qualifierIndent);
        }

        Iterator iterator = feature.getAnnotationIterator();
        while (iterator.hasNext())
        {
            ClcKeyValue annotation = (ClcKeyValue)iterator.next();

            //We have written the type qualifier already, ignore the same one
            //we found as an annotation
            if (feature_type != null && annotation.equals(feature_type)) {
                continue;
            }
            Object value = annotation.getValue();
            // Only String values are written; annotations holding any other value type are
            // skipped.
            if (value instanceof String)
            {
                String valueString = (String)value;
                // A match ignores case and surrounding quotes: a name of lacZ matches a stored
                // value of "lacZ" with quotes, which prevents the label qualifier from repeating
                // it.
                if (name.equalsIgnoreCase(valueString) || name.equalsIgnoreCase(StringTools.removeQuotes(valueString)))
                {
                    hasNoteMatch = true;
                }
                // Double quotes are removed from the key before writing, so only the value side
                // can carry quotes.
                writeQualifier(writer, (annotation.getKey()+"").replaceAll("\"", ""), (String)value, qualifierIndent);
            }
        }

        // If no qualifier matched the name but the feature has a name, write the name as a label
        String formattedValue = FlatFileFormats.formatQualifierValue(name);
        // A label is added only for a non-empty name that no annotation value repeated and that
        // differs from the type; for an unnamed feature formattedValue is "" and nothing is
        // written.
        if (formattedValue.length() > 0 && !hasNoteMatch && !name.equalsIgnoreCase(type))
        {
          writeQualifier(writer, "label", formattedValue, qualifierIndent);
        }
    }

    /**
     * Builds the qualifier that keeps the internal subtype once the feature is written under a
     * more generic GenBank key. Bonds give bond_type, sites and modifications give site_type, and
     * other types are matched through their GenBank key. The first matching branch wins. null
     * means no extra qualifier, either because none applies or because the feature already carries
     * a matching one.
     */
    private static ClcKeyValue getFeatureTypeQualifier(Feature feature) throws IOException
    {
        String type = feature.getType();
        if (type.equals(FeatureTypes.ORF))
        {
            // ORF features are tagged with cds_type "ORF".
            return makeQualifier(feature, "cds_type", "ORF");
        }
        else if (type.equals(FeatureTypes.DISULFIDE_BOND))
        {
            // Each bond subtype becomes a bond_type qualifier whose value is the bond kind;
            // makeQualifier returns null when the first bond_type annotation already equals it.
            return makeQualifier(feature, "bond_type", "disulfide");
        }
        else if (type.equals(FeatureTypes.THIOLESTER_BOND))
        {
            return makeQualifier(feature, "bond_type", "thiolester");
        }
        else if (type.equals(FeatureTypes.XLINK_BOND))
        {
            return makeQualifier(feature, "bond_type", "xlink");
        }
        else if (type.equals(FeatureTypes.THIOETHER_BOND))
        {
            return makeQualifier(feature, "bond_type", "thioether");
        }
        else if (type.equals(FeatureTypes.OTHER_BOND))
        {
            return makeQualifier(feature, "bond_type", "other");
        }
        else if (type.equals(FeatureTypes.ACTIVE_SITE))
        {
            // Site types use prefix matching through makeSiteQualifier, so an existing value such
            // as "active site 2" counts as already present for "active".
            return makeSiteQualifier(feature, "site_type", "active", "active site");
        }
        else if (type.equals(FeatureTypes.BINDING_SITE))
        {
            return makeSiteQualifier(feature, "site_type", "binding", "binding site");
        }
        else if (type.equals(FeatureTypes.BLOCKED_SITE))
        {
            return makeSiteQualifier(feature, "site_type", "blocked", "blocked site");
        } else if (type.equals(FeatureTypes.CLEAVAGE_SITE)) {
            return makeSiteQualifier(feature, "site_type", "cleavage", "cleavage site");
        }
        else if (type.equals(FeatureTypes.FORMYLATION_SITE))
        {
            return makeSiteQualifier(feature, "site_type", "formylation", "formylation site");
        }
        else if (type.equals(FeatureTypes.GERANYL_MODIFICATION))
        {
            return makeSiteQualifier(feature, "site_type", "geranyl", "geranyl modification");
        }
        else if (type.equals(FeatureTypes.HYDROXYLATION_SITE))
        {
            return makeSiteQualifier(feature, "site_type", "hydroxylation", "hydroxylation site");
        }
        else if (type.equals(FeatureTypes.INHIBIT_SITE))
        {
            return makeSiteQualifier(feature, "site_type", "inhibit", "inhibit site");
        }
        else if (type.equals(FeatureTypes.LIPID_BINDING_SITE))
        {
            return makeSiteQualifier(feature, "site_type", "lipid binding", "lipid binding site");
        }
        else if (type.equals(FeatureTypes.LIPID_MISC))
        {
            return makeSiteQualifier(feature, "site_type", "lipid", "lipid misc site");
        }
        else if (type.equals(FeatureTypes.METHYLATION_SITE))
        {
            return makeSiteQualifier(feature, "site_type", "methylation", "methylation site");
        }
        else if (type.equals(FeatureTypes.ADENYLATION_SITE))
        {
            return makeSiteQualifier(feature, "site_type", "adenylation", "adenylation site");
        }
        else if (type.equals(FeatureTypes.MODIFIED_SITE))
        {
            return makeSiteQualifier(feature, "site_type", "modified", "modified site");
        }
        else if (type.equals(FeatureTypes.MODIFICATION_MISC))
        {
            // The prefix tested here is "modification misc", while a missing qualifier gets the
            // shorter default text "modification".
            return makeSiteQualifier(feature, "site_type", "modification misc", "modification");
        }
        else if (type.equals(FeatureTypes.GLYCOSYLATION_SITE))
        {
            return makeSiteQualifier(feature, "site_type", "glycosylation", "glycosylation site");
        }
        else if (type.equals(FeatureTypes.MYRISTOYLATION_SITE))
        {
            return makeSiteQualifier(feature, "site_type", "myristoylation", "myristoylation site");
        }
        else if (type.equals(FeatureTypes.MUTAGENIZED_SITE))
        {
            return makeSiteQualifier(feature, "site_type", "mutagenized", "mutagenized site");
        }
        else if (type.equals(FeatureTypes.MYRISTOYLATION_SITE))
        {
            return makeSiteQualifier(feature, "site_type", "myristoylation", "myristoylation site");
        }
        else if (type.equals(FeatureTypes.METAL_BINDING_SITE))
        {
            return makeSiteQualifier(feature, "site_type", "metal-binding", "metal-binding site");
        }
        else if (type.equals(FeatureTypes.PALMITATE_MODIFICATION) || type.equals(FeatureTypes.PALMITATE_MODFICATION))
        {
            return makeSiteQualifier(feature, "site_type", "palmitate", "palmitate modification");
        }
        else if (type.equals(FeatureTypes.PHOSPHORYLATION_SITE))
        {
            return makeSiteQualifier(feature, "site_type", "phosphorylation", "phosphorylation site");
        }
        else if (type.equals(FeatureTypes.RESTRICTION_SITE))
        {
            return makeSiteQualifier(feature, "site_type", "restriction", "restriction site");
        }
        else if (type.equals(FeatureTypes.ACETYLATION_SITE))
        {
            return makeSiteQualifier(feature, "site_type", "acetylation", "acetylation site");
        }
        else if (type.equals(FeatureTypes.AMIDATION_SITE))
        {
            return makeSiteQualifier(feature, "site_type", "amidation", "amidation site");
        }
        else if (type.equals(FeatureTypes.HYDROXYLATION_SITE))
        {
            return makeSiteQualifier(feature, "site_type", "methylation", "methylation site");
        }
        else if (type.equals(FeatureTypes.SULFATATION_SITE))
        {
            return makeSiteQualifier(feature, "site_type", "sulfatation", "sulfatation site");
        }
        else if (type.equals(FeatureTypes.OXIDATIVE_DEAMINATION_SITE))
        {
            return makeSiteQualifier(feature, "site_type", "oxidative-deamination", "oxidative-deamination site");
        }
        else if (type.equals(FeatureTypes.PYRROLIDONE_CARBOXYLIC_ACID_SITE))
        {
            return makeSiteQualifier(feature, "site_type", "pyrrolidone-carboxylic-acid", "pyrrolidone-carboxylic-acid site");
        }
        else if (type.equals(FeatureTypes.GAMMA_CARBOXYGLUTAMIC_ACID_SITE))
        {
            return makeSiteQualifier(feature, "site_type", "gamma-carboxyglutamic-acid", "gamma-carboxyglutamic-acid site");
        }
        else if (type.equals(FeatureTypes.LIPID_BINDING_SITE))
        {
            return makeSiteQualifier(feature, "site_type", "lipid-binding", "lipid-binding site");
        }
        else if (type.equals(FeatureTypes.NP_BINDING))
        {
            return makeSiteQualifier(feature, "site_type", "np-binding", "np-binding site");
        }
        else if (type.equals(FeatureTypes.DNA_BINDING_SITE))
        {
            return makeSiteQualifier(feature, "site_type", "dna-binding", "dna-binding site");
        }
        else if (type.equals(FeatureTypes.TRANSMEMBRANE))
        {
            return makeSiteQualifier(feature, "site_type", "transmembrane-region", "transmembrane-region");
        }
        else if (type.equals(FeatureTypes.OTHER_SITE))
        {
            return makeSiteQualifier(feature, "site_type", "other", "other site");
        }
        else if (!type.equals(FeatureTypes.REGION) && FeatureTools.getClcToGbType(feature).equals("Region"))
        {
            return makeQualifier(feature, "region_type", type);
        }
        else if (!type.equals(FeatureTypes.MISC_FEATURE) && FeatureTools.getClcToGbType(feature).equals("misc_feature"))
        {
            return makeQualifier(feature, "feature_type", type);
        }
        else if (!type.equals(FeatureTypes.MISC_DIFFERENCE) && FeatureTools.getClcToGbType(feature).equals("misc_difference"))
        {
            return makeQualifier(feature, "difference_type", type);
        }
        else if (!type.equals(FeatureTypes.MISC_BINDING) && FeatureTools.getClcToGbType(feature).equals("misc_binding"))
        {
            return makeQualifier(feature, "binding_type", type);
        }
        else
        {
            // Everything else, including the generic types themselves, needs no extra qualifier.
            return null;
        }
    }

    /**
     * Only the first annotation with this name is checked, ignoring case and quotes. If it equals
     * the default, null is returned so nothing is duplicated: an existing "Disulfide" bond_type
     * yields null. Otherwise a new pair with the default is returned, even if other annotations
     * with the same key exist.
     */
    private static ClcKeyValue makeQualifier(Feature feature, String qualifierName, String defaultValue)
    {
        if (feature.getFirstAnnotation(qualifierName) != null)
        {
            String value = StringTools.removeQuotes(feature.getFirstAnnotation(qualifierName).toString());
            if (value.equalsIgnoreCase(defaultValue))
            {
                return null;
            }
        }
        return new ClcKeyValue(qualifierName, defaultValue);
    }

    /**
     * Three outcomes. With no annotation of this name the default text is returned. If the first
     * value starts with valueStart, null is returned. Otherwise the first later value with that
     * prefix is returned in its original form, so writeFeature writes it as the type qualifier; if
     * none matches, the default is returned.
     */
    private static ClcKeyValue makeSiteQualifier(Feature feature, String qualifierName, String valueStart, String defaultValue)
    {
        if (feature.getFirstAnnotation(qualifierName) == null)
        {
            return new ClcKeyValue(qualifierName, defaultValue);
        }
        String value = StringTools.removeQuotes(feature.getFirstAnnotation(qualifierName).toString());
        // Only the value is lower-cased, so valueStart must already be lower case, as every caller
        // passes it. "Binding site" matches "binding".
        if (value.toLowerCase().startsWith(valueStart))
        {
            return null;
        }
        // Example: with valueStart "active" and stored values "binding" then "Active site 2", the
        // first check fails and this loop returns the second value with its original case.
        for (Object qualifier : feature.getAnnotation(qualifierName))
        {
            value = StringTools.removeQuotes(qualifier.toString());
            if (value.toLowerCase().startsWith(valueStart))
            {
                return new ClcKeyValue(qualifierName, qualifier.toString());
            }
        }
        return new ClcKeyValue(qualifierName, defaultValue);
    }

    /**
     * Formats one qualifier as /key, /key=value or /key="value" and wraps it at the given indent.
     * Spaces in the key become underscores. If the underscored key is one of the unquoted
     * qualifiers, its underscores then become hyphens.
     */
    private static void writeQualifier(Writer writer, String key, String value, String qualifierIndent)
        throws IOException
    {
        if (key.contains(" "))
        {
            key = key.replace(" ", "_");
            if (isUnquotedQualifier(key))
            {
                key = key.replace("_", "-");
            }
        }
        // A null or empty value gives a bare flag such as /pseudo on its own line.
        if (value != null && value.length() > 0)
        {
            // The value is trimmed and its quoting normalised before deciding whether to add
            // quotes, so existing quotes are not doubled.
            value = unquoteValue(value.trim());
            // A value of only spaces trims to empty and is written as an empty quoted value,
            // /key="".
            if (value.length() == 0)
            {
                value = "/"+key+"=\"\"";
            }
            else if (isQuoted(value) || isUnquotedQualifier(key))
            {
                value = "/"+key+"="+value;
            }
            else
            {
                // All other values are wrapped in quotes, so lacZ under key gene becomes
                // /gene="lacZ".
                value = "/"+key+"=\""+value+"\"";
                // Line breaks are resolved for the key, backslash-n sequences are removed, and
                // breaks are inserted at 79 minus the indent length before wrapping with the
                // indent as prefix; a 21-character indent leaves 58 characters of text per line.
                writer.write(StringTools.formatWrapped(StringTools.insertLineBreaks(StringTools.removeBackSlashNs(FeatureTools.resolveLineBreaksForAnnotationValue(key, value)), 79-qualifierIndent.length()), qualifierIndent));
                writer.write(lineSeparator);
                return;
            }
            writer.write(StringTools.formatWrapped(StringTools.insertLineBreaks(StringTools.removeBackSlashNs(FeatureTools.resolveLineBreaksForAnnotationValue(key, value)), 79-qualifierIndent.length()), qualifierIndent));
            writer.write(lineSeparator);
        }
        else
        {
            writer.write(StringTools.formatWrapped("/"+key, qualifierIndent));
            writer.write(lineSeparator);
        }
    }

    /**
     * Strips one leading and one trailing quote, removes every remaining single quote while
     * keeping doubled quotes, then re-wraps the value if either outer quote was present. Example:
     * "a "b" c" with its outer quotes becomes a "b" c, then a b c, then "a b c" re-quoted. Values
     * of zero or one character are returned unchanged.
     */
    private static String unquoteValue(String value)
    {
        if (value.length()<=1)
        {
            return value;
        }
        boolean quoted = false;
        if (value.charAt(0) == '"')
        {
            quoted = true;
            value = value.substring(1);
        }
        if (value.charAt(value.length()-1) == '"')
        {
            quoted = true;
            value = value.substring(0,value.length()-1);
        }
        // Doubled quotes are swapped for a placeholder token while single quotes are deleted, then
        // restored, so the quote-escaping pairs survive.
        value = value.replaceAll("\"\"", "##clc##");
        value = value.replaceAll("\"", "");
        value = value.replaceAll("##clc##", "\"\"");
        if (quoted)
        {
            value = "\""+value+"\"";
        }
        return value;
    }

    /**
     * Needs a non-empty value, which writeQualifier guarantees by handling the empty case first; a
     * single quote character counts as quoted because it is both first and last.
     */
    private static boolean isQuoted(String value)
    {
        return value.charAt(0) == '"' && value.charAt(value.length()-1) == '"';
    }

    private static boolean isUnquotedQualifier(String key)
    {
        return unquotedQualifiers.contains(key);
    }

    /**
     * Removes all quotes and trims the name. Text without whitespace is returned bare and anything
     * else quoted, so lacZ stays lacZ and lac Z becomes "lac Z". A null or empty name gives "",
     * which suppresses the label.
     */
    private static String formatQualifierValue(String name)
    {
        if (name == null)
        {
            return "";
        }
        String value = name.replaceAll("\"", "").trim();
        if (value.matches("\\S*"))
        {
            return value;
        }
        return "\""+value+"\"";
    }

    /**
     * Copies every feature from the iterator into a new list sorted by first position. The result
     * is never null, and later changes to the list do not affect the sequence's features.
     */
    private static List<Feature> getSortedFeatures(Sequence sequence)
    {
        ArrayList list = new ArrayList();
        Iterator iterator = sequence.getFeatureIterator();
        while (iterator.hasNext())
        {
            list.add((Feature)iterator.next());
        }
        list.sort(byFirstPosition);
        return list;
    }

    /**
    * @param sequenceList sequence to write.
    *
    * @param os print-stream target.
    *
    * @throws IOException if the print-stream does...
    */
    public static void writeAllGenBank(List<Sequence> sequenceList, OutputStream os) throws IOException
    {
        // Records are written one after another to the same stream, each closed by "//", and the
        // stream is left open.
        for (Sequence currentSequence : sequenceList)
        {
            writeGenBank(currentSequence, os);
        }
    }

    /**
    * Write the <code>Sequence</code> object to an {@link java.io.OutputStream} in
    * Swiss-Prot format.
    *
    * @param sequence to write.
    *
    * @param os target output stream...
    *
    * @throws IOException if writing to the stream fails.
    */
    public static void writeGenBank(Sequence sequence, OutputStream os) throws IOException
    {
      // Delegates to writeSwissProt, so the record uses the two-letter line codes written there.
      writeSwissProt(sequence, os);
    }

    /**
     * Formats the current date as day-month-year with a three-letter month abbreviation in the
     * default locale, upper-cased; used only when no stored date is available.
     */
    private static String formatCurrentDate()
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat();
        String pattern = "dd-MMM-yyyy";
        dateFormat.applyPattern(pattern);
        return dateFormat.format(new java.util.Date()).toUpperCase();
    }

    /**
     * Write the {@link Sequence Sequence} object in Swiss-prot format.
     * @param sequence the sequence to write.
     * @param outputStream to write data to.
     * @throws IOException if it occurs during writing to the outputstream.
     */
    private static void writeSwissProt(Sequence sequence, OutputStream outputstream) throws IOException
    {
        // Not wrapped in a BufferedWriter. It uses the default charset and is flushed at the end
        // but not closed, so the caller's stream stays open.
        OutputStreamWriter writer = new OutputStreamWriter(outputstream);

        //The line starting with ID
        writer.write(StringTools.formatToWidth("ID", 5));
        // The trimmed name is cut to at most 12 characters and padded to 15, so a 20-character
        // name keeps only its first 12. The entry status, molecule type and " AA." unit that
        // follow are fixed text.
        writer.write(StringTools.formatToWidth(StringTools.subString(StringTools.trim(sequence.getName()), 0, 12), 15));
        writer.write(StringTools.formatToWidth("Unreviewed",  15));
        writer.write("PRT;"); // molecule type
        writer.write(StringTools.formatToWidthRightAdjust(sequence.getLength()+"", 6));
        writer.write(" AA.");
        writer.write(lineSeparator);

        if (sequence.getAccession() != null)
        {
            // The accession is wrapped with the AC prefix and one semicolon is written after it.
            writer.write(StringTools.formatWrapped(sequence.getAccession(), "AC   "));
            writer.write(";");
            writer.write(lineSeparator);
        }

        // The modification date comes from the stored annotation, then the sequence's own date,
        // then the current date. The create and annotation dates fall back to that resolved value,
        // so three DT lines are always written.
        String modificationDate =  (String) sequence.getAnnotation("SP_MODIFICATION_DATE");
        if (modificationDate == null) {
          modificationDate =  sequence.getModificationDate();
          if (modificationDate == null) {
            modificationDate = formatCurrentDate();
          }
        }
        String createDate =  (String) sequence.getAnnotation("SP_CREATE_DATE");
        if (createDate == null) {
          createDate = modificationDate;
        }
        String annoDate =  (String) sequence.getAnnotation("SP_ANNO_DATE");
        if (annoDate == null) {
          annoDate = modificationDate;
        }
        writer.write("DT   "+createDate);
        writer.write(lineSeparator);
        writer.write("DT   "+modificationDate);
        writer.write(lineSeparator);
        writer.write("DT   "+annoDate);
        writer.write(lineSeparator);

        String description = sequence.getDescription();
        // A missing or empty description is replaced by placeholder text so the DE line is never
        // empty.
        if (StringTools.isEmptyOrNull(description)) {
          description = "Empty description";
        }
        writer.write(StringTools.formatWrapped(description, "DE   "));
        writer.write(".");
        writer.write(lineSeparator);

        // Write the GN lines
        List gnLines = (List) sequence.getAnnotation("SP_GN_LINES");
        // Stored GN lines are written verbatim after the code; nothing is derived when the
        // annotation is absent.
        if (gnLines != null)
        {
          for (String gnLine : (List<String>)gnLines)
          {
            writer.write("GN   "+gnLine);
            writer.write(lineSeparator);
          }
        }

        // Latin and common names are written as "Latin (common)." with no fallback for missing
        // values.
        writer.write("OS   "+sequence.getLatinName()+" ("+sequence.getCommonName()+")");
        writer.write(".");
        writer.write(lineSeparator);

        String og =  (String) sequence.getAnnotation("SP_ORGANELLE");
        if (og != null)
        {
            writer.write(StringTools.formatWrapped(og, "OG   "));
            writer.write(".");
            writer.write(lineSeparator);
        }

        if (sequence.getTaxonomy() != null)
        {
            writer.write(StringTools.formatWrapped(sequence.getTaxonomy(), "OC   "));
            writer.write(lineSeparator);
        }

        // Write the OX lines
        List oxLines = (List) sequence.getAnnotation("SP_OX_LINES");
        // Stored OX lines take precedence; only when the annotation is missing does the sequence's
        // taxon id give a single line, and an id of -1 gives none.
        if (oxLines != null)
        {
          for (String oxLine : (List<String>)oxLines)
          {
            writer.write("OX   "+oxLine);
            writer.write(lineSeparator);
          }
        }
        else
        {
          // Without OX lines, fall back to the taxon id of the sequence
          int taxonId = sequence.getTaxonId();
          if (taxonId != -1) {
            writer.write("OX   NCBI_TaxID="+taxonId+";");
            writer.write(lineSeparator);
          }
        }

        // Write the reference information
        List references = sequence.getReferences();
        // References are numbered from 1 in list order. Each block always has RN, RP and RL lines,
        // even with empty text; RC, RX, RG, RA and RT appear only when their value exists.
        if (references != null)
        {
          int referenceCounter = 1;
          for (Reference reference : (List<Reference>)references)
          {
            writer.write("RN   ["+referenceCounter+"]" );
            referenceCounter++;
            writer.write(lineSeparator);
            // A missing region still produces an RP line, with empty text.
            String region = "";
            if (reference.getRegion() != null) {
              region = reference.getRegion();
            }
            writer.write(StringTools.formatWrapped(region,"RP   "));
            writer.write(lineSeparator);

            String remark = reference.getRemark();
            if (remark != null)
            {
              writer.write(StringTools.formatWrapped(remark,"RC   "));
              writer.write(lineSeparator);
            }

            // Do the references to other DB (medline, pubmed, doi)
            String rx = "";
            // Medline
            String medline = reference.getMedline();
            // Database ids accumulate on one RX line, each followed by a semicolon: medline 123
            // and pubmed 456 give "RX   MEDLINE=123; PubMed=456;".
            if (medline != null)
            {
              rx = rx + " MEDLINE="+medline;
              if (!rx.endsWith(";")) {
                rx = rx + ";";
              }
            }
            // Pubmed
            String pubmed = reference.getPubmed();
            if (pubmed != null)
            {
              rx = rx + " PubMed="+pubmed+";";
              if (!rx.endsWith(";")) {
                rx = rx + ";";
              }
            }
            // doi
            String doi = reference.getDoi();
            if (doi != null)
            {
              rx = rx + " DOI="+doi+";";
              if (!rx.endsWith(";")) {
                rx = rx + ";";
              }
            }
            // The RX line is skipped when none of the three ids is present.
            if (rx.length() > 0) {
              writer.write("RX  "+rx);
              writer.write(lineSeparator);
            }
            // Now write the group
            String groupString = reference.getConsrtm();
            if (groupString != null)
            {
              writer.write(StringTools.formatWrapped(groupString,"RG   "));
              writer.write(lineSeparator);
            }

            // Now write the authors
            String authorsString = reference.getAuthors();
            if (authorsString != null)
            {
              writer.write(StringTools.formatWrapped(authorsString,"RA   "));
              writer.write(lineSeparator);
            }

            // Now write the title
            String titleString = reference.getTitle();
            // The title is wrapped with the RT prefix and followed by one semicolon.
            if (titleString != null)
            {
               writer.write(StringTools.formatWrapped(titleString,"RT   "));
               writer.write(";");
               writer.write(lineSeparator);
            }

            // A missing journal still yields an RL line with empty text.
            String journalString = "";
            if (reference.getJournal() != null) {
              journalString = reference.getJournal();
            }
            writer.write(StringTools.formatWrapped(journalString,"RL   "));
            writer.write(lineSeparator);

          }
        }

        // Write the comments
        String comments = sequence.getComments();
        // Comments are wrapped with the CC prefix in a single block.
        if (comments != null)
        {
            writer.write(StringTools.formatWrapped(comments, "CC   "));
            writer.write(lineSeparator);
        }

        // write the DR lines
        List drLines = (List) sequence.getAnnotation("SP_DR_LINES");
        // Stored DR lines are written verbatim; there is no derived fallback.
        if (drLines != null)
        {
          for (String drLine : (List<String>)drLines)
          {
            writer.write("DR   "+drLine);
            writer.write(lineSeparator);
          }
        }

        // Write the keywords
        Keywords keys = sequence.getKeywords();
        // Keywords are wrapped with the KW prefix only when a Keywords object exists.
        if (keys != null)
        {
            writer.write(StringTools.formatWrapped(keys.getKeywords(), "KW   "));
            writer.write(lineSeparator);
        }

        // Write the feature table
        List sortedFeatures = getSortedFeatures(sequence);
        if (sortedFeatures != null)
        {
          for (Feature feature : (List<Feature>)sortedFeatures)
          {
            String type = feature.getType();
            // Source features are left out of this feature table; every other feature gets one FT
            // line.
            if (type.equals("source")) {
              // Do not write the source feature
              continue;
            }
            // The type is translated by FeatureTools, cut to 8 characters and padded to 8.
            type = FeatureTools.getClcToSpType(feature);
            writer.write("FT   "+StringTools.formatToWidth(StringTools.subString(type, 0, 8), 8));
            Position firstPosition = feature.getRegion().getFirstPos();
            // Both ends are right-adjusted in 7 columns with a prefix for uncertain or open
            // positions. The start is the 0-based minimum plus 1, while the end is written as its
            // minimum unchanged. A first minimum of 9 and a last minimum of 20 print as 10 and 20,
            // and an open start prints as <10.
            writer.write(StringTools.formatToWidthRightAdjust(getPositionPrefix(firstPosition,true)+(firstPosition.getMin()+1), 7));
            firstPosition = feature.getRegion().getLastPos();
            writer.write(StringTools.formatToWidthRightAdjust(getPositionPrefix(firstPosition,false)+firstPosition.getMin(), 7));
            // The first note qualifier follows the positions after seven spaces; its continuation
            // lines start with "FT" padded to 34 columns.
            String notes = (String) feature.getFirstAnnotation("note");
            notes = StringTools.removeQuotes(notes);
            if (notes != null)
            {
              writer.write("       "+StringTools.formatWrapped(notes,StringTools.formatToWidth("FT", 34),true));
            }
            writer.write(lineSeparator);

            // Write the remaining FT lines
            Iterator iterator = feature.getAnnotationIterator();
            while (iterator.hasNext())
            {
              ClcKeyValue annotation = (ClcKeyValue)iterator.next();
              // Only FTId annotations become extra FT lines; all other annotations are left out of
              // this table.
              if ("FTId".equals(annotation.getKey()))
              {
                writer.write(StringTools.formatToWidth("FT", 34));
                writer.write("/"+annotation.getKey()+"=");
                writer.write(StringTools.formatWrapped((String)annotation.getValue(),StringTools.formatToWidth("FT", 34),true));
                writer.write(lineSeparator);
              }
            }
          }
        }

        // Write the sequence information if we found one (it is produced during parsing), otherwise compute it
        String sqLines =  (String) sequence.getAnnotation("SP_SQ_LINES");
        // A stored SQ text is written verbatim. Otherwise the header is computed from the length
        // and the single-stranded mass, rounded to an integer and right-adjusted in 8 columns.
        if (sqLines != null) {
          writer.write("SQ   "+sqLines);
        } else {
          writer.write("SQ   SEQUENCE"+StringTools.formatToWidthRightAdjust(sequence.getLength()+"", 6)+" AA;");
          writer.write(StringTools.formatToWidthRightAdjust(Math.round(SequenceTools.getSingleStrandedMass(sequence))+"", 8) + " MW;");
        }

        writer.write(lineSeparator);
        // All symbols are read into one array, so memory grows with sequence length and no symbol
        // limit applies here.
        byte symbols[] = sequence.getSymbols(0, sequence.getLength());
        int line = 0;
        // Sixty symbols per line, each line starting with five spaces, in groups of 10 separated
        // by single spaces, with no position numbers.
        while (line*60 < symbols.length)
        {
          writer.write("     ");
          int stop = Math.min((line+1)*60, symbols.length);
          for (int i = line*60; i < stop; ++i)
          {
            writer.write(sequence.getAlphabet().getSymbol(symbols[i]).getCharName());
            if ((i+1)%10 == 0 && i != stop-1)
            {
              writer.write(" ");
            }
          }
          writer.write(lineSeparator);
          line++;
        }
        // "//" closes the record, so several records can follow each other on one stream.
        writer.write("//");
        writer.write(lineSeparator);
        writer.flush();
    }

    /**
    * @param sequence sequence to write.
    *
    * @param os target output stream
    *
    * @throws IOException format...
    */
    public static void writeEmbl(Sequence sequence, OutputStream os) throws IOException
    {
        // Delegates to writeEmblRecord.
        writeEmblRecord(sequence, os);
    }

    /**
    * @param sequenceList sequence to write.
    *
    * @param os print-stream target.
    *
    * @throws IOException if the print-stream does...
    */
    public static void writeAllEmbl(List<Sequence> sequenceList, OutputStream os) throws IOException
    {
        // Records are written one after another to the same stream, each closed by "//", and the
        // stream is left open.
        for (Sequence currentSequence : sequenceList)
        {
            writeEmbl(currentSequence, os);
        }
    }

    private static String defaultIfEmpty(final String stringValue, final String defaultValue)
    {
        // Both null and the empty string count as missing and yield the default.
        return ((stringValue != null) && (stringValue.length() > 0)) ? stringValue : defaultValue;
    }

    private static String unknownIfEmpty(final String stringValue)
    {
        return defaultIfEmpty(stringValue, "unknown");
    }

    private static String terminateWithSemicolon(final String stringValue)
    {
        // Used on accession text that has already passed through unknownIfEmpty, so the value is
        // never null here.
        return ensureSuffix(stringValue, ";");
    }

    private static String ensureSuffix(final String stringValue, final String suffix)
    {
        // Appends the suffix only when it is absent: "AB1" becomes "AB1;" and "AB1;" stays
        // unchanged. The value must be non-null.
        return (stringValue.endsWith(suffix)) ? stringValue : stringValue + suffix;
    }

    /**
     * Write the {@link Sequence Sequence} object in EMBL format.
     * @param sequence the sequence to write.
     * @param outputStream to write data to.
     * @throws IOException if it occurs during writing to the outputstream.
     */
    private static void writeEmblRecord(Sequence sequence, OutputStream outputstream) throws IOException
    {
        // Uses the default charset without buffering. It is flushed at the end but not closed, so
        // the caller's stream stays open.
        OutputStreamWriter writer = new OutputStreamWriter(outputstream);

        //ID   U00096; SV 1; linear; genomic DNA; STD; BCT; 4639675 BP.
        //The line starting with ID
        writer.write(StringTools.formatToWidth("ID", 5));

        // A null name gives "NoAcc", and spaces in a name become underscores so the ID token stays
        // whole.
        writer.write(((sequence.getName() == null) ? "NoAcc" : StringTools.replaceSpacesWithAnUnderscore(sequence.getName())));

        // Together with the fields below, the line reads, for example, "seq1; SV 1; linear;
        // unknown; STD; UNC; 500 BP." after the ID code. The version field is always 1, and each
        // empty annotation falls back to its default.
        writer.write("; SV 1; ");
        final String linearity = sequence.isLinear() ? "linear; " : "circular; ";
        writer.write(linearity);

        // Gene location
        writer.write(unknownIfEmpty((String) sequence.getAnnotation("EM_GENE_LOCATION")));
        writer.write("; ");

        // STD/PRE/PAT
        writer.write(defaultIfEmpty((String) sequence.getAnnotation("SP_DATA_CLASS"),"STD"));
        writer.write("; ");

        writer.write(defaultIfEmpty((String) sequence.getAnnotation("EM_DIVISION"),"UNC"));
        writer.write("; ");

        writer.write(sequence.getLength()+" ");
        writer.write("BP.");
        writer.write(lineSeparator);

        // Accession number
        writer.write(StringTools.formatWrapped(terminateWithSemicolon(unknownIfEmpty(sequence.getAccession())), "AC   "));
        writer.write(lineSeparator);

        // A stored SP_MODIFICATION_DATE is used verbatim. Otherwise the sequence's date is parsed
        // with the dd-MMM-yyyy pattern in the default locale and re-formatted upper-case, which
        // normalises the month's case. A missing or unparseable date is replaced by the current
        // date.
        String modificationDate =  (String) sequence.getAnnotation("SP_MODIFICATION_DATE");
        if (modificationDate == null) {
          String anyDate = sequence.getModificationDate();
          // Format the date in DD-MMM-YYYY format
          String pattern = "dd-MMM-yyyy";
          SimpleDateFormat sdf = new SimpleDateFormat(pattern);
          if (anyDate == null) {
            modificationDate = sdf.format(new Date()).toUpperCase();
          } else {
            // Parsing is needed
            try
            {
              Date parsedDate = sdf.parse(anyDate);
              modificationDate = sdf.format(parsedDate).toUpperCase();
            }
            catch(ParseException pe)
            {
              // Unparseable dates fall back to the current date
              modificationDate = sdf.format(new Date()).toUpperCase();
            }
          }
        }
        // The create date falls back to the resolved modification date. Unlike the Swiss-Prot
        // writer, only two DT lines are written here.
        String createDate =  (String) sequence.getAnnotation("SP_CREATE_DATE");
        if (createDate == null) {
          createDate = modificationDate;
        }

        writer.write("DT   "+createDate);
        writer.write(lineSeparator);
        writer.write("DT   "+modificationDate);
        writer.write(lineSeparator);

        String descTerms = "";
        // A missing description still yields a DE line containing just ".".
        if (sequence.getDescription() != null) {
          descTerms = sequence.getDescription();
        }
        writer.write(StringTools.formatWrapped(descTerms, "DE   "));
        writer.write(".");
        writer.write(lineSeparator);

        // Write the keywords
        Keywords keys = sequence.getKeywords();
        if (keys != null)
        {
            writer.write(StringTools.formatWrapped(keys.getKeywords(), "KW   "));
            writer.write(lineSeparator);
        }

        // OS carries only the Latin name, or "unknown", without the common name used elsewhere.
        String organism = defaultIfEmpty(sequence.getLatinName(), "unknown");
        writer.write("OS   "+organism);
        writer.write(lineSeparator);

        // The organelle line is optional and ends with a period.
        String og =  (String) sequence.getAnnotation("SP_ORGANELLE");
        if (og != null)
        {
            writer.write(StringTools.formatWrapped(og, "OG   "));
            writer.write(".");
            writer.write(lineSeparator);
        }

        if (sequence.getTaxonomy() != null)
        {
            writer.write(StringTools.formatWrapped(sequence.getTaxonomy(), "OC   "));
            writer.write(lineSeparator);
        }

        // Write the reference information
        List references = sequence.getReferences();
        if (references != null)
        {
          int referenceCounter = 1;
          for (Reference reference : (List<Reference>)references)
          {
            writer.write("RN   ["+referenceCounter+"]" );
            referenceCounter++;
            writer.write(lineSeparator);
            // Unlike the Swiss-Prot writer, the RP line is written only when a region exists.
            String rpText = reference.getRegion();
            if (rpText != null) {
              writer.write(StringTools.formatWrapped(rpText,"RP   "));
              writer.write(lineSeparator);
            }

            String remark = reference.getRemark();
            if (remark != null)
            {
              writer.write(StringTools.formatWrapped(remark,"RC   "));
              writer.write(lineSeparator);
            }

            // Do the references to other DB (medline, pubmed, doi), one RX line each
            // Medline
            String medline = reference.getMedline();
            // Each database id gets its own RX line ending in a period. A trailing semicolon on
            // the id is removed first, so a pubmed id "456;" gives "RX   PubMed; 456.".
            if (medline != null)
            {
              String rx = " MEDLINE; "+medline;
              if (rx.endsWith(";")) {
                rx = rx.substring(0, rx.length()-1);
              }
              rx = rx + ".";
              writer.write("RX  "+rx);
              writer.write(lineSeparator);
            }
            // Pubmed
            String pubmed = reference.getPubmed();
            if (pubmed != null)
            {
              String rx = " PubMed; "+pubmed;
              if (rx.endsWith(";")) {
                rx = rx.substring(0, rx.length()-1);
              }
              rx = rx + ".";
              writer.write("RX  "+rx);
              writer.write(lineSeparator);
            }
            // doi
            String doi = reference.getDoi();
            if (doi != null)
            {
              String rx = " DOI; "+doi;
              if (rx.endsWith(";")) {
                rx = rx.substring(0, rx.length()-1);
              }
              rx = rx + ".";
              writer.write("RX  "+rx);
              writer.write(lineSeparator);
            }

            // Now write the group
            String groupString = reference.getConsrtm();
            if (groupString != null)
            {
              writer.write(StringTools.formatWrapped(groupString,"RG   "));
              writer.write(lineSeparator);
            }

            // Now write the authors
            String authorsString = reference.getAuthors();
            if (authorsString != null)
            {
              writer.write(StringTools.formatWrapped(authorsString,"RA   "));
              writer.write(lineSeparator);
            }

            // Now write the title
            String titleString = reference.getTitle();
            if (titleString != null)
            {
               writer.write(StringTools.formatWrapped(titleString,"RT   "));
               writer.write(";");
               writer.write(lineSeparator);
            }

            // The RL line is written only when a journal is present.
            String journalString = reference.getJournal();
            if (journalString != null)
            {
              writer.write(StringTools.formatWrapped(journalString,"RL   "));
              writer.write(lineSeparator);
            }

          }
        }

        // Write the comments
        String comments = sequence.getComments();
        if (comments != null)
        {
            writer.write(StringTools.formatWrapped(comments, "CC   "));
            writer.write(lineSeparator);
        }

        // write the DR lines
        List drLines = (List) sequence.getAnnotation("SP_DR_LINES");
        if (drLines != null)
        {
          for (String drLine : (List<String>)drLines)
          {
            writer.write("DR   "+drLine);
            writer.write(lineSeparator);
          }
        }

        // Write the feature table header
        writer.write("FH   Key             Location/Qualifiers");
        writer.write(lineSeparator);
        writer.write("FH");
        writer.write(lineSeparator);

        // Write the feature table
        List<Feature> sortedFeatures = getSortedFeatures(sequence);
        // All features, including source features, go through the shared writer with "FT   " as
        // the key prefix and the FT-prefixed qualifier indent.
        for (Feature feature : sortedFeatures)
        {
          writeFeature(writer, feature, "FT   ", emblQualifierIndent);
        }

        // Write the sequence information if we found one (it is produced during parsing), otherwise compute it
        String sqLines =  (String) sequence.getAnnotation("SP_SQ_LINES");
        // Uses the same SQ header logic as the Swiss-Prot writer, including its " AA;" unit and
        // computed mass.
        if (sqLines != null) {
          writer.write("SQ   "+sqLines);
        } else {
          writer.write("SQ   SEQUENCE"+StringTools.formatToWidthRightAdjust(sequence.getLength()+"", 6)+" AA;");
          writer.write(StringTools.formatToWidthRightAdjust(Math.round(SequenceTools.getSingleStrandedMass(sequence))+"", 8) + " MW;");
        }

        writer.write(lineSeparator);
        // The iterator advances once per symbol across all lines; each line is built in a buffer
        // first so its length is known before the position count is aligned.
        MovableByteIterator symbolIterator = sequence.getSymbolIterator();
        int line = 0;
        while (line*60 < sequence.getLength())
        {
          StringBuffer linebuffer = new StringBuffer();
          linebuffer.append("     ");
          int stop = Math.min((line+1)*60, sequence.getLength());
          Alphabet alphabet = sequence.getAlphabet();
          for (int i = line*60; i < stop; ++i)
          {
            linebuffer.append(alphabet.getSymbol(symbolIterator.next()).getCharName());
            if ((i+1)%10 == 0 && i != stop-1)
            {
              linebuffer.append(" ");
            }
          }
          writer.write(linebuffer.toString());
          // The running count is right-adjusted so the line ends at column 80. A full line is
          // 5+60+5 = 70 characters, leaving a width of 10. A final 25-symbol line is 5+25+2 = 32
          // characters, so 25 is padded to 48.
          writer.write(StringTools.formatToWidthRightAdjust(stop+"", 80-linebuffer.length()));
          writer.write(lineSeparator);
          line++;
        }
        // "//" ends the record, and the writer is flushed but not closed.
        writer.write("//");
        writer.write(lineSeparator);
        writer.flush();
    }

    /**
     * Uncertain positions get "?" on either side. Open positions get "<" at the start and ">" at
     * the end, and all others get no prefix. The uncertain check is made first.
     */
    private static String getPositionPrefix(Position position, boolean before)
    {
        if (position instanceof UncertainPosition)
        {
            return "?";
        }
        else if (position instanceof OpenPosition)
        {
            return before ? "<" : ">" ;
        }
        return "";
    }

}

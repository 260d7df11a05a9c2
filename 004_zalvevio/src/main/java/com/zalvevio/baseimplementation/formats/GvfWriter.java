/*
 * Writes variants as GVF text: first the header lines, then one tab-separated line for each
 * variant group of each chromosome. write drives the loop. writeRecord emits the columns in
 * GffColumn order, and writeAttributes fills the last column with name=value; pairs. The record
 * number runs across all chromosomes and becomes each record's ID. The shared date formatter is
 * used under a lock, the number formatter is kept per thread, and the stream is flushed after each
 * chromosome but not closed.
 */
package com.zalvevio.baseimplementation.formats;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.feature.QualifierRecognizer;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public class GvfWriter {
  /**
   * Used to resolve symbol synonyms and to turn symbol bytes into text.
   */
  private static final Alphabet dnaAlphabet = AlphabetTools.getDnaAlphabet();
  /**
   * Used both to encode the output and in the header, so the header names the encoding actually
   * used.
   */
  private static final Charset charset = Charset.defaultCharset();
  /**
   * SimpleDateFormat is not thread-safe, so writeHeader uses it inside a synchronized block.
   */
  private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
  /**
   * Characters matched here are replaced with "_" in the first column.
   */
  private static final Pattern invalidIdChars = Pattern.compile("[^a-zA-Z0-9.:^*$@!+_?-|]");
  /**
   * Acts as a quick check for whether escapeValue needs to rewrite anything.
   */
  private static final Pattern reservedChars = Pattern.compile(";|=|%|&|,");
  /**
   * Locale.US fixes '.' as the decimal separator. The pattern keeps one to three decimals and
   * always shows the point, so 12 prints as "12.0" and 0.12345 as "0.123". NumberFormat is not
   * thread-safe, hence one per thread.
   */
  private static final ThreadLocal<NumberFormat> numberFormat = ThreadLocal.withInitial(() -> {
    NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
    if (format instanceof DecimalFormat) {
      ((DecimalFormat) format).applyPattern("##0.0##");
      ((DecimalFormat) format).setDecimalSeparatorAlwaysShown(true);
    }
    return format;
  });

  private GvfWriter() {
  }

  /**
   * Only the first variant of each group is written. The wrapping catch covers RuntimeExceptions
   * only, so IOExceptions from the writer pass through unchanged.
   */
  public static void write(Iterator<ChromosomeVariantSource> variants, OutputStream outputStream) throws IOException {
    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, charset));

    writeHeader(writer);

    // Starts at 1 and is never reset per chromosome, so IDs stay unique across the whole file.
    long recordNumber = 1;
    while (variants.hasNext()) {
      ChromosomeVariantSource chromosome = variants.next();
      String chromosomeName = chromosome.getName();
      Integer chromosomeLength = chromosome.getLength();

      Iterator<List<Variant>> variantSets = chromosome.getVariantGroups();
      while (variantSets.hasNext()) {
        try {
          List<Variant> variantSet = variantSets.next();
          // An empty group throws here and is reported as a malformed variant.
          Variant variant = variantSet.get(0);

          writeRecord(variant, chromosomeName, recordNumber, chromosomeLength, writer);
        }
        catch (RuntimeException e) {
          throw new IllegalArgumentException("Unable to export malformed variant", e);
        }
        // Sits outside the try, so a newline is added only after a record has been written
        // completely.
        writer.append("\n");
        recordNumber++;
      }
      // flush every time we finish a chromosome
      writer.flush();
    }
  }

  private static void writeHeader(Writer writer) throws IOException {
    writer.append("##gff-version 3\n");
    writer.append("##gvf-version 1.06\n");
    synchronized (dateFormat) {
      writer.append("##file-date " + dateFormat.format(new Date()) + "\n");
    }
    writer.append("#file-encoding " + charset + "\n");
  }

  /**
   * Column order follows the GffColumn declaration order. Every column after the first begins with
   * a tab, so reordering the enum changes the output layout.
   */
  private static void writeRecord(Variant variant, String chromosomeName, long recordNumber, Integer chromosomeLength, BufferedWriter writer) throws IOException {
    SequenceAlteration sequenceAlteration = variant.getSequenceAlteration();

    for (GffColumn column : GffColumn.values()) {
      switch (column) {
        case SEQ_ID:
          String seqId = invalidIdChars.matcher(chromosomeName).replaceAll("_");
          writer.append(seqId);
          break;
        case SOURCE:
          writer.append("\tCLC");
          break;
        case TYPE:
          String variantKind = null;
          // AssertionError is an Error, not a RuntimeException, so write does not wrap it.
          switch (sequenceAlteration.getType()) {
            case DELETION:
              variantKind = GvfTypes.GvfVariantKind.deletion.toString();
              break;
            case INSERTION:
            case REFERENCE_INSERTION:
              variantKind = GvfTypes.GvfVariantKind.insertion.toString();
              break;
            case SNV:
            case REFERENCE_SNV:
              variantKind = GvfTypes.GvfVariantKind.SNV.toString();
              break;
            case REPLACEMENT:
              variantKind = GvfTypes.GvfVariantKind.indel.toString();
              break;
            case MNV:
            case REFERENCE_MNV:
              variantKind = GvfTypes.GvfVariantKind.MNP.toString();
              break;
            default:
              throw new AssertionError("Missing handler for variation type " + sequenceAlteration.getType());
          }
          writer.append("\t" + variantKind);
          break;
        case START:
          // The stored start is raised by one, so a start of 99 is written as 100.
          writer.append("\t" + (sequenceAlteration.getStart() + 1));
          break;
        case END:
          // An end below the start wraps past the chromosome end. With length 5000, start 4990 and
          // end 5, the end is written as 5005. A null length then fails on unboxing, and write
          // reports that as a malformed variant.
          writer.append("\t" +
                  (
                      sequenceAlteration.getEnd() >= sequenceAlteration.getStart() ?
                      sequenceAlteration.getEnd() :
                      sequenceAlteration.getEnd() + chromosomeLength
                  )
          );
          break;
        case SCORE:
          writer.append("\t0");
          break;
        case STRAND:
          writer.append("\t.");
          break;
        case PHASE:
          writer.append("\t.");
          break;
        case ATTRIBUTES:
          writer.append("\t");
          writeAttributes(variant, recordNumber, writer);
          break;
        default:
          throw new IllegalStateException("Missing handler for column");
      }
    }
  }

  /**
   * Pairs follow the GvfAttribute declaration order, and each ends with ';', so the column always
   * has a trailing ';'. The read-based attributes appear only for a MappingVariant with a non-null
   * value.
   */
  private static void writeAttributes(Variant variant, long recordNumber, BufferedWriter writer) throws IOException {
    SequenceAlteration sequenceAlteration = variant.getSequenceAlteration();
    MappingVariant mappedVariant = variant instanceof MappingVariant ? (MappingVariant) variant : null;

    for (GvfAttribute attribute : GvfAttribute.values()) {
      switch (attribute) {
        case ID:
          // For example, record 7 gets "ID=CLC_7;".
          writer.append(attribute + "=CLC_" + recordNumber + ";");
          break;
        case Reference_seq:
          writer.append(attribute + "=" + symbolsToString(sequenceAlteration.getReferenceSymbols()) + ";");
          break;
        case Variant_seq:
          writer.append(attribute + "=" + symbolsToString(sequenceAlteration.getAlternativeSymbols()) + ";");
          break;
        // Variant_reads is the read count of this specific variant, not its coverage
        case Variant_reads:
          if (mappedVariant != null && mappedVariant.getCount() != null) {
            writer.append(attribute + "=" + mappedVariant.getCount() + ";");
          }
          break;
        case Total_reads:
          if (mappedVariant != null && mappedVariant.getCoverage() != null) {
            int totalCoverage = mappedVariant.getCoverage();
            writer.append(attribute + "=" + totalCoverage + ";");
          }
          break;
        case Variant_freq:
          if (mappedVariant != null && mappedVariant.getFrequency() != null) {
            writer.append(attribute + "=" + numberFormat.get().format(mappedVariant.getFrequency()) + ";");
          }
          break;
        case Dbxref:
          // dbSNP references are joined with ';', and the last separator is replaced by the pair
          // terminator. This gives "Dbxref=dbSNP:rs1;dbSNP:rs2;". References the recognizer does
          // not know are skipped, and the attribute is left out when none remain.
          Set<String> dbXrefs = variant.getDbXrefs();
          StringBuilder sb = new StringBuilder();
          for (String dbXref : dbXrefs) {
            String dbSnp = dbXrefToDbSnp(dbXref);
            if (dbSnp != null) {
              dbSnp = StringTools.replaceSpacesWithAnUnderscore(dbSnp);
              dbSnp = escapeValue(dbSnp);
              sb.append(dbSnp + ";");
            }
          }
          String dbXrefAttr = sb.toString();
          if (dbXrefAttr.length() > 0) {
            writer.append(attribute + "=" + dbXrefAttr.substring(0, dbXrefAttr.length() - 1) + ";");
          }
          break;
        default:
          throw new IllegalStateException("Missing handler for attribute: " + attribute);
      }
    }
  }

  /**
   * Synonyms are resolved before the empty check and the conversion. An empty array prints as "-",
   * and null throws, which write wraps.
   */
  private static String symbolsToString(byte[] symbols) {
    if (symbols == null) {
      throw new IllegalArgumentException("Symbols was null");
    }

    dnaAlphabet.resolveSynonyms(symbols);

    if (symbols.length == 0) {
      return "-";
    }

    return AlphabetTools.convertToString(symbols, dnaAlphabet);
  }

  /**
   * Returns null when the dbSNP recognizer finds no reference in the value. Otherwise the id is
   * prefixed with "dbSNP:rs".
   */
  private static String dbXrefToDbSnp(String dbXref) {
    ClcKeyValue keyValue = new ClcKeyValue("db_xref", dbXref);
    String id = QualifierRecognizer.getSnpDbQualifierRecognizer().getReference(keyValue);
    if (id != null) {
      return "dbSNP:rs" + id;
    }
    return null;
  }

  private static final Pattern semicolonPattern = Pattern.compile(";");
  private static final Pattern equalsPattern = Pattern.compile("=");
  private static final Pattern percentPattern = Pattern.compile("%");
  private static final Pattern ampersandPattern = Pattern.compile("&");
  private static final Pattern commaPattern = Pattern.compile(",");

  /**
   * Values without a reserved character are returned unchanged. For example, "a;b" becomes
   * "a%3Bb".
   */
  private static String escapeValue(String value) {
    if (reservedChars.matcher(value).find()) {
      // '%' first, so the escapes added below are not escaped again
      value = percentPattern.matcher(value).replaceAll("%25");
      value = semicolonPattern.matcher(value).replaceAll("%3B");
      value = equalsPattern.matcher(value).replaceAll("%3D");
      value = ampersandPattern.matcher(value).replaceAll("%26");
      value = commaPattern.matcher(value).replaceAll("%2C");
    }
    return value;
  }

  /**
   * Declaration order is the output column order used by writeRecord.
   */
  private enum GffColumn {
    SEQ_ID,
    SOURCE,
    TYPE,
    START,
    END,
    SCORE,
    STRAND,
    PHASE,
    ATTRIBUTES
  }

  /**
   * Declaration order is the output order of the attribute pairs.
   */
  private enum GvfAttribute {
    ID, Dbxref, Variant_seq, Reference_seq, Variant_reads, Total_reads, Variant_freq
  }
}

/*
 * Writes variants as GVF text. write emits the declaration header once, then walks each
 * VariantWritable's variant lists and passes the first variant of each list to writeFeature.
 * writeFeature prints nine tab-separated columns in Column order and hands the last one to
 * writeAttributes. Attributes come out in Attribute order as key=value; pairs, fed by the
 * sequence, dbSNP cross-reference and percent-encoding helpers. Formatters are shared statics,
 * guarded by a lock or a per-thread copy, and one running counter numbers features across all
 * writables.
 */
package com.zalvevio.baseimplementation.formats.gvf;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.feature.QualifierRecognizer;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Zygosity;
import com.zalvevio.baseimplementation.formats.VariantWritable;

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

    private static final Alphabet DNA_ALPHABET = AlphabetTools.getDnaAlphabet();

    /**
     * Both the writer's charset and the #file-encoding header use the platform default, so the
     * header names the charset actually used, e.g. UTF-8.
     */
    private static final Charset ENCODING = Charset.defaultCharset();
    /**
     * SimpleDateFormat is not thread-safe, which is why writeDeclarations formats under a lock on
     * this instance.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Matches any character outside the listed set; writeFeature turns each match in the
     * chromosome name into an underscore.
     */
    private static final Pattern SEQ_ID_ALLOWED_PATTERN = Pattern.compile("[^a-zA-Z0-9.:^*$@!+_?-|]");
    /**
     * Used only as a quick test in urlRecode before it runs the five single-character
     * replacements.
     */
    private static final Pattern URL_ENCODE_PATTERN = Pattern.compile(";|=|%|&|,");

    private static final String EMPTY_SEQUENCE_SYMBOL = "-";

    /**
     * Gives each thread its own formatter, since DecimalFormat is not thread-safe and write is
     * static.
     */
    private static final ThreadLocal<NumberFormat> DECIMAL_FORMATTER = ThreadLocal.withInitial(GvfWriter::createDecimalFormatter);

    private static NumberFormat createDecimalFormatter() {
        // Locale.US keeps the decimal point a period; with pattern ##0.0## a frequency of 0.5
        // prints 0.5, 1 prints 1.0 and 12.34567 prints 12.346.
        final NumberFormat formatter = DecimalFormat.getNumberInstance(Locale.US);
        // getNumberInstance is declared to return NumberFormat, so the pattern is applied only
        // when the instance really is a DecimalFormat; otherwise the locale's default format is
        // kept.
        if (formatter instanceof DecimalFormat) {
            ((DecimalFormat) formatter).applyPattern("##0.0##");
            ((DecimalFormat) formatter).setDecimalSeparatorAlwaysShown(true);
        }

        return formatter;
    }

    /**
     * All members are static, so no instances are made.
     */
    private GvfWriter() {
    }


    /**
     * The order of these constants sets the order of the tab-separated columns in each feature
     * line.
     */
    private enum Column {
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
     * Constant names are written verbatim as attribute keys, and their order is the order of the
     * attributes in the line.
     */
    private enum Attribute {
        ID, Dbxref, Variant_seq, Reference_seq, Variant_reads, Total_reads, Variant_freq, Zygosity
    }

    /**
     * Write GVF data
     *
     * @param vcfWritableIterator an iterator of VcfWritables to be written to the GVF output
     * @param outputStream        the output stream to write data to
     * @throws IOException Thrown in case of writing issues
     */
    public static void write(final Iterator<VariantWritable> vcfWritableIterator, final OutputStream outputStream) throws IOException {
        final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, ENCODING));
        writeDeclarations(writer);
        // Starts at 1 and is not reset between writables, so IDs run CLC_1, CLC_2 and onward
        // across the whole output.
        long variantCount = 1;
        while (vcfWritableIterator.hasNext()) {
            final VariantWritable variantWritable = vcfWritableIterator.next();
            final String chromosomeName = variantWritable.getChromosomeName();
            final Integer chromosomeLength = variantWritable.getChromosomeLength();
            final Iterator<List<Variant>> variantIterator = variantWritable.getVariantIterator();
            while (variantIterator.hasNext()) {
                try {
                    // Only the first variant of each list is written. An empty list, a null
                    // chromosome length on a wrapping variant or any other runtime failure is
                    // rethrown as IllegalArgumentException.
                    final Variant variant = variantIterator.next().get(0);
                    writeFeature(variant, chromosomeName, variantCount, chromosomeLength, writer);
                } catch (final RuntimeException e) {
                    throw new IllegalArgumentException("Unable to export malformed variant", e);
                }
                // Ends each feature's line after the last attribute.
                writer.append("\n");
                variantCount++;
            }
            // Flushing after each writable is what moves buffered text into outputStream, because
            // the writer is never closed; closing the stream is left to the caller.
            writer.flush();
        }
    }


    private static void writeDeclarations(final Writer writer) throws IOException {
        /*
        The file begins with declaration lines stating the GFF3 version, the GVF version, the file date and the
        character encoding.
        */
        writer.append("##gff-version 3\n");
        writer.append("##gvf-version 1.06\n");

        // The date is written hyphenated with fixed-width fields (ISO-8601)
        synchronized (DATE_FORMAT) {
            writer.append("##file-date " + DATE_FORMAT.format(new Date()) + "\n");
        }

        // This header line has a single leading #, unlike the ## lines above, and carries the
        // charset name.
        writer.append("#file-encoding " + ENCODING + "\n");
    }

    private static void writeFeature(final Variant variant,
                                     final String chromosomeName,
                                     final long featureCount,
                                     final Integer chromosomeLength,
                                     final BufferedWriter writer) throws IOException {
        final SequenceAlteration sequenceAlteration = variant.getSequenceAlteration();

        // SEQ_ID is written bare and every later column adds its own leading tab, giving exactly
        // nine fields.
        for (final Column column : Column.values()) {
            switch (column) {
                case SEQ_ID:
                    // For example, a chromosome name with spaces gets each space replaced by an
                    // underscore.
                    writer.append(SEQ_ID_ALLOWED_PATTERN.matcher(chromosomeName).replaceAll("_"));
                    break;

                case SOURCE:
                    writer.append("\tCLC");
                    break;

                case TYPE:
                    /*
                     * The variation type is one of:
                     *    SNV, REFERENCE_SNV, INSERTION, REFERENCE_INSERTION, DELETION, REPLACEMENT, MNV, REFERENCE_MNV.
                     *
                     * SNV and REFERENCE_SNV are mapped to SNV
                     * INSERTION and REFERENCE_INSERTION are mapped to insertion
                     * DELETION is mapped to deletion
                     * REPLACEMENT is mapped to indel
                     * MNV and REFERENCE_MNV are mapped to MNP
                     */
                    String type = null;
                    // Any alteration type outside these cases fails with AssertionError, which
                    // write does not wrap because it is an Error, not a RuntimeException.
                    switch (sequenceAlteration.getType()) {
                        case SNV:
                        case REFERENCE_SNV:
                            type = GvfTools.GvfVariantType.SNV.toString();
                            break;
                        case REPLACEMENT:
                            type = GvfTools.GvfVariantType.indel.toString();
                            break;
                        case INSERTION:
                        case REFERENCE_INSERTION:
                            type = GvfTools.GvfVariantType.insertion.toString();
                            break;
                        case DELETION:
                            type = GvfTools.GvfVariantType.deletion.toString();
                            break;
                        case MNV:
                        case REFERENCE_MNV:
                            type = GvfTools.GvfVariantType.MNP.toString();
                            break;
                        default:
                            throw new AssertionError("Missing handler for variation type " + sequenceAlteration.getType());
                    }
                    writer.append("\t" + type);
                    break;

                case START:
                    // convert from 0-based to 1-based indexing
                    writer.append("\t" + (sequenceAlteration.getStart() + 1));
                    break;

                // The end is written unchanged while the start gets +1, so start 9 and end 10
                // yield columns 10 and 10. In the wrap case, start 995 and end 3 on a 1000-long
                // sequence write 1003, and a null chromosomeLength there fails on unboxing.
                case END:
                    // If the variant wraps around a circular sequence, the end is written past the sequence length
                    writer.append("\t" + (sequenceAlteration.getEnd() >= sequenceAlteration.getStart()
                            ? sequenceAlteration.getEnd()
                            : sequenceAlteration.getEnd() + chromosomeLength));
                    break;

                // Score, strand and phase are constant: 0, . and . for every feature.
                case SCORE:
                    writer.append("\t" + 0);
                    break;

                case STRAND:
                    writer.append("\t" + ".");
                    break;

                case PHASE:
                    writer.append("\t" + ".");
                    break;

                case ATTRIBUTES:
                    writer.append("\t");

                    writeAttributes(variant, featureCount, writer);
                    break;

                default:
                    throw new IllegalStateException("Missing handler for column");
            }
        }
    }

    private static void writeAttributes(final Variant variant,
                                        final long featureCount,
                                        final BufferedWriter writer) throws IOException {
        final SequenceAlteration sequenceAlteration = variant.getSequenceAlteration();
        // Only a MappingVariant carries read counts, frequency and zygosity; for other variants
        // those four attributes are left out.
        final MappingVariant mappingVariant = (variant instanceof MappingVariant) ? (MappingVariant) variant : null;

        for (final Attribute attribute : Attribute.values()) {
            switch (attribute) {

                case ID:
                    // For example, the third feature written gets ID=CLC_3;.
                    writer.append(attribute + "=CLC_" + featureCount + ";");
                    break;

                case Dbxref:
                    final Set<String> dbXrefs = variant.getDbXrefs();
                    final StringBuilder idStringBuilder = new StringBuilder();
                    // Each entry is reduced to a dbSNP:rs reference, then spaces become
                    // underscores and reserved characters are percent-encoded; entries with no
                    // recognizable reference are dropped.
                    for (String dbXref : dbXrefs) {

                        dbXref = recodeDbXrefToGvf(dbXref);
                        if (dbXref != null) {
                            dbXref = StringTools.replaceSpacesWithAnUnderscore(dbXref);
                            dbXref = urlRecode(dbXref);
                            idStringBuilder.append(dbXref + ";");
                        }
                    }
                    final String result = idStringBuilder.toString();
                    // The trailing separator is trimmed and one is added back, so two refs give
                    // Dbxref=dbSNP:rs1;dbSNP:rs2; and no recognized refs leave the attribute out.
                    if (result.length() > 0)
                        writer.append(attribute + "=" + result.substring(0, result.length() - 1) + ";");
                    break;

                case Variant_seq:
                    // Empty alternative or reference symbols print as the - placeholder.
                    writer.append(attribute + "=" + createSequenceStringFromSymbols(sequenceAlteration.getAlternativeSymbols()) + ";");
                    break;

                case Reference_seq:
                    writer.append(attribute + "=" + createSequenceStringFromSymbols(sequenceAlteration.getReferenceSymbols()) + ";");
                    break;

                case Variant_reads:
                    if (mappingVariant != null && mappingVariant.getCount() != null) {
                        writer.append(attribute + "=" + mappingVariant.getCount() + ";");
                    }
                    break;

                case Total_reads:
                    if (mappingVariant != null && mappingVariant.getCoverage() != null) {
                        writer.append(attribute + "=" + mappingVariant.getCoverage() + ";");
                    }
                    break;

                case Variant_freq:
                    if (mappingVariant != null && mappingVariant.getFrequency() != null) {
                        // Formatted with this thread's DECIMAL_FORMATTER, which keeps one to three
                        // decimals.
                        writer.append(attribute + "=" + DECIMAL_FORMATTER.get().format(mappingVariant.getFrequency()) + ";");
                    }
                    break;

                case Zygosity:
                    if (mappingVariant != null) {
                        final Zygosity zygosity = mappingVariant.getZygosity();
                        // Unknown is written as the placeholder ., other values as their name in
                        // lower case, and a null zygosity as the text null.
                        if (zygosity == Zygosity.Unknown) {
                            writer.append(attribute + "=.;");
                        } else {
                            writer.append(attribute + "=" + String.valueOf(zygosity).toLowerCase() + ";");
                        }
                    }
                    break;

                default:
                    throw new IllegalStateException("Missing handler for attribute: " + attribute);
            }
        }

    }

    /**
     * Null symbols are rejected before resolveSynonyms is called on the array. An empty array
     * yields the - placeholder, and anything else is converted to DNA letters.
     */
    private static String createSequenceStringFromSymbols(final byte[] symbols) {
        if (symbols == null) {
            throw new IllegalArgumentException("Symbols was null");
        }

        DNA_ALPHABET.resolveSynonyms(symbols);

        if (symbols.length == 0) {
            return EMPTY_SEQUENCE_SYMBOL;
        }

        return AlphabetTools.convertToString(symbols, DNA_ALPHABET);
    }

    // Recodes the db in a compatible way with the GVF format.
    private static String recodeDbXrefToGvf(final String dbXref) {
        // The raw string is wrapped as a db_xref qualifier so the dbSNP recognizer can pull out
        // its reference. A null from the recognizer makes this method return null, and the caller
        // skips the entry.
        final ClcKeyValue dbXrefKeyValue = new ClcKeyValue("db_xref", dbXref);
        final String reference = QualifierRecognizer.getSnpDbQualifierRecognizer().getReference(dbXrefKeyValue);
        if (reference != null) {
            return "dbSNP:rs" + reference;
        }
        return null;
    }


    private static final Pattern URL_ENCODE_SEMICOLON_PATTERN = Pattern.compile(";");
    private static final Pattern URL_ENCODE_EQUALS_PATTERN = Pattern.compile("=");
    private static final Pattern URL_ENCODE_PERCENT_PATTERN = Pattern.compile("%");
    private static final Pattern URL_ENCODE_AMPERSAND_PATTERN = Pattern.compile("&");
    private static final Pattern URL_ENCODE_COMMA_PATTERN = Pattern.compile(",");

    /**
     * Percent-encodes ; = % & and , characters. For example, a=b%c becomes a=b%25c after the
     * percent pass and a%3Db%25c after the equals pass. Strings without any of these characters
     * are returned as passed, skipping all five passes.
     */
    private static String urlRecode(final String source) {
        String recoded = source;
        if (URL_ENCODE_PATTERN.matcher(recoded).find()) {
            // percent first, so the escapes added below are not encoded again
            recoded = URL_ENCODE_PERCENT_PATTERN.matcher(recoded).replaceAll("%25");
            recoded = URL_ENCODE_SEMICOLON_PATTERN.matcher(recoded).replaceAll("%3B");
            recoded = URL_ENCODE_EQUALS_PATTERN.matcher(recoded).replaceAll("%3D");
            recoded = URL_ENCODE_AMPERSAND_PATTERN.matcher(recoded).replaceAll("%26");
            recoded = URL_ENCODE_COMMA_PATTERN.matcher(recoded).replaceAll("%2C");
        }
        return recoded;
    }

}

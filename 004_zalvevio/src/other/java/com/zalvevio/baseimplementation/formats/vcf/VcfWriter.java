/*
 * Streams a variant track as VCF text to an output stream. write checks the tracks, optionally
 * gathers INFO declarations from variant annotations, and writes meta lines and the column header.
 * It then walks each chromosome's overlap groups of variants, lets a VcfGrouper turn each group
 * into line entries, and buffers the lines by position before writing them. Progress goes to the
 * Activity, and summary counts from the groupers go to the log after the output is flushed; the
 * stream itself is flushed but not closed, so the caller still owns it.
 */
package com.zalvevio.baseimplementation.formats.vcf;

import com.zalvevio.api.base.algo.export.vcf.VcfExportAlgoParameters;
import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.formats.VariantOverlapGroupedIterator;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.baseimplementation.formats.vcf.VcfTools.HeaderKey;
import com.zalvevio.baseimplementation.formats.vcf.VcfTools.NumberValue;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

@ClcObfuscationExclude
public class VcfWriter {
  /**
   * The platform default charset is used for the writer and is also announced in the encoding meta
   * line, so the two agree.
   */
  private static final Charset ENCODING = Charset.defaultCharset();
  private static final String NONAME_SAMPLE = "NoName";

  /**
   * A null log or identifier set is replaced by a fresh local collection, so anything added to it
   * is not seen by the caller. The identifier set is shared by every VcfGrouper across all
   * chromosomes.
   */
  public static void write(VariantTrack variantTrack, VcfExportAlgoParameters.VcfWriterParameters parameters, SymbolTrack referenceSymbolTrack, String reference, String origin,
                                         OutputStream outputstream,
                                         Activity activity, List<String> log, Set<String> variantIdentifiers) throws IOException {
    if (variantTrack == null || referenceSymbolTrack == null) {
      throw new IllegalArgumentException("Missing variant track or reference symbol track.");
    }
    if (!variantTrack.getGenome().isCompatible(referenceSymbolTrack.getGenome())) {
      throw new IllegalArgumentException("Incompatible genomes for variant track (" + variantTrack.getGenome() + ") and reference symbol track (" + referenceSymbolTrack.getGenome() + ")");
    }
    if (log == null) {
      log = new ArrayList<>();
    }
    if (variantIdentifiers == null) {
      variantIdentifiers = new HashSet<>();
    }
    boolean exportAnnotations = parameters.getExportAnnotations();

    long variantCount = variantTrack.getGenome().getChromosomes().stream()
            .mapToLong(chromosome -> variantTrack.getTracklet(chromosome).getVariantCount())
            .sum();
    String formattedVariantCount = String.format("%,d", variantCount);
    activity.setCurrentActivity("Exporting " + formattedVariantCount + " variants...");
    log.add("Exporting " + formattedVariantCount + " variants...");

    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outputstream, ENCODING));
    // Without annotation export the map is empty, so no INFO lines are written and the groupers
    // receive no declarations.
    Map<String, VcfInfoMetaDeclaration> properties = exportAnnotations
            ? collectAnnotations(variantTrack)
            : Map.of();
    String sample;
    writeHeader(bw, reference, origin, referenceSymbolTrack, parameters.getComplexRepresent(), properties.values());
    // The sample column falls back to NoName when the track has no name.
    sample = variantTrack.getName() != null ? variantTrack.getName() : NONAME_SAMPLE;
    writeColumnHeader(bw, sample);

    // vars for reporting progress
    long genomeLength = variantTrack.getGenome().getLength();
    long progressBase = 0;
    long exportedVariantCount = 0;

    // vars for reporting stats to log
    long complexVariantCount = 0;
    long complexVariantRegionCount = 0;
    long maxPloidyFilterEffectedCount = 0;
    long minPloidyFilterEffectedCount = 0;
    long fractionFilterEffectedCount = 0;

    for (Chromosome chromosome : variantTrack.getGenome()) {
      int chromosomeLength = chromosome.getLength();
      VariantTracklet tracklet = variantTrack.getTracklet(chromosome);
      long chromosomVariantsBase = 0;
      Integer chromosomeVariantCount = tracklet.getVariantCount();
      boolean showProgress = chromosomeVariantCount != null;
      SymbolTracklet symbolTracklet = referenceSymbolTrack.getTracklet(chromosome);
      // Reset per chromosome, so the first line of each chromosome with a non-negative position
      // starts a new buffer.
      int preVariantPos = -1;
      // Holds the lines of the current position. A line with a greater position flushes it first,
      // so lines sharing a position can be reordered before they are written.
      LinkedList<String> records = new LinkedList<>();
      Iterator<List<Variant>> overlappingVariantsIterator = new VariantOverlapGroupedIterator(tracklet);
      while (overlappingVariantsIterator.hasNext()) {
        List<Variant> overlappingVariants = overlappingVariantsIterator.next();
        VcfGrouper vcfGrouper = new VcfGrouper(overlappingVariants, symbolTracklet.asSymbolSource(), chromosome.getName(), parameters, properties,
                        log, variantIdentifiers);
        List<LineEntry> lines = vcfGrouper.buildLines(exportAnnotations);
        for (LineEntry line : lines) {
          // Example: entries at positions 10, 10 (prepend) and 12 come out as second, first,
          // third. An entry at or below the current position joins the buffer at the front or the
          // back according to its prepend flag.
          if (line.position > preVariantPos) {
            writeLines(bw, records);
            records.clear();
            records.add(line.text);
            preVariantPos = line.position;
          }
          else if (line.prepend) {
            records.addFirst(line.text);
          }
          else {
            records.addLast(line.text);
          }
          // Counts lines rather than variants, so progress can run ahead of or behind the true
          // variant count.
          chromosomVariantsBase++;
          exportedVariantCount++;
          if (showProgress) {
            // Progress is the lengths of finished chromosomes plus this chromosome's length scaled
            // by lines done over its variant count, all divided by genome length. For example, 50
            // of 200 on a 1,000-base chromosome adds 250 bases. The showProgress check skips this
            // when the count is null.
            activity.setProgress((progressBase + (double) chromosomVariantsBase * chromosomeLength / chromosomeVariantCount) / genomeLength);
            // The status text is refreshed every 100,000 exported lines.
            if (exportedVariantCount%100_000==0) {
              String formattedCurrentVariantCount = String.format("%,d", exportedVariantCount);
              activity.setCurrentActivity("Exported " + formattedCurrentVariantCount + " of " + formattedVariantCount + " variants...");
            }
          }
        }
        if  (vcfGrouper.isOverlapping()) {
          complexVariantCount+=vcfGrouper.getVariantCount();
          complexVariantRegionCount++;
        }
        maxPloidyFilterEffectedCount+=vcfGrouper.getRemovedPloidy();
        minPloidyFilterEffectedCount+=vcfGrouper.getAlleleCount();
        fractionFilterEffectedCount+=vcfGrouper.getRemovedFraction();
      }
      // Writes the buffered lines of the chromosome's last position before moving on.
      writeLines(bw, records);
      progressBase += chromosomeLength;
    }
    // Pushes the buffered text to the stream before the stats are logged; the stream is left open.
    bw.flush();

    if (complexVariantCount > 0) {
      log.add(String.format("Exported %,d complex variants in %,d regions", complexVariantCount, complexVariantRegionCount));
    }
    if (minPloidyFilterEffectedCount > 0) {
      log.add(String.format("Minimum ploidy of %,d enforced by adding %,d alleles",  parameters.getEnforceMinPloidy(), minPloidyFilterEffectedCount));
    }
    if (fractionFilterEffectedCount > 0) {
      log.add(String.format("Removed %,d alleles below fraction threshold %.2f",  fractionFilterEffectedCount, parameters.getAlleleFractionThreshold()));
    }
    if (maxPloidyFilterEffectedCount > 0) {
      log.add(String.format("Maximum ploidy of %,d enforced by excluding %,d alleles",  parameters.getEnforceMaxPloidy(), maxPloidyFilterEffectedCount));
    }
  }

  /**
   * No separator is added, so each record text must carry its own line terminator.
   */
  private static void writeLines(Writer writer, List<String> records) throws IOException {
    for (String record : records) {
      writer.write(record);
    }
  }

  /**
   * Scans every variant to build one INFO declaration per distinct String annotation key, keyed by
   * the original key; keys that are not Strings are skipped.
   */
  private static Map<String, VcfInfoMetaDeclaration> collectAnnotations(VariantTrack variantTrack) {
    String sanitizedKeySuffixStart = "_(";
    String sanitizedKeySuffixEnd = ")";
    Map<String, VcfInfoMetaDeclaration> vcfInfo = new HashMap<>();
    // Bidirectional map from header ID to original key, used to keep IDs unique when different
    // keys sanitize to the same text.
    BidiMap<String, String> sanitizedKey = new DualHashBidiMap<>();
    for (Chromosome chromosome : variantTrack.getGenome()) {
      TrackCursor trackCursor = variantTrack.getTracklet(chromosome).getCursor();
      while (trackCursor.hasNext()) {
        Variant variant = (Variant)trackCursor.next().get();
        for (Object keyObject : variant.getAnnotationKeys()) {
          if (keyObject instanceof String) {
            String key = (String) keyObject;
            VcfInfoMetaDeclaration.InfoType infoType = VcfInfoMetaDeclaration.typeOf(variant.getAnnotation(key));
            String sanitizedKeyCandidate = VcfTools.sanitize(key);
            if (!sanitizedKey.containsKey(sanitizedKeyCandidate))
              sanitizedKey.put(sanitizedKeyCandidate, key);
            // Another key already owns this sanitized ID. The key reuses the suffixed ID it got
            // earlier, or else takes the first free one. For example, if keys K1 and K2 both
            // sanitize to S, K1 gets S, K2 gets S_(1) and a third colliding key gets S_(2).
            if (!sanitizedKey.get(sanitizedKeyCandidate).equals(key)) { // key suffix is needed ...
              if (sanitizedKey.inverseBidiMap().containsKey(key)) {
                sanitizedKeyCandidate = sanitizedKey.inverseBidiMap().get(key);
              } else {
                int suffixNumber = 0;
                String baseKey = sanitizedKeyCandidate;
                do {
                  suffixNumber++;
                  sanitizedKeyCandidate = baseKey + sanitizedKeySuffixStart + suffixNumber + sanitizedKeySuffixEnd;
                } while (sanitizedKey.containsKey(sanitizedKeyCandidate));
                sanitizedKey.put(sanitizedKeyCandidate, key);
              }
            }
            // The first value type seen is declared. If a later value has a different type, the
            // declaration is replaced by STRING, and a STRING declaration is never changed again.
            if (!vcfInfo.containsKey(key)) {
              vcfInfo.put(key, new VcfInfoMetaDeclaration(sanitizedKeyCandidate, NumberValue.REF_ALT, null, infoType, key));
            }
            else {
              VcfInfoMetaDeclaration.InfoType declaredInfoType = vcfInfo.get(key).getType();
              if (declaredInfoType != infoType && declaredInfoType != VcfInfoMetaDeclaration.InfoType.STRING) {
                vcfInfo.put(key, new VcfInfoMetaDeclaration(sanitizedKeyCandidate, NumberValue.REF_ALT, null, VcfInfoMetaDeclaration.InfoType.STRING, VcfTools.escape(key)));
              }
            }
          }
        }
      }
    }
    return vcfInfo;
  }

  /**
   * Meta lines go out in a fixed order: file format, date, encoding, optional origin, source,
   * reference, one contig per chromosome, the reference-overlap flag, then INFO and FORMAT lines.
   */
  private static void writeHeader(BufferedWriter bw, String reference, String origin, SymbolTrack sourceSymbolTrack,
                                  VcfExportAlgoParameters.ComplexRepresent complexRepresent, Collection<VcfInfoMetaDeclaration> properties) throws IOException {
    writeMetaLine(bw, HeaderKey.FILE_FORMAT.key, VcfTools.FixedColumn.value);
    // Uses the clock at export time in the default time zone, written as eight digits for year,
    // month and day.
    writeMetaLine(bw, HeaderKey.FILE_DATE.key, new SimpleDateFormat("yyyyMMdd").format(new Date()));
    writeMetaLine(bw, HeaderKey.FILE_ENCODING.key, ENCODING.toString());
    if (origin != null) {
      writeMetaLine(bw, HeaderKey.FILE_ORIGIN.key, origin);
    }
    writeMetaLine(bw, HeaderKey.SOURCE.key, ProgramInfo.getProductName() + " " + ProgramInfo.getVersionString());
    writeMetaLine(bw, HeaderKey.REFERENCE.key, reference);
    for (Chromosome chromosome : sourceSymbolTrack.getGenome().getChromosomes()) {
      writeMetaLine(bw, HeaderKey.CONTIG.key, String.format("<ID=%s,length=%d>", chromosome.getName(), chromosome.getLength()));
    }
    // The flag is false for the two NO_REF_OVERLAP representations and true for every other one.
    writeMetaLine(bw, HeaderKey.REF_OVERLAP.key, (complexRepresent.equals(VcfExportAlgoParameters.ComplexRepresent.NO_REF_OVERLAP_LEGACY)
            || complexRepresent.equals(VcfExportAlgoParameters.ComplexRepresent.NO_REF_OVERLAP_STAR)) ? "false" : "true");
    for (VcfInfoMetaDeclaration prop : properties) {
      writeMetaLine(bw, HeaderKey.INFO.key, "<" + prop.toHeaderLine() + ">");
    }
    for (VcfFormatDeclaration format : VcfFormatDeclaration.formatsFor(complexRepresent)) {
      writeMetaLine(bw, HeaderKey.FORMAT.key, "<" + format.toString() + ">");
    }
  }

  private static void writeMetaLine(Writer writer, String key, String value) throws IOException {
    // Produces "##key=value" plus a newline, for example ##contig=<ID=chr1,length=1000>.
    writer.append("##" + key + "=" + value + "\n");
  }

  private static void writeColumnHeader(Writer writer, String sample) throws IOException {
    // Spaces in the sample name become underscores, so "my sample" is written as my_sample in the
    // tab-separated header.
    writer.append("#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\t" + sample.replace(" ", "_") + "\n");
  }
}

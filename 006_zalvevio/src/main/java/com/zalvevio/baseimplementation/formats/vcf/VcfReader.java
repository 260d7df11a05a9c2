package com.zalvevio.baseimplementation.formats.vcf;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.algorithms.variation.VariantImportExportFacade;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.LinkageGroupImpl;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.SequenceAlterationFactory;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.VariantTools;
import com.zalvevio.api.clc.formats.ChromosomeRangeViolationException;
import com.zalvevio.api.clc.formats.FormatReaderSkippedEntry;
import com.zalvevio.api.clc.formats.VariantOverlapGroupedIterator;
import com.zalvevio.api.clc.formats.VariantParserCallback;
import com.zalvevio.api.clc.formats.vcf.VcfLongIndelFeature;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Deletion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlterationTools;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Zygosity;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.eclipse.collections.api.map.primitive.MutableObjectLongMap;
import org.eclipse.collections.impl.factory.primitive.ObjectLongMaps;

public class VcfReader {
  public static final String VCF_NO_VALID_VARIANTS_IN_LINE = "No valid variants found in line";
  public static final String VCF_UNKNOWN_CHROMOSOME = "Unknown chromosome";
  private static final String GT_ALLELE_SEPARATOR = "/|\\|";
  private static final int GT_FORMAT_INDEX = 0;
  private static final String VCF_COMPLIANCE_FAILURE_MESSAGE = "Input is not VCF format compliant";
  private static final boolean USES_REF_OVERLAP_DEFAULT = false;

  public static void read(final File file, final VariantParserCallback callback, final Activity activity) throws IOException, InterruptedException, ChromosomeRangeViolationException {
    read(new LineNumberReader(FileUtil.getBufferedReader(file)), file.getCanonicalPath(), FileUtil.getUncompressedLength(file), callback, activity);
  }

  public static void read(final Reader reader, final String location, final Long sizeInBytes, final VariantParserCallback callback, final Activity activity) throws IOException, InterruptedException, ChromosomeRangeViolationException {
    read(new LineNumberReader(reader), location, sizeInBytes, callback, activity);
  }

  private static void read(final LineNumberReader reader, final String location, final Long sizeInBytes, final VariantParserCallback callback, final Activity activity) throws IOException, InterruptedException, ChromosomeRangeViolationException {
    Map<String, List<VcfMetaInformation>> metaDeclarations = new HashMap<>();
    List<String> sampleIds = new ArrayList<>();
    long bytesRead = 0;
    try {
      activity.setCurrentActivity("Reading");
      String textLine = reader.readLine();

      // The first line must start with "##" plus the FILE_FORMAT key, case-insensitively.
      // Otherwise the input is reported as skipped and nothing else is read.
      if (textLine == null || !textLine.toUpperCase().startsWith("##" + VcfTools.VcfMetaInformationType.FILE_FORMAT.key.toUpperCase())) {
        callback.skippedLine(new FormatReaderSkippedEntry(textLine, reader.getLineNumber(), location, VCF_COMPLIANCE_FAILURE_MESSAGE, ": Missing " + VcfTools.VcfMetaInformationType.FILE_FORMAT.key + " declaration in first line of data from the input source."));
        return;
      }
      // The version is everything after the first '='.
      String fileFormatValue = textLine.substring(textLine.indexOf('=') + 1).trim();
      boolean warnAboutVcfFormatVersion = true;
      for (VcfTools.VcfFileFormat vcfFormat : VcfTools.EQUALLY_SUPPORTED_FORMATS) {
        if (fileFormatValue.equalsIgnoreCase(vcfFormat.value)) warnAboutVcfFormatVersion = false;
      }
      // This is null for an unrecognized version. Only the message above tolerates that.
      VcfTools.VcfFileFormat fileFormat = VcfTools.VcfFileFormat.fromMarkerValue(fileFormatValue);

      if (warnAboutVcfFormatVersion) {
        callback.skippedLine(new FormatReaderSkippedEntry(textLine, reader.getLineNumber(), location, "The input source is specified to be in VCF version " + (fileFormat != null ? fileFormat.version : fileFormatValue) + ". The supported VCF version is " + VcfTools.SUPPORTED_FILE_FORMAT.version + ".", null));
      }
      metaDeclarations.put(VcfTools.VcfMetaInformationType.FILE_FORMAT.key, new ArrayList<VcfMetaInformation>());
      metaDeclarations.get(VcfTools.VcfMetaInformationType.FILE_FORMAT.key).add(new VcfDefaultMetaInformation(fileFormatValue));
      textLine = reader.readLine();
      // Blank lines count toward progress but are not parsed.
      while (textLine != null && ("".equalsIgnoreCase(textLine) || textLine.startsWith("##"))) {
        activity.checkStop();
        // "\n" is a required part of the format
        bytesRead += (textLine.length() + 1);
        if (!"".equalsIgnoreCase(textLine)) {
          readMetaInformationLine(textLine, reader.getLineNumber(), location, metaDeclarations, callback);
        }
        // sizeInBytes must be non-null because it is unboxed here.
        activity.setProgress(((double) bytesRead) / sizeInBytes.longValue());
        textLine = reader.readLine();
      }

      // The last "true" or "false" REF_OVERLAP value wins, and other values are ignored.
      Boolean vcfRefOverlapField = USES_REF_OVERLAP_DEFAULT;
      List<VcfMetaInformation> refOverlapVcfMetaInformation = metaDeclarations.get(VcfTools.VcfMetaInformationType.REF_OVERLAP.key);
      if (refOverlapVcfMetaInformation != null) {
        for (VcfMetaInformation vcfMetaInformation : refOverlapVcfMetaInformation) {
          if (vcfMetaInformation instanceof VcfDefaultMetaInformation) {
            if (((VcfDefaultMetaInformation) vcfMetaInformation).value.equalsIgnoreCase("false")) {
              vcfRefOverlapField = false;
            } else if (((VcfDefaultMetaInformation) vcfMetaInformation).value.equalsIgnoreCase("true")) {
              vcfRefOverlapField = true;
            }
          }
        }
      }
      // This is reported before the header line is validated, so the callback gets it even when
      // reading then stops.
      callback.handleReferenceOverlap(location, vcfRefOverlapField);

      // The fixed header columns must match in order, separated by tabs, case-insensitively.
      if (textLine == null || !textLine.toUpperCase().startsWith("#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO")) {
        callback.skippedLine(new FormatReaderSkippedEntry(textLine, reader.getLineNumber(), location, VCF_COMPLIANCE_FAILURE_MESSAGE, ": Missing required header line."));
        return;
      }
      // "\n" is a required part of the format
      bytesRead += (textLine.length() + 1);
      try {
        sampleIds = readHeaderLine(textLine);
      } catch (IllegalArgumentException e) {
        callback.skippedLine(new FormatReaderSkippedEntry(textLine, reader.getLineNumber(), location, VCF_COMPLIANCE_FAILURE_MESSAGE, ": " + e.getMessage()));
        return;
      }

      Map<String, VcfInfoMetaInformation> mapOfInfoVcfMetaInformations = new HashMap<>();
      List<VcfMetaInformation> infoVcfMetaInformations = metaDeclarations.get(VcfTools.VcfMetaInformationType.INFO.key);
      if (infoVcfMetaInformations != null) {
        for (VcfMetaInformation vcfMetaInformation : infoVcfMetaInformations) {
          VcfInfoMetaInformation vcfInfoMetaInformation = (VcfInfoMetaInformation) vcfMetaInformation;
          // A later declaration with the same ID replaces an earlier one.
          mapOfInfoVcfMetaInformations.put(vcfInfoMetaInformation.getId(), vcfInfoMetaInformation);
        }
      }
      Map<String, VcfFormatMetaInformation> mapOfFormatVcfMetaInformations = new HashMap<>();
      List<VcfMetaInformation> formatVcfMetaInformations = metaDeclarations.get(VcfTools.VcfMetaInformationType.FORMAT.key);
      if (formatVcfMetaInformations != null) {
        for (VcfMetaInformation vcfMetaInformation : formatVcfMetaInformations) {
          VcfFormatMetaInformation vcfFormatMetaInformation = (VcfFormatMetaInformation) vcfMetaInformation;
          mapOfFormatVcfMetaInformations.put(vcfFormatMetaInformation.getId(), vcfFormatMetaInformation);
        }
      }

      VcfReaderState state = new VcfReaderState(callback);

      textLine = reader.readLine();
      while (textLine != null) {
        activity.checkStop();
        // "\n" is a required part of the format
        bytesRead += (textLine.length() + 1);
        if (!"".equalsIgnoreCase(textLine)) {
          readVariantLine(textLine, reader.getLineNumber(), location, sampleIds, mapOfInfoVcfMetaInformations, mapOfFormatVcfMetaInformations, callback, fileFormat, state);
        }
        activity.setProgress(((double) bytesRead) / sizeInBytes.longValue());
        textLine = reader.readLine();
      }
      activity.setProgress(1.0);

      // Summary logs are written only after a complete read, not on early returns or exceptions.
      state.finish(location);
    } finally {
      // The reader is closed on every path, including early returns.
      reader.close();
    }
  }

  private static void readMetaInformationLine(final String textLine, final int lineNumber, final String sourceName, final Map<String, List<VcfMetaInformation>> metaDeclarations, final VariantParserCallback callback) {
    int firstEqualSignIndex = textLine.indexOf('=');
    if (firstEqualSignIndex < 0) {
      callback.skippedLine(new FormatReaderSkippedEntry(textLine, lineNumber, sourceName, "Invalid meta information line. Equal sign missing.", null));
      return;
    }
    // The key lies between "##" and the first '='. The value keeps any further '=' characters.
    String key = textLine.substring("##".length(), firstEqualSignIndex);
    String value = textLine.substring(firstEqualSignIndex + 1);
    VcfTools.VcfMetaInformationType vcfMetaDeclarationType = VcfTools.VcfMetaInformationType.fromString(key);
    if (vcfMetaDeclarationType == null) {
      if (metaDeclarations.get(key) == null) {
        metaDeclarations.put(key, new ArrayList<VcfMetaInformation>());
      }
      metaDeclarations.get(key).add(new VcfDefaultMetaInformation(value));
    } else {
      // The list is created even if parsing then fails, so the key may map to an empty list.
      if (metaDeclarations.get(vcfMetaDeclarationType.key) == null) {
        metaDeclarations.put(vcfMetaDeclarationType.key, new ArrayList<VcfMetaInformation>());
      }
      try {
        VcfMetaInformation vcfMetaInformation = null;
        switch (vcfMetaDeclarationType) {
          case INFO:
            vcfMetaInformation = VcfInfoMetaInformation.fromString(value);
            break;
          case FORMAT:
            vcfMetaInformation = VcfFormatMetaInformation.fromString(value);
            break;
          default:
            vcfMetaInformation = new VcfDefaultMetaInformation(value);
        }
        metaDeclarations.get(vcfMetaDeclarationType.key).add(vcfMetaInformation);
      } catch (IllegalArgumentException e) {
        callback.skippedLine(new FormatReaderSkippedEntry(textLine, lineNumber, sourceName, e.getMessage(), null));
        return;
      }
    }
  }

  private static List<String> readHeaderLine(final String textLine) {
    // Columns after INFO are read as samples only when FORMAT follows. Any other suffix yields no
    // samples.
    String optionalHeaderSuffix = textLine.substring("#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO".length());
    List<String> sampleIds = new ArrayList<>();
    if (optionalHeaderSuffix.toUpperCase().startsWith("\tFORMAT")) {
      List<String> samplesSplit = StringTools.splitAsListKeepEmptyStrings(optionalHeaderSuffix.substring("\tFORMAT".length()).trim(), '\t');
      // "\tFORMAT" with nothing after it fails here, and so does an empty name between tabs.
      if (samplesSplit.size() == 0 || (samplesSplit.size() == 1 && "".equalsIgnoreCase(samplesSplit.get(0)))) {
        throw new IllegalArgumentException("When the FORMAT header column is used, at least one named sample column is required");
      }
      for (String sampleId : samplesSplit) {
        if ("".equalsIgnoreCase(sampleId)) {
          throw new IllegalArgumentException("All samples following the FORMAT header column must have non-empty names");
        }
        sampleIds.add(sampleId);
      }
    }
    return sampleIds;
  }


  private static void readVariantLine(final String textLine, final int lineNumber, final String sourceName, final List<String> sampleIds, final Map<String, VcfInfoMetaInformation> mapOfInfoVcfMetaInformations,
                                      final Map<String, VcfFormatMetaInformation> mapOfFormatVcfMetaInformations, final VariantParserCallback callback, final VcfTools.VcfFileFormat fileFormat,
                                      VcfReaderState state) throws ChromosomeRangeViolationException {

    String[] columnSplit = StringTools.splitKeepEmptyStrings(textLine, '\t');
    // Without samples, the FORMAT column may be absent, so one column fewer is expected. With
    // samples, all fixed columns plus one per sample are required, and samples start at index
    // VcfColumn.values().length.
    if (columnSplit.length != (sampleIds.size() == 0 ? VcfTools.VcfColumn.values().length - 1 : VcfTools.VcfColumn.values().length + sampleIds.size())) {
      if (sampleIds.size() == 0) {
        callback.skippedLine(new FormatReaderSkippedEntry(textLine, lineNumber, sourceName, "Wrong number of columns. ", "Expected " + (VcfTools.VcfColumn.values().length - 1) + ", but line contains " + columnSplit.length + " columns.")); //FORMAT column is optional if no samples included
      } else {
        callback.skippedLine(new FormatReaderSkippedEntry(textLine, lineNumber, sourceName, "Wrong number of columns. ", "Expected " + (VcfTools.VcfColumn.values().length + sampleIds.size()) + " (" + VcfTools.VcfColumn.values().length + " fixed and " + sampleIds.size() + " sample columns), but line contains " + columnSplit.length + " columns."));
      }
      return;
    }
    List<ClcKeyValue> commonAnnotations = new ArrayList<>();
    String chromosomeName = columnSplit[VcfTools.VcfColumn.CHROM.ordinal()].trim();
    // VCF positions are 1-based. CLC is 0 based
    int start;
    try {
      // POS 100 becomes start 99. A non-integer POS skips the line.
      start = Integer.parseInt(columnSplit[VcfTools.VcfColumn.POS.ordinal()].trim()) - 1;
    } catch (NumberFormatException e) {
      callback.skippedLine(new FormatReaderSkippedEntry(textLine, lineNumber, sourceName, "Position has invalid value", null));
      return;
    }

    List<String> dbXrefs = new ArrayList<>();
    String idString = columnSplit[VcfTools.VcfColumn.ID.ordinal()].trim();
    if (!idString.equals(".")) {
      // Each ';'-separated ID is resolved to a db xref if possible, and otherwise kept as written.
      String[] splitIds = columnSplit[VcfTools.VcfColumn.ID.ordinal()].trim().split(";");
      for (String splitId : splitIds) {
        if (!"".equalsIgnoreCase(splitId)) {
          String resolvedDbXref = VariantImportExportFacade.resolveDbXref(splitId);
          dbXrefs.add(resolvedDbXref != null ? resolvedDbXref : splitId);
        }
      }
    }

    String referenceString = columnSplit[VcfTools.VcfColumn.REF.ordinal()].trim();
    byte[] reference = AlphabetTools.convertToBytes(referenceString, VcfTools.ALPHABET);
    // REF must be non-empty and contain only alphabet symbols. createSequenceAlterations also
    // throws on an empty reference.
    if (reference.length == 0 || SequenceAlterationFactory.containsNonAlphabetSymbol(reference)) {
      callback.skippedLine(new FormatReaderSkippedEntry(textLine, lineNumber, sourceName, "Reference is empty or contains invalid symbols: " + referenceString, null));
      return;
    }

    String altAlleleString = columnSplit[VcfTools.VcfColumn.ALT.ordinal()].trim();

    List<byte[]> altAlleles = new ArrayList<>();

    if (!".".equals(altAlleleString)) {
      List<String> alleleStrings = StringTools.splitAsListKeepEmptyStrings(altAlleleString, ',');
      for (String alleleString : alleleStrings) {
        // A supported symbolic ALT must be the only ALT on the line. Otherwise the whole line is
        // skipped.
        if (VcfTools.SUPPORTED_SYMBOLIC_ALTS.contains(alleleString)) {
          if (alleleStrings.size() != 1) {
            callback.skippedLine(new FormatReaderSkippedEntry(textLine, lineNumber, sourceName, alleleString + " is only supported as a single allele", null));
            return;
          }
          // This marker is read back during pruning to recognize the placeholder variant.
          commonAnnotations.add(new ClcKeyValue("b58b7eca80b1_SymbolicAlt", alleleString));
          // A symbolic ALT has no bases, so it is stood in for by a single base that differs from
          // REF's first base. This forces a non-reference alteration that can carry the
          // annotations. It is turned into a feature or deletion further down, once SVLEN/END are
          // known.
          byte nonReference = reference[0] == AlphabetTools.A ? AlphabetTools.T : AlphabetTools.A;
          altAlleles.add(new byte[] {nonReference});
          if (VcfTools.VcfColumn.FORMAT.ordinal() < columnSplit.length && columnSplit[VcfTools.VcfColumn.FORMAT.ordinal()].startsWith("GT:")) {

            //Inversions with GT:CLCAD2:DP also get the missing reference count added to CLCAD2
            if (alleleString.equals("<INV>") && VcfTools.VcfColumn.FORMAT.ordinal() < columnSplit.length && columnSplit[VcfTools.VcfColumn.FORMAT.ordinal()].equals("GT:CLCAD2:DP")) {
              // This rewrite changes columnSplit in place before the samples are parsed. A missing
              // "./." genotype that has further fields becomes "0/1", and "0," is prepended to
              // CLCAD2 to add a reference count. For example, "./.:12:30" becomes "0/1:0,12:30",
              // so CLCAD2 has REF+ALT entries and passes the size check.
              for (int i = VcfTools.VcfColumn.values().length; i < VcfTools.VcfColumn.values().length + sampleIds.size(); i++) {
                //Replace a missing genotype where further sample fields exist
                if (columnSplit[i].startsWith("./.:")) {
                  String[] values = columnSplit[i].trim().split(":");
                  values[0] = "0/1";
                  values[1] = "0," + values[1];
                  columnSplit[i] = String.join(":", values);
                }
              }

            } else {
              // Same genotype rewrite as above, but the count fields are left unchanged.
              for (int i = VcfTools.VcfColumn.values().length; i < VcfTools.VcfColumn.values().length + sampleIds.size(); i++) {
                //Replace a missing genotype where further sample fields exist
                if (columnSplit[i].startsWith("./.:")) {
                  String[] values = columnSplit[i].trim().split(":");
                  values[0] = "0/1";
                  columnSplit[i] = String.join(":", values);
                }
              }
            }
          }
          // Since a symbolic ALT is the only allele, this ends allele parsing.
          continue;
        }
        // Handle *: spanning deletions created from overlapping variants in an upstream gVCF
        if (alleleString.equals("*")) {
          // A "*" allele is stored as a one-byte array holding 100, the marker that
          // createSequenceAlterations checks at its first byte and turns into the string "*". The
          // value has to stay in sync with both checks there.
          altAlleles.add(new byte[] {100});
        } else {

          byte[] allele = AlphabetTools.convertToBytes(alleleString, VcfTools.ALPHABET);
          if (allele.length == 0 || SequenceAlterationFactory.containsNonAlphabetSymbol(allele)) {
            callback.skippedLine(new FormatReaderSkippedEntry(textLine, lineNumber, sourceName, "Allele value is empty or contains invalid symbols: " + alleleString, null));
            return;
          }
          altAlleles.add(allele);
        }
      }
    }

    String qualityString = columnSplit[VcfTools.VcfColumn.QUAL.ordinal()].trim();
    try {
      if (qualityString != null) {
        // QUAL is stored as Integer when integral and Double when it matches the double pattern.
        // "." or other text is dropped without a skip.
        if (StringTools.isJavaInteger(qualityString)) {
          commonAnnotations.add(new ClcKeyValue(VcfTools.VcfColumn.QUAL.name(), Integer.parseInt(qualityString)));
        } else if (StringTools.JAVA_DOUBLE_PATTERN.matcher(qualityString).matches()) {
          commonAnnotations.add(new ClcKeyValue(VcfTools.VcfColumn.QUAL.name(), Double.parseDouble(qualityString)));
        }
      }
    } catch (NumberFormatException e) {
      callback.skippedLine(new FormatReaderSkippedEntry(textLine, lineNumber, sourceName, "Quality score has invalid value", null));
      return;
    }

    String filter = columnSplit[VcfTools.VcfColumn.FILTER.ordinal()].trim();
    // "." means no filter, so no FILTER annotation is added.
    if (!".".equals(filter)) {
      commonAnnotations.add(new ClcKeyValue(VcfTools.VcfColumn.FILTER.name(), filter));
    }

    Consumer<String> warnings = (warning) -> state.warning(sourceName, lineNumber, warning);
    InfoProcessingResult infoProcessingResult = processInfoColumn(columnSplit[VcfTools.VcfColumn.INFO.ordinal()].trim(), altAlleles.size(), mapOfInfoVcfMetaInformations, dbXrefs.size() > 0, warnings);
    // The end is exclusive in 0-based coordinates. POS 100 with REF "ACG" is recorded as 99..102,
    // before any prefix trimming.
    commonAnnotations.add(new ClcKeyValue("b58b7eca80b1_VcfImportLineInfo", new VcfImportLineInfo(start, start + reference.length, lineNumber)));
    List<Object> orderedSequenceAlterations = createSequenceAlterations(start, reference, altAlleles);
    Map<String, List<Variant>> variantsPerSample = new HashMap<>();
    if (sampleIds.size() == 0) {
      List<Variant> variants = CreateList.of();
      for (int i = 0; i < orderedSequenceAlterations.size(); i++) {
        Object sequenceAlteration = orderedSequenceAlterations.get(i);
        if (sequenceAlteration == null || !(sequenceAlteration instanceof SequenceAlteration)) continue;
        MappingVariant variant = new MappingVariant((SequenceAlteration) sequenceAlteration, LinkageGroupImpl.createLinkageGroupNone());
        decorateVariantIncludingInfo(variant, dbXrefs, commonAnnotations, infoProcessingResult, i);
        variants.add(variant);
      }
      // The no-sample case always stores its list under "", even when empty, so the lookup below
      // never returns null.
      variantsPerSample.computeIfAbsent("", k -> new ArrayList<>()).addAll(variants);
    } else {
      String[] formatEntries = StringTools.split(columnSplit[VcfTools.VcfColumn.FORMAT.ordinal()].trim(), ':');
      // GT must be the first FORMAT key, because genotype parsing reads index GT_FORMAT_INDEX.
      if (formatEntries.length == 0 || !VcfFormatMetaInformation.VcfFormatSupportedId.GT.key.equalsIgnoreCase(formatEntries[GT_FORMAT_INDEX])) {
        callback.skippedLine(new FormatReaderSkippedEntry(textLine, lineNumber, sourceName, "Leading GT entry missing in genotype format", null));
        return;
      }
      for (int i = VcfTools.VcfColumn.values().length; i < VcfTools.VcfColumn.values().length + sampleIds.size(); ++i) {
        int sampleIndex = i - VcfTools.VcfColumn.values().length;
        String sampleName = sampleIds.get(sampleIndex);

        SampleProcessingResult sampleProcessingResult = processSampleColumn(columnSplit[i].trim(), formatEntries, orderedSequenceAlterations, sampleName, fileFormat, mapOfFormatVcfMetaInformations, warnings);
        // A bad sample skips the whole line, even though earlier samples' results were already
        // tallied in state.
        if (sampleProcessingResult.isError()) {
          callback.skippedLine(new FormatReaderSkippedEntry(textLine, lineNumber, sourceName, sampleProcessingResult.getErrorMessage(), null));
          return;
        }
        state.handleSampleProcessingResult(sampleProcessingResult);
        Set<Integer> uniqueGtIndices = sampleProcessingResult.getUniqueGtIndices();
        BiConsumer<MappingVariant, Integer> annotateVariant = (variantToAnnotate, gtIndexToAnnotate) -> {
          decorateVariantIncludingInfo(variantToAnnotate, dbXrefs, commonAnnotations, infoProcessingResult, gtIndexToAnnotate);
          if (sampleProcessingResult.getDp() != null) {
            variantToAnnotate.setCoverage(sampleProcessingResult.getDp());
          }
          if (sampleProcessingResult.getCount(gtIndexToAnnotate) != null) {
            variantToAnnotate.setCount(sampleProcessingResult.getCount(gtIndexToAnnotate));
          }
          if (sampleProcessingResult.getVf() != null) {
            variantToAnnotate.setFrequency(sampleProcessingResult.getVf());
          }
          // Zygosity comes from the number of distinct GT values, and a missing "." (null) counts
          // as one. "0/1" and "./1" are Heterozygous, while "1/1" is Homozygous.
          variantToAnnotate.setZygosity(uniqueGtIndices.size() > 1 ? Zygosity.Heterozygous : Zygosity.Homozygous);
          variantToAnnotate.setAnnotation("Genotype", sampleProcessingResult.getGenotypeAnnot(variantToAnnotate, gtIndexToAnnotate));
          variantToAnnotate.addAnnotations(sampleProcessingResult.getAnnotations(gtIndexToAnnotate));
        };
        //go through each gt index and create variant
        Map<Integer, Variant> variants = new LinkedHashMap<>();
        for (Integer gtIndex : uniqueGtIndices) {
          if (gtIndex == null) {
            continue;
          }
          // Index 0 yields a reference variant, so "0/0" still produces a variant. "*" entries are
          // strings and are skipped below.
          Object sequenceAlteration = orderedSequenceAlterations.get(gtIndex);

          if (sequenceAlteration == null || !(sequenceAlteration instanceof SequenceAlteration)) {
            continue;
          }

          MappingVariant variant = new MappingVariant((SequenceAlteration) sequenceAlteration, LinkageGroupImpl.createLinkageGroupNone());
          annotateVariant.accept(variant, gtIndex);

          if (!variantsPerSample.containsKey(sampleName)) {
            variantsPerSample.put(sampleName, new ArrayList<Variant>());
          }
          variantsPerSample.get(sampleName).add(variant);
          variants.put(gtIndex, variant);
        }
        //handle reference part of heterozygous variants
        if (variants.size() > 1) {
          Map<Integer, List<Variant>> addedVariants = new HashMap<>();
          for (Integer gtIndex : variants.keySet()) {
            Variant variant = variants.get(gtIndex);

            for (Integer otherGtIndex : variants.keySet()) {
              if (gtIndex.equals(otherGtIndex)) {
                continue;
              }
              boolean variantsOverlap = VariantOverlapGroupedIterator.variantsOverlap(variant, variants.get(otherGtIndex));
              if (!variantsOverlap && addedVariants.containsKey(otherGtIndex)) {
                for (Variant addedVariant : addedVariants.get(otherGtIndex)) {
                  variantsOverlap |= VariantOverlapGroupedIterator.variantsOverlap(variant, addedVariant);
                }

              }

              if (!variantsOverlap) {
                SequenceAlteration referenceSequenceAlteration = SequenceAlterationFactory.createReferenceSequenceAlteration(variant.getSequenceAlteration());
                MappingVariant referenceVariant = new MappingVariant(referenceSequenceAlteration, LinkageGroupImpl.createLinkageGroupNone());
                annotateVariant.accept(referenceVariant, otherGtIndex);
                addedVariants.computeIfAbsent(otherGtIndex, k -> new ArrayList<Variant>()).add(referenceVariant);
                variantsPerSample.get(sampleName).add(referenceVariant);
              }
            }
          }
          // Sorting is needed only here, because reference variants were appended after the called
          // ones.
          variantsPerSample.get(sampleName).sort(new VariantOverlapGroupedIterator.PseudoDeterministicOrderComparator());
        }
      }
    }


    // This is evaluated before symbolic alleles are pruned. A line whose only variants became
    // inversion or long-indel features still counts as valid and is not reported as skipped.
    boolean hasValidVariants = variantsPerSample.size() >= 1;
    //validate extract symbolic alleles
    Map<String, List<Variant>> prunedVariantsPerSample = new HashMap<>();
    for (Map.Entry<String, List<Variant>> sampleNameAndVariants : variantsPerSample.entrySet()) {
      List<Variant> prunedVariants = new ArrayList<>();
      String sampleName = sampleNameAndVariants.getKey();
      for (Variant variant : sampleNameAndVariants.getValue()) {
        String symbolicAlt = (String) variant.getFirstAnnotation("b58b7eca80b1_SymbolicAlt");

        if (symbolicAlt == null || !VcfTools.SUPPORTED_SYMBOLIC_ALTS.contains(symbolicAlt)) {
          prunedVariants.add(variant);
          continue;
        }

        // The reference part of a symbolic call (GT index 0 or an added reference variant) is
        // dropped. Only the non-reference allele becomes a feature.
        if (variant.getSequenceAlteration().getType().isReference()) {
          continue;
        }
        // Symbolic features use the 1-based VCF position, not the 0-based start.
        int variantStart = start + 1;

        Integer end = null;
        Integer length = null;
        List<ClcKeyValue> annotations = new ArrayList<>();
        // SVLEN and END come from INFO string values. SVTYPE and Genotype are not copied, and
        // everything else goes onto the feature.
        for (ClcKeyValue annotation : IteratorTools.foreach(variant.getAnnotationIterator())) {
          if ("SVLEN".equals(annotation.getKey()) && StringTools.isJavaInteger((String) annotation.getValue())) {
            length = Integer.parseInt((String) annotation.getValue());
          } else if ("END".equals(annotation.getKey()) && StringTools.isJavaInteger((String) annotation.getValue())) {
            end = Integer.parseInt((String) annotation.getValue());
          } else if ("SVTYPE".equals(annotation.getKey()) || "Genotype".equals(annotation.getKey())) {
            continue;
          } else {
            annotations.add(annotation);
          }
        }

        if (end == null && length == null) {
          callback.skippedLine(new FormatReaderSkippedEntry(textLine, lineNumber, sourceName, symbolicAlt + " missing SVLEN and END", null));
          return;
        }

        // A negative SVLEN, as used for deletions, is made positive. A zero SVLEN stays 0.
        if (length != null && length < 1) {
          length = Math.abs(length);
        }

        // Worked example: POS 100 with SVLEN -50 gives length 50 and end 150. With END 150 and no
        // SVLEN, the length is 150 - 100 = 50.
        if (end == null && length != null) {
          end = variantStart + length;
        }

        if (end != null && length == null) {
          length = end - variantStart;
        }

        if (end == null || length == null) {
          callback.skippedLine(new FormatReaderSkippedEntry(textLine, lineNumber, sourceName, symbolicAlt + " missing SVLEN and END", null));
          return;
        }


        if (symbolicAlt.equals("<INV>")) {
          Feature inversion = new Feature("Inversion", new Region(variantStart, end, Region.Strand.UNDEFINED), "Inversion");
          List<ClcKeyValue> variantSpecialAnnotations = getSpecialVariantAnnotations(variant, length);
          inversion.addAnnotations(variantSpecialAnnotations);
          inversion.addAnnotations(annotations);
          callback.handleInversion(chromosomeName, sampleName, sourceName, inversion);
        } else {
          //long indel
          VcfLongIndelFeature longIndel = VcfLongIndelFeature.newLongIndel(symbolicAlt, variantStart, end, length);

          // newLongIndel may return null. The placeholder variant is then kept as an ordinary
          // variant.
          if (longIndel != null) {
            // Handle in-place
            List<ClcKeyValue> variantSpecialAnnotations = getSpecialVariantAnnotations(variant, length);
            longIndel.setAnnotations(variantSpecialAnnotations);
            longIndel.addAnnotations(annotations);
            // Deletions shorter than 100000 are turned back into an ordinary Deletion variant over
            // [variantStart, variantStart + length). Its reference bases come from the callback,
            // and the SV-only annotations are removed. Longer deletions and other types are
            // reported as features.
            if (longIndel.getType() == VcfLongIndelFeature.VcfLongIndelType.DELETION && longIndel.getLength() < 100000) {
              byte[] referenceSymbols = callback.getReferenceSymbols(chromosomeName, variantStart, variantStart + length);
              MappingVariant deletionVariant = VariantTools.createVariant((MappingVariant) variant, new Deletion(variantStart, length, referenceSymbols));
              VariantTools.setQualAnnotation(deletionVariant);
              deletionVariant.removeAnnotation("SVLEN");
              deletionVariant.removeAnnotation("SVTYPE");
              deletionVariant.removeAnnotation("END");
              deletionVariant.removeAnnotation("Genotype");

              prunedVariants.add(deletionVariant);
              continue;
            }
            //Other long indels are reported as separate features
            longIndel.ensureAnnotationOrder();
            callback.handleLongIndel(chromosomeName, sampleName, sourceName, longIndel.getFeature());

          } else {
            prunedVariants.add(variant);
          }
        }
      }

      prunedVariantsPerSample.put(sampleName, prunedVariants);
    }
    variantsPerSample = prunedVariantsPerSample;

    if (sampleIds.isEmpty()) {
      //no sample data is present - all variants are stored under the empty sample name
      List<Variant> variants = prunedVariantsPerSample.get("");
      // Lines with no remaining variants produce no call and no skip message.
      if (!variants.isEmpty()) {
        callback.handleLineSingleSampleVariants(chromosomeName, "", sourceName, variants);
      }
    } else if (!hasValidVariants) {
      callback.skippedLine(new FormatReaderSkippedEntry(textLine, lineNumber, sourceName, VCF_NO_VALID_VARIANTS_IN_LINE, null));
    } else {
      callback.handleLineMultiSampleVariants(chromosomeName, sourceName, variantsPerSample);
    }
  }

  private static InfoProcessingResult processInfoColumn(String infoEntries, int altAlleleCount, Map<String, VcfInfoMetaInformation> mapOfInfoVcfMetaInformations, boolean hasDbXrefs, Consumer<String> warnings) {
    InfoProcessingResult result = new InfoProcessingResult(altAlleleCount);
    if (infoEntries != null && !".".equals(infoEntries)) {
      String[] splitInfoEntries = StringTools.split(infoEntries, ';');
      for (String infoEntry : splitInfoEntries) {
        String key = null;
        String value = null;
        int equalSignIndex = infoEntry.indexOf('=');
        // A flag without '=' is stored with its key as its value.
        if (equalSignIndex == -1) {
          key = infoEntry.trim();
          value = key;
        } else {
          key = infoEntry.substring(0, equalSignIndex).trim();
          value = infoEntry.substring(equalSignIndex + 1).trim();
        }

        // QUAL is not accepted as an INFO key
        boolean notQualAnnotation = !VcfTools.VcfColumn.QUAL.name().equals(key);
        if (!key.isBlank() && notQualAnnotation) {
          VcfInfoMetaInformation field = mapOfInfoVcfMetaInformations.get(key);
          processFieldValue(result::addAlleleAnnotation, value, altAlleleCount, key, field == null ? null : field.getNumber(), warnings);
        }
      }
    }
    return result;
  }

  private static void processFieldValue(BiConsumer<Integer, ClcKeyValue> addAlleleIndexValue, String value, int altAlleleCount, String fieldId, VcfTools.VcfMetaInformationNumber fieldNumber, Consumer<String> warnings) {
    // "." means missing, so nothing is stored.
    if (".".equals(value)) {
      // "missing value" doesn't need a declaration in the meta information
      return;
    } else {
      if (fieldNumber == null) {
        //Lenient implementation.
        addAlleleIndexValue.accept(null, new ClcKeyValue(fieldId, VcfTools.percentDecode(value)));
      } else {
        String[] splitValues = value.split(",", -1);
        if (fieldNumber == VcfTools.VcfMetaInformationNumber.ALTERNATE_GENOTYPE) {
          addAlleleIndexValue.accept(null, new ClcKeyValue(fieldId, VcfTools.percentDecode(value)));
        } else if (fieldNumber == VcfTools.VcfMetaInformationNumber.ALTERNATE_ALLELE || fieldNumber == VcfTools.VcfMetaInformationNumber.REF_ALT) {
          List<Pair<Integer, ClcKeyValue>> genotypeIndexAndAnnotations = new ArrayList<Pair<Integer, ClcKeyValue>>();
          int onlyAltAlleles = fieldNumber == VcfTools.VcfMetaInformationNumber.ALTERNATE_ALLELE ? 1 : 0;

          // Number A (ALTERNATE_ALLELE) expects one value per ALT, starting at allele index 1.
          // Number R (REF_ALT) expects ALT+1 values starting at 0. With 2 ALTs, A "5,7" gives 1:5
          // and 2:7, while R "10,5,7" gives 0:10, 1:5 and 2:7. "." values are skipped.
          if (splitValues.length == (altAlleleCount - onlyAltAlleles) + 1) {
            for (int i = 0; i < splitValues.length; i++) {
              if (!".".equals(splitValues[i])) {
                genotypeIndexAndAnnotations.add(Pair.of(i + onlyAltAlleles, new ClcKeyValue(fieldId, VcfTools.percentDecode(splitValues[i]))));
              }
            }
            for (Pair<Integer, ClcKeyValue> genotypeIndexAndAnnotation : genotypeIndexAndAnnotations) {
              addAlleleIndexValue.accept(genotypeIndexAndAnnotation.left(), genotypeIndexAndAnnotation.right());
            }
            //handle number of values mismatch
          } else {
            // On a count mismatch, the raw value is stored once as a common annotation and a
            // warning is raised.
            addAlleleIndexValue.accept(null, new ClcKeyValue(fieldId, VcfTools.percentDecode(value)));
            if (fieldNumber == VcfTools.VcfMetaInformationNumber.REF_ALT) {
              warnings.accept("Problem parsing field '" + fieldId + "': Number of values does not match number of REF and ALT values");
            } else {
              warnings.accept("Problem parsing field '" + fieldId + "': Number of values does not match number of ALT values");
            }
          }
        } else if (fieldNumber == VcfTools.VcfMetaInformationNumber.INTEGER || fieldNumber == VcfTools.VcfMetaInformationNumber.UNBOUND) {
          // Each non-missing value becomes its own common annotation with the same key.
          for (String splitValue : splitValues) {

            if (!".".equals(splitValue)) {
              addAlleleIndexValue.accept(null, new ClcKeyValue(fieldId, VcfTools.percentDecode(splitValue)));
            }
          }
        } else {
          addAlleleIndexValue.accept(null, new ClcKeyValue(fieldId, VcfTools.percentDecode(value)));
        }
      }
    }
  }

  private static SampleProcessingResult processSampleColumn(String sampleEntries, String[] formatEntries, List<Object> orderedSequenceAlterations, String sampleName, VcfTools.VcfFileFormat fileFormat, Map<String, VcfFormatMetaInformation> mapOfFormatVcfMetaInformations, Consumer<String> warnings) {
    int alternativesIncludingReferenceCount = orderedSequenceAlterations.size();
    int altAlleleCount = alternativesIncludingReferenceCount - 1;
    SampleProcessingResult result = new SampleProcessingResult();
    if (sampleEntries != null) {
      String[] splitSampleEntries = StringTools.split(sampleEntries.trim(), ':');

      // Trailing sample fields that are omitted are padded with ".". For example, FORMAT GT:DP:AD
      // with sample "0/1" becomes ["0/1", ".", "."]. A sample with more values than FORMAT keys,
      // or with none, is an error.
      if (splitSampleEntries.length < formatEntries.length && splitSampleEntries.length > GT_FORMAT_INDEX) {
        String[] splitSampleEntriesTmp = new String[formatEntries.length];
        //trailing fields omitted in the sample are filled with missing values
        for (int i = 0; i < formatEntries.length; i++) {
          if (i < splitSampleEntries.length) {
            splitSampleEntriesTmp[i] = splitSampleEntries[i];
          } else {
            splitSampleEntriesTmp[i] = ".";
          }
        }

        splitSampleEntries = splitSampleEntriesTmp;
      } else if (splitSampleEntries.length != formatEntries.length) {
        return new SampleProcessingResult("Genotype format defines " + formatEntries.length + " fields but the sample " + sampleName + " contains " + splitSampleEntries.length + " values.");
      }

      Set<Integer> excludedFormatAnnotationIndices = CreateSet.of(GT_FORMAT_INDEX);
      // GT is split on "/" or "|", so phasing is not kept.
      String[] gtSplit = splitSampleEntries[GT_FORMAT_INDEX].split(GT_ALLELE_SEPARATOR);
      Integer[] gtIndices = new Integer[gtSplit.length];
      //This array stores annotations that depend on knowing the referenced variant. At a later point, the actual annotation is constructed.
      String[] genotypeAnnotationString = new String[gtSplit.length];
      SequenceAlteration[] genotypeAnnotationAlteration = new SequenceAlteration[gtSplit.length];
      for (int j = 0; j < gtSplit.length; j++) {
        if (gtSplit[j].equalsIgnoreCase(".")) {
          gtIndices[j] = null;
          genotypeAnnotationString[j] = ".";
          genotypeAnnotationAlteration[j] = null;
        } else {
          try {
            int index = Integer.parseInt(gtSplit[j]);
            // Valid GT values are 0..ALT count inclusive. Anything else makes the whole line
            // skipped.
            if (index >= 0 && index < alternativesIncludingReferenceCount) {
              gtIndices[j] = index;
              if (orderedSequenceAlterations.get(index) instanceof String && ((String) orderedSequenceAlterations.get(index)).equals("*")) {
                genotypeAnnotationString[j] = "*";
                genotypeAnnotationAlteration[j] = null;

              } else if (orderedSequenceAlterations.get(index) instanceof SequenceAlteration) {

                String alternative = AlphabetTools.convertToString(((SequenceAlteration) orderedSequenceAlterations.get(index)).getAlternativeSymbols(), VcfTools.ALPHABET);
                // An empty alternative, such as a trimmed deletion, is shown as "-" in the
                // genotype text.
                genotypeAnnotationString[j] = alternative.equals("") ? "-" : alternative;
                genotypeAnnotationAlteration[j] = (SequenceAlteration) orderedSequenceAlterations.get(index);
              }
            } else {
              return new SampleProcessingResult(VcfFormatMetaInformation.VcfFormatSupportedId.GT.key + " contains a value that is outside the range of defined ALT alleles (" + gtSplit[j] + ") for sample '" + sampleName + "'.");
            }
          } catch (NumberFormatException e) {
            return new SampleProcessingResult(VcfFormatMetaInformation.VcfFormatSupportedId.GT.key + " contains invalid non-numeric value (" + gtSplit[j] + ") for sample '" + sampleName + "'.");
          }
        }
      }
      result.addGtIndices(gtIndices);
      result.addGenotypeAnnotation(genotypeAnnotationString, genotypeAnnotationAlteration);

      Integer dpIndex = getIndexForSupportedFormatId(VcfFormatMetaInformation.VcfFormatSupportedId.DP, formatEntries);
      // A non-integer DP is only flagged. It stays a plain annotation and is not used as coverage.
      if (dpIndex != null && !splitSampleEntries[dpIndex].equals(".")) {
        if (StringTools.isJavaInteger(splitSampleEntries[dpIndex])) {
          excludedFormatAnnotationIndices.add(dpIndex);
          result.setDp(Integer.parseInt(splitSampleEntries[dpIndex]));
        } else {
          result.invalidDp = true;
        }
      }
      Integer vfIndex = getIndexForSupportedFormatId(VcfFormatMetaInformation.VcfFormatSupportedId.VF, formatEntries);
      if (vfIndex != null && !splitSampleEntries[vfIndex].equals(".")) {
        if (StringTools.JAVA_DOUBLE_PATTERN.matcher(splitSampleEntries[vfIndex]).matches()) {
          excludedFormatAnnotationIndices.add(vfIndex);
          result.setVf(Double.parseDouble(splitSampleEntries[vfIndex]));
        } else if (!splitSampleEntries[vfIndex].equals(".")) {
          result.invalidVf = true;
        }
      }

      Integer clcadIndex = getIndexForSupportedFormatId(VcfFormatMetaInformation.VcfFormatSupportedId.CLCAD2, formatEntries);
      Integer adIndex = getIndexForSupportedFormatId(VcfFormatMetaInformation.VcfFormatSupportedId.AD, formatEntries);
      Integer aoIndex = getIndexForSupportedFormatId(VcfFormatMetaInformation.VcfFormatSupportedId.AO, formatEntries);
      Integer roIndex = getIndexForSupportedFormatId(VcfFormatMetaInformation.VcfFormatSupportedId.RO, formatEntries);

      // Only one count source is used, in priority order: CLCAD2, then AD, then AO/RO. A
      // lower-priority field is kept as a plain annotation when a higher one is present.
      if (clcadIndex != null && !splitSampleEntries[clcadIndex].equals(".")) {
        String[] splitClcad = StringTools.split(splitSampleEntries[clcadIndex], ',');
        if (splitClcad.length == alternativesIncludingReferenceCount) {
          excludedFormatAnnotationIndices.add(clcadIndex);
          Integer[] clcad = new Integer[alternativesIncludingReferenceCount];
          for (int i = 0; i < splitClcad.length; i++) {
            if (StringTools.isJavaInteger(splitClcad[i])) {
              clcad[i] = Integer.parseInt(splitClcad[i]);
            } else if (!splitClcad[i].equals(".")) {
              result.invalidClcAd = true;
            }
          }
          result.setClcad(clcad);
        } else {
          result.invalidClcAd = true;
        }
      } else if (adIndex != null && !splitSampleEntries[adIndex].equals(".")) {
        String[] splitAd = StringTools.split(splitSampleEntries[adIndex], ',');
        if (splitAd.length == alternativesIncludingReferenceCount) {
          excludedFormatAnnotationIndices.add(adIndex);
          Integer[] ad = new Integer[alternativesIncludingReferenceCount];
          for (int i = 0; i < splitAd.length; i++) {
            if (StringTools.isJavaInteger(splitAd[i])) {
              ad[i] = Integer.parseInt(splitAd[i]);
            } else if (!splitAd[i].equals(".")) {
              result.invalidAd = true;
            }
          }
          result.setAd(ad);
        } else {
          // fileFormat may be null for an unrecognized version. A wrongly sized AD aborts the line
          // only when the format reserves AD.
          if (fileFormat.isAdReserved()) {
            return new SampleProcessingResult(VcfFormatMetaInformation.VcfFormatSupportedId.AD.key + " does not contain the required number of values " + "(" + alternativesIncludingReferenceCount + ") for sample '" + sampleName + "'.");
          }
          // When the file format does not reserve AD, it is treated as a regular field. Hence, ignore size invalidity.
          result.invalidAd = true;
        }
      } else {
        if (aoIndex != null && !splitSampleEntries[aoIndex].equals(".")) {
          String[] splitAo = StringTools.split(splitSampleEntries[aoIndex], ',');
          // AO has one value per ALT allele, and RO is a single reference count. getCount maps GT
          // index i to AO[i-1] and index 0 to RO.
          if (splitAo.length == altAlleleCount) {
            excludedFormatAnnotationIndices.add(aoIndex);
            Integer[] ao = new Integer[altAlleleCount];
            for (int i = 0; i < splitAo.length; i++) {
              if (StringTools.isJavaInteger(splitAo[i])) {
                ao[i] = Integer.parseInt(splitAo[i]);
              } else if (!splitAo[i].equals(".")) {
                result.invalidAo = true;
              }
            }
            result.setAo(ao);
          } else {
            result.invalidAo = true;
          }
        }
        if (roIndex != null && !splitSampleEntries[roIndex].equals(".")) {
          if (StringTools.isJavaInteger(splitSampleEntries[roIndex])) {
            excludedFormatAnnotationIndices.add(roIndex);
            result.setRo(Integer.parseInt(splitSampleEntries[roIndex]));
          } else {
            result.invalidRo = true;
          }
        }
      }
      // Fields converted into typed values above are excluded here. Fields that failed to parse
      // stay in as plain annotations.
      for (int j = 0; j < formatEntries.length; j++) {
        if (excludedFormatAnnotationIndices.contains(j)) continue;
        String key = formatEntries[j];
        String valueString = splitSampleEntries[j];
        VcfFormatMetaInformation field = mapOfFormatVcfMetaInformations.get(key);
        processFieldValue(result::addGenotypeIndexAnnotation, valueString, altAlleleCount, key, field == null ? null : field.getNumber(), warnings);
      }
    }
    return result;
  }

  private static class InfoProcessingResult {
    private final List<ClcKeyValue> commonAnnotations = new ArrayList<>();
    private final List<List<ClcKeyValue>> annotationsPerAlleleIncludingReference = new ArrayList<>();
    private final Map<String, Integer> annotationKeyToOrder = new HashMap<>();
    private final int alleleCount;

    public InfoProcessingResult(int alleleCount) {
      this.alleleCount = alleleCount;
      for (int i = 0; i <= alleleCount; i++) {
        annotationsPerAlleleIncludingReference.add(new ArrayList<ClcKeyValue>());
      }
    }

    public void addAlleleAnnotation(Integer alleleIndex, ClcKeyValue annotation) {
      if (alleleIndex == null) {
        // A key's order is its position when it was last added, because put overwrites.
        // getAnnotations sorts by this, so a repeated key moves to its latest position.
        annotationKeyToOrder.put((String) annotation.getKey(), annotationKeyToOrder.size());
        commonAnnotations.add(annotation);
      } else if (alleleIndex > alleleCount) {
        throw new IllegalArgumentException("alleleIndex (" + alleleIndex + ") must be less than the allelecount (" + alleleCount);
      } else {
        annotationKeyToOrder.put((String) annotation.getKey(), annotationKeyToOrder.size());
        annotationsPerAlleleIncludingReference.get(alleleIndex).add(annotation);
      }
    }

    public List<ClcKeyValue> getAnnotations(int alleleIndex) {
      List<ClcKeyValue> annotations = new ArrayList<>();
      annotations.addAll(commonAnnotations);
      annotations.addAll(annotationsPerAlleleIncludingReference.get(alleleIndex));
      annotations.sort(Comparator.comparingInt(annotation -> annotationKeyToOrder.get(annotation.getKey())));
      return annotations;
    }
  }

  private static class SampleProcessingResult {
    private Integer[] gtIndices;
    private final Set<Integer> uniqueGtIndices = new HashSet<>();
    private String[] genotypeAnnotationString = null;
    private boolean multiLocus = false;
    private Integer dp = null;
    private Integer[] clcad = null;
    private Integer[] ad = null;
    private Integer[] ao = null;
    private Double vf = null;
    private Integer ro = null;
    boolean invalidDp = false;
    boolean invalidVf = false;
    boolean invalidClcAd = false;
    boolean invalidAd = false;
    boolean invalidAo = false;
    boolean invalidRo = false;
    private final Map<Integer, List<ClcKeyValue>> genotypeIndexToAnnotations = new HashMap<>();
    private final List<ClcKeyValue> commonAnnotations = new ArrayList<>();
    private final Map<String, Integer> annotationKeyToOrder = new HashMap<>();
    private String errorMessage = null;

    public SampleProcessingResult() {

    }

    public SampleProcessingResult(String errorMessage) {
      this.errorMessage = errorMessage;
    }

    public Set<Integer> getUniqueGtIndices() {
      return uniqueGtIndices;
    }

    public void addGenotypeAnnotation(String[] genotypeAnnotation, SequenceAlteration[] genotypeAnnotationAlteration) {
      genotypeAnnotationString = genotypeAnnotation;
      SequenceAlteration prevAlt = null;
      for (int i = 0; i < genotypeAnnotationAlteration.length; i++) {
        if (genotypeAnnotationAlteration[i] != null) {
          if (prevAlt != null) {
            // A genotype is multi-locus when its called alterations differ in start or end, for
            // example a SNV and a trimmed insertion. Their genotype text is then built per
            // variant.
            if (genotypeAnnotationAlteration[i].getStart() != prevAlt.getStart() || genotypeAnnotationAlteration[i].getEnd() != prevAlt.getEnd()) {
              multiLocus = true;
            }
          }
          prevAlt = genotypeAnnotationAlteration[i];
        }
      }
    }

    public void addGtIndices(Integer[] gtIndices) {
      this.gtIndices = gtIndices;
      for (Integer gtIndex : gtIndices) {
        uniqueGtIndices.add(gtIndex);
      }
    }

    public String getGenotypeAnnot(Variant variant, int gtIndex) {
      final StringBuilder genotypeAnnot = new StringBuilder();
      // In the multi-locus case the variant's own allele is repeated once per occurrence in GT.
      // With allele "T", GT 1/1 gives "T/T" and GT 0/1 gives "T". Otherwise every variant gets the
      // full genotype, including "." and "*".
      if (multiLocus) {
        int alleleCount = ArrayTools.countEqualOccurrences(this.gtIndices, gtIndex);
        String allele = AlphabetTools.convertToString(variant.getSequenceAlteration().getAlternativeSymbols(), VcfTools.ALPHABET);
        allele = allele.equals("") ? "-" : allele;
        for (int ac = 0; ac < alleleCount; ac++) {
          genotypeAnnot.append(genotypeAnnot.isEmpty() ? allele : "/".concat(allele));
        }
      } else {
        for (int i = 0; i < this.genotypeAnnotationString.length; i++) {
          if (this.genotypeAnnotationString[i] != null) {
            genotypeAnnot.append(genotypeAnnot.isEmpty() ? this.genotypeAnnotationString[i] : "/".concat(this.genotypeAnnotationString[i]));
          }
        }
      }
      return genotypeAnnot.toString();
    }

    public Integer getDp() {
      return dp;
    }

    public void setDp(Integer dp) {
      this.dp = dp;
    }

    public Double getVf() {
      return vf;
    }

    public void setVf(Double vf) {
      this.vf = vf;
    }

    public Integer[] getClcad() {
      return clcad;
    }

    public void setClcad(Integer[] clcad) {
      this.clcad = clcad;
    }

    public Integer[] getAd() {
      return ad;
    }

    public void setAd(Integer[] ad) {
      this.ad = ad;
    }

    public Integer[] getAo() {
      return ao;
    }

    public void setAo(Integer[] ao) {
      this.ao = ao;
    }

    public Integer getRo() {
      return ro;
    }

    public void setRo(Integer ro) {
      this.ro = ro;
    }

    public void addGenotypeIndexAnnotation(Integer genotypeIndex, ClcKeyValue annotation) {
      if (genotypeIndex == null) {
        commonAnnotations.add(annotation);
        annotationKeyToOrder.put((String) annotation.getKey(), annotationKeyToOrder.size());
      } else {
        genotypeIndexToAnnotations.computeIfAbsent(genotypeIndex, k -> new ArrayList<ClcKeyValue>()).add(annotation);
        annotationKeyToOrder.put((String) annotation.getKey(), annotationKeyToOrder.size());
      }
    }

    public List<ClcKeyValue> getAnnotations(int genotypeIndex) {
      List<ClcKeyValue> annotations = new ArrayList<>();
      annotations.addAll(commonAnnotations);
      List<ClcKeyValue> genotypeIndexAnnotations = genotypeIndexToAnnotations.get(genotypeIndex);
      if (genotypeIndexAnnotations != null) {

        annotations.addAll(genotypeIndexAnnotations);
      }
      annotations.sort(Comparator.comparingInt(annotation -> annotationKeyToOrder.get(annotation.getKey())));
      return annotations;
    }

    public boolean isError() {
      return errorMessage != null;
    }

    public String getErrorMessage() {
      return errorMessage;
    }

    /**
     * Entries may be null where the source value was ".". AO is consulted only for ALT indices and
     * RO only for index 0.
     */
    public Integer getCount(int gtIndex) {
      if (this.getClcad() != null) {
        return this.getClcad()[gtIndex];
      } else if (this.getAd() != null) {
        return this.getAd()[gtIndex];
      } else if (this.getAo() != null && gtIndex >= 1) {
        int alternativeAlleleIndex = gtIndex - 1;
        return this.getAo()[alternativeAlleleIndex];
      } else if (this.getRo() != null && gtIndex == 0) {
        return this.getRo();
      }
      return null;
    }
  }

  /**
   * Returns the first case-insensitive match, or null when the key is absent.
   */
  private static Integer getIndexForSupportedFormatId(VcfFormatMetaInformation.VcfFormatSupportedId id, String[] formatEntries) {
    for (int i = 0; i < formatEntries.length; ++i) {
      if (id.key.equalsIgnoreCase(formatEntries[i])) {
        return i;
      }
    }
    return null;
  }


  /**
   * The order is db xrefs, then line-wide annotations, then INFO annotations for this allele
   * index. The index is the GT index, with 0 for the reference.
   */
  private static void decorateVariantIncludingInfo(MappingVariant variant, List<String> dbXrefs, List<ClcKeyValue> commonAnnotations, InfoProcessingResult infoProcessingResult, int alleleIndex) {
    if (dbXrefs != null) {
      for (String dbXref : dbXrefs) {
        variant.addDbXref(dbXref);
      }
    }
    variant.addAnnotations(commonAnnotations);
    variant.addAnnotations(infoProcessingResult.getAnnotations(alleleIndex));
  }


  //The first entry is the reference alteration; "*" alleles are kept as the string "*".
  //A shared leading base is removed when an allele is a simple insertion or deletion.
  static List<Object> createSequenceAlterations(int start, byte[] reference, List<byte[]> altAlleles) {
    if (reference.length == 0) throw new IllegalArgumentException("An empty array of reference symbols not allowed for VCF");
    // The leading base is trimmed only when every non-"*" allele starts with the reference's first
    // base and at least one allele is a simple indel, meaning exactly one of REF and ALT has
    // length 1. The loop stops at the first allele whose first base differs, so a mixed site such
    // as REF A, ALT G,AT is never trimmed.
    boolean referenceAndAllelesHaveCommonPrefix = true;
    boolean allelesContainSimpleInsertionDeletion = false;
    for (byte[] allele : altAlleles) {
      if (allele.length == 0) throw new IllegalArgumentException("An empty array of alternative symbols not allowed for VCF");
      if (allele[0] == 100) continue;
      if (reference[0] != allele[0]) {
        referenceAndAllelesHaveCommonPrefix = false;
        break;
      } else if ((reference.length == 1) ^ (allele.length == 1)) //prefix base is an insertion or deletion.
      {
        allelesContainSimpleInsertionDeletion = true;
      }
    }

    List<Object> result = new ArrayList<Object>();
    int startOffset = 0;
    // Worked example at start 99: REF "A", ALT "AT" becomes an empty reference and an alternative
    // "T" at 100. REF "AT", ALT "A" becomes reference "T" and an empty alternative at 100.
    if (referenceAndAllelesHaveCommonPrefix && allelesContainSimpleInsertionDeletion) {
      reference = Arrays.copyOfRange(reference, 1, reference.length);
      startOffset = 1;
    }


    // Index 0 is always the reference-versus-reference alteration, so list indices line up with GT
    // indices. With n ALT alleles the list has n+1 entries.
    result.add(SequenceAlterationFactory.createHeuristicSequenceAlteration(start + startOffset, reference, reference));

    for (byte[] altAllele : altAlleles) {
      if (altAllele[0] == 100) {
        result.add("*");
      } else {
        if (referenceAndAllelesHaveCommonPrefix && allelesContainSimpleInsertionDeletion) {
          altAllele = Arrays.copyOfRange(altAllele, 1, altAllele.length);
        }
        SequenceAlteration sequenceAlteration = SequenceAlterationFactory.createHeuristicSequenceAlteration(start + startOffset, altAllele, reference);
        result.add(sequenceAlteration);
      }
    }

    return result;

  }

  private static List<ClcKeyValue> getSpecialVariantAnnotations(Variant variant, Integer overrideLength) {
    List<ClcKeyValue> annotations = new ArrayList<>();

    // Length comes first, taken from SVLEN/END when given and otherwise from the alteration.
    annotations.add(new ClcKeyValue("Length", overrideLength != null ? overrideLength : SequenceAlterationTools.getLength(variant.getSequenceAlteration())));
    if (variant instanceof MappingVariant) {
      MappingVariant mappingVariant = (MappingVariant) variant;
      annotations.addAll(mappingVariant.getMappingVariantValues());
    }

    return annotations;
  }

  private static class VcfReaderState {
    private static final int MAX_SAME_WARNING_LOGS = 10;
    private final VariantParserCallback callback;

    /**
     * The TreeMap keeps the field summary in alphabetical order.
     */
    private final Map<String, Set<Boolean>> fieldToSeenInvalidStates = new TreeMap<>();
    private final MutableObjectLongMap<String> warningToLines = ObjectLongMaps.mutable.empty();

    public VcfReaderState(VariantParserCallback callback) {
      this.callback = callback;
    }

    public void handleSampleProcessingResult(SampleProcessingResult result) {
      // Each field records null when absent, false when parsed and true when invalid. finish warns
      // when both true and false were seen across the file.
      fieldToSeenInvalidStates.computeIfAbsent("DP", k -> new HashSet<>()).add(getState(result.getDp(), result.invalidDp));
      fieldToSeenInvalidStates.computeIfAbsent("VF", k -> new HashSet<>()).add(getState(result.getVf(), result.invalidVf));
      fieldToSeenInvalidStates.computeIfAbsent("CLCAD", k -> new HashSet<>()).add(getState(result.getClcad(), result.invalidClcAd));
      fieldToSeenInvalidStates.computeIfAbsent("AD", k -> new HashSet<>()).add(getState(result.getAd(), result.invalidAd));
      fieldToSeenInvalidStates.computeIfAbsent("AO", k -> new HashSet<>()).add(getState(result.getAo(), result.invalidAo));
      fieldToSeenInvalidStates.computeIfAbsent("RO", k -> new HashSet<>()).add(getState(result.getRo(), result.invalidRo));
    }

    private static Boolean getState(Object value, boolean isInvalid) {
      if (isInvalid) return true;
      if (value != null) return false;
      return null;
    }

    public void warning(String source, int line, String warning) {
      // Counts are kept per distinct warning text. The first 9 occurrences are logged with their
      // line, the 10th logs a suppression notice, and later ones are only counted.
      long linesWithWarning = warningToLines.addToValue(warning, 1);
      if (linesWithWarning < MAX_SAME_WARNING_LOGS) {
        callback.log("Line " + line + " of " + source + ": " + warning);
      } else if (linesWithWarning == MAX_SAME_WARNING_LOGS) {
        callback.log("Not showing more warning: " + warning);
      }
    }

    public void finish(String fileName) {
      for (var e : fieldToSeenInvalidStates.entrySet()) {
        String field = e.getKey();
        Set<Boolean> seenInvalidStates = e.getValue();
        if (seenInvalidStates.contains(true) && seenInvalidStates.contains(false)) {
          callback.log("Variants have expected and unexpected values for field " + field + ". Some variants might be missing information.");
        }
      }
      // Totals are logged in alphabetical order of the warning text.
      List<String> sortedWarnings = warningToLines.keySet().stream().sorted().toList();
      for (String sortedWarning : sortedWarnings) {
        long linesWithWarning = warningToLines.get(sortedWarning);
        callback.log(StringTools.getCountString(linesWithWarning, "line") + " had warning: " + sortedWarning);
      }
    }
  }


}

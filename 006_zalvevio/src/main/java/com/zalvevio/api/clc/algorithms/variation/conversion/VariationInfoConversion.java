/*
 * Turns one VariationInfo record into a list of MappingVariant objects, one for each allele that
 * yields a sequence alteration. convertVariationInfo reads the per-site arrays and annotations
 * once, then walks the alleles in order. It builds each variant from the main region start and the
 * main symbols and copies over counts, coverage, frequency, strand counts, quality, probability
 * and annotations. The amino acid and coding region annotations pack entries for all alleles into
 * one string, so encodeAminoAcidChangesAndDnaChanges cuts out the slice for the current allele.
 */
package com.zalvevio.api.clc.algorithms.variation.conversion;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.LinkageGroupImpl;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.SequenceAlterationFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Zygosity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Converts the VariationInfo data structure to Variant data structures.
 */
class VariationInfoConversion {

  private static final Alphabet DNA_ALPHABET = AlphabetTools.getDnaAlphabet();
  /**
   * Annotation keys whose first value packs entries for every allele; they are split per allele
   * instead of copied whole.
   */
  private static final String AMINO_ACID_CHANGE = "Amino acid change";
  private static final String DNA_CHANGE = "Coding region change";

  static List<Variant> convertVariationInfo(VariationInfo info) {
    // A null record gives null rather than an empty list; the cursor logs that case as an invalid
    // feature.
    if (info == null) {
      return null;
    }
    List<Variant> result = new ArrayList<>();

    byte[][] alleleVariations = info.getAlleleVariations();
    byte[] mainSymbols = info.getMainSymbols();
    int[] variationCounts = info.getVariationCounts();
    List<String> dbXrefs = info.getDbXrefs();
    int coverage = info.getCoverage();
    int[] forwardCounts = info.getForwardCounts();
    int[] reverseCounts = info.getReverseCounts();
    double[] averageQualities = info.getAverageQualities();
    double[] alleleFrequencies = info.getAlleleFrequencies();
    Double probability = info.getProbability();

    Map<String, List<Object>> annotations = info.getAllAnnotations().asMap();
    // Distinct allele strings set the zygosity of every variant from this record: alleles A and G
    // give Heterozygous, while two copies of A collapse to one entry and give Homozygous.
    Set<String> uniqueAlleles = new HashSet<>();
    for (byte[] alleleVariation : alleleVariations) {
      uniqueAlleles.add(AlphabetTools.convertToString(alleleVariation, DNA_ALPHABET));
    }

    // Index into the per-allele arrays; it advances only when a variant is built.
    int counter = 0;
    for (byte[] alleleVariation : alleleVariations) {
      try {
        // Anchored at the minimum of the main region's first position; an IllegalArgumentException
        // here skips only this allele, through the catch below.
        SequenceAlteration sequenceAlteration = SequenceAlterationFactory.createHeuristicSequenceAlteration(info.getMainRegion().getFirstPos().getMin(), alleleVariation, mainSymbols);
        if (sequenceAlteration != null) {
          MappingVariant mappingVariant = new MappingVariant(sequenceAlteration, LinkageGroupImpl.createLinkageGroupNone());
          mappingVariant.setZygosity(uniqueAlleles.size() > 1 ? Zygosity.Heterozygous : Zygosity.Homozygous);

          if (!dbXrefs.isEmpty()) {
            for (String s : dbXrefs) {
              mappingVariant.addDbXref(s);
            }
          }

          // Counts, and frequencies below, are copied only when there is exactly one entry per
          // allele; otherwise they stay unset.
          if (variationCounts != null && alleleVariations.length == variationCounts.length) {
            mappingVariant.setCount(variationCounts[counter]);
          }

          if (coverage != -1) {
            mappingVariant.setCoverage(coverage);
          }

          if (alleleFrequencies != null && alleleVariations.length == alleleFrequencies.length) {
            mappingVariant.setFrequency(alleleFrequencies[counter]);
          }

          // Strand counts and qualities are read without a length check, so these arrays need at
          // least as many entries as variants built.
          if (forwardCounts != null) {
            mappingVariant.setForwardCount(forwardCounts[counter]);
          }

          if (reverseCounts != null) {
            mappingVariant.setReverseCount(reverseCounts[counter]);
          }

          if (averageQualities != null) {
            mappingVariant.setAverageQuality(averageQualities[counter]);
          }

          // Double.equals compares bit patterns, so a NaN probability matches here and is left
          // unset.
          if (!probability.equals(Double.NaN)) {
            mappingVariant.setProbability(probability);
          }

          if (annotations != null && !annotations.isEmpty()) {
            for (Map.Entry<String, List<Object>> entry : annotations.entrySet()) {
              String key = entry.getKey();
              if (key.equals(AMINO_ACID_CHANGE)) {
                mappingVariant.addAnnotation(AMINO_ACID_CHANGE,
                        encodeAminoAcidChangesAndDnaChanges(alleleVariations.length, counter, entry));
              } else if (key.equals(DNA_CHANGE)) {
                mappingVariant.addAnnotation(DNA_CHANGE,
                        encodeAminoAcidChangesAndDnaChanges(alleleVariations.length, counter, entry));
              } else {
                // Any other key is copied whole to every variant, one addAnnotation call per
                // stored value.
                for (Object o : entry.getValue()) {
                  mappingVariant.addAnnotation(key, o);
                }
              }
            }
          }
          result.add(mappingVariant);
          counter++;
        }
      } catch (IllegalArgumentException e) {
        ClcLogger.GenomicsGateway.warn("Failed to convert allele (" + (alleleVariation.length > 0 ? AlphabetTools.convertToString(alleleVariation, DNA_ALPHABET) : "-") + ") of VariantInfo: '" + info.toString(), e);
      }
    }
    return result;
  }

  /**
   * Picks out the ';'-separated entries belonging to the given allele and joins them with "; ".
   */
  private static String encodeAminoAcidChangesAndDnaChanges(int numberOfAlleles, int alleleIndex, Map.Entry<String, List<Object>> entry) {
    StringBuilder sb = null;
    List<Object> value = entry.getValue();
    if (value != null) {
      // Only the first stored value is read; it is split on ';' and each entry is trimmed.
      String oldAminoAcidValues = String.valueOf(value.get(0));
      String[] oldAminoAcidIndividuelValues = StringTools.splitAndTrimEntries(oldAminoAcidValues, ';');

      // Entries that do not divide evenly among the alleles cannot be assigned, so an empty string
      // is returned.
      if (oldAminoAcidIndividuelValues.length % numberOfAlleles != 0 || numberOfAlleles == 0) {
        return "";
      } else {
        // Example: 2 alleles and value 'a; b; c; d' give 2 entries per allele; allele index 1
        // reads positions 2 and 3 and returns 'c; d'.
        int numberOfCdsAnnotations = oldAminoAcidIndividuelValues.length / numberOfAlleles;
        for (int j = 0; j < numberOfCdsAnnotations; j++) {
          String str = oldAminoAcidIndividuelValues[alleleIndex * numberOfCdsAnnotations + j];
          if (sb == null) {
            sb = new StringBuilder();
            sb.append(str);
          } else {
            sb.append("; ").append(str);
          }

        }
      }
    }
    return sb != null ? sb.toString() : "";
  }
}

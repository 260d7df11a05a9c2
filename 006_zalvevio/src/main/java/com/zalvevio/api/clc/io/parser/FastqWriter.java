package com.zalvevio.api.clc.io.parser;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;

/**
 * This is a class with functionality to write basic sequences in fastq files.
 */

public class FastqWriter {

  /**
   * Maximum length of sequences to be output (inclusive).
   * 
   * Any sequence with a length larger than this number is
   * considered too long and will cause an exception to be thrown.
   */
  public static final int MAX_SEQUENCE_LENGTH = 1024 << 14; // 16Mb



  /**
   * Outputs a basic sequence to a file in the format known as .fastq.
   * 
   * @param basic A basic sequence containing both sequence data and quality
   *          scores.
   * @param bw Buffered writer for output.
   * @throws FastqWriterException if the sequence is too long to export.
   */
  public static void appendFastq(BasicSequence basic, BufferedWriter bw)
      throws FastqWriterException, IOException {
    checkLength(basic);
    internalAppendFastq(basic, null, bw);
  }

  /**
   * Outputs a basic sequence to a file in the format known as .fastq.
   * 
   * @param basic A basic sequence containing both sequence data and quality
   *          scores.
   * @param name Optional name parameter that replaces the name, which is
   *          present in the basic sequence itself.
   * @param bw Buffered writer for output.
   * @throws FastqWriterException if the sequence is too long to export.
   */
  public static void appendFastq(BasicSequence basic, String name,
      BufferedWriter bw) throws FastqWriterException, IOException {
    checkLength(basic);
    internalAppendFastq(basic, name, bw);
  }

  private static void checkLength(BasicSequence basic) throws FastqWriterException {
    int seqLength = basic.getLength();
    if (seqLength > MAX_SEQUENCE_LENGTH) {
      throw new FastqWriterException(basic.getName()
          + " is too long to export. (maximum length = "
          + MAX_SEQUENCE_LENGTH + " bp.)");
    }
  }

  /**
   * Outputs a basic sequence to a file in the format known as .fastq.
   * 
   * This allowes sequences where length exceeds MAX_SEQUENCE_LENGTH and lets it
   * up to the caller to ensure that the exported file does not exceed any size
   * limits of the downstream tools.
   * 
   * @param basic A basic sequence containing both sequence data and quality
   *          scores.
   * @param bw Buffered writer for output.
   */
  public static void appendFastqForLongRead(BasicSequence basic, BufferedWriter bw) throws IOException {
    internalAppendFastq(basic, null, bw);
  }

  /**
   * Outputs a basic sequence to a file in the format known as .fastq.
   * 
   * This allowes sequences where length exceeds MAX_SEQUENCE_LENGTH and lets it
   * up to the caller to ensure that the exported file does not exceed any size
   * limits of the downstream tools.
   * 
   * @param basic A basic sequence containing both sequence data and quality
   *          scores.
   * @param name Optional name parameter that replaces the name, which is
   *          present in the basic sequence itself.
   * @param bw Buffered writer for output.
   */
  public static void appendFastqForLongRead(BasicSequence basic, String name, BufferedWriter bw) throws IOException {
    internalAppendFastq(basic, name, bw);
  }

  private static void internalAppendFastq(BasicSequence basic, String name, BufferedWriter bw) throws IOException {
    BasicSequence nonReversedSequence = basic;
    if (ReverseTools.isReversed(basic)) {
      nonReversedSequence = ReverseTools.createCloneOfOriginal(basic);
    }

    char[] seq = nonReversedSequence.getString().toCharArray();
    char[] qual = null;
    if (TraceDataTools.hasQualityScores(nonReversedSequence)) {
      byte[] s = TraceDataTools.getAllQualityScores(nonReversedSequence);
      if (s.length == seq.length) {
        qual = new char[s.length];
        for (int i = 0; i < s.length; i++) {
          qual[i] = (char) (s[i] + 33);
        }
      }
    }
    if (qual == null) {
      qual = new char[nonReversedSequence.getLength()];
      Arrays.fill(qual, '!'); // Default 0 score
    }
    bw.write('@');
    bw.write(name != null ? name : nonReversedSequence.getName());
    bw.write(Platform.getLineSeparator());
    bw.write(seq);
    bw.write(Platform.getLineSeparator());
    bw.write('+');
    bw.write(Platform.getLineSeparator());
    bw.write(qual);
    bw.write(Platform.getLineSeparator());

    if (nonReversedSequence != basic && nonReversedSequence instanceof ClcObject) {
      ClcObject clone = (ClcObject) nonReversedSequence;
      TemporaryObjectManager.triggerDispose(clone);
    }
  }


}

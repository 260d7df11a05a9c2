/*
 * Parses a PHD text file: it skips to BEGIN_SEQUENCE, reads the comment block for PHRED_VERSION,
 * then reads one base, quality and peak line at a time until END_DNA. readFile fills a fresh
 * TraceDataImpl and QualityScores on each call and returns them as a ClcPair. toString reports the
 * read data along with a trim window computed from the qualities, so it shows content only after
 * readFile has run.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.trace;

import com.zalvevio.api.free.datatypes.ClcPair;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.TrimQualityTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class PhdTraceReader {
  private final File file;
  private TraceDataImpl traceData;
  private QualityScores qualityData;

  PhdTraceReader(File file) {
    this.file = file;
  }

  PhdTraceReader(String filename) {
    this(new File(filename));
  }

  /**
   * Reads the phd file into trace data and quality scores.
   *
   * @exception FileNotFoundException when the file is not found.
   * @exception IOException when an I/O error occures
   */
  ClcPair readFile() throws FileNotFoundException, IOException {
    // New objects on each call, so a reader can be read again without carrying over state.
    traceData = new TraceDataImpl(1);
    qualityData = new QualityScores();
    BufferedReader input = null;
    try {

      input = new BufferedReader(new FileReader(file));

      traceData.comments = "";
      traceData.samples = 0;
      // readLine returns null at end of file, so a file without this marker ends in a
      // NullPointerException rather than an IOException; the loops below behave the same way.
      while (!input.readLine().startsWith("BEGIN_SEQUENCE")) {
      }
    boolean donecomments = false;
      while (!donecomments) {
        String s = input.readLine().trim();
        if (s.startsWith("BEGIN_COMMENT")) {
          continue;
        }
        if (s.startsWith("PHRED_VERSION")) {
          // The version is the text after the first colon; a PHRED_VERSION line without a colon
          // makes res[1] throw.
          String[] res = s.split(":");
          traceData.version = res[1].trim();
        }
        if (s.startsWith("END_COMMENT")) {
          donecomments = true;
          continue;
        }
        if (!traceData.comments.isEmpty()) {
          traceData.comments += s + "\n";
        }
      }
      boolean doneDna = false;
      traceData.bases = 0;
    List<Byte> conf = new ArrayList<Byte>();
    List<Integer> peak = new ArrayList<Integer>();
      while (!doneDna) {
        String s = input.readLine().trim();
        if (s.startsWith("BEGIN_DNA")) {
          continue;
        }
        if (s.startsWith("END_DNA")) {
          doneDna = true;
          continue;
        }
        if (s.length() > 0) {
          // Fields are split on single spaces; the first three are base, quality and peak
          // position, and any further fields are ignored. Byte.parseByte rejects qualities above
          // 127, which surfaces as an IOException.
          String[] res = s.split(" ");
          if (res.length < 3) {
            throw new IOException("Invalid phd file: illegal line: " + s);
          }
          char base = res[0].charAt(0);
          try {
              byte height = Byte.parseByte(res[1]);
              int index = Integer.parseInt(res[2]);
              traceData.bases++;
              conf.add(height);
              peak.add(index);
          } catch (NumberFormatException e) {
            throw new IOException("Invalid phd file: illegal number format in line: " + s);
          }
          // The base is appended only after both numbers parse, which keeps the sequence, conf and
          // peak lists the same length.
          traceData.sequence.append(base);
        }
    }
        byte[] tmpconfidence = new byte[conf.size()];
    // Sized from conf, which always has as many entries as peak.
    traceData.peaks = new int[conf.size()];
    int i = 0;
        for(Byte confidence : conf) {
          tmpconfidence[i] = confidence;
          i++;
        }
        i = 0;
        for(int peak_value : peak) {
          traceData.peaks[i] = peak_value;
          i++;
        }
        /*
        设置质量数据的confidence
         */
        qualityData.setConfidence(tmpconfidence);
        qualityData.checkConfidence();

        // Stores the summary text built from what was just read.
        traceData.toString = toString();
        return new ClcPair(traceData, qualityData);
    } finally {
      if (input != null) {
        // Runs on both success and failure; an error while closing is ignored so that it cannot
        // mask the result or the original exception.
        try {
            input.close();
        } catch (IOException e) {}
      }
    }
  }

  public String toString() {

    if (traceData == null) {
      return "PhdTrace[nothing read]";
    }

    // The trim window is recomputed from the quality bytes on every call; it is not stored.
    ClcPair p = TrimQualityTools.trim(qualityData.getConfidence(), qualityData.isReverse());
    int trimStart = p.firstInt;
    int trimEnd = p.secondInt;
    return
        "PhdTrace[\n"
            + "  trim start = " + trimStart + "\n"
            + "  trim end = " + trimEnd + "\n"
            + "  version = " + traceData.version + "\n"
            + "  samples = " + traceData.samples + "\n"
            + "  comments = " + traceData.comments + "\n"
            + "  sequence = " + traceData.sequence + "\n"
            + "  nr of bases = " + traceData.bases + "\n"
            + "]";
  }
}

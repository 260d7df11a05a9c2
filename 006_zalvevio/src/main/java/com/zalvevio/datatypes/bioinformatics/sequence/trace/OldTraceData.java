/*
 * Holds trace data read from a sequencing file: per-sample channel values in data[sample][lane],
 * the called bases, a quality byte per base and a peak sample position per base.
 * notifyResiduesReplaced keeps these per-base arrays aligned with edits to the sequence, posting a
 * ChangeEdit first so the previous state can be swapped back. trim picks the highest-quality
 * window and mirrors it when the sequence is reversed. For serialization, writeReplace copies the
 * fields into a TraceDataValue, and restoreState builds a TraceDataImpl and, when lengths agree, a
 * QualityScores object from one.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.trace;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.CloneableAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataReaderTools;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.trace.TraceDataValue;

import java.io.ObjectStreamException;

import javax.swing.undo.CannotRedoException;

public final class OldTraceData implements Replaceable, CloneableAnnotation, SizeEstimateable {
  public static final String ANNOTATION_KEY = "trace";
  /*自动变量初始化顺序与其在类中出现的顺序保持一致*/
  /*
   * The data
   */
  int samples;
  /**
   * Both stay -1 until trim finds a window with a positive score.
   */
  int trimStart = -1;
  int trimEnd = -1;
  /**
   * Start at the opposite extremes so that any real sample value replaces them on first
   * comparison.
   */
  int minSample = Integer.MAX_VALUE;
  int maxSample = Integer.MIN_VALUE;
  //读取到的碱基总数
  int bases;
  int maxConfidence = Integer.MIN_VALUE;
  StringBuffer sequence = new StringBuffer();
  String comments = "";
  //用于决定ab1、phd、scf三种读取哪个
  int type = 0;
  /*
   * additional info
   */
  boolean confidencePresent = false;
  String version = "";
  static final int PHD = 1;
  static final int ABI = 2;
  static final int SCF = 3;
  static final int BLUE = 0;
  static final int YELLOW = 1;
  static final int GREEN = 2;
  static final int RED = 3;
  /**每个碱基的pred值*/
  byte[] confidence;
  /**每个碱基的峰位置*/
  int[] peaks;
  /**各通道的采样数据*/
  short[][] data;
  /*
   * support info
   */
  String dnaOrder = "ACGT";
  //是否反向
  boolean isReverse = false;
  /*
   * implementation
   */
  String toString = "OldTraceData";
  private TraceDataImpl nuTraceData;
  private QualityScores qualityScores;

  public int getEstimatedSizeInBytes() {
  // Two bytes per short, with every row assumed as long as data[0]; for example, 1000 samples of 4
  // lanes estimate 8000 bytes.
  if (data != null)
      return data.length > 0 ? 2 * data.length * data[0].length : 0;
    else {
      return 0;
    }
  }

  public int getSample(int sample, int lane) {
    // Masking reads the stored short as unsigned, so a stored -1 comes back as 65535.
    return data[sample][lane] & 0xffff;
  }

  void setDnaOrder(String s) {
    dnaOrder = s;
  }

  String getDnaOrder() {
    return dnaOrder;
  }

  /**
   * Reorders one sample's four lane values into newDnaOrder using the current dnaOrder. For
   * example, with "ACGT" and new order "TGCA", tval[0] takes data[sample][3]. Every letter must
   * occur in dnaOrder, or indexOf gives -1 and the array access throws. dnaOrder itself is not
   * changed here.
   */
  void convertToDnaOrder(int sample, String newDnaOrder) {
    String s = newDnaOrder.toUpperCase();
    short[] tval = new short[4];
    for (int j = 0; j < 4;j++) {
      char ch = s.charAt(j);
      int index = dnaOrder.indexOf(ch);
      tval[j] = data[sample][index];
    }
    data[sample] = tval;
  }

  public void setValue(int sample, int lane, int value) {
    // Narrows to a short, so values up to 65535 survive the round trip through getSample.
    data[sample][lane] = Integer.valueOf(value).shortValue();
  }

  public int getValue(int sample, char base) {
    char base2 = Character.toUpperCase(base);
    int index = dnaOrder.indexOf(base2);
    // Unlike getSample, returns the signed short value.
    return data[sample][index];
  }

  void setValue(int sample, char base, int value) {
    char base2 = Character.toUpperCase(base);
    int index = dnaOrder.indexOf(base2);
    data[sample][index] = Integer.valueOf(value).shortValue();
  }

  public boolean isAbi() {
    return type == ABI;
  }

  public boolean isScf() {
    return type == SCF;
  }

  public boolean isPhd() {
    return type == PHD;
  }

  public String toString() {
    return toString;
  }

  public boolean confidencePresent() {
    return confidencePresent;
  }

  public String getSequence() {
    return new String(sequence).toUpperCase();
  }

  public int getNrOfBases() {
    return bases;
  }

  /**
   * Finds the window of bases with the largest sum of (cutoff minus error probability). With
   * cutoff 0.05, a base of error 0.01 adds 0.04 and one of error 0.5 subtracts 0.45. The running
   * sum f resets to zero when negative, and the best sum b records inclusive indices bs..be.
   * Without confidence values, or without any positive sum, the trim fields keep their earlier
   * values.
   */
  public void trim(double cutoff) {
    int bs = 0;
    int be = 0;
    int fe = 0;
    int fs = 0;
    boolean fempty = false;
    //qualityscore trim算法：求 (cutoff - 错误概率) 累加和最大的区间
    if(confidencePresent) {
      double f = 0.0;
      double b = 0.0;
      fempty = true;
      for (int i = 0; i < confidence.length; i++) {
        double xk1 = cutoff
            - TraceDataReaderTools.toProbability(confidence[i]);
        f += xk1;
        fe = i;
        // fempty marks that the running sum was just reset, so this base opens a new candidate
        // window.
        if (fempty) {
          fs = i;
        }
        fempty = false;
        if (f < 0.0) {
          f = 0.0;
          fempty = true;
        }
        if (f > b) {
          b = f;
          bs = fs;
          be = fe;
        }
      }
      if (b > 0.0) {
        // Mirrors the window as length minus each end; with 10 bases, window 2..5 becomes 5..8.
        if (isReverse()) {
          int tmp = bs;
          int len = getNrOfBases();
          bs = len - be;
          be = len - tmp;
        }
        trimStart = bs;
        trimEnd = be;
      }
    }
  }

  public void trim() {
    // Default cutoff is an error probability of 0.05.
    trim(0.05D);
  }

  public void trim(int quality) {
    // The quality value is converted to an error probability, which becomes the cutoff.
    trim(TraceDataReaderTools.toProbability(quality));
  }

  public boolean samplesAvailable() {
    return samples > 0;
  }

  public int getMaxConfidence() {
    return maxConfidence;
  }

  public int getMaxSample() {
    return maxSample;
  }

  public int getMinSample() {
    return minSample;
  }

  public int getNrOfSamples() {
    return samples;
  }

  public int getTrimStart() {
    return trimStart;
  }

  public int getTrimEnd() {
    return trimEnd;
  }

  public String getVersion() {
    return version;
  }

  public String getComments() {
    return comments;
  }

  void checkConfidence() {
    // A maximum below 2 is treated as having no quality data: the flag is cleared and every value
    // is zeroed.
    if (confidencePresent && maxConfidence < 2) {
      maxConfidence = 0;
      confidencePresent = false;
      for (int i = 0; i < confidence.length; i++) {
        confidence[i] = 0;
      }
    }
  }

  public byte getConfidence(int basenr) {
    return confidence[basenr];
  }

  public int getPeak(int basenr) {
    return peaks[basenr];
  }

  public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker) {
    return Permissions.union(Permissions.SEQUENCE_INSERT_DELETE_RESIDUES, Permissions.SEQUENCE_CHANGE_CIRCULARITY);
  }

  public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker) {
    return Permissions.SEQUENCE_INSERT_DELETE_RESIDUES;
  }

  public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker) {
    return Permissions.union(Permissions.SEQUENCE_INSERT_DELETE_RESIDUES, Permissions.SEQUENCE_CHANGE_RESIDUES);
  }

  public Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker) {
    return Permissions.NO_PERMISSIONS;
  }

  public String getReason() {
    return "The sequence has trace data";
  }

  /**
   * Holds the references replaced by one residue edit. Undo swaps them with the live fields, so a
   * second swap restores the edited state, and redo is that same swap. This works because
   * notifyResiduesReplaced assigns new buffers and arrays instead of mutating the captured ones.
   */
  private class ChangeEdit extends ClcUndoableEdit {

    private static final long serialVersionUID = -952729346990579038L;
    private int oldLength;
    private StringBuffer oldSequence;
    private byte[] oldConfidence;
    private int[] oldPeaks;

    public ChangeEdit(ClcObject object, int oldLength, StringBuffer oldSequence, byte[] oldConfidence, int[] oldPeaks) {
      super(object);
      this.oldLength = oldLength;
      this.oldSequence = oldSequence;
      this.oldConfidence = oldConfidence;
      this.oldPeaks = oldPeaks;
    }

    protected void performUndo() throws CannotRedoException {
      byte[] bTmp = OldTraceData.this.confidence;
      OldTraceData.this.confidence = this.oldConfidence;
      this.oldConfidence = bTmp;
      int[] iTmp = OldTraceData.this.peaks;
      OldTraceData.this.peaks = this.oldPeaks;
      this.oldPeaks = iTmp;
      int lTmp = OldTraceData.this.bases;
      OldTraceData.this.bases = this.oldLength;
      this.oldLength = lTmp;
      StringBuffer sTmp = OldTraceData.this.sequence;
      OldTraceData.this.sequence = this.oldSequence;
      this.oldSequence = sTmp;
    }

    protected void performRedo() throws CannotRedoException {
      performUndo();
    }
  }

  /**
   * Replaces bases start up to but excluding end with symbols, mapping the range to stored
   * orientation first when reversed. The edit is posted before any field changes, so it captures
   * the pre-edit objects.
   */
  public void notifyResiduesReplaced(ClcObject object, byte[] symbols, int start, int end) {
    if (isReverse()) {
      int len = this.getNrOfBases();
      int tmp = start;
      start = len - end;
      end = len - tmp;
    }
    object.postEdit(new ChangeEdit(object, bases, sequence, confidence, peaks));
    char[] symString = new char[symbols.length];
    Alphabet alphabet = AlphabetTools.getDnaAlphabet();
    for (int i = 0; i < symbols.length; i++) {
      symString[i] = alphabet.getSymbol(symbols[i]).getCharName();
    }
    StringBuffer sb = new StringBuffer();
    sb.append(sequence.substring(0, start));
    sb.append(symString);
    sb.append(sequence.substring(end));
    sequence = sb;
    // Replacing 2 bases with 5 symbols gives change 3; an equal-length replacement only needs the
    // new sequence.
    int change = symbols.length - (end - start);
    if (change == 0) {
      return;
    }
    int len = getNrOfBases();
    if (confidence != null) {
      // The prefix keeps its place and the suffix shifts by change, so quality bytes for inserted
      // bases are left at 0.
      byte[] newConfidence = new byte[len + change];
      System.arraycopy(confidence, 0, newConfidence, 0, start);
      System.arraycopy(confidence, end, newConfidence, end + change, len - end);
      confidence = newConfidence;
    }
    if (peaks != null) {
      int[] newPeaks = new int[len + change];
      System.arraycopy(peaks, 0, newPeaks, 0, start);
      System.arraycopy(peaks, end, newPeaks, end + change, len - end);
      int prevPeak;
      // Before the first base, the gap between the first two peaks is extrapolated: peaks 10 and
      // 20 give prevPeak 0.
      if (peaks.length == 1) {
        prevPeak = peaks[0];
      } else if (start == 0) {
        prevPeak = 2 * peaks[0] - peaks[1];
      } else {
        prevPeak = peaks[start-1];
      }
      int nextPeak;
      if (peaks.length == 1) {
        nextPeak = peaks[0];
      } else if (end == peaks.length) {
        nextPeak = 2 * peaks[peaks.length-1] - peaks[peaks.length-2];
      } else {
        nextPeak = peaks[end];
      }
      for (int i = 0; i < symbols.length; i++) {
        // Inserted peaks are spaced evenly between prevPeak and nextPeak: 100 and 130 with 2
        // symbols give 110 and 120. Results are clamped to 0..samples-1.
        newPeaks[i+start] = (i + 1) * (nextPeak - prevPeak) / (symbols.length + 1) + prevPeak;
        if (newPeaks[i+start] < 0) {
          newPeaks[i+start] = 0;
        } else if (newPeaks[i+start] >= this.getNrOfSamples()) {
          newPeaks[i+start] = this.getNrOfSamples() - 1;
        }
      }
      peaks = newPeaks;
    }
    // Updated last because getNrOfBases above must still return the old length.
    this.bases = this.bases + change;
  }

  public void notifySequenceReversed(ClcObject object) {
    this.isReverse = !isReverse;
  }

  public Object clone() {
    OldTraceData object = null;
    try {
      // Object.clone copies fields shallowly, so only peaks and confidence get their own arrays;
      // data and the sequence buffer stay shared.
      object = (OldTraceData) super.clone();
    } catch (CloneNotSupportedException e) {
    } //not going to happen
    if (peaks != null) {
      object.peaks = (int[]) peaks.clone();
    }
    if (confidence != null) {
      object.confidence = (byte[]) confidence.clone();
    }
    return object;
  }

  public boolean isReverse() {
    return isReverse;
  }

  TraceDataImpl getNuTraceDataObject() {
    return nuTraceData;
  }

  public QualityScores getQualityScoresObject() {
    return qualityScores;
  }

  /**
   * Serializes as a TraceDataValue instead of this class. Fields such as version, dnaOrder and
   * bases are not carried over; bases is recomputed from the sequence on restore.
   */
  public Object writeReplace() throws ObjectStreamException {
    TraceDataValue rv = new TraceDataValue();
    rv.confidence = confidence;
    rv.peaks = peaks;
    rv.data = data;
    rv.sequence = new String(sequence);
    rv.comments = comments;
    rv.trimStart = trimStart;
    rv.trimEnd = trimEnd;
    rv.minSample = minSample;
    rv.maxSample = maxSample;
    rv.type = type;
    rv.maxConfidence = maxConfidence;
    rv.confidencePresent = confidencePresent;
    rv.samples = samples;
    rv.isReverse = isReverse;
    return rv;
  }

  /**
   * Restores into a new TraceDataImpl rather than into this object's own fields. bases comes from
   * the sequence length. Quality scores are built only when there is one confidence byte per base;
   * otherwise qualityScores keeps its earlier value.
   */
  public void restoreState(java.lang.Object value) {
    TraceDataValue rv = (TraceDataValue) value;
    nuTraceData = new TraceDataImpl();
    nuTraceData.peaks = rv.peaks;
    nuTraceData.data = TraceDataImpl.packData(rv.data);
    nuTraceData.sequence = new StringBuffer(rv.sequence);
    nuTraceData.comments = rv.comments;
    nuTraceData.minSample = rv.minSample;
    nuTraceData.maxSample = rv.maxSample;
    nuTraceData.type = rv.type;
    nuTraceData.samples = rv.samples;
    nuTraceData.bases = rv.sequence.length();
    nuTraceData.isReverse = rv.isReverse;
    if (rv.confidence != null && rv.confidence.length == rv.sequence.length()) {
      this.qualityScores = new QualityScores();
      qualityScores.setConfidence(rv.confidence);
      qualityScores.setIsReverse(rv.isReverse);
    }
  }

}

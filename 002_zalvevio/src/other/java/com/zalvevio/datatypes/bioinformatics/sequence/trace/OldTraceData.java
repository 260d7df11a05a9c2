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

/**
 * An object for holding information about the trace data in a
 * sequence. The basic trace data consists of an array containing the
 * value of each of the four different dna bases.
 */
public final class OldTraceData
  implements Replaceable,
             CloneableAnnotation,
             SizeEstimateable
  {
  public static final String ANNOTATION_KEY = "trace";
    /**
     * trimStart and trimEnd stay -1 until trim finds a window that scores above zero. minSample
     * and maxSample start at opposite extremes, so until they are set, maxSample is below
     * minSample.
     */
    int samples,             // the number of elements in the trace data
      trimStart=-1, trimEnd=-1, // the region to use in the trimmed sequence
      minSample=Integer.MAX_VALUE,
      maxSample=Integer.MIN_VALUE, 
      bases, // the number of bases (peak positions)
      maxConfidence=Integer.MIN_VALUE; 
  StringBuffer sequence=new StringBuffer(); // sequence string excluding the confidence scores
  String comments="",
      version="";
  /**
   * This is the format code: 1 is PHD, 2 is ABI and 3 is SCF, and the default 0 matches none of
   * them.
   */
  int type=0;
  byte[] confidence;       // the confidence scores
  int[] peaks;       // locations in the data array for peaks
  /**
   * Data is indexed as data[sample][channel], where the channel is the base's position in
   * dnaOrder.
   */
  short[][] data;
  String dnaOrder="ACGT";
  boolean 
    confidencePresent = false, 
    isReverse=false;
  String toString="OldTraceData";
  
  
  /** Estimates the size of the sample data in bytes. */
  public int getEstimatedSizeInBytes()
    {
      // Each short takes two bytes, and every row is assumed to have the length of data[0]; 100
      // samples of four channels give 800.
      return data!=null ? (data.length>0
                           ? 2*data.length*data[0].length
                           : 0)
        
        : 0;
    }
  
  
  @Deprecated
  public OldTraceData( int type)
    { this.type=type; }
  
  
  /**
   * Returns the sample value for a given dna base and sample.
   *
   * @param sample the sample number
   * @param dnaBase the dna base
   */
  public int getSample( int sample, int dnaBase)
    {  return data[ sample][ dnaBase]&0xffff; }
  
  
  /**
   * Sets the sample value for a given sample and dna base.
   */
  public void setValue( int sample, int base, int value)
    {  data[sample][base]=(new Integer(value)).shortValue(); }
  
  /**
   * Returns the sample value for a given dna base and type of base.
   */
  public int getValue(int sample, char base)
    {
      base = Character.toUpperCase(base);
      // A base not in dnaOrder gives index -1, and the array access throws.
      int rpos = dnaOrder.indexOf(base);
      return data[sample][rpos];
    }
  
  /** Returns true if the trace data is traced using AB1 format */
  public boolean isAbi(){ return type==2; }
  /** Returns true if the trace data is traced using SCF format */
  public boolean isScf(){ return type==3; }
  /** Returns true if the trace data is traced using PHD format */ 
  public boolean isPhd() { return type==1; }
  
  
  /** Returns the name of the trace data */
  public String toString(){ return toString; }
  
  /** Returns true if confidence scores are present */
  public boolean confidencePresent() { return confidencePresent; }
  /** Returns the sequence string excluding confidence scores */
  public String getSequence()
    { return (new String(sequence)).toUpperCase(); }
  
  /** Returns the number of bases
   * @see #getNrOfSamples()
   */
  public int getNrOfBases(){ return bases; }
  
  
  /**
   * Trim the sequence based on the confidence scores
   * @param prob errorthreshold. Must be between 0 and 1
   */
  public void trim( double prob)
    {
      // The trim finds the run of bases with the highest total of prob minus the probability
      // derived from each score. The running window restarts when that total drops below zero, and
      // s..e keeps the best run seen. If no run scores above zero, the trim bounds are left as
      // they were.
      int s=0,e=0,
        ss=0,ee=0;
      double thisSum=0,
        max=0;
      boolean start=true;
      if( confidencePresent){
        for(int i=0; i<confidence.length; i++){
          thisSum+=(prob-TraceDataReaderTools.toProbability(confidence[i]));
          
          ee=i;
          if( start) {
            ss=i;
          }
          start=false;
          if( thisSum<0){
            start=true;
            thisSum=0;
          }
          if( thisSum>max){
            max=thisSum;
            s=ss;
            e=ee;
          }
        }
        if( max>0){
          // This mirrors the run into the other orientation: with 10 bases, s=2 and e=5 become s=5
          // and e=8.
          if( isReverse()){
            int tmp=s;
            s=getNrOfBases()-e;
            e= getNrOfBases()-tmp;
          }
          trimStart=s;
          trimEnd=e;
        }
      }
    }
  
  
  /**
   * Runs trim( 0.05)
   */
  public void trim()
    { trim( 0.05);      }
  
  
  /**
   * Trims sequence given a minimum confidence level. Runs trim(double prob) with the
   * threshold of prob=TraceDataReaderTools.toProbability(threshold)
   * @param threshold the confidence threshold
   */
  public void trim( int threshold)
    { trim( TraceDataReaderTools.toProbability(threshold)); }
  
  
  /** Returns true if trace data contains sample (curve) data */
  public boolean samplesAvailable(){ return samples>0; }
  /** Returns the max confidence score */
  public int getMaxConfidence() { return maxConfidence; }
  /** Returns the maximum sample value */
  public int getMaxSample() { return maxSample; }
  /** Returns the minimum sample value */
  public int getMinSample() { return minSample; }
  /** Returns the number of samples */
  public int getNrOfSamples(){ return samples; }
  /** Returns the start of the trimmed sequence in the untrimmed sequence 
   * @see #getTrimEnd()
   */
  public int getTrimStart() { return trimStart; }
  /** Returns the end of the trimmed sequence in the untrimmed sequence 
   * @see #getTrimStart()
   */
  public int getTrimEnd() { return trimEnd; }
  /** Returns the version information in the trace file (if any) */
  public String getVersion() { return version; }
  /** Returns the comments in the trace file (if any) */
  public String getComments() { return comments; }
  /** Returns a certain confidence score */
  public byte getConfidence( int pos)
    { return confidence[pos]; }
  /** Return the sample position of a peak. */
  public int getPeak(int base) { return peaks[base]; }
  
  
  
  public Permissions getDeniedPermissions( ClcObject sequence, Object o)
    { return Permissions.union(
                               Permissions.SEQUENCE_INSERT_DELETE_RESIDUES,
                               Permissions.SEQUENCE_CHANGE_CIRCULARITY); }
  public Permissions getNotifyPermissions( ClcObject sequence, Object o)
    { return Permissions.SEQUENCE_INSERT_DELETE_RESIDUES; }
  public Permissions getWarnPermissions( ClcObject sequence, Object o)
    { return Permissions.union(
                               Permissions.SEQUENCE_INSERT_DELETE_RESIDUES,
                               Permissions.SEQUENCE_CHANGE_RESIDUES); }
  public Permissions getReservedPermissions( ClcObject sequence, Object o)
    { return Permissions.NO_PERMISSIONS; }  
  public String getReason() {return "The sequence has trace data";}
    
  
  public void notifyResiduesReplaced( ClcObject object_, byte[ ] residues, int start, int end)
    {
      
      // This maps the edited range into stored orientation: with 10 bases, replacing 2..4 touches
      // 6..8.
      if(isReverse()){
        int tstart=start,tend=end;
        start = getNrOfBases()-tend;
        end = getNrOfBases()-tstart;
      }
      // The edit is posted before any change and holds the current buffer and arrays. Everything
      // below replaces them with new objects instead of mutating them, so the edit keeps the old
      // state.
      object_.postEdit( new OldTraceEdit(object_, bases,sequence, confidence, peaks));
      char[] c = new char[residues.length];
      Alphabet alph=AlphabetTools.getDnaAlphabet();
      int i;
      for( i=0; i<residues.length; i++)
        { c[ i]=alph.getSymbol( residues[ i]).getCharName(); }
      
      StringBuffer newSeq=new StringBuffer();
      newSeq.append(sequence.substring(0, start));   
      newSeq.append( c);
      newSeq.append(sequence.substring( end));
      sequence=newSeq;
      
      // This is the net change in length; for example, 5 residues replacing 2 gives 3. When it is
      // zero, confidence and peaks keep their positions and only the text changes.
      int offset=residues.length-(end-start);
      if( offset == 0){
        return;
      }
      
      int sz=getNrOfBases();
      if (confidence!=null){
        byte[ ] tmp = new byte[ sz+offset];
        System.arraycopy( confidence, 0, tmp, 0, start);
        // The tail after the replaced range moves by offset; slots for the new residues stay 0
        // until filled.
        System.arraycopy( confidence, end, tmp, end+offset, sz-end);
        confidence=tmp;
      }
      if (peaks!=null){
        int[ ] tmp = new int[ sz+offset];
        System.arraycopy( peaks, 0, tmp, 0, start);
        System.arraycopy( peaks, end, tmp, end+offset, sz-end);
        // interpolate peaks position of inserted residues
        int a=0, b=0;
        // a and b are the peaks just before and after the range. When the range touches an edge,
        // they are extrapolated one step from the first or last two peaks.
        if(peaks.length==1)
          a = b = peaks[0];
        else if(start == 0)
          a = 2*peaks[0]-peaks[1];
        else
          a = peaks[start-1];
        if(peaks.length==1)
          b = a;
        else if(end == peaks.length)
          b = 2*peaks[peaks.length-1]-peaks[peaks.length-2];
        else
          b = peaks[end];
        
        for(i=0; i<residues.length; i++){
          // New peaks are spaced evenly, strictly between a and b: a=100, b=160 and two residues
          // give 120 and 140. Results are clamped to 0..samples-1.
          tmp[start+i] = a+( (i+1)*(b-a)/(residues.length+1) );
          if(tmp[start+i]<0)
            tmp[start+i] = 0;
          else if(tmp[start+i]>=getNrOfSamples())
            tmp[start+i] = getNrOfSamples()-1;
        }
        peaks=tmp;
      }
      // This keeps bases equal to the length of sequence, confidence and peaks.
      bases += offset;
    }
  
  
  /** Toggles the reversed state of the trace data. */
  public void notifySequenceReversed( ClcObject object_)
    {
      isReverse = !isReverse;
    }
  
  private class OldTraceEdit
    extends ClcUndoableEdit
    {
      private static final long serialVersionUID = -952729346990579038L;
      private int bases;
      private StringBuffer sequence;
      private byte[] confidence;
      private int[] peaks;
      
      public OldTraceEdit( ClcObject co, int bases, StringBuffer seq, byte[] bb, int[] ii)
        {
          super( co);
          this.bases = bases;
          sequence = seq;
          confidence=bb;
          peaks=ii;
        }
      
      /**
       * This swaps the saved state with the live one, so after undo this edit holds what redo
       * needs, and redo is the same swap. All four fields must be swapped together to stay
       * consistent.
       */
      protected void performUndo()
        throws CannotRedoException
        {
          byte[] b=confidence;
          confidence= OldTraceData.this.confidence;
          OldTraceData.this.confidence=b;
          int[] i=peaks;
          peaks=OldTraceData.this.peaks;
          OldTraceData.this.peaks=i;
          int tmp=bases;
          bases=OldTraceData.this.bases;
          OldTraceData.this.bases=tmp;
          StringBuffer sb=sequence;
          sequence=OldTraceData.this.sequence;
          OldTraceData.this.sequence=sb;
          
        }
      protected void performRedo()
        throws CannotRedoException
        {
          performUndo();
        }
    }
  
    public Object clone(){
      OldTraceData o;
      // Object.clone copies fields shallowly. Only peaks and confidence get their own arrays,
      // while data and the sequence buffer stay shared with the copy.
      try{ o=(OldTraceData)super.clone(); }
      catch(CloneNotSupportedException ecs){ o=null; }
      
      if(peaks!=null)
        o.peaks = (int [])peaks.clone();
      
      if(confidence!=null)
        o.confidence = (byte [])confidence.clone();
      
      return o;
    }
  
  
  public boolean isReverse(){ return isReverse; }
  
  
  
    
  /**
   * This is set only by restoreState, which converts the serialized form into the newer types.
   */
  private TraceDataImpl nuTraceData;
  private QualityScores qualityScores;
    
  @Deprecated
  public OldTraceData(){}
  
  TraceDataImpl getNuTraceDataObject() {
    return nuTraceData;
  }
  
  
  
  public QualityScores getQualityScoresObject()
    {
      return qualityScores;
    }
  
  ////////////////////////////////////////////////
  //
  // Stuff for making the data persistant using
  // serialization
  //
  //
  
  /** @deprecated For internal use only! Used on serialization */
  public Object writeReplace()
    throws ObjectStreamException
    {
      // Serialization writes this value object in place of the instance.
      TraceDataValue v = new TraceDataValue();
      
      v.confidence=confidence;
      v.peaks=peaks;
      v.data=data;
      v.sequence=new String(sequence);
      v.comments=comments;
      
      v.trimStart=trimStart;
      v.trimEnd=trimEnd;
      v.minSample=minSample;
      v.maxSample=maxSample;
      v.type=type;
      v.maxConfidence=maxConfidence;
      v.confidencePresent=confidencePresent;
      v.samples=samples;
      v.isReverse=isReverse;
      
      return v;
    }
  
  /** @deprecated For internal use only! Used on serialization */
  public void restoreState( Object w)
    {
      // bases is taken from the sequence length rather than a stored count, and data is repacked
      // into channel-major layout. Trim bounds and maxConfidence are not carried over.
      TraceDataValue v = (TraceDataValue)w;
      
      nuTraceData = new TraceDataImpl();
      nuTraceData.peaks=v.peaks;
      nuTraceData.data=TraceDataImpl.packData(v.data);
      nuTraceData.sequence=new StringBuffer(v.sequence);
      nuTraceData.comments=v.comments;
      
      nuTraceData.minSample=v.minSample;
      nuTraceData.maxSample=v.maxSample;
      nuTraceData.type=v.type;
      nuTraceData.samples=v.samples;
      nuTraceData.bases = v.sequence.length();
  
      nuTraceData.isReverse = v.isReverse;
      
      // Confidence is kept only when there is one score per base; otherwise qualityScores stays
      // null.
      if (v.confidence != null && v.confidence.length == v.sequence.length()) {
        qualityScores = new QualityScores();
        qualityScores.setConfidence(v.confidence);
        qualityScores.setIsReverse(v.isReverse);
      }
    }
}

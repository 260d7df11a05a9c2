/*
 * Scores how strongly DNA sequences can base-pair, using a small static pair-score table that
 * getScore reads after mapping each symbol to its alphabet synonym. The constructor runs a dynamic
 * program over one sequence. It fills the diagonal-sum array sK and appends one SubResult per span
 * to primerList, which getMax, getScoreAt and the list getters then read. The static methods need
 * no instance state: seaSimple and saSimple fold one sequence against itself, paSimple and
 * peaSimple slide one sequence along another read in reverse, and getAlign prints the best
 * paSimple-style offset as three text lines.
 */
package com.zalvevio.api.gene.base.algo.primer;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.util.ArrayList;
import java.util.List;

public class AnnealingTools
{
  private byte[] symbols;
  private List<SubResult> primerList;
  /**
   * Slot s sums the pair scores of positions k and j with k + j = s, so 2n-1 slots cover every sum
   * from 0 to 2n-2 for a sequence of length n.
   */
  private int[] sK;
  /**
   * Java runs static initializers in text order, so the static block at the bottom assigns the
   * table after this null; moving that block above this line would leave score null.
   */
  static int[][] score = null;
  static final Alphabet dnaAlphabet;
    
  public AnnealingTools(byte[] seq)
  {
    primerList = new ArrayList<SubResult>();
    this.symbols = seq;
    // Needs seq.length >= 2, because baseCase(0) reads symbols[1] and writes sK[2].
    sK = new int[2*seq.length-1];
    
    baseCase(0);

    // Stops at seq.length-2 so that symbols[i+1] in baseCase and j = i+1 stay in range.
    for (int i = 1; i < seq.length - 1; i++) {
      baseCase(i);
      int j = i + 1;
      for (int k = i - 1; k >= 0; k--) {
        int primerCount = primerList.size();
        int len = j - k + 1;
        SubResult current = new SubResult();
        // Each pass appends its baseCase span, then spans ending at j with k falling, so the last
        // element is span k+1..j and the one j places back is span k..j-1. For length 4, pass i=2,
        // k=0: the size is 5, get(4) is (1,4) and get(2) is (0,3), with to exclusive.
        SubResult no_bind = (SubResult)primerList.get(primerCount - 1);
        SubResult bind = (SubResult)primerList.get(primerCount - j);
        int base = 2 * getScore(symbols[k], symbols[j]);
        
        // 2k + len - 1 equals k + j, the diagonal slot; slot 2i was just reset by baseCase(i)
        // before this loop adds to it.
        sK[(2*k + len - 1)] += base;
        
        // A span scores the best of its two one-shorter spans and its diagonal sum.
        int max = Math.max(no_bind.score, bind.score);
        
        max = Math.max(max, sK[(2*k + len - 1)]);
        
        current.score = max;
        current.from = k;
        current.to = (j + 1);
        
        primerList.add(current);
      }
    }
  }

  /**
   * Fills the caller's sk the same way the constructor fills sK, without building spans, and
   * returns its largest entry; sk needs at least 2*seq.length-1 slots and seq at least two
   * symbols.
   */
  public static int getDynsea (byte[] seq, int[] sk)
  {
    int max = -1;
    int sim_bb = getScore(seq[1], seq[1]);
    int bind = 2 * getScore(seq[0], seq[1]);
    int sim_b = getScore(seq[0], seq[0]);

    sk[0] = sim_bb;
    sk[1] = bind;
    sk[2] = sim_b;

    for (int i = 1; i < seq.length - 1; i ++)
    {
      sim_bb = getScore(seq[i + 1], seq[i + 1]);
      bind = 2 * getScore(seq[i], seq[i + 1]);
      sim_b = getScore(seq[i], seq[i]);
      
      sk[2 * i] = sim_bb;
      sk[2 * i + 1] = bind;
      sk[2 * i + 2] = sim_b;

      int j = i + 1;
      for (int k = i - 1; k >= 0; k --)
      {
        int len = j - k + 1;
        int base = 2 * getScore(seq[k],seq[j]);
        
        sk[2*k + len - 1] += base;
      }
    }
    
    // Table scores are 0, 2 or 3, so no entry is negative and -1 survives only for an empty sk.
    for(int i=0;i<sk.length;i++) max = Math.max(max,sk[i]);
    return max;
  }
  
  public int getMax()
  {
    int max=-1;
    for(int i=0;i<sK.length;i++) max=Math.max(max,sK[i]);
    return max;
  }
  
  /**
   * Seeds the two-symbol span at i: slots 2i and 2i+2 get each symbol's self score and 2i+1 gets
   * twice their pair score. Slot 2i is the previous call's 2i+2, so this call replaces that value.
   */
  public void baseCase (int i)
  {
    SubResult subres = new SubResult();
    int sim_bb = getScore(symbols[i + 1], symbols[i + 1]);
    int bind   = 2 * getScore(symbols[i], symbols[i + 1]);
    int sim_b  = getScore(symbols[i], symbols[i]);
    
    sK[2*i]     = sim_bb;
    sK[2*i + 1] = bind;
    sK[2*i + 2] = sim_b;

    subres.from = i;
    subres.to = i + 2;
    subres.score = Math.max(sim_bb,Math.max(bind,sim_b));
    primerList.add(subres);
  }
  
  /**
   * Both symbols are mapped to synonyms before the lookup; any pair the static block leaves unset
   * scores 0, equal symbols included.
   */
  public static int getScore(byte a, byte b)
  {
    a = dnaAlphabet.getSynonym(a);
    b = dnaAlphabet.getSynonym(b);
    return score[a][b];
  }

  /**
   * Linear search for from == p and exclusive to == end, so the two-symbol span at 0 is
   * getScoreAt(0, 2); -1 means no such span, since real scores are never negative.
   */
  public int getScoreAt (int p, int end)
  {
    for (SubResult s: primerList)
    {
      if ((s.from == p) && (s.to == end))
      {
        return s.score;
      }
    }

    return -1;
  }
  
  /**
   * Both getters hand out the live primerList, so changes a caller makes are seen by getScoreAt.
   */
  public List<SubResult> getPrimers()
  {
    return primerList;
  }

  public List<SubResult> getList()
  {
    return primerList;
  }
  
  private class SubResult
  {
    public int from, to, score;

    public String toString()
    {
      // Prints to - 1, the inclusive end.
      return "(" + this.from + "," + (this.to - 1) + ";" + this.score + ")";
    }
  }

  public static int seaSimple(String seq)
  {
    char[] seqbuf = seq.toCharArray();
    byte[] seqarr = new byte[seqbuf.length];
    Alphabet dnaAlphabet = AlphabetTools.getDnaAlphabet();

    for (int i = 0; i < seqbuf.length; i ++)
    {
      seqarr[i] = dnaAlphabet.getResidueIndex(seqbuf[i]);
    }

    // Strings under two symbols give -1; the byte overload has no such check.
    if (seqbuf.length < 2)
    {
      return -1;
    }

    return seaSimple(seqarr);
  }

  /**
   * For each start i, pairs seq[j] with seq[n+i-1-j], folding the suffix from i onto itself from
   * its outer ends inward, and adds scores until the first zero. For n = 4 and i = 0 the pairs are
   * (0,3), (1,2), (2,1), (3,0), so a run that pairs throughout counts each pair twice. An empty
   * array gives -1.
   */
  public static int seaSimple(byte[] seq)
  {
    int max = -1;
    
    for (int i = 0; i < seq.length; i ++)
    {
      int score = 0;
      
      for (int j = i; j < seq.length; j ++)
      {
        int bpscore = getScore(seq[j], seq[seq.length + i - 1 - j]);
        if (bpscore == 0) break;
        score += bpscore;
      }

      max = Math.max(max, score);
    }
    
    return max;
  }
  
  public static int saSimple(String seq)
  {
    char[] seqbuf = seq.toCharArray();
    byte[] seqarr = new byte[seqbuf.length];
    Alphabet dnaAlphabet = AlphabetTools.getDnaAlphabet();
    for (int i = 0; i < seqbuf.length; i++)
    {
      seqarr[i] = dnaAlphabet.getResidueIndex(seqbuf[i]);
    }
    if (seqbuf.length < 2)
    {
      return -1;
    }
    return saSimple(seqarr);
  }

  /**
   * Unlike seaSimple, adds every pair score with no break: first each prefix 0..i folded on
   * itself, then each suffix i..n-1, returning the best fold.
   */
  public static int saSimple(byte[] seq) {
    int max = -1;

    for (int i = 0; i < seq.length; i++) {
      int score = 0;

      for (int j = 0; j <= i; j++) {
        int bpscore = getScore(seq[j], seq[i - j]);
        score += bpscore;
      }
      max = Math.max(max, score);
    }

    for (int i = 1; i < seq.length; i++) {
      int score = 0;

      for (int j = i; j < seq.length; j++) {
        int bpscore = getScore(seq[j], seq[seq.length + i - 1 - j]);
        score += bpscore;
      }
      max = Math.max(max, score);
    }
    return max;
  }

  public static int paSimple(String x, String y)
  {
    if (x.length() > y.length())
    {
      String tmp = x;
      x = y;
      y = tmp;
    }

    char[] xbuf = x.toCharArray();
    char[] ybuf = y.toCharArray();

    byte[] xarr = new byte[xbuf.length];
    byte[] yarr = new byte[ybuf.length];

    Alphabet dnaAlphabet = AlphabetTools.getDnaAlphabet();

    for (int i = 0; i < xbuf.length; i++)
    {
      xarr[i] = dnaAlphabet.getResidueIndex(xbuf[i]);
    }

    for (int i = 0; i < ybuf.length; i++)
    {
      yarr[i] = dnaAlphabet.getResidueIndex(ybuf[i]);
    }

    return paSimple(xarr, yarr);
  }

  /**
   * Slides x along y read backwards, pairing x[j] with y[i-j], and returns the best total over all
   * x.length+y.length-1 offsets. For lengths 2 and 3: the first loop scores (x0,y0) and
   * (x0,y1)+(x1,y0), the second (x0,y2)+(x1,y1), the third (x1,y2).
   */
  public static int paSimple(byte[] x, byte[] y)
  {
    // The bounds in all three loops need x to be the shorter array.
    if (x.length > y.length)
    {
      byte[] tmp = x;
      x = y;
      y = tmp;
    }

    int max = -1;

    for (int i = 0; i < x.length; i++)
    {
      int score = 0;

      for (int j = 0; j <= i; j++)
      {
        int bpscore = getScore(x[j], y[i - j]);
        score += bpscore;
      }

      if (score > max)
      {
        max = score;
      }
    }

    for (int i = x.length; i < y.length; i++)
    {
      int score = 0;


      for (int j = 0; j < x.length; j++)
      {
        int bpscore = getScore(x[j], y[i - j]);
        score += bpscore;
      }

      if (score > max)
      {
        max = score;
      }
    }

    for (int i = 1; i < x.length; i++)
    {
      int score = 0;

      for (int j = i; j < x.length; j++)
      {
        int bpscore = getScore(x[j], y[y.length + i - 1 - j]);
        score += bpscore;
      }

      if (score > max)
      {
        max = score;
      }
    }

    return max;
  }
  
  public static boolean parity = false;
  
  /**
   * Finds the best offset with paSimple's three loops, where ties keep the first found. It then
   * prints x, a bar with '|' where a pair scores above zero, and y reversed, so paired symbols
   * share a column.
   */
  public static String getAlign(byte[] x, byte[] y)
  {
    if (x.length > y.length)
    {
      byte[] tmp = x;
      x = y;
      y = tmp;
    }

    int max    = -1;
    int offset = -1;

    for (int i = 0; i < x.length; i++)
    {
      int score = 0;

      for (int j = 0; j <= i; j++)
      {
        int bpscore = getScore(x[j], y[i - j]);
        score += bpscore;
      }

      if (score > max)
      {
        max = score;
        // offset is how far x sits right of reversed y: x[j] meets y[i-j], which is column j +
        // y.length-1-i of reversed y.
        offset = y.length - (i + 1);
      }
    }

    for (int i = x.length; i < y.length; i++)
    {
      int score = 0;
      int k = -1;

      for (int j = 0; j < x.length; j ++)
      {
        k = i - j;
        int bpscore = getScore(x[j], y[k]);
        score += bpscore;
      }

      if (score > max)
      {
        max    = score;
        // k ends at i - (x.length-1), so this equals y.length-1-i, the same rule as the first
        // loop.
        offset = y.length - x.length - k;
      }
    }

    for (int i = 1; i < x.length; i++)
    {
      int score = 0;

      for (int j = i; j < x.length; j++)
      {
        int bpscore = getScore(x[j], y[y.length + i - 1 - j]);
        score += bpscore;
      }

      if (score > max)
      {
        max = score;
        // Negative means reversed y sits i columns right of x, since x[j] meets reversed y at
        // column j - i.
        offset = -i;
      }
    }

    String xs = AlphabetTools.convertToString(x, AlphabetTools.getDnaAlphabet());
    String ys = AlphabetTools.convertToString(y, AlphabetTools.getDnaAlphabet());

    ys = StringTools.reverse(ys);

    int ofs = Math.abs(offset);
    String top;
    char[] bar;
    String bot;

    if (offset < 0)
    {
      // Converting back to bytes makes yb index the reversed y, matching the bottom line.
      byte[] xb = AlphabetTools.convertToBytes(xs, AlphabetTools.getDnaAlphabet());
      byte[] yb = AlphabetTools.convertToBytes(ys, AlphabetTools.getDnaAlphabet());
      top       = xs;
      bot       = StringTools.indent(ys, -offset);
      // The bar stops where the shorter of the two shifted lines ends.
      bar       = new char[ofs + Math.min(xs.length() - ofs,ys.length())];
      
      for (int i=0,yidx=0; (i < bar.length); i ++)
      {
        if (i < ofs)
        {
          bar[i] = ' ';
          continue;
        }

        int bpchar = getScore(xb[i], yb[yidx++]);

        if (bpchar > 0)
        {
          bar[i] = '|';
        }
        else
        {
          bar[i] = ' ';
        }
      }


    }
    else
    {
      byte[] xb = AlphabetTools.convertToBytes(xs, AlphabetTools.getDnaAlphabet());
      byte[] yb = AlphabetTools.convertToBytes(ys, AlphabetTools.getDnaAlphabet());

      top = StringTools.indent(xs, offset);
      bot = ys;
      bar = new char[ofs + Math.min(ys.length() - ofs, xs.length())];

      for (int i = 0, xidx = 0; i < bar.length; i ++)
      {
        if (i < ofs)
        {
          bar[i] = ' ';
          continue;
        }

        // Column i holds reversed y at i and x at i - ofs, which xidx tracks.
        int bpchar = getScore(yb[i], xb[xidx++]);

        if (bpchar > 0)
        {
          bar[i] = '|';
        }
        else
        {
          bar[i] = ' ';
        }
      }
    }

    StringBuffer sb = new StringBuffer();
    sb.append(top);
    sb.append(Platform.getLineSeparator());
    sb.append(bar);
    sb.append(Platform.getLineSeparator());
    sb.append(bot);

    return sb.toString();
  }

  public static int peaSimple(String x, String y) {
    if (x.length() > y.length()) {
      String tmp = x;
      x = y;
      y = tmp;
    }

    char[] xbuf = x.toCharArray();
    char[] ybuf = y.toCharArray();

    byte[] xarr = new byte[xbuf.length];
    byte[] yarr = new byte[ybuf.length];

    Alphabet dnaAlphabet = AlphabetTools.getDnaAlphabet();

    for (int i = 0; i < xbuf.length; i++) {
      xarr[i] = dnaAlphabet.getResidueIndex(xbuf[i]);
    }

    for (int i = 0; i < ybuf.length; i++) {
      yarr[i] = dnaAlphabet.getResidueIndex(ybuf[i]);
    }

    return peaSimple(xarr, yarr);
  }

  /**
   * Unlike paSimple's full sums, counts only runs of nonzero pair scores anchored at one end of an
   * overlap. The first two loops take offsets where x lies wholly inside y, scanning from x's
   * start and then from its end. The last two take offsets where x's head overhangs, scanning up
   * from x[i] and down from x's end.
   */
  public static int peaSimple(byte[] x, byte[] y)
  {
    if (x.length > y.length)
    {
      byte[] tmp = x;
      x = y;
      y = tmp;
    }

    int max = -1;

    for (int i = x.length-1; i < y.length; i ++)
    {
      int score = 0;

      for (int j = 0; j < x.length; j++)
      {
        int bpscore = getScore(x[j], y[i - j]);
        if (bpscore == 0)
        {
          break;
        }
        score += bpscore;
      }

      max = Math.max(max, score);
    }


    for (int i = y.length-1; i >= x.length-1; i --)
    {
      int score = 0;

      for (int j = x.length-1; j >= 0; j --)
      {
        int bpscore = getScore(x[j], y[i - j]);
        if (bpscore == 0)
        {
          break;
        }
        score += bpscore;
      }

      max = Math.max(max, score);
    }

    for (int i = 1; i < x.length; i ++)
    {
      int score = 0;

      for (int j = i; j < x.length; j ++)
      {
        int bpscore = getScore(x[j], y[y.length + i - 1 - j]);
        if (bpscore == 0)
        {
          break;
        }

        score += bpscore;
      }

      max = Math.max(max, score);
    }

    for (int i = x.length-1; i >= 1; i--)
    {
      int score = 0;

      for (int j = x.length - 1; j >= i; j--)
      {
        int bpscore = getScore(x[j], y[y.length + i - 1 - j]);
        if (bpscore == 0)
        {
          break;
        }

        score += bpscore;
      }

      max = Math.max(max, score);
    }

    return max;
  }

  static
  {
    // Square table over every alphabet index, ambiguous ones included; only two symmetric index
    // pairs score, 2 and 3, and every other entry stays 0.
    score = new int[AlphabetTools.getDnaAlphabet().sizeWithAmbiguous()][AlphabetTools.getDnaAlphabet().sizeWithAmbiguous()];
    score[0][3] = 2;
    score[3][0] = 2;
    score[1][2] = 3;
    score[2][1] = 3;
    dnaAlphabet = AlphabetTools.getDnaAlphabet();
  }
}

/*
 * Groups a list of primers with a list of PrimerPairValue entries that hold interaction data for
 * primers at given positions, plus a score. The lookup methods scan the pair list in order and
 * return data from the first entry whose i and j match, or -1 or null when none does. writeReplace
 * and restoreState move the two lists and the score through a PrimerTupleValue.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.primer;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.primer.PrimerTupleValue;

import java.io.ObjectStreamException;
import java.util.Iterator;
import java.util.List;

public class PrimerTuple implements Replaceable
{
   private List primers = null;

   private List pairValues = null;

   /**
    * Stays -1 until setScore is called.
    */
   private double score = -1;

   public static int counter = 0;

   public PrimerTuple()
   {
   }

   public PrimerTuple( List primers, List pairValues)
   {
      this.primers = primers;
      this.pairValues = pairValues;
   }

   // todo if necessary fix this method so that it can handle having two interaction objects between two primers
   public int getPea(final int i, final int j)
   {
      Iterator itPairValue = this.pairValues.iterator();
      while (itPairValue.hasNext())
      {
         PrimerPairValue pair = (PrimerPairValue) itPairValue.next();
         int i1 = pair.i;
         if (i1 == i && pair.j == j)
            return pair.pea;
      }
      return -1;
   }

   /**
    * Uses the same ordered, first-match search as getPea but returns pa.
    */
   public int getPa(final int i, final int j)
   {
      Iterator itPairValue = this.pairValues.iterator();
      while (itPairValue.hasNext())
      {
         PrimerPairValue pair = (PrimerPairValue) itPairValue.next();
         int i1 = pair.i;
         if (i1 == i && pair.j == j)
            return pair.pa;
      }
      return -1;
   }

   /**
    * Uses the same search, but returns null instead of -1 when no pair matches.
    */
   public String getPaAlign(final int i, final int j)
   {
      Iterator itPairValue = this.pairValues.iterator();
      while (itPairValue.hasNext())
      {
         PrimerPairValue pair = (PrimerPairValue) itPairValue.next();
         int i1 = pair.i;
         if (i1 == i && pair.j == j)
            return pair.getPaAlign();
      }
      return null;
   }

   public void setScore(double score)
   {
      this.score = score;
   }

   public double getScore()
   {
      return score;
   }

   public int getSize()
   {
      return primers.size();
   }

   public int getNumPairs()
   {
      return this.pairValues.size();
   }

   /**
    * An out-of-range n or a missing primer list yields null instead of an exception; for example,
    * get(2) on a two-primer tuple returns null.
    */
   public Primer get(int n)
   {
      if (this.primers == null || n < 0 || n >= this.primers.size())
         return null;
      return (Primer) primers.get(n);
   }

   public List getPrimers()
   {
      return primers;
   }

   /**
    * Returns null rather than an empty iterator when no pair list is set.
    */
   public Iterator getPrimerPairValueIterator()
   {
      if (this.pairValues == null)
         return null;
      return this.pairValues.iterator();
   }

   public List getPairValues()
   {
      return this.pairValues;
   }

   /**
    * The lists are assigned by reference, so the value object and this tuple share them.
    */
   public Object writeReplace() throws ObjectStreamException
   {
      PrimerTupleValue value = new PrimerTupleValue();
      value.primers = this.primers;
      value.pairValues = this.pairValues;
      value.score = this.score;
      return value;
   }

   public void restoreState(final Object state)
   {
      PrimerTupleValue value = (PrimerTupleValue) state;
      this.primers = value.primers;
      this.pairValues = value.pairValues;
      this.score = value.score;
   }

}

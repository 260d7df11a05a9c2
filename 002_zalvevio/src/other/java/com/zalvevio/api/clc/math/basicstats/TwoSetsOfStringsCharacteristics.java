/*
 * Compares two string arrays by sorting both and walking them once in step, as in a merge. The
 * walk builds the union, the intersection and the strings found in only one array. All results are
 * built in the constructor through init and afterwards only read, and each keeps ascending order
 * because the walk always takes the smaller current string first.
 */
package com.zalvevio.api.clc.math.basicstats;

import java.util.ArrayList;
import java.util.Arrays;

public class TwoSetsOfStringsCharacteristics
{

//--------------------------------------------------------------------------------

  private String[] set1;

//--------------------------------------------------------------------------------

  private String[] set2;

//--------------------------------------------------------------------------------

  private String[] union;

//--------------------------------------------------------------------------------

  private String[] intersection;

//--------------------------------------------------------------------------------

  private String[] inSet1ButNotInSet2;

//--------------------------------------------------------------------------------

  private String[] inSet2ButNotInSet1;

//--------------------------------------------------------------------------------

  public TwoSetsOfStringsCharacteristics(String[] set1,
                                         String[] set2)
  {
    super();
    this.set1  =  set1;
    this.set2  =  set2;

    // Sorting reorders the caller's own arrays, which the fields also reference, and init relies
    // on that order. A null array or null element makes these calls throw.
    Arrays.sort(set1);
    Arrays.sort(set2);

    init();
  }

//--------------------------------------------------------------------------------

  private void init()
  {
    ArrayList<String> tmpUnion = new ArrayList<String>();
    ArrayList<String> tmpIntersection = new ArrayList<String>();
    ArrayList<String> tmpInSet1NotSet2 = new ArrayList<String>();
    ArrayList<String> tmpInSet2NotSet1 = new ArrayList<String>();

    // p1 and p2 index the next unused string of each array, and every pass advances at least one
    // of them.
    int p1 = 0, p2 = 0;

    while(p1<set1.length && p2<set2.length)
      {
        // Duplicates pair up one to one. With set1 {a, a} and set2 {a}, one a goes into the
        // intersection here, and the leftover a later goes to the set1-only list and into the
        // union again.
        if(set1[p1].equals(set2[p2]))
          {
            tmpIntersection.add(set1[p1]);
            tmpUnion.add(set1[p1]);
            p1++;
            p2++;
            continue;
          }

        // Example: with set1 {b, d} and set2 {a, b, c}, a is taken as set2-only, b then matches, c
        // is set2-only, set2 runs out, and d is left for the tail loop.
        if(set1[p1].compareTo(set2[p2])>0)
          {
            while(p2<set2.length && set1[p1].compareTo(set2[p2])>0)
              {
                tmpInSet2NotSet1.add(set2[p2]);
                tmpUnion.add(set2[p2]);
                p2++;
              }
          }
        else
          {
            while(p1<set1.length && set1[p1].compareTo(set2[p2])<0)
              {
                tmpInSet1NotSet2.add(set1[p1]);
                tmpUnion.add(set1[p1]);
                p1++;
              }
          }
      }

    // Put remaining elements into the sets of elements found in only one set


      while(p1<set1.length)
        {
          tmpInSet1NotSet2.add(set1[p1]);
          tmpUnion.add(set1[p1]);
          p1++;
        }

      // The main loop stops only when one array is used up, so at most one of these tail loops
      // adds anything. Those strings are larger than all strings added before them.
      while(p2<set2.length)
        {
          tmpInSet2NotSet1.add(set2[p2]);
          tmpUnion.add(set2[p2]);
          p2++;
        }

      // Process union of sets

      union = new String[tmpUnion.size()];
      for(int i=0; i<union.length; i++)
        {
          union[i] = tmpUnion.get(i);
        }

      // Process intersection of sets

      intersection = new String[tmpIntersection.size()];
      for(int i=0; i<tmpIntersection.size(); i++)
        {
          intersection[i] = tmpIntersection.get(i);
        }

      // Process elements only in set1

      inSet1ButNotInSet2 = new String[tmpInSet1NotSet2.size()];
      for(int i=0; i<tmpInSet1NotSet2.size(); i++)
        {
          inSet1ButNotInSet2[i] = tmpInSet1NotSet2.get(i);
        }

      // Process elements only in set2

      inSet2ButNotInSet1 = new String[tmpInSet2NotSet1.size()];
      for(int i=0; i<tmpInSet2NotSet1.size(); i++)
        {
          inSet2ButNotInSet1[i] = tmpInSet2NotSet1.get(i);
        }
    }

//--------------------------------------------------------------------------------

  public String[] getSet1()
  {
    return set1;
  }

//--------------------------------------------------------------------------------

  public String[] getSet2()
  {
    return set2;
  }

//--------------------------------------------------------------------------------

  public String[] getUnion()
  {
    return union;
  }

//--------------------------------------------------------------------------------

  public String[] getIntersection()
  {
    return intersection;
  }

//--------------------------------------------------------------------------------

  public String[] getInSet1ButNotInSet2()
  {
    return inSet1ButNotInSet2;
  }

//--------------------------------------------------------------------------------

  public String[] getInSet2ButNotInSet1()
  {
    return inSet2ButNotInSet1;
  }

//--------------------------------------------------------------------------------

}

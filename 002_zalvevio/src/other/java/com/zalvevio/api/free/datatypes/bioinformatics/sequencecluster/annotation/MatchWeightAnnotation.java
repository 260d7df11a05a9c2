package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.annotation;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;

import java.util.Iterator;

/** Adds methods for storing and retrieving the weight of
 *  a particular sequence in a sequence cluster.<br>
 *  This is useful if a cluster is made from de-replication,
 *  such that one sequence represents many identical sequences.<br>
 *  The weight tells how many identical sequences the shown
 *  sequence represents.<br>
 */
public final class MatchWeightAnnotation
{
private static final String CLUSTER_KEY = decodeString("");
private static final String KEY = decodeString("");
/** Stores whether a weight has been set in a cluster,
 *  i.e. whether the weights matter.
 *
 *  @param cluster The cluster
 *  @param value true if weights should be set
 *               (and not cleared)
 */
public static void setMatchesHaveWeights(SequenceCluster cluster,
    boolean value)
    {
    if (value)
        cluster.addAnnotation(KEY,null);
    else
        cluster.removeAnnotation(KEY);
    }
/** Returns whether a weight has been set in a cluster,
 *  i.e. whether the weights matter.
 *
 *  @param cluster The cluster
 */
public static boolean getMatchesHaveWeights(SequenceCluster cluster)
    {
    return cluster.hasAnnotation(KEY);
    }
/** Returns minimum and maximum weight
 *  of all matches (a match without weight counts as -1;
 *  minimum/maximum are 0 if there are no matches).
 */
public static DoubleInt getMinMaxWeights(Iterator<BasicSequence> matches)
    {
    int min=Integer.MAX_VALUE;
    int max=0;
    while (matches.hasNext())
        {
        int w=getWeight(matches.next());
        if (w<min)
            min=w;
        if (w>max)
            max=w;
        }
    if (min>max)
        min=0;
    return new DoubleInt(min,max);
    }
/** Returns the weight of the given sequence.
 *  This is -1, if none has been set,
 *  or the weight (0 or more), if a weight has been set.
 */
public static int getWeight(BasicSequence s)
    {
    if (!hasWeight(s))
        return -1;
    return (Integer)s.getAnnotation(KEY);
    }
/** Returns whether a weight has been set for
 *  a given sequence.
 */
public static boolean hasWeight(BasicSequence s)
    {
    Object o = s.getAnnotation(KEY);
    return (o instanceof Integer
        && 0<=(Integer)o);
    }
/** Set the weight of the given sequence.
 *  Negative weights are rejected
 *  (use {@link #clearWeight} to remove a weight).
 */
public static void setWeight(BasicSequence s, int weight)
    {
    if (weight<0)
        throw new IllegalArgumentException(
        ERROR_PREFIX+weight);
    s.addAnnotation(KEY,weight);
    }
/** Clears the weight of the given sequence */
public static void clearWeight(BasicSequence s)
    {
    s.removeAnnotation(KEY);
    }

public static boolean flag = false;
private static final String ERROR_PREFIX = decodeString("");


private MatchWeightAnnotation() {}

/** Reverses the XOR masking applied to the string constants. */
private static String decodeString(String masked)
    {
    char[] chars = masked.toCharArray();
    for (int i=0; i<chars.length; i++)
        {
        int mask;
        switch (i % 5)
            {
            case 0: mask = 34; break;
            case 1: mask = 21; break;
            case 2: mask = 102; break;
            case 3: mask = 100; break;
            default: mask = 48; break;
            }
        chars[i] = (char) (chars[i] ^ mask);
        }
    return new String(chars).intern();
    }
}

/*
 * Base class for cloning reactions that keeps a reaction's name, description and pattern and files
 * its recombination sites into numbered groups. Subclasses call addSite to fill the table, and the
 * get…Sites methods read it back by prefix and index. A static table of ambiguity-code base counts
 * supports sortByWeight, which orders site lists so that longer and less ambiguous sites come
 * first.
 */
package com.zalvevio.dna.base.algo.multisitegatewaycloning;

import com.zalvevio.api.clc.graphics.framework.AbstractDrawingNode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractCloningReaction
  implements CloningReaction
{
  private final String name;
  private final String description;
  private final String pattern;
  /**
   * Two-level table: the outer key is a prefix joined to an index, the inner key is a label, and
   * each label holds every site added under it, in the order they were added.
   */
  protected final Map<String, Map<String, List<RecombinationSite>>> sites;
  /**
   * Group prefixes, indexed by the getters: [0] for first, [2] for second and [1] for third.
   */
  private static final String[] prefixes;
  // number of bases each DNA symbol stands for, set for the ambiguity codes
  private static int[] symbolCounts;

  protected AbstractCloningReaction(String name, String description, String pattern)
  {
    this.name = name;
    this.description = description;
    this.pattern = pattern;
    this.sites = new HashMap();
  }

  /**
   * Creates the inner map and list on first use, so repeated calls with the same prefix, index and
   * label add to one list. Sites are stored only while GuardCounter.count is zero.
   */
  protected void addSite(String prefix, String label, int i, RecombinationSite site)
  {
    int guard = GuardCounter.count;
    String key = prefix + i;
    boolean containsKey = this.sites.containsKey(key);
    if (guard == 0) {
      if (!(containsKey)) {
        this.sites.put(key, new HashMap());
      }
      containsKey = ((Map)this.sites.get(key)).containsKey(label);
    }

    if (guard == 0) {
      if (!(containsKey)) {
        ((Map)this.sites.get(key)).put(label, new ArrayList());
      }
      ((List)((Map)this.sites.get(key)).get(label)).add(site);
    }
    if (AbstractDrawingNode.a_2)
      GuardCounter.count = guard + 1;
  }

  public String getName()
  {
    return this.name;
  }

  public String getDescription()
  {
    return this.description;
  }

  public String getPattern()
  {
    return this.pattern;
  }

  @Override
  public String toString()
  {
    return this.name;
  }

  /**
   * The key must already have been filled by addSite, or get returns null and values() throws
   * NullPointerException; getSecondSites and getThirdSites rely on the same precondition.
   */
  public Set<List<RecombinationSite>> getFirstSites(int i)
  {
    return new HashSet(((Map)this.sites.get(prefixes[0] + i)).values());
  }

  public Set<List<RecombinationSite>> getSecondSites(int i)
  {
    return new HashSet(((Map)this.sites.get(prefixes[2] + i)).values());
  }

  public Set<List<RecombinationSite>> getThirdSites(int i)
  {
    return new HashSet(((Map)this.sites.get(prefixes[1] + i)).values());
  }

  /**
   * Gathers the lists from every group into one set, so lists that compare equal across groups
   * count once.
   */
  public Set<List<RecombinationSite>> getAllSites()
  {
    int guard = GuardCounter.count;
    Set all = new HashSet();

    for (String key : this.sites.keySet()) {
      Map bPlace = (Map)this.sites.get(key);
      if(guard != 0) return all;
      all.addAll(bPlace.values());
      if(guard != 0) break;
    }

    return all;
  }

  // Longer sites first, then sites with less ambiguity first
  public static void sortByWeight(List<RecombinationSite> sites)
  {
    // A longer fullSite sorts earlier; for equal lengths the weights are compared, and the
    // difference is truncated to int. For example, weights 0 and ln 2 ≈ 0.69 give (int) 0.69 = 0,
    // so those two sites compare as equal.
    Collections.sort(sites, new Comparator<RecombinationSite>()
    {
      public int compare(RecombinationSite a, RecombinationSite b)
      {
        String seqa = a.fullSite;
        if (GuardCounter.count == 0) {
          if (seqa.length() != b.fullSite.length()) {
            return b.fullSite.length() - a.fullSite.length();
          }
          seqa = a.fullSite;
        }
        double wa = AbstractCloningReaction.computeWeight(seqa);
        double wb = AbstractCloningReaction.computeWeight(b.fullSite);
        return (int)(wb - wa);
      }
    });
  }

  // Sums the logarithm of the base count of every ambiguous symbol
  private static double computeWeight(String s)
  {
    int guard = GuardCounter.count;
    double weight = 0.0D;
    // Only symbol indices above 3 add to the weight. For example, "ANN" with N counted as 4 gives
    // 2·ln 4 ≈ 2.77.
    byte[] seq = AlphabetTools.convertToBytes(s, AlphabetTools.getDnaAlphabet());
    for (byte c : seq) {
      if(guard != 0)
        break;
      if (c > 3)
        weight += Math.log(symbolCounts[c]);
    }
    return weight;
  }

  // XOR-decodes a string constant with a repeating five-value key
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    int i = 0;
    do {
      int key;
      switch (i % 5) {
        case 0:
          key = 77;
          break;
        case 1:
          key = 78;
          break;
        case 2:
          key = 102;
          break;
        case 3:
          key = 44;
          break;
        default:
          key = 107;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    } while (i < chars.length);
    return new String(chars).intern();
  }

  static
  {
    prefixes = new String[] { decode(""), decode(""), decode("") };
    // The array is sized to the full alphabet including ambiguity codes, so any index above 3 that
    // convertToBytes returns can be looked up. Entries that are not set keep the value 0.
    symbolCounts = new int[AlphabetTools.getDnaAlphabet().sizeWithAmbiguous()];
    Alphabet alphabet = AlphabetTools.getDnaAlphabet();
    symbolCounts[alphabet.getSymbolIndex('R')] = 2;
    symbolCounts[alphabet.getSymbolIndex('Y')] = 2;
    symbolCounts[alphabet.getSymbolIndex('M')] = 2;
    symbolCounts[alphabet.getSymbolIndex('K')] = 2;
    symbolCounts[alphabet.getSymbolIndex('S')] = 2;
    symbolCounts[alphabet.getSymbolIndex('W')] = 2;
    symbolCounts[alphabet.getSymbolIndex('B')] = 3;
    symbolCounts[alphabet.getSymbolIndex('D')] = 3;
    symbolCounts[alphabet.getSymbolIndex('H')] = 3;
    symbolCounts[alphabet.getSymbolIndex('V')] = 3;
    symbolCounts[alphabet.getSymbolIndex('N')] = 4;
  }
}

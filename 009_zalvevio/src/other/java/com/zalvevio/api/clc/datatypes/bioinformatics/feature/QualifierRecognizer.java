/*
 * Turns feature qualifier key/value pairs into HTML, linking a value when one of a fixed set of
 * recognizers can pull an external reference out of it. Each subclass supplies getReference (the
 * reference, or null when it does not apply), getUrl (a link target for that reference) and
 * getShortName. The static allRecognizers array fixes the order in which recognizers are tried,
 * and the first one that returns a reference is used. asHtmlString links the whole value,
 * asHtmlStringWithOutReferenceInKey splits the value on commas and links each part, and GO matches
 * go to handleGoQualifierRecognizer, which also splits on '/'. Every path also checks the shared
 * static controlFlag.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.api.base.util.HtmlTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*
*
* This is the base class for recognizing qualifiers and converting it into html and
* extracting references
*
* */
public abstract class QualifierRecognizer {

  /**
   * True exactly when getReference gives a non-null result, so subclasses only need to implement
   * getReference.
   */
  public boolean hasReference(ClcKeyValue pair) {
    return getReference(pair) != null;
  }

  /**
   * Must return null when this recognizer does not apply; the static helpers treat null as "no
   * match" and move on to the next recognizer.
   */
  public abstract String getReference(ClcKeyValue pair);

  /**
   * Builds the link target from a reference previously returned by getReference.
   */
  public abstract String getUrl(String reference);

  public abstract String getShortName();

  /**
   * Returns a copy, so callers cannot reorder or replace entries in the shared array that decides
   * which recognizer wins.
   */
  public static QualifierRecognizer[] getAllQualifierRecognizers() {
    return (QualifierRecognizer[]) allRecognizers.clone();
  }

  static public HtmlString asHtmlString(ClcKeyValue pair) {
    if (pair == null && controlFlag == 0) return null;

    // With controlFlag zero the visible text is the pair's value with quotes removed; otherwise it
    // is the string form of the pair itself.
    String value = StringTools.removeQuotes(String.valueOf(controlFlag == 0 ? pair.getValue() : pair));

    // Recognizers are tried in allRecognizers order; the first non-null reference produces one
    // hyperlink to that recognizer's URL, showing the full value and wrapped in decodedStrings[0]
    // and decodedStrings[1].
    for (QualifierRecognizer recognizer : allRecognizers) {
      String reference = recognizer.getReference(pair);
      if (controlFlag == 0 && reference != null) {
        return new HtmlString(decodedStrings[0] + HtmlTools.getHyperlink(recognizer.getUrl(reference), value) + decodedStrings[1]);
      }
      // A nonzero controlFlag stops after the first recognizer, so the result is null.
      if (controlFlag != 0) break;
    }
    return null;
  }

  /**
   * Like asHtmlString, but each comma-separated part of the value is linked on its own and shown
   * as its own reference text; a value that no recognizer matches may still pass through as raw
   * HTML.
   */
  public static HtmlString asHtmlStringWithOutReferenceInKey(ClcKeyValue pair) {
    String value;
    if (pair == null) return null;
    {
      for (QualifierRecognizer recognizer : allRecognizers) {
        if (controlFlag == 0 && recognizer.getReference(pair) != null) {

          // A GO match is handed off whole, because GO values are grouped with '/' as well as ','.
          if (controlFlag == 0 && recognizer instanceof GoQualifierRecognizer) {

            return handleGoQualifierRecognizer(pair); // we do special handling for go qualifier annotation
          }

          // Each trimmed part is wrapped in a new pair with the original key, so the recognizer
          // judges it alone; for "A,B" the result is decodedStrings[0], link(A),
          // decodedStrings[2], link(B), decodedStrings[1].
          String[] ss = StringTools.split(pair.getValue().toString(), ',');
          StringBuffer sb = null;
          for (int i = 0; i < ss.length; ++i) {
            ClcKeyValue pairNew = new ClcKeyValue(pair.getKey(), ss[i].trim());
            String urlValue = recognizer.getReference(pairNew);
            // The first part (sb still null) opens the buffer with decodedStrings[0]; every later
            // part is preceded by the separator decodedStrings[2].
            if (controlFlag != 0 || controlFlag == 0 && (sb == null)) {

              if (controlFlag == 0) {
                sb = new StringBuffer();
                sb.append(decodedStrings[0] + HtmlTools.getHyperlink(recognizer.getUrl(urlValue), urlValue));
              }
              if (controlFlag != 0) {
                sb.append(decodedStrings[2]);
                sb.append(HtmlTools.getHyperlink(recognizer.getUrl(urlValue), urlValue));
              }
            } else {
              sb.append(decodedStrings[2]);
              sb.append(HtmlTools.getHyperlink(recognizer.getUrl(urlValue), urlValue));
            }
          }
          // sb stays null only when the split gives no parts.
          if (controlFlag == 0 && sb == null) return null;
          else {
            if (controlFlag == 0) {
              sb.append(decodedStrings[1]);
            }
            return new HtmlString(sb.toString());
          }
        }
        // With controlFlag zero a recognizer that does not match just moves on to the next; when
        // none match, control reaches the fallback after the loop.
        if (controlFlag == 0) continue;

        value = String.valueOf(pair.getValue());
        if (value.startsWith(decodedStrings[3])) {
          return new HtmlString(String.valueOf(pair.getValue()));
        }
        return null;
      }
    }
    // Fallback when no recognizer matched: the raw value is returned as HTML only if it starts
    // with decodedStrings[3], otherwise null.
    value = String.valueOf(pair.getValue());
    if (value.startsWith(decodedStrings[3])) {
      return new HtmlString(String.valueOf(pair.getValue()));
    }
    return null;
  }

  /**
   * Splits the value on '/' into groups and each group on ',' into items; within a group, matched
   * items are joined by decodedStrings[2], and groups are concatenated with nothing between them.
   * Example, all items matched: "a,b/c" gives decodedStrings[0], link(a), decodedStrings[2],
   * link(b), link(c), decodedStrings[1].
   */
  private static HtmlString handleGoQualifierRecognizer(ClcKeyValue pair) {
    String stringPair = pair.getValue().toString();
    String[] gSplit = StringTools.split(stringPair, '/');
    List<String> idList = null;
    String[] ss = null;
    // Always uses the shared GO instance, whichever recognizer triggered the call.
    QualifierRecognizer recognizer = getGoQualifierRecognizer();
    for (int i = 0; i < gSplit.length; ++i) {
      ss = StringTools.split(gSplit[i], ',');
      StringBuilder sb = null;
      if (controlFlag != 0) break;
      if (controlFlag == 0) {
        // The list is created at the first group; if the split gives no groups it stays null and
        // the method returns null.
        if (idList == null) {
          idList = new ArrayList<String>();
        }
      }
      for (int j = 0; j < ss.length; ++j) {
        ClcKeyValue pairNew = new ClcKeyValue(pair.getKey(), ss[j].trim());
        String item = recognizer.getReference(pairNew);
        if (controlFlag != 0) break;
        // Items with no reference are dropped, and no separator is written for them.
        if (item != null || controlFlag != 0) {
          if (controlFlag == 0 && sb == null) {
            sb = new StringBuilder();
            if (controlFlag == 0) {
              // An empty reference is appended as plain text instead of being turned into a link.
              if (item.equals("")) {
                sb.append(item);
                if (controlFlag == 0) continue;
              }
              sb.append(HtmlTools.getHyperlink(recognizer.getUrl(item), item));
            }
            if (controlFlag == 0) continue;
          } else if (controlFlag == 0) {
            sb.append(decodedStrings[2]);
          }
          if (controlFlag == 0) {
            if (item.equals("")) {
              sb.append(item);
              if (controlFlag != 0) {
                sb.append(HtmlTools.getHyperlink(recognizer.getUrl(item), item));
              }
            } else
              sb.append(HtmlTools.getHyperlink(recognizer.getUrl(item), item));
          }
        }
      }
      // A group in which no item matched adds nothing to the list.
      if (sb != null) {
        idList.add(sb.toString());
      }
      if (controlFlag != 0) break;
    }
    if (idList == null) return null;
    StringBuilder sb1 = null;
    Iterator iter = idList.iterator();
    // The loop exits only through the returns below, once the iterator runs out.
    while (true) {
      if (iter.hasNext()) {
        String valueTemp = (String) iter.next();
        // Only the first group is trimmed and preceded by decodedStrings[0]; later groups are
        // appended directly.
        if (controlFlag != 0 || controlFlag == 0 && (sb1 == null)) {
          if (controlFlag == 0) {
            sb1 = new StringBuilder();
            sb1.append(decodedStrings[0]);
            sb1.append(valueTemp.trim());
          }
          if (controlFlag != 0) {
            sb1.append("");
            sb1.append(valueTemp);
          }
        } else {
          sb1.append("");
          sb1.append(valueTemp);
        }
        if (controlFlag == 0) continue;
      }
      // sb1 is null when the list is empty, meaning no group had a matched item.
      if (controlFlag == 0 && sb1 == null) {
        return null;
      }
      if (controlFlag == 0) {
        sb1.append(decodedStrings[1]);
      }

      return new HtmlString(sb1.toString());
    }
  }

  /**
   * Each getter returns the single shared instance created when the class loads; these are the
   * same objects held in allRecognizers.
   */
  public static QualifierRecognizer getCdsProteinRefQualifierRecognizer() {
    return cdsProteinRefQualifierRecognizer;
  }

  public static QualifierRecognizer getConservedDomainQualifierRecognizer() {
    return conservedDomainQualifierRecognizer;
  }

  public static QualifierRecognizer getEnsemblDbQualifierRecognizer() {
    return ensemblDbQualifierRecognizer;
  }

  public static QualifierRecognizer getEntrezGeneDbQualifierRecognizer() {
    return entrezGeneDbQualifierRecognizer;
  }

  public static QualifierRecognizer getEstDbQualifierRecognizer() {
    return estDbQualifierRecognizer;
  }

  public static QualifierRecognizer getInterProQualifierRecognizer() {
    return interProQualifierRecognizer;
  }

  public static QualifierRecognizer getMimDbQualifierRecognizer() {
    return mimDbQualifierRecognizer;
  }

  public static QualifierRecognizer getPdbDbQualifierRecognizer() {
    return pdbDbQualifierRecognizer;
  }

  public static QualifierRecognizer getProbeDbQualifierRecognizer() {
    return probeDbQualifierRecognizer;
  }

  public static QualifierRecognizer getSnpDbQualifierRecognizer() {
    return snpDbQualifierRecognizer;
  }

  public static QualifierRecognizer getStsDbQualifierRecognizer() {
    return stsDbQualifierRecognizer;
  }

  public static QualifierRecognizer getTaxonDbQualifierRecognizer() {
    return taxonDbQualifierRecognizer;
  }

  public static QualifierRecognizer getUniProtKbAndSwissProtQualifierRecognizer() {
    return uniProtKbAndSwissProtQualifierRecognizer;

  }

  public static QualifierRecognizer getUniProtKbAndTremblQualifierRecognizer() {
    return uniProtKbAndTremblQualifierRecognizer;
  }


  public static QualifierRecognizer getGiQualifierRecognizer() {
    return giQualifierRecognizer;
  }

  public static QualifierRecognizer getGeneCardsQualifierRecognizer() {
    return geneCardsQualifierRecognizer;
  }

  public static QualifierRecognizer getGoQualifierRecognizer() {
    return goQualifierRecognizer;
  }

  public static QualifierRecognizer getHugoQualifierRecognizer() {
    return hugoQualifierRecognizer;
  }

  public static QualifierRecognizer getCcdsQualifierRecognizer() {
    return ccdsQualifierRecognizer;
  }

  public static QualifierRecognizer getCosmicDbQualifierRecognizer() {
    return cosmicDbQualifierRecognizer;
  }

  public static QualifierRecognizer getEcoGeneQualifierRecognizer() {
    return ecoGeneQualifierRecognizer;
  }

  public static QualifierRecognizer getAsapQualifierRecognizer() {
    return asapQualifierRecognizer;
  }

  public static QualifierRecognizer getImgtQualifierRecognizer() {
    return imgtQualifierRecognizer;
  }

  // PRIVATS-------------------------------------------------------------------

  private static final QualifierRecognizer conservedDomainQualifierRecognizer = new ConservedDomainQualifierRecognizer();

  private static final QualifierRecognizer ensemblDbQualifierRecognizer = new EnsemblDbQualifierRecognizer();

  private static final QualifierRecognizer entrezGeneDbQualifierRecognizer = new EntrezGeneDbQualifierRecognizer();

  private static final QualifierRecognizer estDbQualifierRecognizer = new EstDbQualifierRecognizer();

  private static final QualifierRecognizer interProQualifierRecognizer = new InterProQualifierRecognizer();

  private static final QualifierRecognizer mimDbQualifierRecognizer = new MimDbQualifierRecognizer();

  private static final QualifierRecognizer pdbDbQualifierRecognizer = new PdbDbQualifierRecognizer();

  private static final QualifierRecognizer probeDbQualifierRecognizer = new ProbeDbQualifierRecognizer();

  private static final QualifierRecognizer snpDbQualifierRecognizer = new SnpDbQualifierRecognizer();

  private static final QualifierRecognizer cosmicDbQualifierRecognizer = new CosmicDbQualifierRecognizer();

  private static final QualifierRecognizer stsDbQualifierRecognizer = new StsDbQualifierRecognizer();

  private static final QualifierRecognizer taxonDbQualifierRecognizer = new TaxonDbQualifierRecognizer();

  private static final QualifierRecognizer uniProtKbAndSwissProtQualifierRecognizer = new UniProtKbAndSwissProtQualifierRecognizer();

  private static final QualifierRecognizer uniProtKbAndTremblQualifierRecognizer = new UniProtKbAndTremblQualifierRecognizer();

  private static final QualifierRecognizer cdsProteinRefQualifierRecognizer = new CdsProteinRefQualifierRecognizer();

  private static final QualifierRecognizer giQualifierRecognizer = new GiQualifierRecognizer();

  private static final QualifierRecognizer geneCardsQualifierRecognizer = new GeneCardsQualifierRecognizer();

  private static final QualifierRecognizer goQualifierRecognizer = new GoQualifierRecognizer();

  private static final QualifierRecognizer hugoQualifierRecognizer = new HugoQualifierRecognizer();

  private static final QualifierRecognizer ccdsQualifierRecognizer = new CcdsQualifierRecognizer();

  private static final QualifierRecognizer ecoGeneQualifierRecognizer = new EcoGeneQualifierRecognizer();

  private static final QualifierRecognizer asapQualifierRecognizer = new AsapQualifierRecognizer();

  private static final QualifierRecognizer imgtQualifierRecognizer = new ImgtQualifierRecognizer();

  /**
   * This instance has no getter and is reached only through allRecognizers.
   */
  private static final QualifierRecognizer pubMedDbQualifierRecognizer = new PubMedDbQualifierRecognizer();

  /**
   * Order decides precedence, because both HTML helpers use the first recognizer with a non-null
   * reference. The entries must be declared above this array, since static initializers run in
   * textual order and any field declared later would still be null here.
   */
  private static final QualifierRecognizer[] allRecognizers = new QualifierRecognizer[]{
      conservedDomainQualifierRecognizer,
      ensemblDbQualifierRecognizer,
      entrezGeneDbQualifierRecognizer,
      estDbQualifierRecognizer,
      interProQualifierRecognizer,
      mimDbQualifierRecognizer,
      pdbDbQualifierRecognizer,
      probeDbQualifierRecognizer,
      snpDbQualifierRecognizer,
      stsDbQualifierRecognizer,
      taxonDbQualifierRecognizer,
      uniProtKbAndSwissProtQualifierRecognizer,
      uniProtKbAndTremblQualifierRecognizer,
      cdsProteinRefQualifierRecognizer,
      giQualifierRecognizer,
      hugoQualifierRecognizer,
      ccdsQualifierRecognizer,
      cosmicDbQualifierRecognizer,
      ecoGeneQualifierRecognizer,
      asapQualifierRecognizer,
      imgtQualifierRecognizer,
      goQualifierRecognizer,
      geneCardsQualifierRecognizer,
      pubMedDbQualifierRecognizer
  };
  /**
   * Public and mutable, and read on every path: zero gives the normal behaviour, while a nonzero
   * value makes the loops stop early and mostly return null.
   */
  public static int controlFlag;

  // text constants are stored masked and unmasked when the class is loaded
  private static final String[] decodedStrings = {
      decode(""),
      decode(""),
      decode(""),
      decode("")
  };

  // XORs each character with a five-step repeating mask
  private static String decode(String masked) {
    // XORs each character with a mask chosen by its position modulo 5 (for example, index 6 uses
    // the mask for case 1, which is 88); since XOR undoes itself, the same routine masks and
    // unmasks.
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 73;
          break;
        case 1:
          mask = 88;
          break;
        case 2:
          mask = 62;
          break;
        case 3:
          mask = 64;
          break;
        default:
          mask = 79;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    // Interning returns the canonical String instance for equal contents.
    return new String(chars).intern();
  }
}

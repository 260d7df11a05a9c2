/*
 * Gives out one TrimLinker factory, created by reflection. The class name comes from unscramble.
 * The static block builds the instance once, and getInstance returns it. Subclasses supply the
 * abstract creation and string serialization methods.
 */
package com.zalvevio.api.base.bioinformatics.trim;

public abstract class TrimLinkerTools {

  private static TrimLinkerTools createInstance() {
    try {
      // Each of the three reflection failures below prints its stack trace and falls through to
      // return null, so instance can end up null.
      return (TrimLinkerTools) Class.forName(className).newInstance();
    } catch (InstantiationException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
    return null;
  }

  // Name of the implementation class; must be set before the instance is created.
  private static final String className = unscramble("");

  private static final TrimLinkerTools instance;

  static {
    // Static initializers run in textual order, so className is already assigned when
    // createInstance reads it.
    instance = createInstance();
  }

  public static TrimLinkerTools getInstance() {
    return instance;
  }

  public abstract TrimLinker createLinker(
      final String name,
      final String sequence,
      final TrimLinker.TrimStrand strand,
      final TrimLinker.TrimAction action);

  public abstract TrimLinker createLinker(
      final String name,
      final String sequence,
      final TrimLinker.TrimStrand strand,
      final TrimLinker.TrimAction action,
      final TrimLinker.TrimAlignScores scores);

  public abstract TrimLinker createLinker(
      final String name,
      final String sequence,
      final TrimLinker.TrimStrand strand,
      final TrimLinker.TrimAction action,
      final int match,
      final int mismatch,
      final int open,
      final int extend);
  
  public abstract TrimLinker createLinker();

  public abstract TrimLinker createLinker(
      final TrimLinker linker,
      final String newSequence);
  
  public abstract TrimLinker createLinker(
      final TrimLinker linker,
      final byte[] newSequence);

  public abstract String serializeToString(final TrimLinker linker);

  public abstract TrimLinker deserializeFromString(final String data);

  /*
   * 
   * Dependency injection Usage:
   * 
   * TrimLinkerTools tool = TrimLinkerTools.getInstance();
   * 
   * TrimLinker linker = tool.createLinker();
   */

  // Decodes an obfuscated string literal.
  private static String unscramble(final String scrambled) {
    final char[] chars = scrambled.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      final int key;
      // The key cycles with period five over the character index; for example, index 7 gives 7 % 5
      // = 2 and so key 124.
      switch (i % 5) {
        case 0:
          key = 5;
          break;
        case 1:
          key = 124;
          break;
        case 2:
          key = 124;
          break;
        case 3:
          key = 34;
          break;
        default:
          key = 61;
          break;
      }
      // XOR with the same key undoes itself, so running this loop on its own output gives back the
      // input.
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

}

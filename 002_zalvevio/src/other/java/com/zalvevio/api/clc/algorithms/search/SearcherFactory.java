/*
 * Lazily created singleton that loads a concrete searcher factory by class name through
 * reflection. It then hands out simple searchers for sequences, alignments, sequence lists and
 * clusters.
 */
package com.zalvevio.api.clc.algorithms.search;

public abstract class SearcherFactory {

  private static SearcherFactory instance = null;

  /**
   * Each load failure is wrapped in a RuntimeException. Because instance stays null after a
   * failure, a later call tries the load again.
   */
  public static SearcherFactory getInstance() {
    if (instance == null) {
      try {
        // The implementation is located only at runtime, so it must be on the classpath and have
        // an accessible no-argument constructor.
        instance = (SearcherFactory) Class.forName("com.zalvevio.algorithms.search.SearcherFactoryImpl").newInstance();
      } catch (InstantiationException e) {
        throw new RuntimeException(e);
      } catch (IllegalAccessException e) {
        throw new RuntimeException(e);
      } catch (ClassNotFoundException e) {
        throw new RuntimeException(e);
      }
    }
    return instance;
  }

  public abstract SequenceSearcher getSimpleSequenceSearcher();

  public abstract AlignmentSearcher getSimpleAlignmentSearcher();

  public abstract SequenceListSearcher getSimpleSequenceListSearcher();

  public abstract SequenceClusterSearcher getSimpleSequenceClusterSearcher();

}

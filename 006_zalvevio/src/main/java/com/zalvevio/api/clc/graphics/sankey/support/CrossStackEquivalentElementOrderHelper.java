/*
 * Turns a map from equivalence definition to integer rank into a sort order for elements that
 * carry such definitions. The static factories build ranks from 0 upward, either in the order
 * definitions first appear among elements or by a caller-supplied size, largest first. getOrdered
 * then sorts any collection of elements by the rank of each element's definition.
 */
package com.zalvevio.api.clc.graphics.sankey.support;

import com.zalvevio.api.clc.graphics.sankey.CrossStackEquivalenceDefinition;
import com.zalvevio.api.clc.graphics.sankey.CrossStackEquivalentElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToDoubleFunction;

public class CrossStackEquivalentElementOrderHelper {

  /**
   * Lower rank sorts earlier. Every definition of an element passed to getOrdered must be a key
   * here, and lookups rely on the definitions' equals and hashCode.
   */
  private final Map<CrossStackEquivalenceDefinition, Integer> definitionToRank;

  /**
   * Keeps the caller's map itself rather than a copy, so later changes to that map change the
   * order getOrdered produces.
   */
  public CrossStackEquivalentElementOrderHelper(Map<CrossStackEquivalenceDefinition, Integer> definitionToRank) {
    this.definitionToRank = definitionToRank;
  }

  /**
   * Pairs each element with its rank, sorts the pairs, then unwraps them into a new list, leaving
   * the input untouched. An empty collection gives an empty list.
   */
  public <T extends CrossStackEquivalentElement> List<T> getOrdered(Collection<? extends T> elements) {
    List<ElementAndRank<T>> elementAndRanks = new ArrayList<>(elements.size());
    for (T element : elements) {
      CrossStackEquivalenceDefinition equivalenceDefinition = element.getEquivalenceDefinition();
      Integer rank = definitionToRank.get(equivalenceDefinition);
      // A definition without a rank aborts the whole call before any sorting.
      if (rank == null) {
        throw new IllegalArgumentException("Unexpected equivalence definition " + equivalenceDefinition);
      }
      elementAndRanks.add(new ElementAndRank<>(element, rank));
    }
    // Collections.sort is stable, so equal ranks keep input order: a1 (rank 1), b (rank 0), a2
    // (rank 1) become b, a1, a2.
    Collections.sort(elementAndRanks, (er1, er2) -> Integer.compare(er1.getRank(), er2.getRank()));
    List<T> result = new ArrayList<>(elementAndRanks.size());
    for (ElementAndRank<T> elementAndRank : elementAndRanks) {
      result.add(elementAndRank.getElement());
    }
    return result;
  }

  /**
   * The LinkedHashSet drops repeats but keeps first-seen order, so definitions A, B, A, C get
   * ranks A=0, B=1, C=2.
   */
  public static CrossStackEquivalentElementOrderHelper byFirstEncounter(Collection<? extends CrossStackEquivalentElement> allElements) {
    Set<CrossStackEquivalenceDefinition> distinct = new LinkedHashSet<>();
    for (CrossStackEquivalentElement element : allElements) {
      distinct.add(element.getEquivalenceDefinition());
    }
    Map<CrossStackEquivalenceDefinition, Integer> definitionToRank = new HashMap<>(distinct.size());
    int rank = 0;
    for (CrossStackEquivalenceDefinition definition : distinct) {
      definitionToRank.put(definition, rank);
      ++rank;
    }
    return new CrossStackEquivalentElementOrderHelper(definitionToRank);
  }

  /**
   * Definitions are gathered in first-seen order, and the later sort is stable, so definitions of
   * equal size keep that order.
   */
  public static CrossStackEquivalentElementOrderHelper byDecreasingSizeGivenElements(Collection<? extends CrossStackEquivalentElement> allElements,
                                                                                     ToDoubleFunction<CrossStackEquivalenceDefinition> definitionToSize) {
    Set<CrossStackEquivalenceDefinition> distinct = new LinkedHashSet<>();
    for (CrossStackEquivalentElement element : allElements) {
      distinct.add(element.getEquivalenceDefinition());
    }
    return byDecreasingSizeGivenDefinitions(distinct, definitionToSize);
  }

  public static CrossStackEquivalentElementOrderHelper byDecreasingSizeGivenDefinitions(Set<? extends CrossStackEquivalenceDefinition> allDefinitions,
                                                                                        ToDoubleFunction<CrossStackEquivalenceDefinition> definitionToSize) {

    List<DefinitionAndSize> definitionAndSizes = new ArrayList<>(allDefinitions.size());
    for (CrossStackEquivalenceDefinition definition : allDefinitions) {
      double size = definitionToSize.applyAsDouble(definition);
      definitionAndSizes.add(new DefinitionAndSize(definition, size));
    }
    // Arguments are swapped to sort largest first: sizes A=3, B=7, C=5 give ranks B=0, C=1, A=2.
    // Double.compare puts NaN above every number, so a NaN size ranks first.
    Collections.sort(definitionAndSizes, (dr1, dr2) -> Double.compare(dr2.getSize(), dr1.getSize()));

    Map<CrossStackEquivalenceDefinition, Integer> definitionToRank = new HashMap<>(definitionAndSizes.size());
    int rank = 0;
    for (DefinitionAndSize definitionAndSize : definitionAndSizes) {
      CrossStackEquivalenceDefinition definition = definitionAndSize.getDefinition();
      definitionToRank.put(definition, rank);
      ++rank;
    }

    return new CrossStackEquivalentElementOrderHelper(definitionToRank);
  }

  /**
   * Holds each size computed once, so the sort never calls the size function per comparison.
   */
  private static class DefinitionAndSize {

    private final CrossStackEquivalenceDefinition definition;
    private final double size;

    public DefinitionAndSize(CrossStackEquivalenceDefinition definition, double size) {
      this.definition = definition;
      this.size = size;
    }

    public CrossStackEquivalenceDefinition getDefinition() {
      return definition;
    }

    public double getSize() {
      return size;
    }

  }

  private static class ElementAndRank<T extends CrossStackEquivalentElement> {

    private final T element;
    private final int rank;

    public ElementAndRank(T element, int rank) {
      this.element = element;
      this.rank = rank;
    }

    public T getElement() {
      return element;
    }

    public int getRank() {
      return rank;
    }

  }

}

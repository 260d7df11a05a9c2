/*
 * Holds the path of NestedInvocation values from the top level down to a sub-workflow execution.
 * An empty list means top level, and the last entry is the leaf. pushed and popped return new
 * stacks and leave this one unchanged; the other methods compare by list equality or by prefix.
 * For example, [A,B] is one below [A], is an invocation-or-ancestor of [A,B,C], and is the
 * invocation only of [A,B].
 */
package com.zalvevio.progene.base.workflow.control.execution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stack telling what sub-workflows in what run are above a given sub-workflow execution recursively up to the top.
 * 
 * Immutable.
 */
class InvocationStack {

  // An empty list means top-level; the first element is the topmost element.
  private final List<NestedInvocation> nestedInvocations;

  /**
   * Private: stacks start from topLevel() and grow through pushed().
   */
  private InvocationStack(final List<NestedInvocation> nestedInvocations) {
    this.nestedInvocations = nestedInvocations;
  }

  public boolean isInvocation(final InvocationStack that) {
    final List<NestedInvocation> thatNestedInvocations = that.nestedInvocations;
    // List equality compares the entries in order with NestedInvocation.equals, so [A,B] and [B,A]
    // differ.
    return (nestedInvocations.equals(thatNestedInvocations));
  }

  public boolean isInvocationOneBelow(final InvocationStack that) {
    final List<NestedInvocation> thatNestedInvocations = that.nestedInvocations;
    // The depth must be exactly one more, e.g. this [A,B] against that [A] passes, while [A,B,C]
    // against [A] fails here.
    if (nestedInvocations.size() != thatNestedInvocations.size() + 1) { return false; }
    // The first that.size() entries must match, e.g. [A,B] against [A] compares [A] with [A].
    final List<NestedInvocation> thisNestedInvocationsUntilThatLevel =
        nestedInvocations.subList(0, thatNestedInvocations.size());
    return thisNestedInvocationsUntilThatLevel.equals(thatNestedInvocations);
  }

  public NestedInvocation getLeafInvocation() {
    // A top-level stack has no leaf, so this throws instead of letting get(-1) fail.
    if (nestedInvocations.isEmpty()) { throw new ControlWorkflowUnexpectedExecutionException(
        "This should not be called if there are no nested invocations"); }
    return nestedInvocations.get(nestedInvocations.size() - 1);
  }

  public boolean isInvocationOrAncestor(final InvocationStack that) {
    final List<NestedInvocation> thatNestedInvocations = that.nestedInvocations;
    // True when that equals this or extends it, e.g. this [A] with that [A,B] is true, while this
    // [A,B] with that [A] is false.
    return checkIsInvocationOrAncestor(nestedInvocations, thatNestedInvocations);
  }

  public boolean isInvocationOrAncestorExcludingLeaf(final InvocationStack that) {
    // Guard needed because subList(0, -1) on an empty list would throw.
    if (nestedInvocations.isEmpty()) { throw new ControlWorkflowUnexpectedExecutionException(
        "This should not be called if there are no nested invocations"); }
    final List<NestedInvocation> thatNestedInvocations = that.nestedInvocations;
    // Drops the leaf, e.g. this [A,B] is treated as [A], so that [A,C] also qualifies.
    final List<NestedInvocation> nestedInvocationsMinusLeaf = nestedInvocations.subList(0, nestedInvocations.size() - 1);
    return checkIsInvocationOrAncestor(nestedInvocationsMinusLeaf, thatNestedInvocations);
  }

  public InvocationStack popped() {
    // Must not be called on a top-level stack, where subList(0, -1) throws
    // IndexOutOfBoundsException; the result is a view over this stack's list.
    final List<NestedInvocation> sublist = nestedInvocations.subList(0, nestedInvocations.size() - 1);
    return new InvocationStack(sublist);
  }

  public InvocationStack pushed(final NestedInvocation nestedInvocation) {
    // Copied so that this stack, and any popped view over its list, keeps its entries.
    final List<NestedInvocation> newNestedInvocations = new ArrayList<NestedInvocation>(nestedInvocations);
    newNestedInvocations.add(nestedInvocation);
    return new InvocationStack(newNestedInvocations);
  }

  public List<NestedInvocation> getNestedInvocations() {
    // Returns the internal list itself rather than a copy.
    return nestedInvocations;
  }

  public int size() {
    return nestedInvocations.size();
  }

  public boolean isTopLevel() {
    return nestedInvocations.isEmpty();
  }

  @Override
  public String toString() {
    return nestedInvocations.toString();
  }

  public static InvocationStack topLevel() {
    // Uses the shared immutable empty list; pushed() copies it into an ArrayList before adding.
    return new InvocationStack(Collections.<NestedInvocation> emptyList());
  }

  private static boolean checkIsInvocationOrAncestor(final List<NestedInvocation> thisNestedInvocations,
      final List<NestedInvocation> thatNestedInvocations) {
    // Covers three cases: that is shallower (false), that has the same depth (must be equal), or
    // that is deeper (this must be its prefix).
    if (thatNestedInvocations.size() < thisNestedInvocations.size()) {
      return false;
    } else if (thatNestedInvocations.size() == thisNestedInvocations.size()) {
      return thisNestedInvocations.equals(thatNestedInvocations);
    } else { // thatNestedInvocations.size() > thisNestedInvocations.size()
      final List<NestedInvocation> thatNestedInvocationsUntilThisLevel = thatNestedInvocations.subList(0,
          thisNestedInvocations.size());
      return thisNestedInvocations.equals(thatNestedInvocationsUntilThisLevel);
    }
  }

}

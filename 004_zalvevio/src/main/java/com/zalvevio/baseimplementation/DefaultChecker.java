/*
 * Accepts everything: check ignores all three arguments and always returns true.
 */
package com.zalvevio.baseimplementation;

public class DefaultChecker {

  public boolean check(String id,  boolean loaded,  String name) {
    return true;
  }
}

package com.zalvevio.api.clc.search;

/**
 * Whether a search can go to only one of the offered databases, or to several at once.
 */
public enum DatabaseSelectionPolicy {
    ONLY_ONE,
    MULTIPLE
}

package com.zalvevio.api.clc.search;

/**
 * A search in an online database, with its query and the hits found so far.
 */
public interface SearchObjectIF {
}

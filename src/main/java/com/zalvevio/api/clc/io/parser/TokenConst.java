package com.zalvevio.api.clc.io.parser;

/**
 * The type of a token; the constants of Token are the only instances, compared with ==.
 */
public interface TokenConst 
{
}

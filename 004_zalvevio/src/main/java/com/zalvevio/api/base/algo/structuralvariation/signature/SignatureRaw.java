/*
 * Subtype of Signature that adds no members of its own.
 */
package com.zalvevio.api.base.algo.structuralvariation.signature;

public interface SignatureRaw extends Signature{



}

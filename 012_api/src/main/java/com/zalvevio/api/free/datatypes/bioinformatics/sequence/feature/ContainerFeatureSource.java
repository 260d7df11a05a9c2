/*
 * Answers feature queries for one sequence by passing each call to a wrapped FeatureContainer. The
 * only value it does not take from the container is the sequence length, which is fixed when the
 * source is built. The methods add no state of their own, so results and iterators come straight
 * from the container.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature;

import com.zalvevio.api.base.misc.Cleanupable;

import java.util.Iterator;
import java.util.Set;

/**
 * Wraps a FeatureContainer.
 */
public final class ContainerFeatureSource implements FeatureSource, Cleanupable {

	/**
	 * All feature queries and cleanup are forwarded to this container.
	 */
	private final FeatureContainer fc;
	/**
	 * This is given by the caller and never read from the container, so it can differ from the
	 * container's contents.
	 */
	private final int length;

	public ContainerFeatureSource(FeatureContainer fc, int length) {
		this.fc = fc;
		this.length = length;
	}

	public int getLength() {
		return length;
	}

	public Set<String> getFeatureTypes() {
		return fc.getFeatureTypes();
	}

	public int getFeatureCount() {
		return fc.getFeatureCount();
	}

	public Iterator<Feature> getFeatureIterator() {
		return fc.getIterator();
	}

	public int getFeatureCount(String type) {
		return fc.getFeatureCount(type);
	}

	public Iterator<Feature> getFeatureIterator(String type) {
		return fc.getIterator(type);
	}

	@Override
	public int getFeatureCount(String type, int start, int end) {
		return fc.getFeatureCount(type, start, end);
	}

	@Override
	public Iterator<Feature> getFeatureIterator(String type, int start, int end) {
		// A minimum length of 0 is passed here, the same argument that the minLen overloads let
		// callers set.
		return fc.getIterator(type, start, end, 0);
	}

	@Override
	public int getFeatureCount(Set<String> types, int start, int end) {
		return fc.getFeatureCount(types, start, end);
	}

	@Override
	public Iterator<Feature> getFeatureIterator(Set<String> types, int start, int end) {
		return fc.getIterator(types, start, end, 0);
	}

	@Override
	public Iterator<Feature> getFeatureIterator(int start, int end, int minLen) {
		// The cast selects the Set-typed getIterator overload, because a bare null would match
		// both the Set and the String versions.
		return fc.getIterator((Set<String>) null, start, end, minLen);
	}

	@Override
	public Iterator<Feature> getFeatureIterator(Set<String> types, int start, int end, int minLen) {
		return fc.getIterator(types, start, end, minLen);
	}

	public Iterator<Feature> getSortedIterator(String type) {
		return fc.getSortedIterator(type);
	}

	public Iterator<Feature> getSortedIterator(String type, int start, int end) {
		return fc.getSortedIterator(type, start, end);
	}

	public void cleanup() {
		fc.cleanup();
	}

}

/*
 * Reads and writes the metadata that ties a saved peak shape filter plot to the inputs it expects,
 * and checks candidate inputs against it. saveAsPlot turns a flat filter into one series per
 * profile and stores the mode, a version marker and the input type names as annotations.
 * getInputTypes reads those annotations back, and getExpectedInput sums the input sizes of the
 * types. checkConsistent and matchInputs then walk the objects in order and cut them into one
 * group per type: the first reports problems to a sink, and the second throws on the first problem
 * and returns the groups.
 */
package com.zalvevio.genomics.base.algo.peakshape.tools;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInputType;
import com.zalvevio.api.clc.algo.peakshape.PKSTools;
import com.zalvevio.api.clc.algo.peakshape.dsp.DSPChunk;
import com.zalvevio.api.clc.datatypes.graph.AssociativeDataSeries;
import com.zalvevio.api.clc.datatypes.graph.LineGraph;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

final class PKSFilterTools {

	static final List<KnownBoundedInputType> getInputTypes(Plot plot) {
		List<KnownBoundedInputType> types = CreateList.of();
		if (!plot.hasAnnotation("Built withPeak Shape version")) {
			throw new IllegalArgumentException("The chosen peak shape filter was not generated with Peak Shape");
		}
		// Only plots without a stored list fall back to the default below, and the count
		// multiplies before the integer division, so a remainder is dropped only once.
		if (!plot.hasAnnotation("Input types")) {
			// Without a stored type list, every series is taken as part of a forward/reverse ChIP-seq input
			for (int i = 0; i < plot.getSeriesCount() * KnownBoundedInputType.CHIP_SEQ_FWD_REV.getInputSize()
					/ KnownBoundedInputType.CHIP_SEQ_FWD_REV.getOutputSize(); i++) {
				types.add(KnownBoundedInputType.CHIP_SEQ_FWD_REV);
			}
		} else {
			@SuppressWarnings("unchecked")
			Collection<String> savedTypes = (Collection<String>) plot.getAnnotation("Input types");
			// Names are resolved in their stored order, which is the order that checkConsistent
			// and matchInputs use to slice the objects.
			for (String t : savedTypes) {
				KnownBoundedInputType knownType = KnownBoundedInputType.valueOf(t);
				if (knownType == null) {
					throw new IllegalArgumentException("Uknown input type: " + t);
				}
				types.add(knownType);
			}
		}
		return types;
	}

	/**
	 * Sums the number of objects each type consumes, so an empty collection gives 0.
	 */
	static final int getExpectedInput(Collection<? extends PKSBoundedInputType> types) {
		int expectedObjects = 0;
		for (PKSBoundedInputType t : types) {
			expectedObjects += t.getInputSize();
		}
		return expectedObjects;
	}

	static final void checkConsistent(Plot plot, Collection<? extends ClcObject> objs,
			final ParameterValidationHandler handler, final Key<?>... keys) {

		// Adapts the handler to a Target so that every problem message is posted as inconsistent
		// parameters against the given keys.
		checkConsistent(plot, objs, new Target<String>() {

			@Override
			public void put(String t) {
				handler.postInconsistentParameters(t, keys);
			}

		});

	}

	static final void checkConsistent(Plot plot, Collection<? extends ClcObject> objs, Target<String> problems) {

		List<? extends PKSBoundedInputType> types = getInputTypes(plot);
		int expectedObjects = getExpectedInput(types);
		// A count mismatch is reported once and ends the check, because slicing would otherwise
		// run the iterator past its end or leave trailing objects unchecked.
		if (objs.size() != expectedObjects) {
			problems.put(String.format("Expected %d inputs, but %d found. ", expectedObjects, objs.size()));
			return;
		}
		Iterator<? extends ClcObject> objIt = objs.iterator();
		// Objects are consumed in iteration order, inputSize at a time for each type; an
		// incompatible group is reported and checking goes on with the next group.
		for (PKSBoundedInputType t : types) {
			ClcObject src[] = new ClcObject[t.getInputSize()];
			for (int i = 0; i < src.length; i++) {
				src[i] = objIt.next();
			}
			if (!t.inputCompatible(src)) {
				problems.put("Filter incompatible with input " + StringTools.getCountedForm(src.length, "object") + " "
						+ Arrays.toString(src));
			}
		}

	}

	/**
	 * Uses the same slicing as checkConsistent, but the first problem throws
	 * IllegalArgumentException, and the result holds one array per type, in type order.
	 */
	static final List<ClcObject[]> matchInputs(List<KnownBoundedInputType> types,
			Collection<? extends ClcObject> objs) {

		List<ClcObject[]> source = CreateList.of();

		int expectedObjects = getExpectedInput(types);
		if (objs.size() != expectedObjects) {
			throw new IllegalArgumentException(
					String.format("Expected %d inputs, but %d found. ", expectedObjects, objs.size()));
		}
		Iterator<? extends ClcObject> objIt = objs.iterator();
		for (PKSBoundedInputType t : types) {
			ClcObject src[] = new ClcObject[t.getInputSize()];
			for (int i = 0; i < src.length; i++) {
				src[i] = objIt.next();
			}
			if (!t.inputCompatible(src)) {
				throw new IllegalArgumentException("Filter incompatible with input object "
						+ StringTools.getCountedForm(src.length, "object") + " " + Arrays.toString(src));
			}
			source.add(src);
		}

		return source;

	}

	public static Plot saveAsPlot(String name, DSPChunk filter,
			List<? extends Named> profiles,
			int binSize, PKSTools.Mode mode, List<PKSBoundedInputType> inputTypes) {

		// profiles must be non-empty, or this division throws ArithmeticException; the filter data
		// is read as consecutive blocks of psize values, one per profile, and any remainder is
		// left out.
		int nprofiles = profiles.size();
		int psize = filter.size() / nprofiles;
		Plot fp = new LineGraph(name);
		double xs[] = new double[psize];
		String xl[] = new String[psize];
		String xAxisLabel;
		switch (mode) {
		case REGION:
			xAxisLabel = "Bin";
			for (int i = 0; i < xs.length; i++) {
				xs[i] = i + 1;
				xl[i] = String.valueOf(xs[i]);
			}
			break;
		case FIXED_AROUND_CENTER:
		case FIXED_AROUND_MAX:
			for (int i = 0; i < xs.length; i++) {
				// Integer arithmetic centres the bins on zero: with 4 bins of 10 bp, xs.length/2
				// is 2, which gives -15, -5, 5 and 15.
				xs[i] = (i - xs.length / 2) * binSize + binSize / 2;
				xl[i] = String.valueOf(xs[i]);
			}
			xAxisLabel = "Position (bp)";
			fp.addAnnotation("bin-size", binSize);
			break;
		default:
			throw new IllegalStateException();
		}
		for (int i = 0; i < nprofiles; i++) {
			double ys[] = new double[filter.size() / nprofiles];
			// Profile i takes block i of the flat filter data.
			System.arraycopy(filter.data, ys.length * i, ys, 0, ys.length);
			fp.addData(
					new AssociativeDataSeries(profiles.get(i).getName(), xAxisLabel, "Normalized density", xs, ys, xl));
		}
		fp.addAnnotation("mode", mode.name());
		// getInputTypes rejects plots that lack this annotation.
		fp.addAnnotation("Built withPeak Shape version", 2.0);
		fp.setName(name);
		List<String> typeNames = IterableTools.getMappedList(inputTypes, new Mapper<PKSBoundedInputType, String>() {
			@Override
			public String getMappingOf(PKSBoundedInputType source) {
				return source.getName();
			}
		});
		// The types are stored as names so that getInputTypes can resolve them with
		// KnownBoundedInputType.valueOf.
		fp.addAnnotation("Input types", typeNames);
		return fp;
	}

}

/*
 * Writes a variant track as VCF by looking up a writer class by name at run time and calling its
 * static write method through reflection, so no compile-time reference to that class is needed.
 */
package com.zalvevio.api.clc.base.algo.export.vcf;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

public class VcfWriterFacade {

	public static void write(VariantTrack track, Set<Chromosome> chromosomes, SymbolTrack symbols, String source,
			String submitter, OutputStream fileOutputStream) throws IOException {
		try {
			Class<?> cls = Class.forName("com.zalvevio.baseimplementation.formats.vcf.VcfWriter");
			// The parameter types must match the writer's declared signature exactly, including
			// the trailing Activity; any difference shows up as NoSuchMethodException.
			final Method method = cls.getDeclaredMethod("write", new Class[] { VariantTrack.class, Set.class,
					SymbolTrack.class, String.class, String.class, OutputStream.class, Activity.class });
			// The null receiver works only because write is static; the shared NullActivity
			// instance is passed in place of a caller-supplied activity.
			method.invoke(null, track, chromosomes, symbols, source, submitter, fileOutputStream,
					NullActivity.INSTANCE);
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException e) {
			// Lookup and access failures, and any exception thrown inside the writer itself
			// (wrapped in InvocationTargetException), all reach the caller as an IOException with
			// the original exception as its cause.
			throw new IOException(e);
		}
	}
}

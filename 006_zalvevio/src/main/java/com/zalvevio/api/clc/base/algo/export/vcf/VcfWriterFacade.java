/*
 * Writes variant tracks, and optionally fusion, CNV, SV and long deletion/insertion feature
 * tracks, as VCF to an output stream by handing them to a writer class that is looked up by name
 * at run time. The three shorter write overloads fill the missing tracks with null and funnel into
 * the full overload. The full overload builds a writer from the parameters, activity and log
 * collections, then reflectively calls its write method. A separate static method reflectively
 * calls the writer's track merge, and every reflection failure, or anything the writer throws,
 * reaches the caller as an IOException.
 */
package com.zalvevio.api.clc.base.algo.export.vcf;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.base.algo.export.vcf.VcfExportAlgoParameters.VcfWriterParameters;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class VcfWriterFacade {

	/**
	 * See {@link #write(List, VcfWriterParameters, SymbolTrack, FeatureTrack, FeatureTrack, FeatureTrack, FeatureTrack, String, String, OutputStream, Activity, List, Set)}
	 */
	public static void write(VariantTrack variantTrack,
							 VcfWriterParameters params,
							 SymbolTrack referenceSymbolTrack,
							 String referenceName,
							 String source,
							 OutputStream outputStream,
							 Activity activity,
							 List<String> logEntries,
							 Set<String> logWarnings) throws IOException {
		// Fusion, CNV and SV tracks are passed as null; the casts only make the type of each null
		// argument explicit.
		write(variantTrack,
			  params,
			  referenceSymbolTrack,
			  (FeatureTrack)null,
			  (FeatureTrack)null,
			  (FeatureTrack)null,
			  referenceName,
			  source,
			  outputStream,
			  activity,
			  logEntries,
			  logWarnings);
	}

	/**
	 * See {@link #write(List, VcfWriterParameters, SymbolTrack, FeatureTrack, FeatureTrack, FeatureTrack, FeatureTrack, String, String, OutputStream, Activity, List, Set)}
	 */
	public static void write(VariantTrack variantTrack,
							 VcfWriterParameters params,
							 SymbolTrack referenceSymbolTrack,
							 FeatureTrack fusionTrack,
							 FeatureTrack cnvTrack,
							 FeatureTrack svTrack,
							 String referenceName,
							 String source,
							 OutputStream outputStream,
							 Activity activity,
							 List<String> logEntries,
							 Set<String> logWarnings) throws IOException {
		// A null track becomes an empty list instead of going through List.of, which throws
		// NullPointerException on a null element.
		write(
			 variantTrack == null ? Collections.emptyList() : List.of(variantTrack),
			 params,
			 referenceSymbolTrack,
			 fusionTrack,
			 cnvTrack,
			 svTrack,
			 referenceName,
			 source,
			 outputStream,
			 activity,
			 logEntries,
			 logWarnings
		);
	}

	/**
	 * See {@link #write(List, VcfWriterParameters, SymbolTrack, FeatureTrack, FeatureTrack, FeatureTrack, FeatureTrack, String, String, OutputStream, Activity, List, Set)}
	 */
	public static void write(List<VariantTrack> variantTracks,
							 VcfWriterParameters params,
							 SymbolTrack referenceSymbolTrack,
							 FeatureTrack fusionTrack,
							 FeatureTrack cnvTrack,
							 FeatureTrack svTrack,
							 String referenceName,
							 String source,
							 OutputStream outputStream,
							 Activity activity,
							 List<String> logEntries,
							 Set<String> logWarnings) throws IOException {
		// This overload supplies no long deletion/insertion track, so that slot is null.
		write(
			 variantTracks,
			 params,
			 referenceSymbolTrack,
			 fusionTrack,
			 cnvTrack,
			 svTrack,
			 null,
			 referenceName,
			 source,
			 outputStream,
			 activity,
			 logEntries,
			 logWarnings);
	}
	
	/**
	 * Writes the tracks as VCF by delegating to the implementation's VcfWriter, which is loaded via reflection.
	 */
	public static void write(List<VariantTrack> variantTracks,
							 VcfWriterParameters params,
							 SymbolTrack referenceSymbolTrack,
							 FeatureTrack fusionTrack,
							 FeatureTrack cnvTrack,
							 FeatureTrack svTrack,
							 FeatureTrack longDelInsTrack,
							 String referenceName,
							 String source,
							 OutputStream outputStream,
							 Activity activity,
							 List<String> logEntries,
							 Set<String> logWarnings) throws IOException {
		try {
			// The writer class is resolved by name on every call; if it cannot be found, the
			// ClassNotFoundException ends up wrapped in an IOException.
			Class<?> clazz = Class.forName("com.zalvevio.baseimplementation.formats.vcf.VcfWriter");
			// A new writer instance is built for each call through the constructor with exactly
			// these four parameter types, and the given log collections are handed to that
			// instance.
			Object instance = clazz
				.getDeclaredConstructor(VcfWriterParameters.class, Activity.class, List.class, Set.class)
				.newInstance(params, activity, logEntries, logWarnings);
			// getDeclaredMethod matches these exact parameter types in this order; the writer
			// takes the reference symbol track after the four feature tracks, unlike the facade's
			// own argument order.
			Method method = clazz.getDeclaredMethod(
			       "write", 
			       List.class, 
			       FeatureTrack.class, 
			       FeatureTrack.class, 
			       FeatureTrack.class, 
			       FeatureTrack.class, 
			       SymbolTrack.class, 
			       String.class, 
			       String.class, 
			       OutputStream.class);
			// Arguments must follow the order of the lookup above; swapping two FeatureTrack
			// arguments would still run but route the wrong track into a slot.
			method.invoke(instance, 
			       variantTracks, 
			       fusionTrack, 
			       cnvTrack, 
			       svTrack, 
			       longDelInsTrack,
			       referenceSymbolTrack,
			       referenceName,
			       source,
			       outputStream);
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | InstantiationException e) {
			// If the writer itself throws, including an IOException from the stream, it arrives as
			// InvocationTargetException, so the original exception is the cause of this
			// exception's cause.
			throw new IOException(e);
		}
	}
	
	public static VariantTrack mergeVariantTracksUseHighestQualDuplicates(List<VariantTrack> variants,
            Activity activity) throws InterruptedException, IOException {
		try {
			Class<?> clazz = Class.forName("com.zalvevio.baseimplementation.formats.vcf.VcfWriter");
			Method method = clazz.getDeclaredMethod(
			       "mergeVariantTracksUseHighestQualDuplicates", 
			       List.class, 
			       Activity.class); 
			// Invoking with a null target requires the merge method to be static; anything it
			// throws, an interruption included, surfaces as InvocationTargetException and is
			// rethrown as IOException.
			return (VariantTrack)method.invoke(null, variants, activity);
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new IOException(e);
		}
    }
}

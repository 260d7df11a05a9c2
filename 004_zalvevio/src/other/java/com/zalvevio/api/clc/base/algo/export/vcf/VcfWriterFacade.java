/*
 * Writes a variant track as VCF by loading a VcfWriter class by name at run time and invoking its
 * static write method with the same arguments. Every reflection failure, including any exception
 * thrown inside the writer, reaches the caller as an IOException.
 */
package com.zalvevio.api.clc.base.algo.export.vcf;

import com.zalvevio.api.base.algo.export.vcf.VcfExportAlgoParameters;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

/**
 * This class hides the VCF Exporter from other modules by invoking it reflectively.
 */
public class VcfWriterFacade {

	public static void write(VariantTrack track, VcfExportAlgoParameters.VcfWriterParameters parameters, SymbolTrack pedigreeTrack, String sampleSelectionColumnNameForMandatoryInfoColumns, String selectedMetadataColumnNameForMandatoryInfoColumns, OutputStream outputStream, Activity activity, List<String> mandatoryInfoColumns, Set<String> optionalInfoColumns) throws IOException {		
		try {
			Class<?> writerClass = Class.forName("com.zalvevio.baseimplementation.formats.vcf.VcfWriter");
			// The parameter types must match the target's declared signature exactly, with List
			// and Set matched as raw types; any mismatch surfaces as NoSuchMethodException wrapped
			// in IOException.
			Method method = writerClass.getDeclaredMethod("write", VariantTrack.class, VcfExportAlgoParameters.VcfWriterParameters.class, SymbolTrack.class, String.class, String.class, OutputStream.class, Activity.class, List.class, Set.class);
			// The null receiver requires write to be static. An IOException thrown by the writer
			// arrives wrapped in InvocationTargetException and is wrapped again rather than
			// rethrown as is.
			method.invoke(null, track, parameters, pedigreeTrack, sampleSelectionColumnNameForMandatoryInfoColumns, selectedMetadataColumnNameForMandatoryInfoColumns, outputStream, activity, mandatoryInfoColumns, optionalInfoColumns);
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new IOException(e);
		}
	}
}

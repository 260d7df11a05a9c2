/*
 * Import plugin that reads a Gene Ontology annotation file as text and returns the annotation
 * arrays produced by GeneOntologyAnnotationFileReader. Only the overload that takes a properties
 * map does the work: it expects the source File under the key "file" and passes that file's name
 * to the reader.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.main.base.data.experiment.AnnotationArray;
import com.zalvevio.api.main.base.data.experiment.io.GeneOntologyAnnotationFileReader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.input.BOMInputStream;

public class GeneOntologyAnnotationFileImportPlugin extends ImportPlugin {
	public static final String PLUGIN_GROUP = "free";


	/**
	 * Files are offered to this importer through GeneOntologyAnnotationFileFilter.
	 */
	protected ClcFileFilter createFileFilter() {
		return new GeneOntologyAnnotationFileFilter();
	}


	@Override
	public ClcObject[] doImport(BufferedInputStream bufferedInputStream, String filename, Activity progressMeasurer) throws IOException, ParseException, PersistenceException {
		// The overload without properties is not supported, so callers must use the one below.
		throw new UnsupportedOperationException();
	}


	@Override
	public ClcObject[] doImport(BufferedInputStream bufferedInputStream, String filename, Map<String, ? extends Object> properties, Activity progressMeasurer) throws IOException, ParseException, PersistenceException {
		String fileName = ((File)properties.get("file")).getName();
		
		List<AnnotationArray> listOfAnnotationArrays = new ArrayList<AnnotationArray>();
		
		// BOMInputStream drops a leading byte order mark so that it does not end up in the first
		// line. Try-with-resources closes the reader and, through it, the stream that was passed
		// in.
		try (BOMInputStream bomStream = new BOMInputStream(bufferedInputStream);
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(bomStream));) {

			listOfAnnotationArrays = GeneOntologyAnnotationFileReader.parse(bufferedReader, fileName, progressMeasurer);
		}

		// A null result from the reader is returned as null, not as an empty array.
		return listOfAnnotationArrays == null ? null : listOfAnnotationArrays.toArray(new ClcObject[0]);
	}

	@Override
	public String getName() {
		return "Gene ontology annotation file Importer";
	}

	@Override
	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getClassKey() {
		return "gene_ontology";
	}

}

package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

/**
 * Accept a file as a Gene Ontology annotation file based on file extension,
 * sniffed file format or file name.
 */
public class GeneOntologyAnnotationFileFilter extends ClcFileFilter {

	/**
	 * No extensions are registered here, so acceptance is decided entirely in accept.
	 */
	public GeneOntologyAnnotationFileFilter() {
		super(new String[] { }, "Gene Ontology Annotation file");
	}

	@Override
	public boolean accept(File f) {
		// This takes the text after the last dot. The match is case-sensitive, so "x.GAF" falls
		// through to the later checks.
		String extension = FilenameUtils.getExtension(f.getName());
		if ("gaf".equals(extension))
			return true;
		
		// Content sniffing catches annotation files whose names give no hint.
		ImportExportFileFormat fileFormat = FileFormatSniffer.guessFileFormat(f);
		if (fileFormat == ImportExportFileFormat.geneontologyannotation)
			return true;
		
		// Directories are accepted so they remain browsable. Names containing "gene_association"
		// anywhere pass, e.g. "gene_association.goa_human".
		return f.isDirectory() || 0 <= f.getName().indexOf("gene_association");
	}

}

package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class GeneOntologyAnnotationFilter extends ClcFileFilter {

    public GeneOntologyAnnotationFilter() {
        // The extension list is empty, so acceptance rests entirely on the checks in accept.
        super(new String[]{}, "Gene Ontology Annotation file");
    }

    /**
     * Checks run in order: gaf extension, sniffed content, any directory, then a name containing
     * gene_association. The first match wins, and gaf files are never sniffed.
     */
    @Override
    public boolean accept(File file) {

        //accept the gaf extension
        String extension = FilenameUtils.getExtension(file.getName());
        if ("gaf".equals(extension)) {
            return true;
        }

        // If that did not work, try looking at the content
        ImportExportFileFormat format = FileFormatSniffer.guessFileFormat(file);
        if (format == ImportExportFileFormat.geneontologyannotation) {
            return true;
        }

        // Well, allow all directories
        if (file.isDirectory()) {
            return true;
        }

        //otherwise look if the name contains the text gene_association
        return file.getName().indexOf("gene_association") >= 0;
    }
}

/*
 * File filter for the Lasergene importer that matches the pro and seq extensions, and also any
 * file sniffed as lasergene, fasta, genbank or swissprot.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public class LasergeneFileFilter extends ClcFileFilter {


  public LasergeneFileFilter() {
    super(new String[]{"pro", "seq"}, "Lasergene sequence (protein/nucleotide) (.pro/.seq)");
  }

  public boolean accept(File file) {
    // The content is sniffed once and compared against four formats, so a plain FASTA file also
    // passes this filter.
    ImportExportFileFormat fileFormat = FileFormatSniffer.guessFileFormat(file);
    return  super.accept(file) || fileFormat==ImportExportFileFormat.lasergene || fileFormat==ImportExportFileFormat.fasta || fileFormat==ImportExportFileFormat.genbank || fileFormat==ImportExportFileFormat.swissprot;
    
  }
}

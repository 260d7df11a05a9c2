/*
 * File filter that matches FASTA input by its extension or, failing that, by sniffing its content.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public class FastaFileFilter extends ClcFileFilter {

  public FastaFileFilter() {
    super(new String[]{"fa", "fsa", "fasta"}, "FASTA (.fa/.fsa/.fasta)");
  }

  public boolean accept(File file) {
    // The check short-circuits, so the content is sniffed only when the extension check rejects
    // the file.
    return super.accept(file) || FileFormatSniffer.guessFileFormat(file) == ImportExportFileFormat.fasta;
  }
}

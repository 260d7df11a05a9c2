/*
 * Decides which files the EMBL importer accepts. A file passes when its extension is .emb or
 * .embl, or when FileFormatSniffer guesses its content as EMBL, so EMBL text under another name
 * still passes.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

/**
 * File filter for reading EMBL files
 */
public class EmblFileFilter extends ClcFileFilter {

  /** Accept EMBL files (.emb/.embl) */
  public EmblFileFilter() {
    super(new String[]{"emb", "embl"}, "Embl (.emb/.embl)");
  }

  @Override
  public boolean accept(File f) {
    final boolean validFormat = super.accept(f);
    final ImportExportFileFormat iF = FileFormatSniffer.guessFileFormat(f);
    return validFormat || iF == ImportExportFileFormat.embl;
  }

}

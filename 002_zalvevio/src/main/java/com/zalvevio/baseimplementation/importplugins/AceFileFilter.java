/*
 * Decides which files the ACE importer accepts. A file passes when its extension is .ace or when
 * FileFormatSniffer guesses its content as ACE, so an ACE file with another name is still
 * accepted.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

/**
 * File filter for reading ACE files
 */
public final class AceFileFilter extends ClcFileFilter {

  /** Accept ACE files (.ace) */
  public AceFileFilter() {
    super(new String[]{"ace"}, "ACE files (.ace)");
  }

  /** {@inheritDoc} */
  @Override
  public boolean accept(final File f) {
    final boolean validFormat = super.accept(f);
    final ImportExportFileFormat iF = FileFormatSniffer.guessFileFormat(f);
    return validFormat || iF == ImportExportFileFormat.ace;
  }

}

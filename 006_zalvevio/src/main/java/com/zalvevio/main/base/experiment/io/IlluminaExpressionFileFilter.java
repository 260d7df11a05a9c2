/*
 * Accepts a file for the Illumina expression import when the base filter accepts its .txt, .text
 * or .csv extension, or when FileFormatSniffer guesses the Illumina expression format from it; the
 * guess is made on every call.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public final class IlluminaExpressionFileFilter extends ClcFileFilter
{
  public IlluminaExpressionFileFilter()
  {
    super(new String[] { "txt", "text", "csv"
    }, "Illumina expression file " + "(.txt/.text)");
  }

  @Override
  public boolean accept(File f)
  {
	  ImportExportFileFormat format = FileFormatSniffer.guessFileFormat(f);
	  return (super.accept(f) || format == ImportExportFileFormat.illuminaexpression);
  }
}

/*
 * File filter for GVF files, matched by the gvf extension or, when that fails, by content that
 * sniffs as gvf.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public class GvfFileFilter extends ClcFileFilter {

  public GvfFileFilter() {
    super(new String[]{"gvf"}, "GVF (.gvf)");
  }

  public boolean accept(File file) {
    return super.accept(file) ||  FileFormatSniffer.guessFileFormat(file) == ImportExportFileFormat.gvf;

  }
}

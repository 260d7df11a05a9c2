/*
 * File filter for VCF variant files, matched by the vcf extension or, when that fails, by content
 * sniffed as vcf.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public class VcfFileFilter extends ClcFileFilter {


  public VcfFileFilter() {

    super(new String[]{"vcf"}, "VCF (.vcf)");

  }


  public boolean accept(File file) {

    return super.accept(file) || FileFormatSniffer.guessFileFormat(file) == ImportExportFileFormat.vcf;

  }
}

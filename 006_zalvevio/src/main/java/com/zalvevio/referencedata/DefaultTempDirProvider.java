/*
 * Supplies temporary directories by delegating to FileUtil.getTempDir; the shared INSTANCE is one
 * stateless provider.
 */
package com.zalvevio.referencedata;

import com.zalvevio.api.base.util.FileUtil;

import java.io.File;
import java.io.IOException;

public class DefaultTempDirProvider implements TempDirProvider {
  public static final TempDirProvider INSTANCE = new DefaultTempDirProvider();

  @Override
  public File createTempDir() throws IOException {
    return FileUtil.getTempDir();
  }
}

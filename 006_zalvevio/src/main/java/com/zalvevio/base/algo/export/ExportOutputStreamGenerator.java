/*
 * Source of new buffered output streams for an export, used by ExportAlgoState; one variant takes
 * a file extension and one does not.
 */
package com.zalvevio.base.algo.export;

import com.zalvevio.api.base.persistence.PersistenceException;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

interface ExportOutputStreamGenerator
{

  BufferedOutputStream newStream(String extension)
          throws PersistenceException, FileNotFoundException, IOException;

  BufferedOutputStream newStream()
          throws PersistenceException, FileNotFoundException, IOException;

}

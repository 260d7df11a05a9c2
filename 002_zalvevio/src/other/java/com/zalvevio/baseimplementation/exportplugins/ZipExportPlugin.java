/*
 * Exports the selected objects as one zip archive. Each object is first written into a shared
 * temporary directory, and then that tree is walked recursively and every file is streamed into a
 * ZipOutputStream wrapped around the caller's stream. Progress is split into two halves of the
 * parent activity, one for exporting and one for zipping. The temporary directory is emptied and
 * deleted afterwards whether the export succeeds or fails.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.RecycleBin;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.FileActivityManager;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.clc.persistence.file.ContainerUtils;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.project.FolderObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;

public class ZipExportPlugin extends ExportPlugin {

  private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "ZipExportPlugin");

  @Override
  public boolean canExport(Class<?>[] classes) {
    return true;
  }

  protected ClcFileFilter createFileFilter() {
    return new ClcFileFilter(new String[]{"zip"}, "Zip file (.zip)");
  }
  
  @Override
  public ExportAlgoParameters getParameters(AlgoParameters params) {
    return new ExportAlgoParameters(params, true);
  }

  @Override
  public boolean doExport(ClcObject[] objects, BufferedOutputStream stream, Map<String, Object> map, Activity activity) throws IOException, InterruptedException {
    // The file is only checked for presence; the archive itself is written to the stream argument.
    File file = (File) map.get("file");
    if (file == null) {
      throw new IOException("File must be specified for ZipExport");
    }
    // A recycle bin is rejected only when its folder is the single selected object; folders inside
    // a larger selection are not checked here.
    if (objects.length == 1 && objects[0] instanceof FolderObject) {
      FolderObject folder = (FolderObject) objects[0];
      PersistenceContainer container = folder.getPersistenceContainer();
      if (container instanceof RecycleBin) {
        throw new IOException("A recycle bin cannot be exported");
      }
    }
    File tmpDir = FileUtil.getTempDir();
    try {
      Activity exportStep = activity.getChildActivity(0.5);
      for (int i = 0; i < objects.length; i++) {
        exportStep.checkStop();
        exportStep.setCurrentActivity("Exporting " + objects[i].getName());
        ClcObject uo = objects[i];
        try {
          // Each object gets an equal share of the export phase, e.g. four objects get 0.25 each.
          // Any failure is rethrown as an IOException carrying only the original message.
          exportObject(uo, tmpDir, exportStep.getChildActivity(1.0 / objects.length));
        } catch (Exception e) {
          throw new IOException(e.getMessage());
        }
      }
      exportStep.setProgress(1.0);
      exportStep = activity.getChildActivity(0.5);
      exportStep.setCurrentActivity("Zipping exported data");
      // Closing the zip stream at the end of this block also closes the caller's stream underneath
      // it.
      try (ZipOutputStream zos = new ZipOutputStream(stream)) {
        // The offset is the temp directory path plus one separator, so entry names become
        // relative: with "/tmp/x" (length 6) the offset is 7, turning "/tmp/x/a/b.clc" into
        // "a/b.clc".
        addToZip(tmpDir, zos, tmpDir.getAbsolutePath().length() + 1, FileActivityManager.newInstance(tmpDir, exportStep));
        zos.flush();
        zos.finish();
      }
      exportStep.setProgress(1.0);
      return true;
    } finally {
        // Cleanup errors are only logged at debug level, so they never replace the export's result
        // or exception.
        try {
            FileUtil.deleteContents(tmpDir);

            tmpDir.delete();
        } catch (Exception ex) {
            // Ignore
            logger.debug("", ex);
        }
    }
  }

  private void exportObject(ClcObject uo, File tmpDir, Activity activity) throws PersistenceException, InterruptedException {
    File exportedFile = ContainerUtils.export(uo, tmpDir, activity);
    if (exportedFile != null) {
      // The exported file is also marked for removal at JVM exit, in addition to the cleanup in
      // doExport.
      exportedFile.deleteOnExit();
    }
  }

  private void addToZip(File f, ZipOutputStream zos, int rootLength, FileActivityManager actManager) throws IOException, InterruptedException {
    // A directory whose name starts with a period is skipped together with its whole subtree.
    if (f.getName().startsWith(".")) {
      // Ignore files starting with period
      return;
    }
    if (f.isDirectory()) {
      for (File child : f.listFiles()) {
        actManager.checkStop();
        addToZip(child, zos, rootLength, actManager);
      }
    } else {
      // Backslashes become forward slashes because zip entry names use '/'. The replacement keeps
      // the length the same, so the offset still lines up.
      String path = f.getAbsolutePath().replaceAll("\\\\", "/");
      path = path.substring(rootLength);
      ZipEntry entry = new ZipEntry(path);
      zos.putNextEntry(entry);
      try (InputStream is = new FileInputStream(f)) {
        copyStream(is, zos, f.length(), actManager.getActivityFor(f));
      }
      zos.closeEntry();
    }
  }

  private static void copyStream(final InputStream in, final OutputStream out, final long totalBytes, Activity activity) throws IOException, InterruptedException {
    byte[] bytes = new byte[128 * 1024];
    long sumBytes = 0;
    int n;
    while ((n = in.read(bytes)) >= 0) {
      out.write(bytes, 0, n);

      sumBytes += n;
      activity.checkStop();
      // Progress is the fraction of bytes copied, e.g. 256 KiB of a 512 KiB file gives 0.5. For an
      // empty file the loop body never runs, so there is no division by zero.
      activity.setProgress(1.0 * sumBytes / totalBytes);
    }
    // The stream is flushed but not closed, so addToZip can still close the entry and continue
    // with the next one.
    out.flush();
  }

  @Override
  public String getName() {
    return "Zip";
  }

  @Override
  public String getDescription() {
    return "Export files and folder structure in CLC format to a zip file";
  }

  @Override
  public double getVersion() {
    return 1.0;
  }

  @Override
  public String getClassKey() {
    return "zip";
  }
  
}

/*
 * Downloads groups of BLAST database archives over FTP, unpacks each tar stream into a temporary
 * folder inside the destination, and moves the unpacked files into the destination once a group is
 * done. calculate reads the groups and the target folder from DownloadBlastDatabasesParameters and
 * builds one FtpDownload per archive. Progress is split evenly across groups, and across the files
 * within each group. A shared retry counter lets a busy server be retried after a one-minute
 * pause, while any other failure deletes the temporary folder and ends the run. The static helpers
 * openFtpClient, configureProxy and listFiles read a remote FTP directory into FileEntry objects,
 * whose toRow turns an entry into a table row with its size in whole mebibytes.
 */
package com.zalvevio.plugins.blast.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.HideAlgoFromCommandLineTools;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.clcurl.ClcFileUrl;
import com.zalvevio.api.clc.algorithms.OutputHandlerPoster;
import com.zalvevio.api.clc.download.DownloadException;
import com.zalvevio.api.clc.download.FtpDownload;
import com.zalvevio.api.clc.download.Source;
import com.zalvevio.plugins.blast.BlastDatabaseServer;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPFile;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;
import it.sauronsoftware.ftp4j.FTPListParseException;
import it.sauronsoftware.ftp4j.connectors.HTTPTunnelConnector;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.slf4j.Logger;

/**
 * Minimum and maximum thread counts are both 1, so calculate works through its archives one after
 * another.
 */
@Streaming
@NonExclusive(minThreads = 1, maxThreads = 1)
public final class DownloadBlastDatabasesAlgo extends Algo implements
      HideAlgoFromCommandLineTools
{
   private final static Logger logger = ClcLogger.getLogger(
         ClcLogger.Core, DownloadBlastDatabasesAlgo.class
               .getSimpleName());

   public static long transferCount = 0;


   // ----------------------------------------------------------------------
   @Override
   protected AlgoParametersInterpreter getInterpreter(
         final AlgoParameters parameterObject)
   {
      // Parameters are read through DownloadBlastDatabasesParameters, the same interpreter
      // calculate builds when it starts.
      return new DownloadBlastDatabasesParameters(parameterObject);
   }

   // ----------------------------------------------------------------------
   public DownloadBlastDatabasesAlgo(final ApplicationContext applicationContext)
   {
      super(applicationContext);

   }

   public static class StreamResult {
      public BufferedReader reader;
      public IOException error;
   }

   private static FTPClient openFtpClient(final String serverurl) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException{
      final String url = serverurl.replace("ftp://", "");
      final String server = url.substring(0, url.indexOf("/"));
      final String remoteDir = url.substring(url.indexOf("/"), url.length());

      final FTPClient client = new FTPClient();
      configureProxy(client);
      client.connect(server);

      client.login("anonymous", "user@mail.example");
      client.changeDirectory(remoteDir);

      return client;
   }

   /**
    * Lists the remote directory and copies each entry's name, size and modification date text into
    * a FileEntry. An IOException is logged and whatever was collected so far is returned, possibly
    * an empty list. The FTP-specific exceptions propagate to the caller.
    */
   public static ArrayList<FileEntry> listFiles(final String serverurl, final Activity activity) throws InterruptedException, IllegalStateException, FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException, FTPListParseException{
      final ArrayList<FileEntry> res = new ArrayList<>();
      final BufferedReader reader = null;

      try
      {
         for (final FTPFile file : openFtpClient(serverurl).list()) {
            final FileEntry new_name = new FileEntry(file.getName(), file.getSize(), file.getModifiedDate().toString());
            res.add(new_name);
         }
      }
      catch (final IOException e)
      {
         logger.error("", e);
      }
      return res;
   }

   /**
    * Its size is the sum of its children's sizes, not the size passed to the constructor. Nested
    * folders add up recursively, and an empty folder reports 0.
    */
   public static class FolderEntry extends FileEntry {

      public FolderEntry(final String name, final long size, final String date) {
         super(name, size, date);
      }

      /**
       * Children keep the order in which they were added, and duplicates are kept.
       */
      public ArrayList<FileEntry> children = new ArrayList<>();

      public ArrayList<FileEntry> getChildren(){
         return children;
      }

      public void addChild(final FileEntry child){
         children.add(child);
      }

      @Override
      public long getSize(){
         long size = 0;
         for (final FileEntry e : children) {
            size += e.getSize();
         }
         return size;
      }
   }

   /**
    * Picks an HTTP tunnel connector from the JVM ftp proxy properties. Nothing changes when
    * socksProxySet is "true" in any letter case (read through Boolean.valueOf), or when the host
    * or port is missing or empty. The port must be a decimal integer, or Integer.parseInt throws
    * NumberFormatException.
    */
   public static void configureProxy(final FTPClient client)
   {
      // deal with proxy/nat stuff
      final String socksProxySet = (String) System.getProperties().get("socksProxySet");
      if(Boolean.valueOf(socksProxySet))
      {
         return;
      }

      final String proxyHost = (String) System.getProperties().get("ftp.proxyHost");
      final String proxyPort = (String) System.getProperties().get("ftp.proxyPort");
      final String proxyUser = (String) System.getProperties().get("ftp.proxyUser");
      final String proxyPass = (String) System.getProperties().get("ftp.proxyPassword");

      if(!StringTools.isNotEmpty(proxyHost) || !StringTools.isNotEmpty(proxyPort))
      {
         return;
      }

      HTTPTunnelConnector connect = null;
      // Without a proxy user the tunnel is opened with no credentials; otherwise the user and
      // password are passed together, and the password may be null.
      if(StringTools.isEmptyOrNull(proxyUser))
      {
         connect = new HTTPTunnelConnector(proxyHost, Integer.parseInt(proxyPort));
      }
      else
      {
         connect = new HTTPTunnelConnector(proxyHost, Integer.parseInt(proxyPort), proxyUser, proxyPass);
      }

      client.setConnector(connect);
   }

   public static class FileEntry {
      private final String date;
      private final String name;
      private final long size;

      @Override
      public String toString(){
         return name + " ";
      }

      /**
       * Builds the row as name, date, size in MiB, groups, title. The groups for this name are
       * joined with single spaces, or replaced by "?" when filesToGroups has no entry for the
       * name. A missing title gives an empty string.
       */
      public Serializable[] toRow(final HashMap<String, String[]> filesToGroups, final HashMap<String, String> titles){
         String groups = "";
         if(filesToGroups.containsKey(name)){
            String sp = "";
            for (final String t : filesToGroups.get(name)) {
               groups += sp + t;
               sp = " ";
            }
         }else{
            groups = "?";
         }
         String title = "";
         if(titles.containsKey(name)){
            title = titles.get(name);
         }
         // Rounds up to whole MiB through getSize, so a FolderEntry shows its children's total.
         // For example, 0 bytes gives 0, 1 byte gives 1, 1048576 gives 1 and 1048577 gives 2.
         return new Serializable[] { name, date, ((getSize() + (1024 * 1024)) - 1) / (1024 * 1024), groups, title };
      }

      public FileEntry(final String name, final long size, final String date) {
         this.date = date;
         this.name = name;
         this.size = size;
      }

      public String getDate() {
         return date;
      }

      public String getName() {
         return name;
      }

      public long getSize() {
         return size;
      }
   }


   // ----------------------------------------------------------------------
   public void reset()
   {}

   // ----------------------------------------------------------------------
   @Override
   public boolean isSuspendable()
   {
      // The run cannot be suspended and resumed; calculate only checks for stop requests, through
      // checkStop and shouldStop.
      return false;
   }

   // ----------------------------------------------------------------------
   @Override
   public String getName()
   {
      return "Download BLAST Databases";
   }

   /**
    * Deletes a directory tree bottom-up: each file is deleted when it is visited, and each
    * directory after its contents. The first IOException ends the walk and is only logged, so part
    * of the tree can remain.
    */
   private void deleteRecursively(final File file){
      final Path directory = file.toPath();
      try {
         Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs)
                  throws IOException {
               Files.delete(file);
               return FileVisitResult.CONTINUE;
            }
            @Override
            public FileVisitResult postVisitDirectory(final Path dir, final IOException exc) throws IOException {
               Files.delete(dir);
               return FileVisitResult.CONTINUE;
            }

         });
      } catch (final IOException e) {
         logger.warn("Failed to delete tmpfolder", e);
      }

   }

   /**
    * Moves each top-level entry of source into destination, replacing any entry there with the
    * same name, then deletes the emptied source. The result of that final delete is not checked.
    */
   private void moveContents(final File destination, final File source) throws IOException{
      final Path destPath = destination.toPath();

      try (DirectoryStream<Path> sourceFiles = Files.newDirectoryStream(source.toPath())) {
         for(final Path p : sourceFiles){
            Files.move(p, destPath.resolve(p.getFileName()), StandardCopyOption.REPLACE_EXISTING);
         }
      }
      source.delete();
   }

   /**
    * Supplies the numeric suffix of each temporary folder name.
    */
   Random random = new Random();

   @Override
   public void calculate(final OutputHandler handler, final CallableExecutor callableExecutor)
         throws AlgoException, InterruptedException
   {
      final DownloadBlastDatabasesParameters params = new DownloadBlastDatabasesParameters(getParameters());
      final Activity activity = getActivity();
      File tmpDir = null;
      final ArrayList<ArrayList<String>> dlList = params.getDLList();
      // The retry budget for busy-server failures is shared by all files and groups, and is set
      // back to 3 only after an archive succeeds.
      int retryCount = 3;
      final ClcFileUrl url = params.getLocation();
      // The destination folder is the location URL's resource, read as a local path. An unwritable
      // folder ends the run with a message rather than an exception.
      final File dest = new File((String) url.getResource());
      if(!dest.canWrite()){
         handler.postMessage("Error: No write permission for the folder: "+dest.getAbsolutePath(), this);
         return;
      }
      for (final ArrayList<String> toDownload : dlList) {
         // Each group gets an equal share of the overall progress, and each file an equal share of
         // its group. With 2 groups of 4 files, each file is worth 1/8.
         final Activity fileActivity = activity.getChildActivity(1d / dlList.size());

         // Each group unpacks into its own temporary folder inside the destination, so partial
         // downloads stay out of the destination until the move. The suffix lies between 0 and
         // 9999998. If a folder of that name already exists, mkdir fails and the run ends.
         tmpDir = new File(dest.getAbsolutePath() + File.separator + "mkblasttmp" + random.nextInt(9999999));
         if(!tmpDir.mkdir()){
            handler.postMessage("Error creating temporary directory. Check that writing permission is set for the folder: "+dest.getAbsolutePath(), this);
            return;
         }


         for (int n = 0; n < toDownload.size(); n++) {
            // Checked before each archive, so a stop request takes effect between downloads.
            getActivity().checkStop();

            final Activity childActivity = fileActivity.getChildActivity(1d / toDownload.size());
            final String name = toDownload.get(n);

            final Source source = new Source();
            source.setLocation(BlastDatabaseServer.getFtpUrl().replace("ftp://", "") + name);
            source.setProtocol("ftp");
            source.setName(name);
            source.setProvider("NCBI");
            final FtpDownload downloader = new FtpDownload(logger, new OutputHandlerPoster(this, handler), source);

            final Activity childChildActivity = childActivity.getChildActivity(1d);
            // The decompressed download stream is read as a tar archive. try-with-resources closes
            // it after success, after failure and before a retry.
            try (TarArchiveInputStream tarinput = new TarArchiveInputStream(
                  downloader.getDecompressedStream(childChildActivity)))
            {
               childChildActivity.setCurrentActivity("Downloading "
                     + name);
               handler.postStatus("Starting download of " + name, this);
               TarArchiveEntry entry = tarinput.getNextTarEntry();
               while (entry != null)
               {
                  getActivity().checkStop();
                  final byte[] buffer = new byte[1024 * 1024 * 2];
                  // The first read happens before the output file is opened, so an entry with no
                  // data still creates an empty file.
                  int bytesRead = tarinput.read(buffer);
                  final File entryFile = new File(tmpDir, entry.getName());
                  // Rejects any entry whose canonical path falls outside the temporary folder,
                  // such as a name containing .. segments. The IOException goes to the general
                  // handler below, which deletes the folder and aborts the run.
                  if (!entryFile.getCanonicalPath().startsWith(tmpDir.getCanonicalPath() + File.separator))
                  {
                     throw new IOException("Archive entry outside of target folder: " + entry.getName());
                  }
                  try (final BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(entryFile)))
                  {
                     while (bytesRead != -1)
                     {
                        // A read can return 0 bytes, so only positive counts are written.
                        if (bytesRead > 0)
                        {
                           out.write(buffer, 0, bytesRead);
                        }
                        bytesRead = tarinput.read(buffer);
                     }
                  }
                  // Reads on the tar stream stop at the end of the current entry, so the next
                  // entry is fetched only after the inner loop reaches -1.
                  entry = tarinput.getNextTarEntry();
               }

               childChildActivity.setProgress(1);
               handler.postStatus("Succesfully downloaded " + name,
                     this);
            }
            catch (final DownloadException dex)
            {
               // Once the retries are used up, the group's temporary folder is deleted and the
               // remaining files of the group are skipped.
               if (retryCount == 0)
               {
                  handler.postMessage("Transfer of " + name
                        + " failed!", this);
                  deleteRecursively(tmpDir);
                  break;
               }
               handler.postStatus("FTP server busy. Waiting one minute before resuming", this);
               try
               {
                  // An interrupt during this wait is only logged, and the retry still goes ahead.
                  Thread.sleep(60 * 1000);
               }
               catch (final InterruptedException e)
               {
                  logger.error("", e);
               }
               retryCount--;
               n--;
               // retry the same file without resetting the retry counter
               continue;
            }
            catch (final Exception ex)
            {
               // Any other failure deletes the temporary folder first. If a stop was requested, it
               // is reported as an InterruptedException so that cancelling does not show up as an
               // error. Otherwise the run ends with an AlgoWarningException that wraps the cause.
               deleteRecursively(tmpDir);
               if (shouldStop()){
                  throw new InterruptedException();
               }
               logger.error(
                           "Error transferring files ("
                                 + ex.getMessage()
                                 + "). Download aborted!",
                           ex);
               handler.postMessage(
                     "Error transferring files ("
                           + ex.getMessage()
                           + "). Download aborted!", this);
               throw new AlgoWarningException(ex);
            }
            // Reached only after an archive succeeds, because both catch branches leave this
            // iteration.
            retryCount = 3;
            childActivity.setProgress(1);
         }
         try
         {
            // The move happens only after the group's files have been processed. If it fails, the
            // files stay in the temporary folder, the user is told its path, and the next group
            // starts.
            moveContents(dest, tmpDir);
         }
         catch (final IOException e){
            handler.postMessage("Error: Could not move files to destination. Please manually move files inside "+tmpDir.getAbsolutePath() + " to "+dest.getAbsolutePath(), this);
         }
         fileActivity.setProgress(1);
      }
      activity.setProgress(1);
   }

   // ----------------------------------------------------------------------
   @Override
   public String getClassKey()
   {
      return "download_blast_db";
   }

   // ----------------------------------------------------------------------
   @Override
   public double getVersion()
   {
      return 1.0;
   }
}

package com.zalvevio.plugins.blast;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.NativeExecutables;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.blastdb.BlastDb;
import com.zalvevio.api.clc.datatypes.bioinformatics.blastdb.BlastNucleotideDb;
import com.zalvevio.api.clc.datatypes.bioinformatics.blastdb.BlastProteinDb;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

/**
 * A factory class that makes a blast database from a FASTA file with the makeblastdb executable.
 *
 */
public final class BlastDbFactory {

  private BlastDbFactory() {
  }

  /**
   * Makes a blast database from a FASTA file!
   *
   * @param context The application context used to locate the makeblastdb executable
   * @param fastaFile The FASTA file to create the database for.
   * @param parentDir The directory in which the new database should be placed
   * @param isProtein whether the database should be a protein or nucleotide database
   * @param dbName A name for the database. If null, a random name based on the FASTA file name is used.
   * @param title A title for the database, or null for none
   * @param parse_seqids Whether to parse the id for the sequences (makeblastdb option).
   * @return a reference to the created database
   * @throws IOException If the database couldn't be created
   * @throws InterruptedException If the execution was interrupted
   */
  public static BlastDb makeBlastDb(ApplicationContext context,
                                    File fastaFile, File parentDir,
                                    boolean isProtein, String dbName, String title, boolean parse_seqids) throws IOException, InterruptedException {

    // parentDir is handed to runCommand below, so it is created before the command starts.
    parentDir.mkdirs();

    final ArrayList<String> args = new ArrayList<String>();
    File f = NativeExecutables.getInstance().getExecutableFile("blast", "progene-base", context, "makeblastdb");
    args.add(f.getAbsolutePath());

    // This is the directory holding makeblastdb; its lib subdirectory is passed to runCommand.
    String basePathWithEscapemark = new File(f.getAbsolutePath()).getParent();



    if (title != null && title.length() > 0) {
      args.add("-title");

      // On Windows the title is wrapped in double quotes; on other platforms it is passed as is.
      if (Platform.isWindows()) {
        args.add("\"" + title + "\"");
      } else {
        args.add(title);
      }

    }
    args.add("-input_type");
    args.add("fasta");
    if (parse_seqids) {
      args.add("-parse_seqids");
    }


    args.add("-in");
    args.add(toCommandPath(fastaFile));
    args.add("-dbtype");
    args.add(isProtein ? "prot" : "nucl");
    args.add("-out");
    // A given name is trimmed and its spaces replaced, so " my db " becomes "my_db".
    if (dbName != null) {
      dbName = dbName.trim();
      dbName = StringTools.replaceSpacesWithAnUnderscore(dbName);
    } else {
      // Without a name, a random number below 1000000 is prefixed to the FASTA file name and the
      // last extension dropped, e.g. 4711 and "seqs.fa" give "4711seqs". The leading digits keep
      // dotIdx above 0 whenever a dot exists.
      dbName = new Random().nextInt(1000000) + fastaFile.getName();
      final int dotIdx = dbName.lastIndexOf('.');
      if (dotIdx > 0) {
        dbName = dbName.substring(0, dotIdx);
      }
    }
    args.add(dbName);

    final BlastCommandRunner.CommandOutput errors = new BlastCommandRunner.CommandOutput();
    final BlastCommandRunner.CommandOutput stdout = new BlastCommandRunner.CommandOutput();
    final ProgressMeasurer progressMeasurer = new ProgressMeasurer();
    final int error = BlastCommandRunner.runCommand(args, progressMeasurer, stdout, errors, basePathWithEscapemark + File.separator + "lib", parentDir);

    //check for error
    final String err = errors.getText();
    // A nonzero exit code fails first, with stderr in the message. On exit code 0, any stderr text
    // still fails unless it is the comma-replacement warning, which is only logged.
    if (error != 0) {
      throw new IOException("MakeBlastDB failed (Exit code indicates error). Msg was '" + err + "'");
    }
    if (err.length() > 0) {
      // Just check if the error message is well-known. In that case, show a helpful message to the user.
      if (err.contains("libbz2.so")) {
        throw new IOException(LIBBZ2_MISSING_MESSAGE);
      } else if (err.contains("'comma' symbol and replaced with 'underscore'")) {
        ClcLogger.Algo.warn(err);
      } else {
        throw new IOException(err);
      }

    }
    // The final dbName, exactly as passed to -out, is used for both name arguments, with parentDir
    // in the same path form as the command arguments.
    if (isProtein) {
      return new BlastProteinDb(dbName, dbName, toCommandPath(parentDir));
    } else {
      return new BlastNucleotideDb(dbName, dbName, toCommandPath(parentDir));
    }
  }

  /**
   * Windows gets the short path name; other platforms get the absolute path, quoted if it contains
   * spaces.
   */
  private static String toCommandPath(File f) {
    if (Platform.isWindows()) {
      return getShortPath(f);
    } else {
      return quotePathIfSpaces(f);
    }
  }

  /**
   * Constructs a string from the specified file. If the path contains spaces, quotation marks are added around the path.
   */
  static String quotePathIfSpaces(File f) {
    String path = f.getAbsolutePath();
    if (path.contains(" ")) {
      path = "\"" + path + "\"";
    }
    return path;
  }

  static String getShortPath(File f){
    return FileUtil.getShortPathName(f.getAbsolutePath());
  }


  public static final String LIBBZ2_MISSING_MESSAGE = "BLAST does not have the required library libbz2.so.";
}

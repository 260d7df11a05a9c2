/*
 * Runs a local BLAST search as a framework algorithm. It gathers the input objects as queries,
 * reads the chosen program and that program's parameters from the stored parameter set, and
 * rejects invalid word sizes. It then points the search at a database path, a single database
 * object or subject sequences. The search result, together with any fatal exception or stop
 * reason, goes to BlastOutputHelper, which builds and posts the output.
 */
package com.zalvevio.plugins.blast.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.blast.BlastFactory;
import com.zalvevio.api.base.algorithm.blast.BlastOutputHandler;
import com.zalvevio.api.base.algorithm.blast.BlastProgram;
import com.zalvevio.api.base.algorithm.blast.BlastResult;
import com.zalvevio.api.base.algorithm.blast.LocalBlast;
import com.zalvevio.api.base.algorithm.blast.parameters.LocalBlastProgramAlgoParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.LocalBlastParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.Exclusive;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.clcurl.ClcFileUrl;
import com.zalvevio.api.clc.algorithms.blast3.LocalBlastWithDB;
import com.zalvevio.api.clc.algorithms.parameter.blast.BlastParameterFactory;
import com.zalvevio.api.clc.datatypes.bioinformatics.blastdb.BlastDb;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.plugins.blast.BlastWordSizes;

import java.util.ArrayList;
import java.util.List;

@Exclusive
public final class BlastAlgo extends Algo {

  public BlastAlgo(ApplicationContext ctx) {
    super(ctx);
  }

  public void calculate(final OutputHandler handler, final CallableExecutor executor)
      throws AlgoException, InterruptedException {
    final KnownEndIterator inputIterator = getInputObjectsIterator();
    // Input objects are copied into a list because the runner takes its queries as a list; the
    // iterator's element count only presizes it.
    final List<ClcObject> inputObjects = new ArrayList<ClcObject>(inputIterator.getElementCount());

    while (inputIterator.hasNext()) {
      inputObjects.add((ClcObject) inputIterator.next());
    }

    // The top-level view decides which BLAST program runs; the program-specific parameters are
    // then read from the same stored parameter set for that program.
    LocalBlastProgramAlgoParameters top = new LocalBlastProgramAlgoParameters(getParameters(), getApplicationContext());
    BlastProgram program = top.getBlastProgram();
    LocalBlastParameters algoParams = BlastParameterFactory.getLocalBlastParameters(program, getParameters());
    // Word sizes are checked before any search is set up, so a bad setting fails with all
    // collected messages joined into one AlgoException and no BLAST work starts.
    List<String> wordSizeErrors = BlastWordSizes.validateWordSize(algoParams, program);

    if (!wordSizeErrors.isEmpty()) {
      String errorText = StringTools.asString(wordSizeErrors, 5, 10);
      throw new AlgoException(errorText);
    }

    // Parameters and queries must be set on the runner before blast is called below.
    LocalBlast localBlast = BlastFactory.getInstance().getLocalBlast(program);
    localBlast.setParameters(algoParams);
    localBlast.setQueryObjects(inputObjects);

    List<ClcObject> subject = top.getSubject();
    // Fails before the search starts when database settings and subject sequences are both given
    // or both missing.
    checkSubjectSource(top, subject);
    String path = top.getBlastDbPathNoExtension();

    // A database path takes precedence over subject objects; otherwise a lone BlastDb subject is
    // used as the database, and any other subject list, such as two sequences, is searched
    // directly.
    if (path != null) {
      localBlast.setBlastDbPath(path);
    } else if (subject.size() == 1 && subject.get(0) instanceof BlastDb) {
      ((LocalBlastWithDB)localBlast).setSubjectDatabase((BlastDb)subject.get(0));
    } else {
      localBlast.setSubjectObjects(subject);
    }

    if (subject != null && subject.size() > 0) {
      LocalBlastProgramAlgoParameters topWithDefaultSubject = new LocalBlastProgramAlgoParameters(getParameters(), getApplicationContext());
      topWithDefaultSubject.setBlastDbName("Created on the fly");
    }

    try {
      // Forwards the runner's messages and status lines to the framework handler, with this
      // algorithm as their source.
      BlastOutputHandler blastHandler = new BlastOutputHandler() {
        public void postMessage(String message) {
          handler.postMessage(message, BlastAlgo.this);
        }

        public void postStatus(String status) {
          handler.postStatus(status, BlastAlgo.this);
        }
      };

      BlastResult result = localBlast.blast(getApplicationContext(), getActivity(), blastHandler);
      String reason = result.getReasonForPrematureStop();
      Exception exception = result.getFatalException();
      // Set by a fatal exception, a premature-stop reason or both; it is passed on as the error
      // flag, so an empty result list is dropped without a zero-hits message.
      boolean exceptionWithoutReason = false;

      if (exception != null) {
        // Posted as class name and message, so an IOException with message "disk full" appears as
        // "IOException: disk full".
        String msg = exception.getClass().getSimpleName() + ": " + exception.getMessage();
        handler.postMessage(msg, this);
        exceptionWithoutReason = true;
      }

      if (reason != null) {
        exceptionWithoutReason = true;
        // The reason goes line by line to the status channel, while the posted message only says
        // BLAST failed and, when there is at least one line, points to the log.
        ArrayList<String> lines = ExternalBlastAlgo.lineSplit(reason, 80, 0, false);
        String seeLog = lines.size() > 0 ? "See log for details!" : "";
        handler.postMessage("BLAST Failed. " + seeLog, this);

        for (String each : lines) {
          handler.postStatus(each, this);
        }
      }

      // Output is still built after a failure, because the result list may hold outputs.
      BlastOutputHelper.createOutput(handler, result, this, exceptionWithoutReason);
    } catch (InterruptedException ie) {
      throw ie;
    } catch (Exception e) {
      throw new AlgoException(e);
    }
  }

  // A database needs both location and name; subject sequences exclude both.
  private void checkSubjectSource(LocalBlastProgramAlgoParameters params, List<ClcObject> subject) throws AlgoException {
    // For example, an empty subject with a location and a name passes; one subject sequence with a
    // name but no location fails, and so does an empty subject with no location.
    String message = "Either (dbpath and dbname) or subject must be specified - not both";
    ClcFileUrl dbLocation = params.getBlastDbLocation();
    String dbName = params.getBlastDbName();

    if (subject.isEmpty()) {
      if (dbLocation != null && !StringTools.isEmptyOrNull(dbName)) {
        return;
      }
      throw new AlgoException(message);
    }

    if (dbLocation == null && !StringTools.isNotEmpty(dbName)) {
      return;
    }
    throw new AlgoException(message);
  }

  public String getName() {
    return "BLAST";
  }

  /**
   * Resets the top-level settings and then every BLAST program's parameter set, all written into
   * one parameter object, so a later switch of program finds its defaults already present.
   */
  public AlgoParameters createNewDefaultParameterObject() {
    AlgoParameters defaultParameters = super.createNewDefaultParameterObject();
    LocalBlastProgramAlgoParameters top = new LocalBlastProgramAlgoParameters(defaultParameters, getApplicationContext());
    top.setToDefault();
    BlastProgram[] arr = BlastProgram.values();

    for (int i = 0; i < arr.length; ++i) {
      LocalBlastParameters params = BlastParameterFactory.getLocalBlastParameters(arr[i], defaultParameters);
      params.setToDefault();
    }

    return defaultParameters;
  }

  /**
   * Stored parameters are read through the top-level local BLAST view.
   */
  protected AlgoParametersInterpreter getInterpreter(AlgoParameters params) {
    return new LocalBlastProgramAlgoParameters(params, getApplicationContext());
  }

  public String getClassKey() {
    return "blast";
  }

  public double getVersion() {
    return 1.1D;
  }

  private static <T extends Exception> T passThrough(T ex) {
    return ex;
  }

  public static long counter = 0L;

}

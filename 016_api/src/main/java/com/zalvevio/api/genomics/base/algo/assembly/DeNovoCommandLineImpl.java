/*
 * Builds command-line fragments for external reference mapping and de novo assembly programs from
 * a DeNovoWithMappingParameters object, and resolves those programs through the supplied
 * AssemblyExecutables. Program-wide options come from the get...Parameters methods. Per-file
 * options come from the getPerFile methods, which add the orientation and distance bounds for
 * paired reads. The set of guidance-only reads is copied once at construction and decides the
 * guidance flag written for each file.
 */
package com.zalvevio.api.genomics.base.algo.assembly;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.interpreters.DeNovoWithMappingParameters;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DeNovoCommandLineImpl implements PowerAssemblyCommandLine {

  /**
   * Every read gets this same fixed limit from getReadFileLimit, whatever its content.
   */
  private static final int LONG_FILE_LIMIT = 10000000;

  protected static final String GUIDANCE_ONLY_KEY = "read_is_guidance_only";
  private final DeNovoWithMappingParameters parms;
  private final ApplicationContext context;
  private final AssemblyAlgoFacade.AssemblyExecutables execs;
  private Set<ClcObject> guidanceOnlySet;

  DeNovoCommandLineImpl(ApplicationContext context, DeNovoWithMappingParameters parms, AssemblyAlgoFacade.AssemblyExecutables execs) {
    this.parms = parms;
    this.context = context;
    this.execs = execs;
    // Copied into a HashSet once, so later changes to parms.guidanceOnly are not seen; the lookup
    // receives context, which is null for the unit-test instance.
    this.guidanceOnlySet = new HashSet<>(parms.guidanceOnly.getClcObjects(context));
  }

  /**
   * Builds an instance with a null context and executables that delegate to PowerAssemblyTools, so
   * every call that uses the context receives null.
   */
  public static PowerAssemblyCommandLine createUnitTestInstance(DeNovoWithMappingParameters parms) {
    AssemblyAlgoFacade.AssemblyExecutables execs = new AssemblyAlgoFacade.AssemblyExecutables() {
      @Override
      public File getExecutable(ApplicationContext appContext, String name) {
        return PowerAssemblyTools.getExecutableFile(appContext, name);
      }

      @Override
      public boolean isAvailable(ApplicationContext appContext, String programName, OutputHandler handler, Algo algo) {
        return PowerAssemblyTools.isAvailable(appContext, programName, handler, algo);
      }
    };
    return new DeNovoCommandLineImpl(null, parms, execs);
  }

  @Override
  public String getProgramParametersReference(boolean shortReads) {
    // The shortReads flag is ignored; the result equals that for a null read, because the read
    // overload never uses its argument.
    return getProgramParametersReference(null);
  }

  @Override
  public String getProgramParametersReference(ClcObject read) {

    StringBuilder sb = new StringBuilder();
    sb.append(" -s ");
    sb.append(parms.similarityFraction.get());
    sb.append(" -l ");
    sb.append(parms.lengthFraction.get());
    sb.append(" -g ");
    sb.append(parms.insertCost.get());
    sb.append(" -e ");
    sb.append(parms.deletionCost.get());
    sb.append(" -x ");
    sb.append(parms.mismatchCost.get());
    sb.append(" -a ");
    sb.append(parms.alignmentMode.get());
    sb.append(" -r ");
    sb.append(parms.matchMode.get());
    sb.append(" --interactive-license ");

    // Adds a CPU cap only when the platform restricts the processor count; for example, a limit of
    // 4 appends " --cpus 4 ".
    if (Platform.isMaxProcessorCountRestricted()) {
      sb.append(" --cpus " + Platform.getMaxProcessorCount() + " ");
    }


    return sb.toString();
  }

  @Override
  public String getProgramParametersDeNovo() {
    StringBuilder sb = new StringBuilder();
    sb.append(" -m ");
    sb.append(parms.minContigLength.get());
    sb.append(" --interactive-license ");
    if (Platform.isMaxProcessorCountRestricted()) {
      sb.append(" --cpus " + Platform.getMaxProcessorCount() + " ");
    }
    if (!parms.performScaffolding.get())
      sb.append(" -n ");
    return sb.toString();
  }

  @Override
  public String getPerFileParametersDeNovo(ClcObject read) {

    String guidanceCmd = "";
    // The -g flag is written only when at least one read is guidance-only; in that case reads in
    // the set get " -g ignore " and every other read gets " -g use ".
    if (!guidanceOnlySet.isEmpty()) {
      guidanceCmd = guidanceOnlySet.contains(read) ? " -g ignore " : " -g use ";
    }

    // For paired reads, the guidance flag is followed by -q -p, the orientation and distance
    // abbreviations, then the minimum and maximum distances; for example, distances 180 and 250
    // end the string with "180 250".
    if (PowerAssemblyTools.ReadType.getReadType(read) == PowerAssemblyTools.ReadType.PAIRED) {
      int minDistance = PairedSequenceListTools.getMinDistance(read);
      int maxDistance = PairedSequenceListTools.getMaxDistance(read);
      return guidanceCmd + " -q -p " + getPairedMode(read) + " " + minDistance + " " + maxDistance;
    } else {
      // No leading space is needed here, because a non-empty guidance flag already ends in one.
      return guidanceCmd + "-q -p no ";
    }
  }

  /**
   * UNKNOWN orientations fall back to DEFAULT, so a paired read always yields both abbreviations
   * separated by a space.
   */
  private static String getPairedMode(ClcObject read) {
    PairedSequenceListTools.ReadOrientation orientation = PairedSequenceListTools.getReadOrientation(read);
    if (orientation == PairedSequenceListTools.ReadOrientation.UNKNOWN) {
      orientation = PairedSequenceListTools.ReadOrientation.DEFAULT;
    }
    return orientation.abbrev + " " + orientation.distAbbrev;
  }

  @Override
  public String getPerFileParametersDeNovo() {
    return "-q -p no ";
  }

  @Override
  public String getPerFileParametersReference(ClcObject read) {
    if (PowerAssemblyTools.ReadType.getReadType(read) == PowerAssemblyTools.ReadType.PAIRED) {
      int minDistance = PairedSequenceListTools.getMinDistance(read);
      int maxDistance = PairedSequenceListTools.getMaxDistance(read);
      return " -q -p " + getPairedMode(read) + " " + minDistance + " " + maxDistance;
    } else {
      return "-q -p no ";
    }
  }

  @Override
  public String getPerFileParametersReference() {
    return "-q -p no ";
  }

  @Override
  public File getProgramNameReference(ClcObject read) {
    // The read is ignored, so every read resolves to the same mapper executable.
    return getProgramNameReference(false);
  }

  @Override
  public File getProgramNameReference(boolean shortReads) {
    return execs.getExecutable(context, "clc_mapper_ilo");
  }

  @Override
  public File getProgramNameDeNovo() {
    return execs.getExecutable(context, "clc_assembler_ilo");
  }

  @Override
  public Map<String, String> getHistory(ClcObject read) {
    return getHistory(read, parms);
  }

  /**
   * Lets callers pass parameters other than the ones this instance holds, while still using this
   * instance's context.
   */
  public Map<String, String> getHistory(ClcObject read, DeNovoWithMappingParameters parms) {
    return DeNovoTools.getHistory(read, parms, context);
  }

  @Override
  public int getReadFileLimit(ClcObject read) {
    return LONG_FILE_LIMIT;
  }

}

/*
 * Turns PowerAssemblyParameters into argument strings for the external reference-mapping and de
 * novo assembler executables, chooses which executable to run, records per-read history and caps
 * read-file sizes. isShortRead classifies each read object: it counts as short only with
 * short-read length and no assemble-as-long setting. That choice selects both the flag set and the
 * mapping executable. Per-read settings are looked up by read id. Paired reads take their
 * distances either from per-read overrides or from the read object. Executables are resolved
 * through the stored AssemblyExecutables with the stored context.
 */
package com.zalvevio.api.genomics.base.algo.assembly;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.interpreters.PowerAssemblyParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.PowerDeNovoAssemblyParameters;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Produce command lines for different invocations by the Power DeNovo
 * and power assembly with mapping algorithm
 *
 */
public class PowerAssemblyCommandLineImpl implements PowerAssemblyCommandLine {

    /**
     * Returned by getReadFileLimit for short reads. It is five times the long-read limit.
     */
    private static final int SHORT_FILE_LIMIT = 50000000;
    private static final int LONG_FILE_LIMIT = 10000000;

    /**
     * Shared with the caller. checkLimit can write a lowered short limit back into the per-read
     * settings obtained from it.
     */
    private final PowerAssemblyParameters parms;
    /**
     * Null for the unit-test instance, so executable lookups then receive a null context.
     */
    private final ApplicationContext context;
    private final AssemblyAlgoFacade.AssemblyExecutables execs;


    PowerAssemblyCommandLineImpl(ApplicationContext context, PowerAssemblyParameters parms, AssemblyAlgoFacade.AssemblyExecutables execs){
        this.parms = parms;
        this.context = context;
        this.execs = execs;
    }

    /**
     * Returns a consistent set of parameters  for testing purposes
     * Can work without an application context
     */
    static public PowerAssemblyCommandLine createUnitTestInstance(PowerAssemblyParameters parms){
        // Routes both lookups straight to the static PowerAssemblyTools helpers, so no
        // algo-specific executable source is involved.
        AssemblyAlgoFacade.AssemblyExecutables execs= new AssemblyAlgoFacade.AssemblyExecutables(){
            @Override
            public File getExecutable(ApplicationContext appContext, String name) {
                 return PowerAssemblyTools.getExecutableFile(appContext, name);
            }

            @Override
            public boolean isAvailable(ApplicationContext appContext, String programName,OutputHandler handler, Algo algo) {
                return PowerAssemblyTools.isAvailable(appContext,programName,handler,algo);
            }
        };

        return new PowerAssemblyCommandLineImpl(null, parms, execs);

    }
    //---------------- Reference with mapping ---------------------------
    @Override
    public String getProgramParametersReference(boolean isShort){
        // Without a read object, an empty id is used for the per-read settings lookup.
        return getProgramParametersReference("",isShort);
    }

    @Override
    public String getProgramParametersReference(ClcObject read) {
        return getProgramParametersReference(read.getId(),isShortRead(read,parms));
    }

    /**
     * Flag order is fixed. First come read-type flags (short: limit, gap costs or -u, mode,
     * mismatch, optional offset; long: similarity, length fraction, costs, mode). Then come the
     * strand, -r, -t, the short-only -m 0.5, the license flag and an optional CPU cap.
     */
    private String getProgramParametersReference(String readId,boolean isShortRead) {
        PowerAssemblyParameters.ReadsParameters readParms = parms.getReadParameters(readId);

        StringBuilder sb = new StringBuilder();
        if (isShortRead){
            // Must run before the limit is appended so the clamped value is the one emitted. It
            // also stores that value via setShortLimit.
            checkLimit(readParms);
            sb.append(" -s ");
            sb.append(readParms.getShortLimit());
            if (!readParms.isShortUngappedAlignment()){
                sb.append(" -g ");
                sb.append(readParms.getShortInsertionCost());
                sb.append(" -e ");
                sb.append(readParms.getShortDeletionCost());
            }else{
                // Ungapped alignment sends -u in place of the insertion and deletion costs.
                sb.append(" -u ");
            }

            sb.append(" -a ");
            sb.append(readParms.getShortAlignmentMode().getDescription());

            sb.append(" -x ");
            sb.append(readParms.getShortMismatchCost());
            // A zero offset omits -n entirely.
            if (parms.getShortScoreOffset() != 0){
                sb.append(" -n ");
                sb.append(parms.getShortScoreOffset());
            }
        }else{
            sb.append(" -s ");
            sb.append(readParms.getSimilarity());
            sb.append(" -l ");
            sb.append(readParms.getLength());
            sb.append(" -g ");
            sb.append(readParms.getInsertionCost());
            sb.append(" -e ");
            sb.append(readParms.getDeletionCost());
            sb.append(" -x ");
            sb.append(readParms.getMismatchCost());
            sb.append(" -a ");
            sb.append(readParms.getAlignmentMode().getDescription());

        }
        // Strand flags appear only for strand-specific runs. Any strand other than FORWARD yields
        // -b.
        if (parms.isStrandSpecific()){
            if (parms.getStrand() == PowerAssemblyParameters.Strand.FORWARD) {
                sb.append(" -f ");
            } else {
                sb.append(" -b ");
            }
        }
        sb.append(" -r ");
        sb.append(parms.getDoubleMatch().getDescription());
        sb.append(" -t ");
        sb.append(parms.getMaxAlignment());
        if (isShortRead){
            sb.append(" -m 0.5 ");
        }
        sb.append(" --interactive-license "); // if restricted licens accept
        // --cpus is added only when the platform restricts the processor count.
        if (Platform.isMaxProcessorCountRestricted()) {
            sb.append(" --cpus " + Platform.getMaxProcessorCount() + " ");
        }
        return sb.toString();
    }

    /**
     * Assure that the max limit is not larger than the highest possible score.
     * If the reported value is higher than the theoretical highest score then it is
     * set to highest score.
     */
    private void checkLimit(PowerAssemblyParameters.ReadsParameters readParms) {

        int mismatchCost =  readParms.getShortMismatchCost();
        // The cap is 4*(mismatch+1)-1. For example, mismatch cost 2 gives 11: a limit of 15 is
        // lowered to 11, while a limit of 8 is left unchanged.
        int maxlimit = 4*(mismatchCost +1) -1;
        if (maxlimit < readParms.getShortLimit()){
            readParms.setShortLimit(maxlimit);
        }

    }
    //----------------------De Novo  ---------------------------

    @Override
    public String getProgramParametersDeNovo() {
        StringBuilder sb = new StringBuilder();
        // Parameters that are not de novo parameters produce an empty string, with no license or
        // CPU flags.
        if (parms instanceof PowerDeNovoAssemblyParameters){
            sb.append(" -m "); sb.append(((PowerDeNovoAssemblyParameters)parms).getMinContigLength());
            sb.append(" --interactive-license "); // if restricted licens accept
            if (Platform.isMaxProcessorCountRestricted()) {
                sb.append(" --cpus " + Platform.getMaxProcessorCount() + " ");
            }
        }
        return sb.toString();
    }

    @Override
     public String getPerFileParametersDeNovo(ClcObject read) {
        // Paired reads produce " -q -p [d ]<orientation> <distance abbrev> <min> <max>". For
        // example, with guidance only and distances 180 and 250, the string ends "... 180 250".
        // Non-paired reads get "-q -p no " without the leading space.
        if (PowerAssemblyTools.ReadType.getReadType(read) == PowerAssemblyTools.ReadType.PAIRED) { // they are paired read or data
            PowerAssemblyParameters.ReadsParameters readParms = parms.getReadParameters(read.getId());
            int minDistance;
            int maxDistance;
            if (readParms.getOverrideDistance()) {
                minDistance = readParms.getMinDistance();
                maxDistance = readParms.getMaxDistance();
            } else {
                minDistance = PairedSequenceListTools.getMinDistance(read);
                maxDistance = PairedSequenceListTools.getMaxDistance(read);
            }
            // The "d " marker is inserted only when this read is set to guidance only.
            return " -q -p " + ((readParms.getGuidanceOnly()) ? "d " : "")+ getPairedMode(read) + " " + minDistance + " " + maxDistance;
        } else {
            return "-q -p no ";
        }
    }

    /**
     * UNKNOWN orientation is replaced by DEFAULT, so the result always carries an orientation
     * abbreviation followed by its distance abbreviation.
     */
    private static String getPairedMode(ClcObject read) {
        PairedSequenceListTools.ReadOrientation orientation = PairedSequenceListTools.getReadOrientation(read);
        if(orientation ==  PairedSequenceListTools.ReadOrientation.UNKNOWN){
            // if not specified, fall back to the default orientation
            orientation =  PairedSequenceListTools.ReadOrientation.DEFAULT;
        }
        return orientation.abbrev +" "+orientation.distAbbrev;

    }




    @Override
    public String getPerFileParametersDeNovo() {
        return "-q -p no ";
    }

    // ------------------ ReadFileParameters Reference with mapping
    @Override
    public String getPerFileParametersReference(ClcObject read) {
        // Same distance selection as the de novo case, but with no guidance-only marker.
        if (PowerAssemblyTools.ReadType.getReadType(read) == PowerAssemblyTools.ReadType.PAIRED) { // they are paired read data
            PowerAssemblyParameters.ReadsParameters readParms = parms.getReadParameters(read.getId());
            int minDistance;
            int maxDistance;
            if (readParms.getOverrideDistance()) {
                minDistance = readParms.getMinDistance();
                maxDistance = readParms.getMaxDistance();
            } else {
                minDistance = PairedSequenceListTools.getMinDistance(read);
                maxDistance = PairedSequenceListTools.getMaxDistance(read);
            }
            return " -q -p " + getPairedMode(read) + " " + minDistance + " " + maxDistance;
        } else {
            return "-q -p no ";
        }
    }

    @Override
    public String getPerFileParametersReference() {
        return "-q -p no ";  // default to not paired
    }

    @Override
    public File getProgramNameReference(ClcObject read) {
        return getProgramNameReference(isShortRead(read,parms));
    }

    @Override
    public File getProgramNameReference(boolean isShort) {
        // The short/long choice picks the executable name, which the stored AssemblyExecutables
        // resolves to a file.
        return execs.getExecutable(context, isShort ? REF_ASSEMBLE_SHORT :REF_ASSEMBLE_LONG);
    }

    @Override
    public File getProgramNameDeNovo() {
        return execs.getExecutable(context, NOVO_ASSEMBLE);
    }

    /**
     * Contstruct the History parameters .
     */
    @Override
    public Map<String, String> getHistory(ClcObject readObject) {
        return getHistory(readObject,parms);
    }

    /**
     * Static, so history can be built from parameters alone. Short reads report the limit
     * currently held in the per-read settings, which checkLimit may already have lowered.
     * Long-read similarity and length fraction are printed as doubles. "Guidance only" is added
     * only for paired reads that have it set.
     */
    public static Map<String, String> getHistory(ClcObject read, PowerAssemblyParameters parms) {
        PowerAssemblyParameters.ReadsParameters readParms = parms.getReadParameters(read.getId());
        Map<String,String> history = new LinkedHashMap<String, String>();
        if (isShortRead(read,parms)) {
            history.put("Limit", Integer.toString(readParms.getShortLimit()));
            history.put("Mismatch cost", Integer.toString(readParms.getShortMismatchCost()));
            if (readParms.isShortUngappedAlignment()){
                history.put("Alignment", "ungapped");
            } else {
                history.put("Alignment", "gapped");
                history.put("Insertion cost", Integer.toString(readParms.getShortInsertionCost()));
                history.put("Deletion cost", Integer.toString(readParms.getShortDeletionCost()));
            }
            if (readParms.getShortAlignmentMode().equals(PowerAssemblyParameters.AlignmentMode.ALIGNMENT_GLOBAL)) {
                history.put("Global alignment", "Yes");
            } else {
                history.put("Global alignment", "No");
            }
        } else {
            history.put("Similarity", Double.toString(readParms.getSimilarity()));
            history.put("Length fraction", Double.toString(readParms.getLength()));
            history.put("Insertion cost", Integer.toString(readParms.getInsertionCost()));
            history.put("Deletion cost", Integer.toString(readParms.getDeletionCost()));
            history.put("Mismatch cost", Integer.toString(readParms.getMismatchCost()));
            if (readParms.getAlignmentMode().equals(PowerAssemblyParameters.AlignmentMode.ALIGNMENT_GLOBAL)) {
                history.put("Global alignment", "Yes");
            } else {
                history.put("Global alignment", "No");
            }
        }
        // Paired distance rows mirror the per-file flags: override values when overriding,
        // otherwise the read object's own distances.
        if (PowerAssemblyTools.ReadType.getReadType(read)== PowerAssemblyTools.ReadType.PAIRED) {
            if (readParms.getOverrideDistance()) {
                history.put("Override paired distance", "Yes");
                history.put("Min distance", Integer.toString(readParms.getMinDistance()));
                history.put("Max distance", Integer.toString(readParms.getMaxDistance()));
            } else {
                history.put("Override paired distance", "No");
                history.put("Min distance", Integer.toString(PairedSequenceListTools.getMinDistance(read)));
                history.put("Max distance", Integer.toString(PairedSequenceListTools.getMaxDistance(read)));
            }
            if (readParms.getGuidanceOnly()) {
                history.put("Guidance only", "Yes");
            }
        }
        return history;
    }

    @Override
    public  int getReadFileLimit(ClcObject read){
        // Uses the same short/long classification as the executable choice, so a short read
        // assembled as long gets the long limit.
        if (isShortRead(read,parms)){
            return SHORT_FILE_LIMIT;
        } else {
            return LONG_FILE_LIMIT;
        }
    }

    /**
     * A short-read object is treated as long when the parameters ask to assemble as long reads.
     */
    private static boolean isShortRead(ClcObject readObject, PowerAssemblyParameters parms) {
      return (PowerAssemblyParameters.ReadLength.getReadLength(readObject) == PowerAssemblyParameters.ReadLength.SHORT_READS
            && !parms.isAssembleAsLongReads());
    }
}

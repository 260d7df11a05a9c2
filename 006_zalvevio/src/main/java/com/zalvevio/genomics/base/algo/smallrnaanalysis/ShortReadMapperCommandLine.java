/*
 * Builds argument strings for a short-read reference mapping executable from the assembly
 * parameters. Global arguments come from the read parameters for a given read id, or for an empty
 * id, after the short limit is capped against the mismatch cost. Per-file arguments depend on
 * whether the read is paired. The de novo methods return null and getHistory throws, so only the
 * reference mapping calls produce arguments.
 */
package com.zalvevio.genomics.base.algo.smallrnaanalysis;

import com.zalvevio.api.base.algorithm.parameter.interpreters.PowerAssemblyParameters;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.genomics.base.algo.assembly.PowerAssemblyCommandLine;
import com.zalvevio.api.genomics.base.algo.assembly.PowerAssemblyTools;

import java.io.File;
import java.util.Map;

public class ShortReadMapperCommandLine implements PowerAssemblyCommandLine {
    /**
     * Returned by getReadFileLimit for every read: 50,000,000.
     */
    private static final int SHORT_FILE_LIMIT = 50 * 1000 * 1000;
    private final PowerAssemblyParameters parms;
    private final ApplicationContext context;

    ShortReadMapperCommandLine(ApplicationContext context, PowerAssemblyParameters parms) {
        this.parms = parms;
        this.context = context;
    }

    /**
     * Determines referencemapping parameters
     *
     * @param shortReads short reads flag
     * @return parameters for assembly
     */
    public String getProgramParametersReference(boolean shortReads) {
        return getProgramParametersReference("", shortReads);
    }

    public String getProgramParametersReference(ClcObject read) {
        return getProgramParametersReference(read.getId(), true);
    }

    /**
     * isShortRead is never read here, so the public overloads differ only in which read parameters
     * they select. checkLimit runs first and writes the capped value back into readParms, so -s
     * and any later caller see the capped limit. Each flag carries its own surrounding spaces.
     */
    private String getProgramParametersReference(String readId, boolean isShortRead) {
        PowerAssemblyParameters.ReadsParameters readParms = parms.getReadParameters(readId);
        StringBuilder sb = new StringBuilder();
        checkLimit(readParms);
        sb.append(" -s ");
        sb.append(readParms.getShortLimit());
        // Gapped alignment passes the insertion and deletion costs with -g and -e; ungapped
        // alignment passes only -u.
        if (!readParms.isShortUngappedAlignment()) {
            sb.append(" -g ");
            sb.append(readParms.getShortInsertionCost());
            sb.append(" -e ");
            sb.append(readParms.getShortDeletionCost());

        } else {
            sb.append(" -u ");

        }
        sb.append(" -a ");
        sb.append(readParms.getShortAlignmentMode().getDescription());
        sb.append(" -x ");
        sb.append(readParms.getShortMismatchCost());
        // -n is omitted when the score offset is zero.
        if (parms.getShortScoreOffset() != 0) {
            sb.append(" -n ");
            sb.append(parms.getShortScoreOffset());
        }
        // With no braces the else binds to the inner if, so -f or -b is added only for
        // strand-specific runs: -f for FORWARD and -b for any other strand.
        if (parms.isStrandSpecific())
            if (parms.getStrand() == PowerAssemblyParameters.Strand.FORWARD)
                sb.append(" -f ");
            else
                sb.append(" -b ");
        sb.append(" -r ");
        sb.append(parms.getDoubleMatch().getDescription());
        sb.append(" -t ");
        sb.append(parms.getMaxAlignment());
        sb.append(" -m 0.5 ");
        sb.append(" --interactive-license ");
        // --cpus is added only when the platform restricts the processor count.
        if (Platform.isMaxProcessorCountRestricted()) {
            sb.append(" --cpus "+Platform.getMaxProcessorCount()+" ");
        }
        return sb.toString();
    }

    // Caps the short limit at the maximum allowed by the mismatch cost
    private void checkLimit(PowerAssemblyParameters.ReadsParameters readParms) {
        int mismatchCost = readParms.getShortMismatchCost();
        // Example: a mismatch cost of 2 gives 4*3-1 = 11, so a short limit of 15 is lowered to 11
        // while a limit of 8 is kept.
        int maxlimit = 4 * (mismatchCost + 1) - 1;
        if (maxlimit < readParms.getShortLimit())
            readParms.setShortLimit(maxlimit);
    }

    /**
     * Determines denovo assembly parameters
     *
     * @return parameters for assembly
     */
    public String getProgramParametersDeNovo() {
        return null;
    }

    /**
     * Determines denovo assembly parameters
     * @param read read for which to get parameters
     * @return parameters for assembly
     */
    public String getPerFileParametersDeNovo(ClcObject read) {
        return null;
    }

    private static String getPairedMode(ClcObject read) {
        PairedSequenceListTools.ReadOrientation orientation = PairedSequenceListTools.getReadOrientation(read);
        // Reads with UNKNOWN orientation fall back to DEFAULT, so a concrete orientation's
        // abbreviations are always used.
        if (orientation == PairedSequenceListTools.ReadOrientation.UNKNOWN)
            orientation = PairedSequenceListTools.ReadOrientation.DEFAULT;
        return orientation.abbrev + " " + orientation.distAbbrev;
    }

    public String getPerFileParametersDeNovo() {
        return null;
    }
    /**
     * Determines per-file reference mapping parameters
     * @return parameters for assembly
     */
    public String getPerFileParametersReference(ClcObject read) {
        // Paired reads get -p with the orientation and a distance range. The range comes from the
        // read parameters when override is set, otherwise from the read itself; min 180 and max
        // 250 give " -q -p " + mode + " 180 250".
        if (PowerAssemblyTools.ReadType.getReadType(read) == PowerAssemblyTools.ReadType.PAIRED) {
            PowerAssemblyParameters.ReadsParameters readParms = parms.getReadParameters(read.getId());
            int minDistance, maxDistance;
            if (readParms.getOverrideDistance()) {
                minDistance = readParms.getMinDistance();
                maxDistance = readParms.getMaxDistance();
            }
            else {
                minDistance = PairedSequenceListTools.getMinDistance(read);
                maxDistance = PairedSequenceListTools.getMaxDistance(read);
            }
            return " -q -p " + getPairedMode(read) + " " + minDistance + " " + maxDistance;
        } else {
            // Unpaired reads, like the no-argument overload, get "-q -p no " with no leading
            // space.
            return "-q -p no ";
        }
    }

    public String getPerFileParametersReference() {
        return "-q -p no ";
    }

    /**
     * Determines executable to be used
     *
     * @return executable
     */
    public File getProgramNameReference(ClcObject read) {
        return getProgramNameReference(true);
    }

    /**
     * Both overloads ignore their argument and resolve the same executable name through
     * PowerAssemblyTools.
     */
    public File getProgramNameReference(boolean shortReads) {
        return PowerAssemblyTools.getExecutableFile(context, "clc_ref_assemble_short_ilo");
    }

    /**
     * Determines executable to be used
     *
     * @return executable
     */
    public File getProgramNameDeNovo() {
        return null;
    }

    public Map<String, String> getHistory(ClcObject read) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the read file limit
     *
     * @param read read file
     * @return the limit
     */
    public int getReadFileLimit(ClcObject read) {
        return SHORT_FILE_LIMIT;
    }
}

package com.zalvevio.api.genomics.base.algo.assembly;

import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.File;
import java.util.Map;

/**
 * Helper class for commands used by any part of the {@link PowerAssemblyAlgorithm}.
 *
 */
public interface PowerAssemblyCommandLine  {

    /**
     * Executable names, resolved to files by getProgramNameReference and getProgramNameDeNovo.
     */
    String REF_ASSEMBLE_SHORT = "clc_ref_assemble_short_ilo";
    String REF_ASSEMBLE_LONG = "clc_mapper_ilo";
    String NOVO_ASSEMBLE = "clc_assembler_ilo";

    /**
     * @return the unix parameter Reference  for short read or long reads
     */
    String getProgramParametersReference(boolean isShort);
    String getProgramParametersReference(ClcObject read);
    String getProgramParametersDeNovo();

    /**
     * @return the unix parameter based on read orientation
     */
    String getPerFileParametersDeNovo(ClcObject read);
    /**
     * Variants without a read produce the unpaired per-file options.
     */
    String getPerFileParametersDeNovo();
    String getPerFileParametersReference(ClcObject read);
    String getPerFileParametersReference();

    /**
     * @return the program name for short read or long reads
     */
    File getProgramNameReference(ClcObject read);
    File getProgramNameReference(boolean isShort);
    File getProgramNameDeNovo();

    Map<String,String> getHistory(ClcObject readObject);

    /**
     * The returned limit depends on whether the read counts as short or long.
     */
    int getReadFileLimit(ClcObject read);
}

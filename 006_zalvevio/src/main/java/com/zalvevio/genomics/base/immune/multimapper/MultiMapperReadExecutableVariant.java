package com.zalvevio.genomics.base.immune.multimapper;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.NativeExecutables;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadMapperCommandLine;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoExecutableVariant;

import java.io.File;
import java.util.List;

/**
 *
 * The read mapper variant is capable of running the affine multi mapper with command line parameters controlling the number of 
 * threads used by the read mapper. 
 * 
 */
public class MultiMapperReadExecutableVariant implements ReadMappingAlgoExecutableVariant {

    /**
     * Thread count passed to the mapper through "-t". It is fixed and never taken from the
     * parameters.
     */
    private static final int MULTI = 10;
    /**
     * ID of Genomics plug in if algorithm is to be run on server.
     */
    private static final String SERVER_PLUGINID = "clc_genomics_algorithms";

    /**
     * Project folder - within the top level folder
     */
    private static final String PROJECT = "genomics-base";

    /**
     * The name of the original read mapper.
     */
    private static final String DEFAULT_READ_MAPPER = "clc_mapper_ilo";

    @Override
    public File getExecutable(ApplicationContext context){
        // Outside the server an empty plugin id is used. On the server the Genomics plug-in id
        // selects where the executable is looked up.
        String pluginid = "";
        if(ProgramInfo.isServer()){
            pluginid = SERVER_PLUGINID;
        }
        return NativeExecutables.getInstance().getExecutableFile(pluginid, PROJECT, context, DEFAULT_READ_MAPPER);
    }

    @Override
    public boolean isAvailable(ApplicationContext appContext) {
        // The variant counts as available only when the executable lookup returns a file.
        return getExecutable(appContext) != null;
    }

    @Override
    public long estimateReferenceIndexFileSize(long genomeLength) {
        // Linear estimate with a fixed overhead of 1000. For a genome length of 1,000,000 this
        // gives 1000 + 960,000 = 961,000. The cast drops any fraction.
        return (long) (1000 + genomeLength*0.96);
    }

    @Override
    public String getReferenceIndexID() {
        return "affine_read_mapper";
    }

    @Override
    public void setCustomCommandLineParameters(ReadMapperCommandLine commandLine, AlgoParameters parameters) {
        commandLine.setCustomCommandLine(new ReadMapperCommandLine.CommandLineCustomization() {
            @Override
            public void adaptCommands(List<String> commands) {
                // Appends "-t 10" after the commands already built. The AlgoParameters argument is
                // not consulted.
                commands.add("-t");
                commands.add(String.valueOf(MULTI));
            }
        });
    }

    @Override
    public ReadMapperCommandLine createReadMapperCommandLine() {
        return new ReadMapperCommandLine(ReadMapperCommandLine.PlatformHints.SUPPORTED);
    }
}

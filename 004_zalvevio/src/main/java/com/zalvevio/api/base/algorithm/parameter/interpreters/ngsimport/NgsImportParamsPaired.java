/*
 * Adds a paired-end reads option, off by default, to the general NGS import parameters. It sits in
 * a group that subclasses can redirect by overriding getGroupOrHidden.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters.ngsimport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.io.ClcFileFilter;

/**
 * A class that provides a common key for things like SAM files and some Illumina files
 * that all include important information about paired reads.
 */
public class NgsImportParamsPaired extends NgsImportParamsInterpreter
{
    /**
     * getGroupOrHidden is called while fields initialize, before any subclass field is set, so an
     * override must not read subclass state.
     */
    protected final ParameterGroup pairedReadGroup = getGroupOrHidden(ParameterGroup.childOf(topGroup, "Paired read information"));
    public final BooleanKey pairedEndReads = Keys.newBooleanKey(this, "pairedEndReads")
            .withOptionKey("paired-reads")
            .defaultsTo(false)
            .labelled("Paired reads")
            .describedAs("Paired-end reads")
            .inGroup(pairedReadGroup)
            .done();

    public NgsImportParamsPaired(AlgoParameters p)
    {
        this(p, null);
    }

    public NgsImportParamsPaired(AlgoParameters p, ClcFileFilter f)
    {
        super(p, f);
        keys.addKeys(pairedEndReads);
    }

    @Override
    public String getClassKey()
    {
        return "NgsImportParamsPaired";
    }

    /**
     * By default the group is kept as given; an override can return ParameterGroup.HIDDEN to place
     * every key of that group there instead.
     */
    protected ParameterGroup getGroupOrHidden(ParameterGroup group) { return group; }
}

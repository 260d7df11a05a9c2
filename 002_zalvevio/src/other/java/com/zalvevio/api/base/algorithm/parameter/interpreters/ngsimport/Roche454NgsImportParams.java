/*
 * Roche 454 import parameters: the parent's paired distance and orientation keys plus a group for
 * clipping information, a linker sequence and adapter removal. Its defaults differ from the
 * parent's and are applied in setToDefault: FORWARD_FORWARD orientation and a distance window of
 * 100 to 500 instead of 1 to 1000.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters.ngsimport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;

public class Roche454NgsImportParams extends NgsImportParamsReadOrientation {
    /**
     * Built from the top group inherited from the parent, which exists because superclass fields
     * are initialized before this class's fields.
     */
    protected final ParameterGroup roche454Group = ParameterGroup.childOf(this.topGroup, "Roche 454 options");
    
    public final BooleanKey useClippingInformation = Keys.newBooleanKey(this,"useClippingInformation")
        .withOptionKey("use-clipping-information")
        .inGroup( this.roche454Group )
        .labelled( "Use clipping information" )
        .describedAs( "Use clipping information" )
        .defaultsTo(true)
        .done();

    /**
     * The default refers to a static constant declared further down; static fields are set when
     * the class is initialized, before any instance initializer runs, so the value is available
     * here.
     */
    public final StringKey linkerSequence = Keys.newStringKey(this, "linkerSequence")
        .withOptionKey("linker-sequence")
        .inGroup( this.roche454Group )
        .labelled( "Linker sequence" )
        .describedAs( "Linker sequence" )
        .defaultsTo(DEFAULT_SEQ_TITANIUM)
        .done();

    public final BooleanKey removeAdapterSequence = Keys.newBooleanKey(this,"removeAdapterSeqeunce")
        .withOptionKey("remove-adapter-sequence")
        .inGroup( this.roche454Group )
        .labelled( "Remove adapter sequence" )
        .describedAs( "Remove adapter sequence" )
        .defaultsTo(true)
        .done();

    public static final String DEFAULT_SEQ = "GTTGGAACCGAAAGGGTTTGAATTCAAACCCTTTCGGTTCCAAC";
    public static final String DEFAULT_SEQ_TITANIUM = "TCGTATAACTTCGTATAATGTATGCTATACGAAGTTATTACG";
    
    public Roche454NgsImportParams(AlgoParameters ap) {
        super(ap);
        this.keys.addKeys(useClippingInformation, removeAdapterSequence, linkerSequence);
    }

    @Override
    public void setToDefault() {
        // The parent reset runs first so that the three puts below replace the parent defaults
        // rather than being overwritten by them.
        super.setToDefault();
        readOrientation.put(PairedSequenceListTools.ReadOrientation.FORWARD_FORWARD);
        maxDistance.put(500);
        minDistance.put(100);
    }

    @Override
    public String getClassKey() {
        return "Roche454NgsImportParams";
    }
}

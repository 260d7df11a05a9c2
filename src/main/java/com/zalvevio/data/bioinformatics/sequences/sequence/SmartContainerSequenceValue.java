/*
 * Stores a sequence's header text alongside two parts, features and symbols, each kept as an eager
 * object, an isEager flag, an int objId and a unique-id string; which of these the owner fills is
 * decided outside this class.
 */
package com.zalvevio.data.bioinformatics.sequences.sequence;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Keywords;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Reference;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Version;
import com.zalvevio.data.framework.CLCObjectImplValue;
import java.util.List;

/**
 * Saved state of AbstractSmartContainerSequence: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SmartContainerSequenceValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public String accession;
    public String comments;
    public String commonName;
    public String dbSource;
    public String featuresUniqueId;
    public Object features_eager;
    public boolean features_isEager;
    public int features_objId;
    public String gbDivision;
    public boolean isLinear;
    public Keywords keywords;
    public String latinName;
    public int length;
    public String modificationDate;
    public String organism;
    public List<Reference> references;
    public String segment;
    /**
     * The field name, with its spelling as it stands, is part of the stored form, so renaming it
     * would leave the value held by objects saved earlier unread.
     */
    public String symboldsUniqueId;
    public Object symbols_eager;
    public boolean symbols_isEager;
    public int symbols_objId;
    public String taxonomy;
    public Version version;
}

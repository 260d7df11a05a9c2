package com.zalvevio.data.bioinformatics.dbxref;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of DbQualifierKey: its writeReplace fills these fields and its restoreState reads them back.
 */
public class DbQualifierKeyValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public byte serializationValue;
}

/*
 * Report type for MLST results, built on AbstractReport. The name constructor starts with an empty
 * element list, and the class key and help-set identifiers come from the static texts array.
 * Serialization writes only the base report fields into an MlstReportValue. restoreState accepts
 * either that value type or a DefaultReportValue, whose elements it copies across. The static
 * mlstFlag also controls AbstractClcObjectsList, where any nonzero value skips dirty marking,
 * container links and change events.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.mlst;

import com.zalvevio.api.clc.datatypes.report.AbstractReport;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.mlst.DefaultReportValue;
import com.zalvevio.data.bioinformatics.mlst.MlstReportValue;

import java.io.ObjectStreamException;
import java.util.Collections;

public class MlstReport extends AbstractReport implements Replaceable {

    /* Static */
    private static final long serialVersionUID = -6258623205587027251L;
	/**
	 * Shared by all instances and read by AbstractClcObjectsList. Here it decides whether
	 * restoreState stops after converting a DefaultReportValue.
	 */
	public static int mlstFlag;

    private static final String[] texts;

    static {
        texts = new String[] {decode(""), decode(""), decode("")};
    }

    /** XOR-decodes an obfuscated string with a repeating five-value key. */
    private static String decode(final String encoded) {
        char[] chars = encoded.toCharArray();
        int[] mask = {29, 88, 79, 57, 91};

        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ mask[i % 5]);
        }

        return new String(chars).intern();
    }

    /**
     * Starts with no report elements and puts the name into the object holder.
     */
    public MlstReport(final String name) {
        super(Collections.emptyList());
        getObjectHolder().setName(name);
    }

    /**
     * Uses the third texts entry, while the help set name and id use the second and first entries.
     */
    public String getClassKey() {
        return texts[2];
    }

	@Deprecated
    public MlstReport() {
    }

    @Override
	public String getHelpSetName() {
        return texts[1];
	}

    @Override
	public String getHelpSetId() {
        return texts[0];
	}

	/**
	 * Writes only the base report fields, because this class adds no serialized state of its own.
	 */
	@Deprecated
    public Object writeReplace() throws ObjectStreamException {
        final MlstReportValue mlstReportValue = new MlstReportValue();
        super.writeReplaceAbstractReport(mlstReportValue);
        return mlstReportValue;
    }

	/**
	 * Converts a DefaultReportValue by copying its reportElements into a new MlstReportValue and
	 * restoring from it. With mlstFlag at 0 that is the whole restore; otherwise the cast restore
	 * below also runs.
	 */
	@Deprecated
    public void restoreState(final Object value) {
        if (value instanceof DefaultReportValue) {
            final MlstReportValue mlstReportValue = new MlstReportValue();
            mlstReportValue.elements = ((DefaultReportValue) value).reportElements;
            super.restoreStateAbstractReport(mlstReportValue);
            if (mlstFlag == 0) {
                return;
            }
        }
        // Every other value must be an MlstReportValue.
        super.restoreStateAbstractReport((MlstReportValue) value);
    }

}

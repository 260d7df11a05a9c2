/*
 * A value object that pairs a list of DrugBank ids with a generic name and a brand name, is
 * serializable so the database container can hold it, and prints as three labelled lines.
 */
package com.zalvevio.progene.base.algo.pdbblastdb;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Entry for use in DrugBank tables.
 */
@ClcObfuscationExclude
public final class DrugBankEntry implements Serializable {

    private static final long serialVersionUID = 1L;
    private final List<String> ids;
    private final String genericName;
    private final String brandName;

    /**
     * The given list itself is kept, not a copy, so addDrugBankId needs a mutable list, and its
     * changes are shared with the caller and with getDrugBankIds.
     */
    DrugBankEntry(List<String> ids, String genericName, String brandName) {
        this.ids = ids;
        this.genericName = genericName;
        this.brandName = brandName;
    }

    public List<String> getDrugBankIds() {
        return ids;
    }

    public String getGenericName() {
        return genericName;
    }

    public String getBrandName() {
        return brandName;
    }

    public void addDrugBankId(String drugBankId) {
        ids.add(drugBankId);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        String LINE_SEPARATOR = Platform.getLineSeparator();

        // Ids are joined with commas and no spaces, so [DB1, DB2] prints as DB1,DB2; a null name
        // prints as the text null.
        sb.append("Drug Bank Ids: " + StringUtils.join(ids, ",") + LINE_SEPARATOR);
        sb.append("Generic name: " + genericName + LINE_SEPARATOR);
        sb.append("Brand name: " + brandName + LINE_SEPARATOR);

        return sb.toString();
    }

}

/*
 * Holds the DrugBank identifiers and the generic and brand names for one drug, in serializable
 * form for storage in the database. The id list can grow after construction through addDrugBankId.
 */
package com.zalvevio.progene.base.algo.pdbblastdb;

import com.zalvevio.api.base.tools.Platform;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class DrugBankEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> ids;
    private final String genericName;
    private final String brandName;

    /**
     * The list is stored as passed, not copied. It must therefore be mutable for addDrugBankId,
     * and the caller, getDrugBankIds and this object all see the same additions.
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
        String sep = Platform.getLineSeparator();
        // Ids are joined with commas, and each line ends with the platform line separator.
        sb.append("Drug Bank Ids: " + StringUtils.join(ids, ",") + sep);
        sb.append("Generic name: " + genericName + sep);
        sb.append("Brand name: " + brandName + sep);

        return sb.toString();
    }
}

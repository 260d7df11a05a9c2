/*
 * Holds the genetic code used to translate database or subject sequences, stored as one integer
 * parameter in the client's parameter store. It renders that code either as the "-db_gencode"
 * command-line pair or as the DB_GENETIC_CODE entry for a remote search. setToDefault writes code
 * 1. Both render methods read the stored value, so it must be set first.
 */
package com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers;

import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.Commandable;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.DbTranslating;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.ExternalCommandable;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.StringTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class DbTranslatingHelper extends AlgoParametersInterpreter implements DbTranslating, ExternalCommandable, Commandable{
    private static final String UKEY_DB_GENCODE = "DB genetic code";

    private final AlgoParametersInterpreter client;
    private String optionPrefix = "";

    public DbTranslatingHelper(AlgoParametersInterpreter client, boolean prefixOptions){
        super(client.getAlgoParameters());
        this.client = client;
        if (prefixOptions){
            // Uses the trimmed, lower-cased class key plus a hyphen; for example, "Tblastn" gives
            // the option name "tblastn-db-gencode".
            optionPrefix = StringTools.trim(client.getClassKey()).toLowerCase()+"-";
        }
    }

    private String getOptionPrefix() {
        return optionPrefix;
    }

    @Override
    public String getClassKey() {
        return client.getClassKey();
    }

    @Override
    public Set<String> getKeys() {
        return CreateSet.of(UKEY_DB_GENCODE);
    }

    @Override
    public int getDbGeneticCode() {
        return getIntegerParameter(UKEY_DB_GENCODE).getValue();
    }

    @Override
    public void setDbGeneticCode(int genCode) {
        // The value definition bounds the code to 1 through 23, and each call replaces the whole
        // parameter.
        putIntegerParameter(UKEY_DB_GENCODE, pf.createIntegerParameter(
            getOptionPrefix()+"db-gencode",
            "Genetic code",
            "Genetic code to use to translate database/subjects",
            pf.createIntegerParameterValueDefinition(1, 23),
            false,
            CreateList.of(genCode)));
    }

    @Override
    public void setToDefault() {
        setDbGeneticCode(1);
    }

    @Override
    public TreeMap<String, String> getExternalCommands() {
        TreeMap<String, String> tmpMap = new TreeMap<String, String>();
        tmpMap.put("DB_GENETIC_CODE", ""+getDbGeneticCode());
        return tmpMap;
    }

    @Override
    public List<String> getCommands(){
        // Returns a new list on each call, for example ["-db_gencode", "1"] after setToDefault.
        List<String> tmpList = new ArrayList<String>();
        tmpList.add("-db_gencode");
        tmpList.add(""+getDbGeneticCode());
        return tmpList;
    }

}

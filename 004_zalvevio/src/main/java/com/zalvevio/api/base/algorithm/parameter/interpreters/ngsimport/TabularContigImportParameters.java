/*
 * Holds the settings for importing read alignments from tabular text files. Values live in the
 * inherited parameter store: the input files, the column indexes for reference name, mapped
 * position, orientation, read name, end position and match descriptor, and a fixed read length.
 * Each setter builds a typed parameter through the factory pf and stores it under a string key,
 * and the matching getter reads it back by that key. One string parameter records how a read's end
 * is found (fixed length, match descriptor or end position), and getHistoryKeyToIgnore uses it to
 * decide which settings to leave out. setToDefault writes all nine keys, so the getters have
 * values even before any setter is called.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters.ngsimport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlParameter;
import com.zalvevio.api.base.algorithm.parameter.IntegerParameter;
import com.zalvevio.api.base.algorithm.parameter.StringParameter;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

public class TabularContigImportParameters extends AlgoParametersInterpreter {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, TabularContigImportParameters.class);

    /**
     * Each constant is the storage key that one setter writes and one getter reads, so a key and
     * its getter must use the same constant.
     */
    private static final String KEY_FILES = "Alignment Files";
    private static final String KEY_REFERENCE_COLUMN = "Reference name column";
    private static final String KEY_POSITION_COLUMN = "Mapped postion column";
    private static final String KEY_ORIENTATION_COLUMN = "Read orientation columns";
    private static final String KEY_COLUMN_NAMES = "Show name column";
    private static final String KEY_ENDPOSITION_COLUMN = "Mapped end position column";
    private static final String KEY_READ_LENGTH = "Read length";
    private static final String KEY_MATCH_DESCRIPTOR = "Match descriptor column";
    private static final String KEY_READ_END_BY = "Length of read";

    /**
     * Built on the first getKeys call and then shared by every instance, because it is static.
     */
    private static Set<String> keys;

    public TabularContigImportParameters(AlgoParameters paramsToWrap) {
        super(paramsToWrap);
    }

    /**
     * Returns the same nine keys as getFirstStepParameters, but kept in a separate set.
     */
    public Set<String> getKeys() {
        if (keys == null) {
            keys = CreateSet.of();
            keys.add(KEY_FILES);
            keys.add(KEY_READ_LENGTH);
            keys.add(KEY_ORIENTATION_COLUMN);
            keys.add(KEY_POSITION_COLUMN);
            keys.add(KEY_REFERENCE_COLUMN);
            keys.add(KEY_ENDPOSITION_COLUMN);
            keys.add(KEY_MATCH_DESCRIPTOR);
            keys.add(KEY_READ_END_BY);
            keys.add(KEY_COLUMN_NAMES);

        }
        return keys;
    }

    @Override
    public void setToDefault() {
        // A null array stores an empty file list. The read name and match descriptor columns both
        // default to 0, the same index as the reference column. The mode is FIXED, so the read
        // length of 30 is the setting that applies.
        setFiles(null);
        setReadLength(30);
        setNameColumn(0);
        setPositionColumn(1);
        setOrientationColumn(2);
        setEndPositionColumn(3);
        setReadNameColumn(0);
        setReadEndBy(ReadlengthEnum.FIXED.toString());
        setMatchDescriptor(0);

    }
    
    /**
     * Maps the stored display text back to a mode by comparing it with each constant's toString.
     * Text that matches no mode falls back to FIXED. For example, "Match descriptor" gives
     * DESCRIPTOR.
     */
    private ReadlengthEnum getReadEndBy(){
        String string = getStringParameter(KEY_READ_END_BY).getValue();
        for (ReadlengthEnum re : ReadlengthEnum.values()) {
            if (re.toString().equals(string)) return re;
        }
        return ReadlengthEnum.FIXED;
    }
    
    /**
     * KEY_FILES is always left out, plus the two settings the current mode does not use. For
     * example, in DESCRIPTOR mode the result is the files, end position column and read length
     * keys.
     */
    public Set<String> getHistoryKeyToIgnore() {
        Set<String> toIgnore = CreateSet.of(KEY_FILES);
        switch(getReadEndBy()){
        case FIXED:
            toIgnore.add(KEY_MATCH_DESCRIPTOR);
            toIgnore.add(KEY_ENDPOSITION_COLUMN);
            break;
        case DESCRIPTOR:
            toIgnore.add(KEY_ENDPOSITION_COLUMN);
            toIgnore.add(KEY_READ_LENGTH);
            break;
        case ENDPOSITION:
            toIgnore.add(KEY_MATCH_DESCRIPTOR);
            toIgnore.add(KEY_READ_LENGTH);
            break;
        }
        return toIgnore;
    }

    private static Set<String> step1Keys;

    /**
     * Lazily built static set that holds the same nine keys as getKeys.
     */
    public static Set<String> getFirstStepParameters() {
        if (step1Keys == null) {
            step1Keys = CreateSet.of();
            step1Keys.add(KEY_FILES);
            step1Keys.add(KEY_READ_LENGTH);
            step1Keys.add(KEY_ORIENTATION_COLUMN);
            step1Keys.add(KEY_POSITION_COLUMN);
            step1Keys.add(KEY_REFERENCE_COLUMN);
            step1Keys.add(KEY_ENDPOSITION_COLUMN);
            step1Keys.add(KEY_MATCH_DESCRIPTOR);
            step1Keys.add(KEY_READ_END_BY);
            step1Keys.add(KEY_COLUMN_NAMES);
        }
        return step1Keys;
    }

    /**
     * Each call builds a new parameter from the given array and stores it in place of the previous
     * file list. Each File is turned into a URL bean with pf.createClcUrl(f, true).
     */
    public void setFiles(File[] toInsert) {
        List<ClcUrlBean> uriValues = new ArrayList<ClcUrlBean>();
        if (toInsert != null) {
            for (File f : toInsert) {
                uriValues.add(pf.createClcUrl(f, true));
            }
        }
        ClcUrlParameter param = pf.createClcUrlParameter("a", "Tabular contig alignment Files", null, pf.createUrlValueDefinition("alignment files"), true, uriValues);
        this.putClcUrl(KEY_FILES, param);
    }

    public void setReadLength(int toInsert) {
        // Read length accepts 1 to 10000, while every column setter accepts indexes from 0 to 100.
        IntegerParameter param = pf.createIntegerParameter("rl", "Read length", null, pf.createIntegerParameterValueDefinition(1, 10000), false, toInsert);
        this.putIntegerParameter(KEY_READ_LENGTH, param);
    }

    public void setReadNameColumn(int toInsert) {
        IntegerParameter param = pf.createIntegerParameter("s", "Show name column", null, pf.createIntegerParameterValueDefinition(0, 100), false, toInsert);
        this.putIntegerParameter(KEY_COLUMN_NAMES, param);
    }

    public void setNameColumn(int toInsert) {
        IntegerParameter param = pf.createIntegerParameter("r", "Reference name column", null, pf.createIntegerParameterValueDefinition(0, 100), false, toInsert);
        this.putIntegerParameter(KEY_REFERENCE_COLUMN, param);
    }

    public void setMatchDescriptor(int toInsert) {
        IntegerParameter param = pf.createIntegerParameter("t", "Match descriptor column", null, pf.createIntegerParameterValueDefinition(0, 100), false, toInsert);
        this.putIntegerParameter(KEY_MATCH_DESCRIPTOR, param);
    }

    public void setPositionColumn(int toInsert) {
        IntegerParameter param = pf.createIntegerParameter("m", "Mapped postion column", null, pf.createIntegerParameterValueDefinition(0, 100), false, toInsert);
        this.putIntegerParameter(KEY_POSITION_COLUMN, param);
    }

    public void setOrientationColumn(int toInsert) {
        IntegerParameter param = pf.createIntegerParameter("e", "Read orientation columns", null, pf.createIntegerParameterValueDefinition(0, 100), false, toInsert);
        this.putIntegerParameter(KEY_ORIENTATION_COLUMN, param);
    }

    public void setEndPositionColumn(int toInsert) {
        IntegerParameter param = pf.createIntegerParameter("p", "Mapped end position column", null, pf.createIntegerParameterValueDefinition(0, 100), false, toInsert);
        this.putIntegerParameter(KEY_ENDPOSITION_COLUMN, param);
    }
    
    private void setReadEndBy(String format){
        // The mode is stored as the enum's display text, not its constant name. A null format
        // would throw NullPointerException on the toString call.
        StringParameter param = pf.createStringParameter("l", "Length of read", null, pf.createStringParameterValueDefinition(), false, format.toString());
        this.putStringParameter(KEY_READ_END_BY, param);        
    }

    public int getReadLength() {
        return getIntegerParameter(KEY_READ_LENGTH).getValue();
    }

    /**
     * A stored URL that raises InvalidClcUrlException is logged and skipped. The returned array
     * can therefore be shorter than the stored list, and it is empty when nothing resolves.
     */
    public File[] getFiles(ApplicationContext context) throws IOException, PersistenceException {
        List<ClcUrlBean> uris = getClcUrl(KEY_FILES).getValues();
        List<File> result = new ArrayList<File>();
        for (ClcUrlBean u : uris) {
            try {
                result.add(pf.getFileFromUrl(u));
            } catch (InvalidClcUrlException e) {
                LOGGER.warn("", e);
            }
        }
        return result.toArray(new File[0]);
    }
    public int getReadNameColumn() {
        return getIntegerParameter(KEY_COLUMN_NAMES).getValue();
    }

    public int getNameColumn() {
        return getIntegerParameter(KEY_REFERENCE_COLUMN).getValue();
    }

    public int getPostionColumn() {
        return getIntegerParameter(KEY_POSITION_COLUMN).getValue();
    }

    public int getOrientationColumn() {
        return getIntegerParameter(KEY_ORIENTATION_COLUMN).getValue();
    }

    public int getEndPositionColumn() {
        return getIntegerParameter(KEY_ENDPOSITION_COLUMN).getValue();
    }

    public int getDescriptorColumn() {
        return getIntegerParameter(KEY_MATCH_DESCRIPTOR).getValue();
    }

    /**
     * toString returns the display text that is stored under KEY_READ_END_BY and matched by
     * getReadEndBy and the three get...Selected methods. Changing any of these texts means earlier
     * stored values no longer match that mode, so getReadEndBy falls back to FIXED.
     */
    private enum ReadlengthEnum {
        FIXED("Fixed length"),
        DESCRIPTOR("Match descriptor"),
        ENDPOSITION("End position");
        
        private String desc;
        private ReadlengthEnum(String descriptor){
            desc = descriptor;
        }
        @Override
        public String toString() {
            return desc;
        }
    }
    
    /**
     * Passing false does nothing. Only a true argument switches the mode, so among the three
     * set...Selected calls the last one made with true decides the mode.
     */
    public void setEndPositionSelected(boolean b) {
        if (b){
            setReadEndBy(ReadlengthEnum.ENDPOSITION.toString());
        }
        
    }

    public void setReadLengthSelected(boolean b) {
        if (b){
            setReadEndBy(ReadlengthEnum.FIXED.toString());
        }
        
    }

    public void setReadDescriptorSelected(boolean b) {
        if (b){
            setReadEndBy(ReadlengthEnum.DESCRIPTOR.toString());
        }
        
    }
    
    /**
     * Compares the stored text directly. If it matches no mode, all three get...Selected methods
     * return false, even though getReadEndBy treats that same case as FIXED.
     */
    public boolean getEndPositionSelected(){
        return getStringParameter(KEY_READ_END_BY).getValue().equals(ReadlengthEnum.ENDPOSITION.toString());
    }
    
    public boolean getReadLengthSelected(){
        return getStringParameter(KEY_READ_END_BY).getValue().equals(ReadlengthEnum.FIXED.toString());
    }
    
    public boolean getReadDescriptorSelected(){
        return getStringParameter(KEY_READ_END_BY).getValue().equals(ReadlengthEnum.DESCRIPTOR.toString());
    }

    /**
     * Fixed identifier for this parameter set that does not depend on the runtime class name.
     */
    public String getClassKey() {
        return "TabularContigImportParameters";
    }

}

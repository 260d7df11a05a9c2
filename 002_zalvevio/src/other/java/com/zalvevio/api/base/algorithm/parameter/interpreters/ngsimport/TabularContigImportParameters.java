/*
 * Stores and reads the settings for importing read mappings from tabular text files: the input
 * files, the column numbers for reference name, read name, mapped position, orientation, end
 * position and match descriptor, a fixed read length, and a mode saying how a read's length is
 * found. Each setter wraps its value in a parameter definition and puts it under one key constant,
 * and the matching getter reads back whatever was last stored under that key. The mode is kept as
 * the display text of a private enum. The boolean select methods translate to and from that text,
 * and getHistoryKeyToIgnore uses it to leave out the settings the chosen mode does not use.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters.ngsimport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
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
     * Each constant's text is itself the key a value is stored and read under, so changing one
     * moves where that setting lives.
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
     * Built lazily by getKeys and shared by all instances.
     */
    private static Set<String> keys;

    /**
     * Built lazily by getFirstStepParameters; it holds the same nine keys as keys but is a
     * separate set object.
     */
    private static Set<String> step1Keys;

    /**
     * Ways to derive a read's length; toString gives the text that is stored as the mode and
     * matched when read back, so changing a description makes values stored with the old text fall
     * back to FIXED.
     */
    private enum ReadlengthEnum{
        FIXED("Fixed length"),DESCRIPTOR("Match descriptor"), ENDPOSITION("End position");

        private String desc; 

        ReadlengthEnum(String desc){
            this.desc = desc;
        }

        public String toString(){
            return desc;
        }
    }

    public TabularContigImportParameters(AlgoParameters parameters) {
        super(parameters);
    }

    /**
     * Fills the shared set with all nine keys on the first call; later calls return that same set
     * object.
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

    /**
     * Resets every setting: no files, read length 30, reference name and read name both in column
     * 0, position column 1, orientation column 2, end position column 3, descriptor column 0, and
     * fixed-length mode.
     */
    @Override
    public void setToDefault() {
        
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
     * Maps the stored mode text back to its constant by comparing it with each constant's
     * toString; text that matches none of them yields FIXED.
     */
    private ReadlengthEnum getReadEndBy(){
        String v =getStringParameter(KEY_READ_END_BY).getValue();
        for( ReadlengthEnum re : ReadlengthEnum.values()){
            if ( re.toString().equals(v)){
                return re;
            }
        }
        return ReadlengthEnum.FIXED;
    }

    /**
     * Always contains the file key, plus the two settings the current mode leaves unused; for
     * example, in DESCRIPTOR mode the end position column and read length are added, while the
     * descriptor column stays out of the set.
     */
    public Set<String> getHistoryKeyToIgnore() {
        Set<String> set = CreateSet.of(KEY_FILES);
        switch ( getReadEndBy() ){
        case ENDPOSITION:
            set.add(KEY_MATCH_DESCRIPTOR);
            set.add(KEY_READ_LENGTH);
            break;
        case DESCRIPTOR:
            set.add(KEY_ENDPOSITION_COLUMN);
            set.add(KEY_READ_LENGTH);
            break;
        case FIXED:
            set.add(KEY_ENDPOSITION_COLUMN);
            set.add(KEY_MATCH_DESCRIPTOR);
            break;
        }
        return set;
    }

    /**
     * Static counterpart of getKeys that can be called without an instance; it returns its own
     * separately built set of the same nine keys.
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
     * Turns each file into a URL bean and stores the list; null gives an empty list, so
     * setToDefault clears earlier files rather than keeping them.
     */
    public void setFiles(File[] files) {
        List<ClcUrlBean> clcUrlBeans = new ArrayList<ClcUrlBean>();
        if (files != null) {
            for (File f : files) {
                clcUrlBeans.add(pf.createClcUrl(f, true));
            }
        }
        putClcUrl(
                KEY_FILES,
                pf.createClcUrlParameter("a", "Tabular contig alignment Files", null,
                        pf.createUrlValueDefinition("alignment files"), true, clcUrlBeans));
    }

    /**
     * The value definition gets bounds 1 and 10000 here, while every column setter below uses 0
     * and 100.
     */
    public void setReadLength(int length) {
        putIntegerParameter(
                KEY_READ_LENGTH,
                pf.createIntegerParameter(
                        "rl", "Read length", null,
                        pf.createIntegerParameterValueDefinition(1, 10000), false,
                        length));

    }

    public void setReadNameColumn(int column) {
        putIntegerParameter(
                KEY_COLUMN_NAMES,
                pf.createIntegerParameter(
                        "s", "Show name column", null,
                        pf.createIntegerParameterValueDefinition(0, 100), false,
                        column));

    }

    public void setNameColumn(int column) {
        putIntegerParameter(
                KEY_REFERENCE_COLUMN,
                pf.createIntegerParameter(
                        "r", "Reference name column", null,
                        pf.createIntegerParameterValueDefinition(0, 100), false,
                        column));

    }

    public void setMatchDescriptor(int column) {
        putIntegerParameter(
                KEY_MATCH_DESCRIPTOR,
                pf.createIntegerParameter(
                        "t", "Match descriptor column", null,
                        pf.createIntegerParameterValueDefinition(0, 100), false,
                        column));

    }

    public void setPositionColumn(int column) {
        putIntegerParameter(
                KEY_POSITION_COLUMN,
                pf.createIntegerParameter(
                        "m", "Mapped postion column", null,
                        pf.createIntegerParameterValueDefinition(0, 100), false,
                        column));

    }

    public void setOrientationColumn(int column) {
        putIntegerParameter(
                KEY_ORIENTATION_COLUMN,
                pf.createIntegerParameter(
                        "e", "Read orientation columns", null,
                        pf.createIntegerParameterValueDefinition(0, 100), false,
                        column));

    }

    public void setEndPositionColumn(int column) {
        putIntegerParameter(
                KEY_ENDPOSITION_COLUMN,
                pf.createIntegerParameter(
                        "p", "Mapped end position column", null,
                        pf.createIntegerParameterValueDefinition(0, 100), false,
                        column));

    }

    /**
     * Private, so callers of this class choose the mode only through setToDefault or the three
     * select methods, which all pass an enum description.
     */
    private void setReadEndBy(String value) {
        putStringParameter(
                KEY_READ_END_BY,
                pf.createStringParameter(
                        "l", "Length of read", null,
                        pf.createStringParameterValueDefinition(),
                        false,
                        value));
    }

    public int getReadLength() {
        return getIntegerParameter(KEY_READ_LENGTH).getValue();
    }

    /**
     * Resolves each stored URL bean to a file; a bean that raises InvalidClcUrlException is logged
     * as a warning and skipped, so the array can be shorter than the stored list, and it is empty
     * if none resolve.
     */
    public File[] getFiles(ApplicationContext appContext) throws IOException, PersistenceException {
        List<ClcUrlBean> clcUrlBeans = getClcUrl(KEY_FILES).getValues();
        List<File> files = new ArrayList<File>();
        for (ClcUrlBean bean : clcUrlBeans) {
            try {
                files.add(pf.getFileFromUrl(bean));
            }
            catch (InvalidClcUrlException e) {
                LOGGER.warn("", e);
            }
        }
        return files.toArray(new File[0]);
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
     * Like the two select setters after it, this changes the mode only when passed true; false
     * leaves the current mode in place, so switching means passing true to the setter of the
     * wanted mode.
     */
    public void setEndPositionSelected(boolean eb) {
        if( eb )
            setReadEndBy(ReadlengthEnum.ENDPOSITION.toString());
        
    }
    
    public void setReadLengthSelected(boolean eb) {
        if( eb )
            setReadEndBy(ReadlengthEnum.FIXED.toString());
        
    }
    
    public void setReadDescriptorSelected(boolean eb) {
        if( eb )
            setReadEndBy(ReadlengthEnum.DESCRIPTOR.toString());
        
    }
    
    /**
     * Compares the stored text directly instead of going through getReadEndBy, so for an
     * unrecognised value all three of these getters return false even though getReadEndBy would
     * treat it as fixed length.
     */
    public boolean getEndPositionSelected(){
        return getStringParameter(KEY_READ_END_BY ).getValue().equals(ReadlengthEnum.ENDPOSITION.toString());
       
    }
    
    public boolean getReadLengthSelected(){
        return getStringParameter(KEY_READ_END_BY ).getValue().equals(ReadlengthEnum.FIXED.toString());
       
    }
    
    public boolean getReadDescriptorSelected(){
        return getStringParameter(KEY_READ_END_BY ).getValue().equals(ReadlengthEnum.DESCRIPTOR.toString());
       
    }
    
    /**
     * A literal string, so renaming the Java class does not change this identifier.
     */
    public String getClassKey() {
        return "TabularContigImportParameters";
    }

}

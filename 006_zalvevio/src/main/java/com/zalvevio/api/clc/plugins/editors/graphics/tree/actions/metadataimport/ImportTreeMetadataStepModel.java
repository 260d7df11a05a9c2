/*
 * Wizard step model that holds the user's file, parsing and column-mapping choices in an
 * ImportTreeMetadataParameters built over the same AlgoParameters passed to the superclass.
 * Setters turn UI values into their stored forms (one-character strings, charset names, encoded
 * mapping lists) and getters turn them back, so each pair round-trips through the parameter keys.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.metadataimport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.clc.util.MetadataImportTools;
import com.zalvevio.api.free.algorithm.wizard.AlgoWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

/**
 * The <code>ImportTreeMetadataStepModel</code> is the wizard step model for selecting the input file
 * and mapping its columns to attributes.
 */
class ImportTreeMetadataStepModel extends AlgoWizardStepModel {

    private final ImportTreeMetadataParameters param;

    public ImportTreeMetadataStepModel(AlgoParameters defaultParameters, ClcWizardStepModel nextStep) {
        super(defaultParameters, nextStep);
        param = new ImportTreeMetadataParameters(defaultParameters);
    }

    public String getShortDescription() {
        return "Select input file and map columns to attributes";
    }

    @Override
    public String getUniqueStepID() {
        return "tabular-decorate-parameters-step";
    }

    /**
     * Stored as a one-character string; getSeparator reads it back with charAt(0) and maps it to a
     * Separator value.
     */
    public void setSeparator(char separator) {
        param.separator.put(String.valueOf(separator));
    }

    public void setQuoteChar(char quoteChar) {
        param.quoteChar.put(String.valueOf(quoteChar));
    }

    public void setOffset(int numberOfLines) {
        param.offset.put(numberOfLines);
    }

    public void setFile(File f) {
        param.file.putLocalFile(f);
    }

    /**
     * Only the charset name is kept; getEncoding rebuilds the Charset from it with
     * Charset.forName.
     */
    public void setEncoding(Charset encoding) {
        param.encoding.put(encoding.name());
    }

    public void setNameColumnIndex(Integer columnIndex) {
        param.nameColumnIndex.put(columnIndex);
    }

    public MetadataImportTools.Separator getSeparator() {
        return MetadataImportTools.Separator.fromChar((param.separator.get()).charAt(0));
    }

    public char getQuoteChar() {
        return param.quoteChar.get().charAt(0);
    }

    public int getOffset() {
        return param.offset.get();
    }

    public boolean getNamedColumns() {
        return param.namedColumns.get();
    }

    public void setNamedColumns(boolean namedColumns) {
        param.namedColumns.put(namedColumns);
    }

    public ClcUrlBean getFile() {
        return param.file.get();
    }

    public Charset getEncoding() {
        return Charset.forName(param.encoding.get());
    }

    /**
     * Decodes the stored string list back into a map from name to column index through
     * MetadataImportTools, the inverse of the map setter.
     */
    public Map<String, Integer> getMappings() {
        return MetadataImportTools.decodeMappings(param.mappings.getAll());
    }

    public void setMappings(List<String> mappings) {
        param.mappings.putAll(mappings);
    }

    /**
     * Encodes the map to strings and reuses the list setter, so both overloads write the same key.
     */
    public void setMappings(Map<String, Integer> mappings) {
        setMappings(MetadataImportTools.encodeMappings(mappings));
    }

    public Integer getNameColumnIndex() {
        return param.nameColumnIndex.get();
    }

    /**
     * Resets the base step first, then every key in this parameter set to its default, and only
     * then notifies listeners so they read the reset values.
     */
    @Override
    public void restoreToFactory() {
        super.restoreToFactory();
        param.setToDefault();
        fireModelChanged();
    }
}

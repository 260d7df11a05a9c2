package com.zalvevio.api.clc.editors.samplereport.metadataimport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.clc.util.MetadataImportTools;
import com.zalvevio.api.free.algorithm.wizard.AlgoWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

public class ImportSampleReportMetadataStepModel extends AlgoWizardStepModel {
    private final ImportSampleReportMetadataParameters param;
    public ImportSampleReportMetadataStepModel(final AlgoParameters params, final ClcWizardStepModel parent) {
	super(params, parent);
	// Created from the same params passed to super, so the getters and setters below read and
	// write the values this step holds.
	this.param = new ImportSampleReportMetadataParameters(params);
    }

    public String getShortDescription() {
	return "Select input file and map columns to attributes";
    }

    @Override
    public String getUniqueStepID() {
	return "tabular-decorate-parameters-step";
    }

    /**
     * Sets the column separator.
     * @param separator the column separator.
     */
    public void setSeparator(final char separator) {
	param.separator.put(String.valueOf(separator));
    }

    /**
     * Sets the character that denotes a quoted string.
     * @param quoteChar the character that denotes a quoted string.
     */
    public void setQuoteChar(final char quoteChar) {
	param.quoteChar.put(String.valueOf(quoteChar));
    }

    /**
     * Sets the start line at which to start parsing entries.
     * @param offset the start line.
     */
    public void setOffset(final int offset) {
	param.offset.put(offset);
    }

    /**
     * Sets the input file source url from a local file.
     * @param url input file source.
     */
	  public void setFile(final File url) {
	      param.file.putLocalFile(url);
	  }

    /**
     * Sets the encoding of the input file
     */
    public void setEncoding(final Charset charset) {
	param.encoding.put(charset.name());
    }

    /**
     * Sets the name column index.
     * @param index the name column index, if it exists.
     */
    public void setNameColumnIndex(final Integer index) {
	param.nameColumnIndex.put(index);
    }

    MetadataImportTools.Separator getSeparator() {
	// Only the first character of the stored string is read. The setter stores exactly one
	// character, but an empty stored value would throw StringIndexOutOfBoundsException.
	return MetadataImportTools.Separator.fromChar(param.separator.get().charAt(0));
    }

    public char getQuoteChar() {
	// Same single-character rule as the separator.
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
	// Charset.forName throws if the stored name is unknown or unsupported. setEncoding stores
	// charset.name(), so values set through this model round-trip.
	return Charset.forName(param.encoding.get());
    }

    public Map<String, Integer> getMappings() {
	return MetadataImportTools.decodeMappings(param.mappings.getAll());
    }

    public void setMappings(final List<String> mappings) {
	param.mappings.putAll(mappings);
    }

    public void setMappings(final Map<String, Integer> mappings) {
	// Mappings are kept as an encoded string list, and getMappings decodes them back into a map.
	setMappings(MetadataImportTools.encodeMappings(mappings));  // encode as strings
    }


    public Integer getNameColumnIndex() {
	return param.nameColumnIndex.get();
    }


    @Override
    public void restoreToFactory() {
	super.restoreToFactory();
	// reset the values of all parameters.
	param.setToDefault();
	// Fired after the reset so listeners read the default values, not the old ones.
	fireModelChanged();
    }
}

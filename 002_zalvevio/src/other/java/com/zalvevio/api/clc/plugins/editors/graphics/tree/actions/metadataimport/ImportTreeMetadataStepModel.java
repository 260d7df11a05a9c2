/*
 * Wizard step model that reads and writes the tabular import settings (file, encoding, separator,
 * quote character, offset, named-columns flag, column mappings and name column) through a
 * parameters wrapper built over the same AlgoParameters given to the superclass. Setters turn UI
 * values into stored strings or numbers, and getters turn them back. For example, a separator char
 * is stored as a one-character string and rebuilt from its first character. restoreToFactory
 * resets the stored values and then notifies listeners.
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

class ImportTreeMetadataStepModel extends AlgoWizardStepModel {
	
	/**
	 * Typed view over this step's AlgoParameters; every getter and setter below goes through it.
	 */
	private final ImportTreeMetadataParameters param;
	
	public ImportTreeMetadataStepModel(AlgoParameters param, ClcWizardStepModel returnStep) {
		super(param, returnStep);
		this.param = new ImportTreeMetadataParameters(param);		
	}

	public String getShortDescription() {
		return "Select input file and map columns to attributes";
	}

	@Override
	public String getUniqueStepID() {
		return "tabular-decorate-parameters-step";
	}
	
	/**
	 * Stores the char as a one-character string; getSeparator reads back only its first character.
	 */
	public void setSeparator(char c) {
		param.separator.put(String.valueOf(c));
	}
	
	public void setQuoteChar(char c) {
		param.quoteChar.put(String.valueOf(c));
	}
	
	public void setOffset(int i) {
		param.offset.put(i);
	}
	
	public void setFile(File f) {
		param.file.putLocalFile(f);
	}
	
	public void setEncoding(Charset c) {
		// Stores the charset's canonical name so that getEncoding can resolve it again with
		// Charset.forName.
		param.encoding.put(c.name());
	}
	
	public void setNameColumnIndex(Integer idx) {
		param.nameColumnIndex.put(idx);
	}
	
	public MetadataImportTools.Separator getSeparator() {
		return MetadataImportTools.Separator.fromChar(param.separator.get().charAt(0));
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
	
	public void setNamedColumns(boolean b) {
		param.namedColumns.put(b);
	}
	
	public ClcUrlBean getFile() {
		return param.file.get();
	}
	
	public Charset getEncoding() {
		return Charset.forName(param.encoding.get());
	}
	
	public Map<String, Integer> getMappings() {
		// Mappings are stored as a list of strings and decoded here into attribute-name to
		// column-index pairs.
		return MetadataImportTools.decodeMappings(param.mappings.getAll());
	}
	
	public void setMappings(List<String> values) {
		param.mappings.putAll(values);
	}
	
	/**
	 * Encodes the map into the string-list form and delegates, so both setters store the same
	 * format.
	 */
	public void setMappings(Map<String, Integer> values) {
		setMappings(MetadataImportTools.encodeMappings(values));
	}

	public Integer getNameColumnIndex() {
		return param.nameColumnIndex.get();
	}
	
	@Override
	public void restoreToFactory() {
		// Resets the superclass state first, then this step's parameter values, and fires the
		// change last so views re-read the restored defaults.
		super.restoreToFactory();
		param.setToDefault();
		fireModelChanged();
	}
}

/*
 * Fills a DefaultCasMetaData by writing straight into its fields, one setter per field and one
 * append per file entry. getMetaData returns that same object, not a copy, so later calls still
 * change it. The protected constructor lets a subclass pass in its own instance, as
 * DefaultCasBuilder does with DefaultCasData.
 */
package com.zalvevio.api.genomics.base.algo.assembly.io;

import com.zalvevio.api.base.persistence.PersistenceException;

import java.io.IOException;

public class DefaultCasMetaDataBuilder implements CasMetaDataBuilder {
    private final DefaultCasMetaData metaData;

    public DefaultCasMetaDataBuilder() {
        this.metaData = new DefaultCasMetaData();
    }

    protected DefaultCasMetaDataBuilder(DefaultCasMetaData metaData) {
        this.metaData = metaData;
    }

    @Override
    public void addReadFile(CasMetaDataBuilder.FileInfo fileInfo) throws IOException, PersistenceException {
        // Files are appended in call order, and that order is the order in which CasWriter writes
        // the file list.
        this.metaData.readFiles.add(fileInfo);
    }

    @Override
    public void addReferenceFile(CasMetaDataBuilder.FileInfo fileInfo) throws IOException, PersistenceException {
        this.metaData.referenceFiles.add(fileInfo);
    }

    @Override
    public void setMatchCount(long matchCount) {
        this.metaData.matchCount = matchCount;
    }

    @Override
    public void setProgramName(String programName) {
        this.metaData.programName = programName;
    }

    @Override
    public void setProgramParameters(String programParameters) {
        this.metaData.programParameters = programParameters;
    }

    @Override
    public void setProgramVersion(String programVersion) {
        this.metaData.programVersion = programVersion;
    }

    @Override
    public void setReferenceCount(int referenceCount) {
        this.metaData.referenceCount = referenceCount;
    }

    @Override
    public void setScoringScheme(CasMetaDataBuilder.ScoringSchemeInfo ssInfo) {
        // The builder's scheme info is stored as the metadata's scoring scheme without conversion.
        this.metaData.matchScoringScheme = ssInfo;
    }

    public DefaultCasMetaData getMetaData() {
        return this.metaData;
    }
}

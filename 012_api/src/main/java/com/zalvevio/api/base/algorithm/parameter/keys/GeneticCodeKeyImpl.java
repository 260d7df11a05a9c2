/*
 * Stores a genetic code as a plain string parameter and exposes it as a table entry or a number
 * through the static helpers in GeneticCodeKeyBuilder. Writes recreate the parameter with a value
 * definition labelled by the builder's short description. Reads return the raw string, which
 * getCode, getCodeNotNull and getCodeNumber then resolve against the available table.
 */
package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.translation.TranslationTableEntry;

import java.util.List;

/**
 * Implementation of GeneticCodeKey.
 *
 */
@SuppressWarnings({"RawUseOfParameterizedType"})
class GeneticCodeKeyImpl extends AbstractKey<String> implements GeneticCodeKey {


    GeneticCodeKeyImpl(GeneticCodeKeyBuilder builder) {
        super(String.class, builder);
    }

    /** {@inheritDoc} */
    @Override
    @SuppressWarnings("HardCodedStringLiteral")
    protected void write(String entryName) {
        parameters.putStringParameter(uniqueKey, pf.createStringParameter(option, shortDescription, longDescription,
                                        pf.createParameterValueDefinition(GeneticCodeKeyBuilder.SHORT_DESCRIPTION),
                                        isMandatory, entryName));
    }

    /** {@inheritDoc} */
    @Override
    @SuppressWarnings("HardCodedStringLiteral")
    protected void writeAll(List<String> entryNames) {
        parameters.putStringParameter(uniqueKey, pf.createStringParameter(option, shortDescription, longDescription,
                                        pf.createParameterValueDefinition(GeneticCodeKeyBuilder.SHORT_DESCRIPTION),
                                        isMandatory, entryNames));
    }

    public void putCode(TranslationTableEntry entry) {
        put(GeneticCodeKeyBuilder.fromEntry(entry));
    }

    public void putCodeNumber(int codeNumber) {
        // A code number of 0, or one not in the table, is stored as null.
        put(GeneticCodeKeyBuilder.fromCodeNumber(codeNumber));
    }

    /** {@inheritDoc} */
    @Override
    public String get() {
        return (String) parameters.getStringParameter(uniqueKey).getValue();
    }

    /** {@inheritDoc} */
    @Override
    public List<String> getAll() {
        return parameters.getStringParameter(uniqueKey).getValues();
    }

    @Override
    public TranslationTableEntry getCode() {
        return GeneticCodeKeyBuilder.toEntry(get());
    }

    @Override
    public TranslationTableEntry getCodeNotNull() {
        TranslationTableEntry entry = getCode();
        // When the stored value is null or names no known entry, the first available entry is
        // returned, so callers get an entry even when none is set.
        return entry == null ? GeneticCodeKeyBuilder.getAvailableCodes().get(0) : entry;
    }

    @Override
    public int getCodeNumber() {
        // Returns 0 when no known code is set.
        return GeneticCodeKeyBuilder.toCodeNumber(get());
    }

    /** {@inheritDoc} */
    @Override
    protected void validateNotNull(String value, ParameterValidationHandler handler, ApplicationContext context) {
        TranslationTableEntry entry = GeneticCodeKeyBuilder.toEntry(value);
        // Only names that exactly match an entry's string form pass; anything else posts a single
        // "is unknown" error.
        if (entry == null) {
            handler.postInvalidParameter("is unknown", this);
        }
    }
}

package com.zalvevio.api.genomics.base.immune;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.genomics.base.immune.output.ImmuneRepertoireOutputHandler;
import com.zalvevio.api.genomics.base.immune.references.ReceptorType;

/**
 * Provides services for computing immune repertoire summaries.
 *
 */
public interface ImmuneRepertoireComputer {

    /**
     * Validate all reference parameters of the given {@code input}.
     * <p>
     * The validation includes reference sequences, segment types, etc.
     *
     * @param input immune repertoire input
     * @throws IllegalArgumentException if any invalid state is detected
     */
    void validateReferences(ImmuneRepertoireReferenceValidateInput input);

    /**
     * Validate the given immune repertoire input before running immune repertoire computation.
     * <p>
     * This validates all aspects of the input, including parameters and references.
     *
     * @param input immune repertoire input
     */
    void validate(ImmuneRepertoireValidateInput input);

    /**
     * Determine the receptor type of the given immune repertoire input.
     *
     * @param input immune repertoire input
     * @param applicationContext application context
     * @return receptor type
     */
    ReceptorType getReceptorType(ImmuneRepertoireInput input, ApplicationContext applicationContext);

    /**
     * Compute the immune repertoire summaries based on given input.
     *
     * @param input input for constructing the immune repertoire result
     * @param outputHandler output handler
     * @param context immune repertoire context
     * @throws InterruptedException in case of computation cancellation
     * @throws ImmuneRepertoireUserException in case of a user error that is detected during computation
     * @throws ImmuneRepertoireException in case of an unexpected error during computation
     */
    void compute(
            ImmuneRepertoireInput input,
            ImmuneRepertoireOutputHandler outputHandler,
            ImmuneRepertoireContext context
    ) throws ImmuneRepertoireUserException, ImmuneRepertoireException, InterruptedException;
}

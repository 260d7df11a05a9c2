/*
 * Records that an algorithm, algorithm action or import plugin was scheduled, together with a
 * batch-mode flag and an execution environment string. The static factories pick the matching
 * AlgoInformation constructor, and only createAlgoInWorkflowEvent attaches workflow details. All
 * factories reach the one private constructor, which fixes the event type to ALGO_EXECUTION for
 * every variant.
 */
package com.zalvevio.framework.usage.event;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.free.algorithms.framework.AlgorithmAction;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public final class AlgoScheduledEvent extends UsageInformationEvent {
    public final AlgoInformation algo;

    public final boolean batchmode;

    public final String executionEnv;

    public static AlgoScheduledEvent createSingleAlgoEvent(final Algo algo, final boolean batchMode, final String executionEnv) {
        return new AlgoScheduledEvent(new AlgoInformation(algo), batchMode, executionEnv);
    }

    public static AlgoScheduledEvent createSingleAlgoEvent(final AlgorithmAction algo, final boolean batchMode, final String executionEnv) {
        return new AlgoScheduledEvent(new AlgoInformation(algo), batchMode, executionEnv);
    }

    /**
     * Import plugins share the algorithm event type, so only the embedded description tells them
     * apart.
     */
    public static AlgoScheduledEvent createSingleImportEvent(final ImportPlugin importPlugin, final boolean batchMode, final String executionEnv) {
        return new AlgoScheduledEvent(new AlgoInformation(importPlugin), batchMode, executionEnv);
    }

    public static AlgoScheduledEvent createAlgoInWorkflowEvent(final Algo algo, final WorkflowInformation workflow, final boolean batchMode, final String executionEnv) {
        return new AlgoScheduledEvent(new AlgoInformation(algo, workflow), batchMode, executionEnv);
    }

    private AlgoScheduledEvent(
            @JsonProperty("algo") final AlgoInformation algo,
            @JsonProperty("batchmode") final boolean batchmode,
            @JsonProperty("executionEnv") final String executionEnv) {
        // Because every factory goes through here, all instances carry the same type string plus
        // the time stamp set by the base class.
        super("ALGO_EXECUTION");
        this.algo = algo;
        this.batchmode = batchmode;
        this.executionEnv = executionEnv;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Starts from the base hash of type and time, so events built at different instants
        // usually hash differently.
        int result = super.hashCode();
        result = prime * result + Objects.hash(algo, batchmode, executionEnv);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The base check already rejects null and any other runtime class, so the instanceof test
        // below only guards the cast.
        if (!super.equals(obj))
            return false;
        if (!(obj instanceof AlgoScheduledEvent))
            return false;
        AlgoScheduledEvent other = (AlgoScheduledEvent) obj;
        // The primitive flag is compared with ==, and the other fields null-safely through
        // Objects.equals.
        return Objects.equals(algo, other.algo) && batchmode == other.batchmode && Objects.equals(executionEnv, other.executionEnv);
    }
}

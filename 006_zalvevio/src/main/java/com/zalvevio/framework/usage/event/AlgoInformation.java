/*
 * Describes one algorithm, algorithm action or import plugin for usage events: its name, formatted
 * version, class key, implementing class name and an optional workflow. Each public constructor
 * reads these values from its source object and passes them to the private constructor, whose
 * parameter annotations tie each value to a JSON property name. AlgoScheduledEvent embeds
 * instances of it. equals and hashCode cover all five fields, so two descriptions match only if
 * their workflows match too.
 */
package com.zalvevio.framework.usage.event;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.algorithms.framework.AlgorithmAction;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class AlgoInformation {
    public final String name;

    public final String version;

    public final String classkey;

    /**
     * Named clazz because class is a Java keyword; the annotation still writes it to JSON as
     * class.
     */
    @JsonProperty("class")
    public final String clazz;

    /**
     * This is the only non-final field. Among the constructors, only the two-argument Algo one can
     * set it, so it is null for actions and import plugins.
     */
    @JsonInclude(content = JsonInclude.Include.NON_NULL)
    public WorkflowInformation workflow;

    public AlgoInformation(final Algo algo) {
        // Delegates with no workflow; the single-algorithm event factory uses this path.
        this(algo, null);
    }

    public AlgoInformation(final Algo algo, final WorkflowInformation workflow) {
        // The version object is turned into a string by the shared formatter. getCanonicalName
        // returns null for anonymous or local classes, which leaves clazz null.
        this(algo.getName(), UsageInformationFormatters.VERSION_FORMATTER.get().format(algo.getVersion()), algo.getClassKey(), algo.getClass().getCanonicalName(), workflow);
    }

    public AlgoInformation(final AlgorithmAction algo) {
        this(algo.getName(), UsageInformationFormatters.VERSION_FORMATTER.get().format(algo.getVersion()), algo.getClassKey(), algo.getClass().getCanonicalName(), null);
    }

    public AlgoInformation(final ImportPlugin importPlugin) {
        this(importPlugin.getName(), UsageInformationFormatters.VERSION_FORMATTER.get().format(importPlugin.getVersion()), importPlugin.getClassKey(), importPlugin.getClass().getCanonicalName(), null);
    }

    private AlgoInformation(@JsonProperty("name") final String name,
                            @JsonProperty("version") final String version,
                            @JsonProperty("classkey") final String classkey,
                            @JsonProperty("class")final String clazz,
                            @JsonProperty("workflow") final WorkflowInformation workflow) {
        this.name = name;
        this.version = version;
        this.classkey = classkey;
        this.clazz = clazz;
        this.workflow = workflow;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Fields are folded in with the usual 31 multiplier, over the same fields that equals
        // compares.
        result = prime * result + Null.hashCode(name);
        result = prime * result + Null.hashCode(version);
        result = prime * result + Null.hashCode(classkey);
        result = prime * result + Null.hashCode(clazz);
        result = prime * result + Null.hashCode(workflow);

        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        final AlgoInformation other = (AlgoInformation)obj;
        if (! Null.equals(name, other.name))
            return false;
        if (! Null.equals(version, other.version))
            return false;
        if (! Null.equals(classkey, other.classkey))
            return false;
        if (! Null.equals(clazz, other.clazz))
            return false;
        if (! Null.equals(workflow, other.workflow))
            return false;

        return true;
    }
}

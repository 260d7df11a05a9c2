/*
 * Collects OutputNameFormatContributor objects through a fluent Builder and wraps them in an
 * immutable-reference OutputNameContext, which OutputNameFormatter consults to replace
 * placeholders. Contributors keep the order in which they were added. When several contributors
 * accept the same token, the formatter uses the first one, so earlier additions win over later
 * ones for the same placeholder.
 */
package com.zalvevio.api.clc.workflow.outputname;

import com.zalvevio.api.clc.workflow.outputname.export.CounterOutputNameFormatContributor;
import com.zalvevio.api.clc.workflow.outputname.export.ExtensionOutputNameFormatContributor;
import com.zalvevio.api.clc.workflow.outputname.export.InputNameOutputNameFormatContributor;

import java.util.ArrayList;
import java.util.Collection;

public class OutputNameContext {
    /**
     * The same list the Builder filled, not a copy, so adding to that Builder after finish also
     * changes this context.
     */
    private final Collection<OutputNameFormatContributor> contributors;

    private OutputNameContext(Collection<OutputNameFormatContributor> contributors) {
        this.contributors = contributors;
    }

    public Collection<OutputNameFormatContributor> getContributors() {
        return contributors;
    }

    public static Builder begin() {
        return new Builder();
    }

    public static class Builder {
        Collection<OutputNameFormatContributor> contributors = new ArrayList<OutputNameFormatContributor>();

        public Builder addContributor(OutputNameFormatContributor contributor) {
            contributors.add(contributor);
            return this;
        }

        /**
         * Adds the built-in user, host and date/time contributors; they are appended after
         * anything already added, so earlier custom contributors take precedence for the same
         * token.
         */
        public Builder addDefaultContributors(PredefinedOutputNameFormatContributorsContext ctx) {
            contributors.addAll(PredefinedOutputNameFormatContributors.getContributors(ctx));
            return this;
        }

        public Builder addFromHolder(OutputNameFormatContributorsHolder holder) {
            Collection<? extends OutputNameFormatContributor> fromHolder = holder.getContributors();
            contributors.addAll(fromHolder);
            return this;
        }

        public Builder inputName(String inputName) {
            contributors.add(new InputNameOutputNameFormatContributor(inputName));
            return this;
        }

        /**
         * @param extension the extension without leading dot
         * @return {@code this}
         */
        public Builder fileExtension(String extension) {
            contributors.add(new ExtensionOutputNameFormatContributor(extension));
            return this;
        }

        /**
         * The counter contributor receives the value as given, with no adjustment.
         */
        public Builder count(int count) {
            contributors.add(new CounterOutputNameFormatContributor(count));
            return this;
        }

        /**
         * Turns a zero-based index into a one-based count: index 0 gives count 1, and index 4
         * gives count 5.
         */
        public Builder countByIndex(int index) {
            return count(1 + index);
        }

        public OutputNameContext finish() {
            // Hands over the builder's collection directly, so one Builder should produce one
            // context.
            return new OutputNameContext(contributors);
        }
    }
}

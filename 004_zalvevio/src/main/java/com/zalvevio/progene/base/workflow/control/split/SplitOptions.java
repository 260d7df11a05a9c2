/*
 * Immutable pair of split strictness settings and an enabled flag, built through a fluent Builder.
 * DEFAULT comes from an untouched builder, so it uses SplitStrictness.defaultMode() and is
 * disabled.
 */
package com.zalvevio.progene.base.workflow.control.split;

public class SplitOptions
{
    public static final SplitOptions DEFAULT = builder().build();

    private final SplitStrictness settings;
    private final boolean enabled;

    private SplitOptions(SplitStrictness settings, boolean enabled)
    {
        this.settings = settings;
        this.enabled = enabled;
    }

    public SplitStrictness getSettings()
    {
        return settings;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private SplitStrictness settings = SplitStrictness.defaultMode();
        /**
         * Starts false, so options stay disabled unless setEnabled(true) is called.
         */
        private boolean enabled = false;

        public Builder setSettings(SplitStrictness settings)
        {
            this.settings = settings;
            return this;
        }

        public Builder setEnabled(boolean enabled)
        {
            this.enabled = enabled;
            return this;
        }

        public SplitOptions build()
        {
            return new SplitOptions(settings, enabled);
        }
    }
}

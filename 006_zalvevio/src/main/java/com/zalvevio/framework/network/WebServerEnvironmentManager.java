/*
 * Chooses one of up to three server environments, set through chained with-methods. The choice
 * comes from a system property or, when that is unset, from the application debug mode.
 * resolveEnvironment first fills any missing environment by fallback, so dev is the only required
 * entry.
 */
package com.zalvevio.framework.network;

import com.zalvevio.api.base.session.ApplicationContext;

public final class WebServerEnvironmentManager<T extends WebServerEnvironment>
{

    private WebServerEnvironmentManager()
    {
    }

    private T devEnvironment = null;
    private T prodEnvironment = null;
    private T stagingEnvironment = null;

    public static <T extends WebServerEnvironment> WebServerEnvironmentManager<T> create()
    {
        return new WebServerEnvironmentManager<>();
    }

    public WebServerEnvironmentManager<T> withDevEnvironment(T dev)
    {
        this.devEnvironment = dev;
        return this;
    }

    public WebServerEnvironmentManager<T> withProdEnvironment(T prod)
    {
        this.prodEnvironment = prod;
        return this;
    }

    public WebServerEnvironmentManager<T> withStagingEnvironment(T stagingEnvironment)
    {
        this.stagingEnvironment = stagingEnvironment;
        return this;
    }

    private enum WebServerEnvironmentType
    {
        DEV("dev"),
        STAGING("staging"),
        PROD("prod");

        private final String envName;

        WebServerEnvironmentType(String envName)
        {
            this.envName = envName;
        }

        public String getEnvName()
        {
            return envName;
        }
    }

    public final T resolveEnvironment()
    {
        validateSetup();
        // The property value is matched case-sensitively against dev, staging and prod. Any other
        // value, such as Prod, throws IllegalArgumentException.
        String envName = System.getProperty("qiagen.env");
        if (envName != null)
        {
            for (WebServerEnvironmentType serverEnvironment : WebServerEnvironmentType.values())
            {
                if (serverEnvironment.getEnvName().equals(envName))
                {
                    switch (serverEnvironment)
                    {
                        case DEV:
                            return devEnvironment;
                        case STAGING:
                            return stagingEnvironment;
                        case PROD:
                            return prodEnvironment;
                    }
                }
            }
            throw new IllegalArgumentException("Could not parse 'qiagen.env' value: " + envName);
        }
        // Without the property, debug mode picks dev and every other run picks prod, which may
        // itself be a fallback value.
        return ApplicationContext.DEBUGMODE ? devEnvironment : prodEnvironment;
    }

    private void validateSetup()
    {
        if (devEnvironment == null)
        {
            throw new IllegalStateException("At least the 'dev' environment must be defined");
        }
        // Defaults cascade and are written back into the fields. With only dev set, staging and
        // prod both become dev; with dev and prod set, a staging request resolves to dev.
        if (stagingEnvironment == null)
        {
            stagingEnvironment = devEnvironment;
        }
        if (prodEnvironment == null)
        {
            prodEnvironment = stagingEnvironment;
        }
    }
}

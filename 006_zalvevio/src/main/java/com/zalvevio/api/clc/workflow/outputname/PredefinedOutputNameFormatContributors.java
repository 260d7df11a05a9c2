/*
 * Builds the fixed set of built-in placeholder contributors: {user} from the context, {host} from
 * the local machine, and {year} through {second} from a single timestamp. Each time contributor
 * formats that shared Date with its own SimpleDateFormat pattern in the default time zone.
 * Placeholders are lower case because OutputNameFormatter lowercases tokens before matching, so a
 * pattern containing {YEAR} also resolves.
 */
package com.zalvevio.api.clc.workflow.outputname;

import com.zalvevio.api.base.logging.ClcLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import org.slf4j.Logger;

class PredefinedOutputNameFormatContributors {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, PredefinedOutputNameFormatContributors.class);

    public static Collection<OutputNameFormatContributor> getContributors(PredefinedOutputNameFormatContributorsContext ctx) {
        // The time is read once so that all six fields describe the same instant. Reading it per
        // field could mix values across a rollover, for example an old year with a new month at
        // midnight on New Year's Eve.
        final Date now = ctx.getNow();
        return Arrays.asList(
                new UserOutputNameFormatContributor(ctx),
                HostOutputNameFormatContributor.INSTANCE,
                new TimeOutputNameFormatContributor(now, "yyyy", "{year}"),
                new TimeOutputNameFormatContributor(now, "MM", "{month}"),
                new TimeOutputNameFormatContributor(now, "dd", "{day}"),
                new TimeOutputNameFormatContributor(now, "HH", "{hour}"),
                new TimeOutputNameFormatContributor(now, "mm", "{minute}"),
                new TimeOutputNameFormatContributor(now, "ss", "{second}")
        );
    }

    private static class UserOutputNameFormatContributor extends AbstractOutputNameFormatContributor {
        private final PredefinedOutputNameFormatContributorsContext ctx;

        public UserOutputNameFormatContributor(PredefinedOutputNameFormatContributorsContext ctx) {
            this.ctx = ctx;
        }

        @Override
        public String getStringPlaceholder() {
            return "{user}";
        }

        @Override
        public String getReplacement(String tokenString) {
            return ctx.getUsername();
        }
    }

    private static class HostOutputNameFormatContributor extends AbstractOutputNameFormatContributor {
        public static final HostOutputNameFormatContributor INSTANCE = new HostOutputNameFormatContributor();

        public HostOutputNameFormatContributor() {
        }

        @Override
        public String getStringPlaceholder() {
            return "{host}";
        }

        @Override
        public boolean canHandleToken(String tokenString) {
            // If the local address could not be resolved, the token is reported as unsupported.
            // The formatter then leaves {host} as written, and getReplacement is never reached
            // with a null address.
            return super.canHandleToken(tokenString) && HostnameRetriever.INSTANCE.localHost != null;
        }

        @Override
        public String getReplacement(String tokenString) {
            return HostnameRetriever.INSTANCE.localHost.getHostName();
        }
    }

    /**
     * Resolves the local address once, when INSTANCE is created at class initialization. If that
     * resolution throws UnknownHostException, the address stays null for the life of the class.
     */
    static class HostnameRetriever {
        public static final HostnameRetriever INSTANCE = new HostnameRetriever();

        final InetAddress localHost;

        public HostnameRetriever() {
            InetAddress theLocalHost = null;
            try {
                theLocalHost = InetAddress.getLocalHost();
            } catch (UnknownHostException e) {
                LOGGER.warn("Unexpected exception getting host: " + e.getMessage() + ". Will not be able to replace {host} in output file names.", e);
            }
            localHost = theLocalHost;
        }
    }

    private static class TimeOutputNameFormatContributor extends AbstractOutputNameFormatContributor {
        private final Date date;
        private final String dateFormatPattern;
        /**
         * Must be lower case, such as {minute}, to match the normalized token passed to
         * canHandleToken.
         */
        private final String stringPlaceholder;

        public TimeOutputNameFormatContributor(Date date, String dateFormatPattern, String stringPlaceholder) {
            this.date = date;
            this.dateFormatPattern = dateFormatPattern;
            this.stringPlaceholder = stringPlaceholder;
        }

        @Override
        public String getReplacement(String tokenString) {
            // A new SimpleDateFormat is created per call, so no non-thread-safe formatter is
            // shared. For example, pattern MM on a date in March gives 03, and HH at 9 pm gives
            // 21.
            return new SimpleDateFormat(dateFormatPattern).format(date);
        }

        @Override
        public String getStringPlaceholder() {
            return stringPlaceholder;
        }
    }
}

package com.zalvevio.api.free.framework.help;

/**
 * Constants that reflect properties that can be defined in the .properties files helping determine the appearance and behaviour of the manual window.
 *
 */
public class HelpConstants {
    /**
     * A key where products can leave a suggested presentation for a section or the manual in general.
     * <p>
     * Allowed values:
     * <ul>
     * <li>main ({@link #HELP_BROKER_PRESENTATION_NAME})</li>
     * <li>javax.help.SecondaryWindow ({@link #HELP_BROKER_PRESENTATION})</li>
     * </ul>
     * </p>
     */
    public static final String HELP_BROKER_PRESENTATION = "javax.help.SecondaryWindow";
    /**
     * The name of the presentation of the primary documentation frame (dialog?).
     */
    public static final String HELP_BROKER_PRESENTATION_NAME = "main";
}

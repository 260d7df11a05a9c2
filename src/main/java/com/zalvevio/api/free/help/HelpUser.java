package com.zalvevio.api.free.help;

/**
 * An object that has a page in the help: the help set it is in and its ID there.
 */
public interface HelpUser {

    /**
     * @return the name of the help set the page is in
     */
    public String getHelpSetName();

    /**
     * @return the ID of the page in the help set
     */
    public String getHelpID();
}

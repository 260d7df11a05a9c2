/*
 * Read-only holder describing whether a direct command can run and, if not, why, together with the
 * command's name, id and version; values are set once in the constructor and only exposed through
 * getters.
 */
package com.zalvevio.api.server.command.direct;

public class MetaInformation
{

    private boolean     isAvailable;
    /**
     * Kept alongside isAvailable, but the constructor never checks the two against each other, so
     * this may be null when the command is unavailable or set when it is available.
     */
    private String      unAvailableReason;
    private String      commandName;
    private String      commandId;
    /**
     * Stored as a double, so callers comparing versions compare floating-point values.
     */
    private double      commandVersion;

    /**
     * Stores every argument as given, with no null checks or validation.
     */
    public MetaInformation(boolean isAvailable, String unAvailableReason, String commandName,
            String commandId, double commandVersion)
    {
        super();
        this.isAvailable = isAvailable;
        this.unAvailableReason = unAvailableReason;
        this.commandName = commandName;
        this.commandId = commandId;
        this.commandVersion = commandVersion;
    }

    public boolean isAvailable()
    {
        return isAvailable;
    }

    public String getUnAvailableReason()
    {
        return unAvailableReason;
    }

    public String getCommandName()
    {
        return commandName;
    }

    public String getCommandId()
    {
        return commandId;
    }

    public double getCommandVersion()
    {
        return commandVersion;
    }

    @Override
    public String toString()
    {
        // Includes every field, so a null reason or name shows up as the text "null".
        return "MetaInformation [isAvailable=" + isAvailable + ", unAvailableReason=" + unAvailableReason
                + ", commandName=" + commandName + ", commandId=" + commandId + ", commandVersion=" + commandVersion
                + "]";
    }

}

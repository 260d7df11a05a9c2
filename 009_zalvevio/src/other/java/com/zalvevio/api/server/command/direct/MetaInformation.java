/*
 * Holds the metadata reported for one direct command: whether it can be used, the reason if it
 * cannot, and its name, id and version. The constructor sets all five fields and the class has
 * only getters, so an instance does not change after creation. toString() joins the five values
 * with separator texts from a table that the static initializer fills once, when the class loads.
 */
package com.zalvevio.api.server.command.direct;

public class MetaInformation {

    /**
     * False when the command lookup failed; in that case the factory also passes a reason text, an
     * empty name and version 0.0.
     */
    private boolean isAvailable;
    /**
     * Only meaningful when isAvailable is false.
     */
    private String unAvailableReason;
    private String commandName;
    private String commandId;
    private double commandVersion;
    /**
     * Five separator texts, filled before any instance exists; toString() reads them in slot order
     * 2, 1, 0, 4, 3.
     */
    private static final String[] TEXTS;

    // Decodes the encoded text table used by toString().
    static {
        // The outer loop is a small state machine. State starts at -1, and each finished text is
        // stored at index before index and state move on: default fills slot 0, case 0 fills slot
        // 1 and so on up to case 3, which fills slot 4 and then publishes the array to TEXTS.
        String[] decoded = new String[5];
        String[] target = decoded;
        int index = 0;
        String source = "";
        int state = -1;
        outer: while (true) {
            int currentState = state;
            char[] chars = source.toCharArray();
            int length = chars.length;
            int pos = 0;
            int end = length;
            char[] buffer = chars;
            int mode;
            if (length <= 1) {
                mode = 0;
            } else {
                mode = 1;
            }
            while (true) {
                if (mode == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char c = work[at];
                        int key;
                        // Each char is XORed with one of five keys picked by its position modulo
                        // 5, so position 7 uses the case 2 key.
                        switch (pos % 5) {
                            case 0:
                                key = 83;
                                break;
                            case 1:
                                key = 8;
                                break;
                            case 2:
                                key = 115;
                                break;
                            case 3:
                                key = 5;
                                break;
                            default:
                                key = 121;
                                break;
                        }
                        work[at] = (char) (c ^ key);
                        pos++;
                        if (end != 0) {
                            break;
                        }
                        work = buffer;
                        at = end;
                    }
                    mode = 1;
                    continue;
                }
                if (end <= pos) {
                    // intern() stores the shared pooled instance of each text in the table.
                    String text = new String(buffer).intern();
                    switch (currentState) {
                        case 0:
                            target[index] = text;
                            target = decoded;
                            index = 2;
                            source = "";
                            state = 1;
                            continue outer;
                        case 1:
                            target[index] = text;
                            target = decoded;
                            index = 3;
                            source = "";
                            state = 2;
                            continue outer;
                        case 2:
                            target[index] = text;
                            target = decoded;
                            index = 4;
                            source = "";
                            state = 3;
                            continue outer;
                        case 3:
                            target[index] = text;
                            TEXTS = decoded;
                            break outer;
                        default:
                            target[index] = text;
                            target = decoded;
                            index = 1;
                            source = "";
                            state = 0;
                            continue outer;
                    }
                }
                mode = 0;
            }
        }
    }

    public MetaInformation(boolean isAvailable, String unAvailableReason, String commandName, String commandId, double commandVersion) {
        this.isAvailable = isAvailable;
        this.unAvailableReason = unAvailableReason;
        this.commandName = commandName;
        this.commandId = commandId;
        this.commandVersion = commandVersion;
    }

    public boolean isAvailable() {
        return this.isAvailable;
    }

    public String getUnAvailableReason() {
        return this.unAvailableReason;
    }

    public String getCommandName() {
        return this.commandName;
    }

    public String getCommandId() {
        return this.commandId;
    }

    public double getCommandVersion() {
        return this.commandVersion;
    }

    @Override public String toString() {
        // String concatenation turns a null reason, name or id into "null" rather than throwing,
        // and it prints the double version in its standard Java form.
        return (TEXTS[2] + this.isAvailable + TEXTS[1] + this.unAvailableReason + TEXTS[0] + this.commandName + TEXTS[4] + this.commandId + TEXTS[3] + this.commandVersion + "");
    }

}

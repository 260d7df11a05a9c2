package com.zalvevio.server.command.clexe;

import java.util.ArrayList;
import java.util.List;

public class CommandLineParser {

    public static String[] splitString(String s) {
        List<String> arguments = new ArrayList<String>();
        CommandLineParser parser = new CommandLineParser(s);
        while(parser.hasMoreArguments()) {
            String arg = parser.nextArgument();
            arguments.add(arg);
        }
        return arguments.toArray(new String[0]);
    }

    // Instance variables:
    private String commandLine;
    private int position;

    private CommandLineParser(String commandLine) {
        this.commandLine = commandLine;
        this.position = 0;
    }

    private String nextArgument() {
        skipSpaces();
        char c = commandLine.charAt(position);
        String result = null;
        switch(c) {
            case '\'':
            case '\"':
                position++;
                result = readArgument(c);
                break;
            default:
                result = readArgument(' ');
                break;
        }
        skipSpaces();
        return result;
    }

    private void skipSpaces() {
        while(position < commandLine.length()) {
            if(commandLine.charAt(position) == ' ') {
                position++;
            } else {
                break;
            }
        }
    }

    private String readArgument(char c) {
        StringBuilder result = new StringBuilder();
        boolean finished = false;
        while(position < commandLine.length() && !finished) {

            char next = commandLine.charAt(position);
            if(next == c) {
                position++;
                finished = true;
            } else {
                if(next == '\\' && commandLine.length()-1 > position) {
                    char nextnext = commandLine.charAt(position+1);
                    switch(nextnext) {
                        case '\'':
                        case '\"':
                            if(nextnext == c) {
                                next = nextnext;
                                position++;
                            }
                            break;
                        default:
                            position++;
                            next = commandLine.charAt(position);
                            break;
                    }
                }
                result.append(next);
                position++;
            }
        }
        return result.toString();
    }

    private boolean hasMoreArguments() {
        boolean result = true;
        result = position < commandLine.length();
        return result;
    }

}

/*
 * Carries what is needed to run one external command line: the command text, environment
 * variables, a containerization choice, user arguments, importers for standard output and standard
 * error, and settings for a post-processing algorithm command. Most members are plain accessors
 * over fields the caller fills in; the collections start empty and are returned by reference.
 * parseForUserParams holds the only logic: it scans a command string for ids written in braces and
 * returns each once, in the order first seen.
 */
package com.zalvevio.client.thin.model.command.clexe;

import com.zalvevio.client.thin.model.admin.configuration.subsystem.containerization.ContainerizationType;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.SafeFileDirectory;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.clexe.types.TypeImportCommandInput;
import com.zalvevio.client.thin.model.command.clexe.types.UserClArg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandLineExecuterParameters extends ServerCommandAlgoParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * parseForUserParams takes its string as an argument and does not read this field.
     */
    private String command;
    private Map<String,String> environmentVariables = new HashMap<>();
    private ContainerizationType executeAsContainerizedCommand;
    private String extAppDescription;
    private String postProcessAlgoCommandId;
    private ServerCommandReference postProcessCommandDefaultParameters;
    private TypeImportCommandInput standardErrorImporter;
    private TypeImportCommandInput standardOutImporter;
    private Map<String,String> userArgIdToPostProcessAlgoParamIdMap = new HashMap<>();
    private List<UserClArg> userArguments = new ArrayList<>();
    /**
     * Kept apart from userArguments; both lists start empty and are returned by reference.
     */
    private List<UserClArg> userArgumentsForPostProcessingOnly = new ArrayList<>();
    private SafeFileDirectory userSetSharedWorkDir;
    private boolean standardErrorCausesException;

    public CommandLineExecuterParameters() {
    }

    public String getCommand() {
        return command;
    }

    public Map<String,String> getEnvironmentVariables() {
        return environmentVariables;
    }

    public ContainerizationType getExecuteAsContainerizedCommand() {
        return executeAsContainerizedCommand;
    }

    public String getExtAppDescription() {
        return extAppDescription;
    }

    public String getPostProcessAlgoCommandId() {
        return postProcessAlgoCommandId;
    }

    public ServerCommandReference getPostProcessCommandDefaultParameters() {
        return postProcessCommandDefaultParameters;
    }

    public TypeImportCommandInput getStandardErrorImporter() {
        return standardErrorImporter;
    }

    public TypeImportCommandInput getStandardOutImporter() {
        return standardOutImporter;
    }

    public Map<String,String> getUserArgIdToPostProcessAlgoParamIdMap() {
        return userArgIdToPostProcessAlgoParamIdMap;
    }

    public List<UserClArg> getUserArguments() {
        return userArguments;
    }

    public List<UserClArg> getUserArgumentsForPostProcessingOnly() {
        return userArgumentsForPostProcessingOnly;
    }

    /**
     * The ids of the user parameters that a command line names, in the order they first appear.
     * A user parameter is written as its id in braces, such as <code>{input}</code>; an id is
     * one or more letters, digits, '_', '-' or '.'. Braces around anything else are left as
     * they are.
     */
    public Set<String> parseForUserParams(String command) {
        // A LinkedHashSet keeps the order of first appearance and drops repeats, so "{a} {b} {a}"
        // yields [a, b].
        Set<String> ids = new LinkedHashSet<>();
        // A null command gives an empty set rather than an exception.
        if (command == null) {
            return ids;
        }
        int open = command.indexOf('{');
        // Each pass handles the '{' at index open, then moves open to the next candidate; the loop
        // ends when indexOf finds none and returns -1.
        while (open >= 0) {
            int close = open + 1;
            // Moves close past id characters; it stops at the first other character or at the end
            // of the string.
            while (close < command.length() && isUserParamIdChar(command.charAt(close))) {
                close++;
            }
            // Accepts only when close is still inside the string, the character there is '}', and
            // at least one id character was read; "{}" fails the last test, "{a b}" fails at the
            // space, and "{abc" fails at the end of the string.
            if (close < command.length() && command.charAt(close) == '}' && close > open + 1) {
                ids.add(command.substring(open + 1, close));
                // After a match the search resumes past the closing brace. For example, in "run
                // {in} -o {out_1}" the '{' at 4 reads "in", stops at '}' at 7, adds "in", then
                // finds the '{' at 12 for "out_1".
                open = command.indexOf('{', close + 1);
            } else {
                // On a failed match the search restarts one past the current '{', so "{{x}" still
                // yields "x": the first '{' stops at the second brace, which then matches.
                open = command.indexOf('{', open + 1);
            }
        }
        return ids;
    }

    /**
     * Character.isLetterOrDigit accepts Unicode letters and digits, not only ASCII, so an id such
     * as "é1" also counts.
     */
    private static boolean isUserParamIdChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.';
    }

    public SafeFileDirectory getUserSetSharedWorkDir() {
        return userSetSharedWorkDir;
    }

    public boolean isStandardErrorCausesException() {
        return standardErrorCausesException;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setEnvironmentVariables(Map<String,String> environmentVariables) {
        this.environmentVariables = environmentVariables;
    }

    public void setExecuteAsContainerizedCommand(ContainerizationType executeAsContainerizedCommand) {
        this.executeAsContainerizedCommand = executeAsContainerizedCommand;
    }

    public void setExtAppDescription(String extAppDescription) {
        this.extAppDescription = extAppDescription;
    }

    public void setPostProcessAlgoCommandId(String postProcessAlgoCommandId) {
        this.postProcessAlgoCommandId = postProcessAlgoCommandId;
    }

    public void setPostProcessCommandDefaultParameters(ServerCommandReference postProcessCommandDefaultParameters) {
        this.postProcessCommandDefaultParameters = postProcessCommandDefaultParameters;
    }

    public void setStandardErrorCausesException(boolean standardErrorCausesException) {
        this.standardErrorCausesException = standardErrorCausesException;
    }

    public void setStandardErrorImporter(TypeImportCommandInput standardErrorImporter) {
        this.standardErrorImporter = standardErrorImporter;
    }

    public void setStandardOutImporter(TypeImportCommandInput standardOutImporter) {
        this.standardOutImporter = standardOutImporter;
    }

    public void setUserArgIdToPostProcessAlgoParamIdMap(Map<String,String> userArgIdToPostProcessAlgoParamIdMap) {
        this.userArgIdToPostProcessAlgoParamIdMap = userArgIdToPostProcessAlgoParamIdMap;
    }

    public void setUserArguments(List<UserClArg> userArguments) {
        this.userArguments = userArguments;
    }

    public void setUserArgumentsForPostProcessingOnly(List<UserClArg> userArgumentsForPostProcessingOnly) {
        this.userArgumentsForPostProcessingOnly = userArgumentsForPostProcessingOnly;
    }

    public void setUserSetSharedWorkDir(SafeFileDirectory userSetSharedWorkDir) {
        this.userSetSharedWorkDir = userSetSharedWorkDir;
    }
}

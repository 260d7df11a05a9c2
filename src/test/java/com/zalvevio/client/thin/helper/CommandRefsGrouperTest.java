package com.zalvevio.client.thin.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.clexe.CommandLineExecuterParameters;
import com.zalvevio.client.thin.model.command.direct.DirectCommandParameters;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandParameters;

/**
 * The web client's grouping of a server's commands by kind, each group in name order, as the job
 * node editor lists them.
 */
class CommandRefsGrouperTest {

    private static ServerCommandReference command(String name, ServerCommandParameters parameters) {
        ServerCommandReference reference = new ServerCommandReference();
        reference.setName(name);
        reference.setCommandParameters(parameters);
        return reference;
    }

    private static List<String> names(List<ServerCommandReference> references) {
        return references.stream().map(ServerCommandReference::getName).collect(Collectors.toList());
    }

    @Test
    void groupsCommandsByKindInNameOrder() {
        CommandRefsGrouper grouper = new CommandRefsGrouper(List.of(
                command("Trim reads", new ServerCommandAlgoParameters()),
                command("assemble", new ServerCommandAlgoParameters()),
                command("bowtie", new CommandLineExecuterParameters()),
                command("BLAST", new DirectCommandParameters()),
                command("RNA pipeline", new WorkflowCommandParameters()),
                command("plain", new ServerCommandParameters()),
                command(null, new ServerCommandParameters())));
        // name order ignores case
        assertEquals(List.of("assemble", "Trim reads"), names(grouper.getAlgos()));
        // an external application's parameters are algorithm parameters too, but it is listed apart
        assertEquals(List.of("bowtie"), names(grouper.getExternalApps()));
        assertEquals(List.of("BLAST"), names(grouper.getDirectCommands()));
        assertEquals(List.of("RNA pipeline"), names(grouper.getWorkflowCommands()));
        assertEquals(Arrays.asList(null, "plain"), names(grouper.getOthers()));
    }
}

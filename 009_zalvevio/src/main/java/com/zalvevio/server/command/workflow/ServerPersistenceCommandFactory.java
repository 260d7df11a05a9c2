/*
 * A static factory of ServerPersistenceCommand objects for workflow output handling: rename,
 * delete, move, create and save. Building a shown command does no persistence work. The work
 * happens in execute, which runInSession calls inside a model session. Commands with no result
 * extend VoidServerPersistenceCommand, whose execute delegates to apply and returns null. The
 * public static flag is read by rename and by the move command to choose between branches.
 */
package com.zalvevio.server.command.workflow;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.server.model.CLCServerApplicationSession;

public final class ServerPersistenceCommandFactory {

    /**
     * Zero selects the paths guarded by instanceof checks in rename and move.
     */
    public static int flag;

    /**
     * The constructor is private because only the static factory methods are used.
     */
    private ServerPersistenceCommandFactory() {

    }


    /**
     * Returns a command that derives a new name from inputName and element via nameWorkflowOutput.
     * It then adds workflow annotations to the structure's object and renames it, passing
     * multipleEntries through to renameClcObject.
     */
    public static ServerPersistenceCommand<Void> rename(final CLCServerApplicationSession session, final String element, final String inputName, final Workflow workflow, final boolean multipleEntries) {
        return new VoidServerPersistenceCommand(session) {
            @Override
            void apply(final PersistenceStructure struct) {
                final String tempName = WorkflowBaseTool.nameWorkflowOutput(inputName, element);
                ClcObject clcObject;
                // With the flag at zero, a structure that is itself a ClcObject is used directly.
                // Otherwise, or whenever the flag is set, the object is fetched with getObject.
                if (flag != 0 || !(struct instanceof ClcObject)) {
                    clcObject = struct.getObject();

                } else {
                    clcObject = (ClcObject) struct;

                }
                addAndRename(workflow, multipleEntries, clcObject, tempName);

            }

            private void addAndRename(final Workflow workflow, final boolean multipleEntries, final ClcObject clcObject, final String tempName) {
                // Annotations are added first. The same object is then passed as both the first
                // and second argument to renameClcObject.
                WorkflowBaseTool.addWorkflowAnnotations(clcObject, workflow);
                WorkflowBaseTool.renameClcObject(clcObject, clcObject, multipleEntries, tempName);
            }
        };
    }


    /**
     * Each call builds a new command bound to the session; the structure to act on is supplied
     * later, at run time.
     */
    public static ServerPersistenceCommand<Void> delete(final CLCServerApplicationSession session) {
        return new ServerPersistenceCommandFactory$2(session);

    }


    /**
     * The workflow and the intermediate container are captured now and used only when the command
     * runs.
     */
    public static ServerPersistenceCommand<Void> move(final CLCServerApplicationSession session, final PersistenceContainer intermediate, final Workflow workflow) {
        return new ServerPersistenceCommandFactory$3(session, workflow, intermediate);

    }


    /**
     * Returns a command that treats the structure as a container and creates a child container
     * named from name plus a fixed suffix. The new container is the result.
     */
    public static ServerPersistenceCommand<PersistenceContainer> create(final CLCServerApplicationSession session, final String name) {
        return new ServerPersistenceCommand<PersistenceContainer>(session) {

            @Override
            PersistenceContainer execute(final PersistenceStructure struct) {
                final PersistenceContainer parent = PersistenceUtil.asContainer(struct);
                try {
                    // parent is both the receiver and the last argument of createContainerBefore.
                    final PersistenceContainer temp = parent.createContainerBefore(name + strings, null, parent);
                    return temp;

                } catch (PersistenceException e) {
                    // On a PersistenceException the stack trace is printed and execution falls
                    // through to return null, so callers must handle a null container.
                    e.printStackTrace();

                }
                return null;
            }

            private static final String strings;

            static {
                // The suffix constant is set once, when this anonymous class is loaded.
                strings = decrypt("");
            }

            /**
             * Restores an obfuscated string constant by XOR-ing each character with a repeating five-value key.
             */
            private static String decrypt(final String value) {
                final char[] chars = value.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    final int key;
                    // This key cycle differs from the other classes' cycles; for example, index 3
                    // gives key 121, and index 5 wraps back to key 108.
                    switch (index % 5) {
                        case 0:
                            key = 108;
                            break;
                        case 1:
                            key = 103;
                            break;
                        case 2:
                            key = 84;
                            break;
                        case 3:
                            key = 121;
                            break;
                        default:
                            key = 66;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ key);
                }
                return new String(chars).intern();
            }
        };

    }


    /**
     * The save command yields a PersistenceStructure, and the workflow and intermediate container
     * are bound now.
     */
    public static ServerPersistenceCommand<PersistenceStructure> save(final CLCServerApplicationSession session, final PersistenceContainer intermediate, final Workflow workflow) {
        return new ServerPersistenceCommandFactory$5(session, workflow, intermediate);
    }


    /**
     * An adapter for commands with no result: subclasses implement apply instead of execute.
     */
    static abstract class VoidServerPersistenceCommand extends ServerPersistenceCommand<Void> {

        VoidServerPersistenceCommand(final CLCServerApplicationSession session) {
            super(session);
        }

        /**
         * Marked final so subclasses cannot bypass apply; it returns null after apply finishes.
         */
        @Override
        final Void execute(final PersistenceStructure struct) {
            apply(struct);
            return null;
        }

        abstract void apply(final PersistenceStructure struct);

    }
}

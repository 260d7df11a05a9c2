package com.zalvevio.api.base.command.direct;

import java.lang.reflect.Method;

/**
 * Convenience class to avoid duplication of logic in the creation of
 * commandIds
 * and in the extraction of the class defining methods from a command id.
 *
 */
public class DirectCommandConventions {

    /**
     * Convenience method to avoid hard-coding the command id as a string
     * literal
     * and to avoid duplicating the logic for extracting it from the command
     * source method.
     * Simply returns interfaceDefiningDirectServerCommands.getName() + "." +
     * commandSourceMethod.getName().
     * As a side effect it will throw an IllegalArgumentException if the class
     * passed is not an interface.
     *
     * @param interfaceDefiningDirectServerCommands the interface defining the
     * direct server commands
     * @param commandSourceMethod the actual source method for the command
     * @return the commandId as as described above.
     */
    public static String createDirectCommandIdFrom(Class<? extends DirectServerCommand> interfaceDefiningDirectServerCommands, Method commandSourceMethod) throws IllegalArgumentException {
      // Only the method name is used, so overloads sharing a name give the same id.
      return createDirectCommandIdFrom(interfaceDefiningDirectServerCommands, commandSourceMethod.getName());
  }
    /**
     * Convenience method to avoid hard-coding the command id as a string
     * literal
     * and to avoid duplicating the logic for extracting it from the command
     * source method.
     * Simply returns interfaceDefiningDirectServerCommands.getName() + "." +
     * commandSourceMethodName.
     * As a side effect it will throw an IllegalArgumentException if the class passed is not an interface.
     * @param interfaceDefiningDirectServerCommands the interface defining the direct server commands
     * @param commandSourceMethodName the name of the actual source method for the command
     * @return the commandId as as described above.
     */
public static String createDirectCommandIdFrom(Class<? extends DirectServerCommand> interfaceDefiningDirectServerCommands, String commandSourceMethodName) throws IllegalArgumentException {
      // Checked before the id is built, so a concrete class fails with IllegalArgumentException
      // instead of producing an id.
      if (!interfaceDefiningDirectServerCommands.isInterface()) {
          throw new IllegalArgumentException(interfaceDefiningDirectServerCommands.getName()+" is not an interface.");
      }
      // E.g. interface com.example.Cmds and method run give "com.example.Cmds.run".
      return interfaceDefiningDirectServerCommands.getName()+"."+commandSourceMethodName;
  }



    /**
     * Convenience method to avoid hardcoding the way we translate between
     * command id and commandSourceMethodName.  See
     * {@link #createDirectCommandIdFrom(Class, java.lang.reflect.Method)}
     * for an explanantion of how command ids and method source names are
     * related.
     *
     * Simply returns
     * commandId.substring(0,commandId.lastIndexOf(commandSourceMethodName)-1).
     * Note that no check is made on whether the commandSourceMethodName passed
     * has possibly been mangled in terms of case.
     *
     * @param commandId the commandId
     * @param commandSourceMethodName the source method name
     * @return the interface defining the direct server commands extracted as
     * described above.
     */
    public static String getInterfaceDefiningDirectServerCommandsFrom(String commandId, String commandSourceMethodName) {
        // lastIndexOf finds the trailing method name even if the same text appears earlier in the
        // id; the match is case-sensitive.
        int idx = commandId.lastIndexOf(commandSourceMethodName);
        // The -1 drops the separating dot: "com.example.Cmds.run" with "run" gives idx 17 and
        // "com.example.Cmds". A name that is absent (idx -1) or at position 0 throws
        // StringIndexOutOfBoundsException.
        return commandId.substring(0,idx-1);
    }
}

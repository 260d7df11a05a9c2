/*
 * Builds and parses identifiers for direct server commands: an id starts with the defining
 * interface's fully qualified name and ends with the method name, and
 * getInterfaceDefiningDirectServerCommandsFrom recovers the interface name by cutting at the last
 * occurrence of that method name. The Method overload only passes method.getName() on. As a side
 * effect, creating an id flips ApplicationContext.a while counter is nonzero, and extracting an
 * interface name increments counter while ApplicationContext.a is true.
 */
package com.zalvevio.api.base.command.direct;

import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Method;

/**
 * Methods and constants to use internal conventions for direct server commands.
 * 
 *
 *
 */
public class DirectCommandConventions {

    public static String createDirectCommandIdFrom(Class<? extends DirectServerCommand> directServerCommandInterface, Method method)
     			throws IllegalArgumentException {

    	return createDirectCommandIdFrom( directServerCommandInterface, method.getName());
    }

    public static String createDirectCommandIdFrom(Class<? extends DirectServerCommand> directServerCommandInterface, String methodName)
        throws IllegalArgumentException {

        int count = counter;
    	// Only interface types are accepted; a class causes IllegalArgumentException whose message
    	// is the type name followed by message.
    	if ( !directServerCommandInterface.isInterface() ) {
    		throw new IllegalArgumentException(directServerCommandInterface.getName()+message);
    	}

        String id = directServerCommandInterface.getName() + "" + methodName;
        // With counter at zero the id is returned without touching ApplicationContext.a.
        if (count == 0) {
            return id;
        }
        ApplicationContext.a = !ApplicationContext.a;
        return id;
    }

    static public String getInterfaceDefiningDirectServerCommandsFrom(String directServerCommandId, String methodName) {

        int namePos = directServerCommandId.lastIndexOf(methodName);

        // With id "a.b.Cmd.run" and methodName "run", namePos is 8 and the substring ends before
        // index 7, giving "a.b.Cmd"; the -1 drops the one separator character before the method
        // name, and a missing method name (namePos -1) or one at index 0 makes substring throw
        // StringIndexOutOfBoundsException.
        String interfaceName = directServerCommandId.substring(0, namePos - 1);
        if (ApplicationContext.a) {
            counter++;
        }
        return interfaceName;

    }

  // control-flow flag shared with other classes
public static int counter;
  
static private final String message;

  static {
    /*
     * decrypt
     */
    char[] string = "".toCharArray();
    for (int i = 0; i < string.length; i++) {
      char mask;
      switch (i % 5) {
        case 0:  mask = 0x0b; break;
        case 1:  mask = 0x35; break;
        case 2:  mask = 0x59; break;
        case 3:  mask = 0x32; break;
        default: mask = 0x11; break;
      }
      string[i] = (char) (string[i] ^ mask);
    }
    message = new String(string).intern();
  }
    
}

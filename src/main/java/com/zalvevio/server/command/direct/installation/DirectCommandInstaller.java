/*
 * Turns a direct command implementation into server commands by reflection. installDirectCommand
 * refuses classes that can't be instantiated and gathers every inherited interface that extends
 * DirectServerCommand. For each of these it finds the defining interface that names its commands,
 * and it installs every non-static method the interface declares as a separate command through
 * installMethod. Attributes on the implementing method take precedence over those on the interface
 * method. Installation fails when not one method is installed.
 */
package com.zalvevio.server.command.direct.installation;

import com.zalvevio.api.base.command.direct.DirectCommandConventions;
import com.zalvevio.api.base.command.direct.DirectServerCommand;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.client.thin.model.command.direct.DirectCommandOutput;
import com.zalvevio.client.thin.model.command.direct.DirectCommandParameters;
import com.zalvevio.client.thin.model.command.direct.DirectCommandReference;
import com.zalvevio.client.thin.model.exceptions.DirectCommandInstallationException;
import com.zalvevio.client.thin.model.serialization.SerializedBeanXML;
import com.zalvevio.server.command.direct.DirectCommandMaster;
import com.zalvevio.server.model.command.ServerCommandManager;
import com.zalvevio.server.model.command.direct.DirectServerCommandAttributes;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Installs the methods of a direct command plugin as server commands: each method of each
 * interface that extends {@link DirectServerCommand} becomes one {@link DirectCommandMaster}, whose
 * id is the one the client asks for ({@link DirectCommandConventions#createDirectCommandIdFrom}) and
 * whose parameters name the implementing class and the method.
 */
public class DirectCommandInstaller
{
	/**
	 * Receives every command that is installed.
	 */
	private final ServerCommandManager commandManager;
	/**
	 * Context that each installed command is initialised with.
	 */
	private final ApplicationContext installContext;

	public DirectCommandInstaller(ServerCommandManager commandManager, ApplicationContext installContext)
	{
		this.commandManager = commandManager;
		this.installContext = installContext;
	}

	public void installDirectCommand(Class<? extends DirectServerCommand> implementingClass) throws DirectCommandInstallationException
	{
		// Interfaces and abstract classes are refused before anything is installed.
		if (implementingClass.isInterface() || Modifier.isAbstract(implementingClass.getModifiers()))
		{
			throw new DirectCommandInstallationException("The Direct Command implementation '" + implementingClass.getName() + "' cannot be instantiated.");
		}
		DirectCommandAnnotationHelper.checkIndividualResourceModifiers(implementingClass);

		// An ordered set, so an interface reached by several paths is handled once, in the order
		// it was first found.
		Set<Class<?>> commandInterfaces = new LinkedHashSet<Class<?>>();
		collectCommandInterfaces(implementingClass, commandInterfaces);
		boolean installed = false;
		for (Class<?> commandInterface : commandInterfaces)
		{
			Class<? extends DirectServerCommand> definingInterface = findDefiningInterface(commandInterface);
			if (definingInterface == null)
			{
				continue;
			}
			// Only methods declared in this interface itself are taken; inherited ones are
			// installed when their own interface comes up in the loop. Static methods are skipped,
			// and default methods count as commands.
			for (Method method : commandInterface.getDeclaredMethods())
			{
				if (!Modifier.isStatic(method.getModifiers()))
				{
					installMethod(implementingClass, definingInterface, method);
					installed = true;
				}
			}
		}
		// For example, a class whose command interfaces declare only static methods, or no methods
		// at all, ends here.
		if (!installed)
		{
			throw new DirectCommandInstallationException("The Direct Command implementation '" + implementingClass.getName() + "' implements no command method of an interface derived from '" + DirectServerCommand.class.getName() + "'.");
		}
	}

	private void installMethod(Class<? extends DirectServerCommand> implementingClass, Class<? extends DirectServerCommand> definingInterface, Method method)
	{
		DirectServerCommandAttributes attributes = findAttributes(implementingClass, method);

		DirectCommandParameters parameters = new DirectCommandParameters();
		parameters.setImplementingClassName(implementingClass.getName());
		parameters.setMethodName(method.getName());
		parameters.setPreferredReturnSerializationPolizy(new SerializedBeanXML());

		DirectCommandReference reference = new DirectCommandReference();
		// Named after the defining interface, so a method declared in a sub-interface gets the id
		// of the interface that findDefiningInterface returns.
		reference.setId(DirectCommandConventions.createDirectCommandIdFrom(definingInterface, method));
		// An empty command name in the attributes falls back to the method name; with no
		// attributes at all, the version is 0.0.
		reference.setName(attributes != null && !attributes.commandName().isEmpty() ? attributes.commandName() : method.getName());
		reference.setVersion(attributes != null ? attributes.commandVersion() : 0.0);
		reference.setCommandOutputType(new DirectCommandOutput());
		reference.setCommandParameters(parameters);

		DirectCommandMaster command = new DirectCommandMaster();
		// The command is initialised and given its template before the manager receives it.
		command.init(installContext);
		command.setCommandTemplate(reference);
		commandManager.addToLoadedCommands(command);
	}

	/**
	 * The attributes of the implementing method, else those of the interface method.
	 */
	private static DirectServerCommandAttributes findAttributes(Class<?> implementingClass, Method interfaceMethod)
	{
		try
		{
			// getMethod finds public methods only, inherited ones included; when there is no
			// match, the annotation on the interface method is used.
			Method implementingMethod = implementingClass.getMethod(interfaceMethod.getName(), interfaceMethod.getParameterTypes());
			DirectServerCommandAttributes attributes = implementingMethod.getAnnotation(DirectServerCommandAttributes.class);
			if (attributes != null)
			{
				return attributes;
			}
		}
		catch (NoSuchMethodException e)
		{
			// the interface method is the only declaration
		}
		return interfaceMethod.getAnnotation(DirectServerCommandAttributes.class);
	}

	/**
	 * All interfaces of the type that extend {@link DirectServerCommand}, {@link DirectServerCommand}
	 * itself left out.
	 */
	private static void collectCommandInterfaces(Class<?> type, Set<Class<?>> result)
	{
		if (type == null)
		{
			return;
		}
		// Recurses into each super-interface and then into the superclass, so interfaces that come
		// from any ancestor are found; the recursion ends at the null superclass of Object or of
		// an interface.
		for (Class<?> superInterface : type.getInterfaces())
		{
			// DirectServerCommand itself and unrelated interfaces are walked but not collected.
			if (DirectServerCommand.class.isAssignableFrom(superInterface) && !superInterface.equals(DirectServerCommand.class))
			{
				result.add(superInterface);
			}
			collectCommandInterfaces(superInterface, result);
		}
		collectCommandInterfaces(type.getSuperclass(), result);
	}

	/**
	 * The interface that the client names a command by: depth first, the first interface whose
	 * direct super-interface is {@link DirectServerCommand} or one of its supertypes; null if there
	 * is none.
	 */
	@SuppressWarnings("unchecked")
	private static Class<? extends DirectServerCommand> findDefiningInterface(Class<?> type)
	{
		for (Class<?> superInterface : type.getInterfaces())
		{
			// True when the super-interface is DirectServerCommand or one of its supertypes, so
			// the type just below that level is returned. For example, with B extends A and A
			// extends DirectServerCommand, the search from B reaches A, whose super-interface is
			// DirectServerCommand, so A is returned.
			if (superInterface.isAssignableFrom(DirectServerCommand.class))
			{
				return (Class<? extends DirectServerCommand>) type;
			}
			Class<? extends DirectServerCommand> found = findDefiningInterface(superInterface);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}
}

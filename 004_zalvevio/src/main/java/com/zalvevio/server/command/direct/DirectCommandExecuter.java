/*
 * Runs one direct command call on the server by reflection. execute deserializes the call's
 * arguments, loads the implementing class and picks a declared method whose name and parameters
 * fit the runtime argument types. It then checks the admin-only scope and injects a fresh
 * DirectServerContext into annotated public fields. Fields marked BeanPersistedField are restored
 * from the direct-command configuration before the method runs and written back afterwards, keyed
 * by interface, field and user scope. The method runs inside a model session opened on the current
 * thread and closed in finally.
 */
package com.zalvevio.server.command.direct;

import com.zalvevio.api.base.command.direct.DirectCommandConventions;
import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.base.command.direct.DirectServerCommand;
import com.zalvevio.api.base.util.AutoBoxer;
import com.zalvevio.api.clientserver.services.serialization.BeanSerializer;
import com.zalvevio.baseimplementation.BaseImplementationProvider;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.directcommand.DirectCommandConfiguration;
import com.zalvevio.client.thin.model.command.direct.DirectCommandParameters;
import com.zalvevio.client.thin.model.exceptions.ServerApiPermissionException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.serialization.SerializedBeanXML;
import com.zalvevio.server.command.context.ServerApiContextFactoryDirect;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.command.direct.BeanPersistedField;
import com.zalvevio.server.model.command.direct.DirectResource;
import com.zalvevio.server.model.command.direct.DirectServerCommandAttributes;
import com.zalvevio.server.model.command.direct.DirectServerContext;
import com.zalvevio.server.model.command.direct.MethodAccessScope;
import com.zalvevio.server.model.command.direct.PersistenceAccessScope;
import com.zalvevio.server.services.ModelService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

public class DirectCommandExecuter
{
	private CLCServerApplicationSession userContext;
	/**
	 * Substituted for any deserialized argument that implements DirectControllable, so the command
	 * receives this instance instead of the deserialized object.
	 */
	private DirectControllable directControllable;
	private ServletContext servletContext;
	private CLCServerProcessHolder processHolder;

	public DirectCommandExecuter(CLCServerApplicationSession userContext,
			ServletContext servletContext, DirectControllable directControllable, CLCServerProcessHolder processHolder)
	{
		this.userContext = userContext;
		this.directControllable = directControllable;
		this.servletContext = servletContext;
		this.processHolder = processHolder;
	}

	public Object execute(DirectCommandParameters directCommandParameters, String fullClassNameWithInnerClass, double assemblyVersion,
			String userPresentableName)
		throws Exception
	{
		Object result = null;
		BeanSerializer beanSerializer = new BeanSerializer(BaseImplementationProvider.getClassLoader());
		List<Object> arguments = new ArrayList<Object>();
		for (SerializedBeanXML serializedBean : directCommandParameters.getMethodArguments())
		{
			Object argument = beanSerializer.createFrom(serializedBean);
			// Arguments that deserialize to null are left out, so both the types used for method
			// matching and the values passed to invoke hold only the non-null arguments, in their
			// original order.
			if (argument != null)
			{
				if (argument instanceof DirectControllable)
				{
					argument = directControllable;
				}
				arguments.add(argument);
			}
		}
		// Matching uses each argument's runtime class from getClass.
		List<Class<?>> argumentTypes = new ArrayList<Class<?>>();
		for (Object arg : arguments)
		{
			argumentTypes.add(arg.getClass());
		}

		Class<?>[] args = argumentTypes.toArray(new Class<?>[] {});
		Object[] params = arguments.toArray(new Object[] {});
		// The class is loaded through the base class loader without running static initialization,
		// must be a DirectServerCommand subclass (asSubclass throws ClassCastException otherwise)
		// and needs a no-argument constructor.
		Class<? extends DirectServerCommand> clazc = Class.forName(directCommandParameters.getImplementingClassName(), false, BaseImplementationProvider.getClassLoader())
			.asSubclass(DirectServerCommand.class);
		DirectServerCommand directServerCommand = clazc.getDeclaredConstructor().newInstance();

		String methodName = directCommandParameters.getMethodName();
		Method commandMethod = findMatchingMethod(clazc, methodName, args);

		// verify that method scope is ok
		enforceAdminScope(commandMethod, userPresentableName);

		// Collected before the context is injected and restored after it; the key prefix is the
		// interface name that DirectCommandConventions derives from the full class name and method
		// name.
		List<PersistedFieldInstance> persistedFields = collectPersistedFields(
			directServerCommand,
			DirectCommandConventions.getInterfaceDefiningDirectServerCommandsFrom(fullClassNameWithInnerClass, methodName));

		// inject the API
		injectContexts(directCommandParameters, directServerCommand);

		// restore the bean field values
		restorePersistedFields(persistedFields, directServerCommand);

		// Restoring happens before the session opens and saving after it closes; if the invoked
		// method throws, invoke wraps the exception in InvocationTargetException, which propagates
		// and skips savePersistedFields, so field changes from that call are not stored.
		ModelService.beginSessionOnThread(userContext);
		try
		{
			// invoke the command
			result = commandMethod.invoke(directServerCommand, params);
		}
		finally
		{
			ModelService.endSessionOnThread();
		}

		// save the bean field values
		savePersistedFields(persistedFields, directServerCommand);

		return result;
	}

	/**
	 * Methods without DirectServerCommandAttributes, or with a scope other than ADMIN_USER, pass;
	 * an ADMIN_USER method passes only for an admin session and otherwise throws
	 * ServerApiPermissionException naming the command.
	 */
	private void enforceAdminScope(Method commandMethod, String userPresentableName) throws ServerApiPermissionException
	{
		DirectServerCommandAttributes attributes = commandMethod.getAnnotation(DirectServerCommandAttributes.class);
		if (attributes != null)
		{
			if (attributes.defaultAccessScope().equals(MethodAccessScope.ADMIN_USER))
			{
				if (userContext.isAdmin())
				{
					return;
				}
				throw new ServerApiPermissionException("Command '" + userPresentableName + "' is only accessible by administrators.");
			}
		}
	}

	/**
	 * Only methods declared on the class itself are searched, not inherited ones, and the first
	 * name-and-parameter match wins; getDeclaredMethods returns methods in no particular order, so
	 * overloads that both fit the same arguments may resolve either way.
	 */
	private Method findMatchingMethod(Class<? extends DirectServerCommand> clazz, String methodName, Class<?>[] args)
		throws NoSuchMethodException
	{
		Method[] declaredMethods = clazz.getDeclaredMethods();
		for (int i = 0; i < declaredMethods.length; i++)
		{
			Method method = declaredMethods[i];
			if (method.getName().equals(methodName))
			{
				if (parametersMatch(method, args))
				{
					return method;
				}
			}
		}
		throw new NoSuchMethodException("A Direct Command with a matching signature could not be found: '" + clazz.getName() + "." + methodName + "(" + Arrays.toString(args) + ")'");
	}

	/**
	 * Fails on any length difference; otherwise every position must pass
	 * AutoBoxer.isAssignableFrom with the declared type first and the argument class second. Two
	 * empty arrays match.
	 */
	private boolean parametersMatch(Method method, Class<?>[] args)
	{
		boolean result = true;
		Class<?>[] parameterTypes = method.getParameterTypes();
		if (args.length == parameterTypes.length)
		{
			for (int i = 0; i < parameterTypes.length; i++)
			{
				Class<?> parameterType = parameterTypes[i];
				Class<?> claz = args[i];
				result = result && AutoBoxer.isAssignableFrom(parameterType, claz);
			}
		}
		else
		{
			result = false;
		}
		return result;
	}

	private void injectContexts(DirectCommandParameters directCommandParameters,
			DirectServerCommand directServerCommand)
		throws IllegalArgumentException, IllegalAccessException
	{
		// getFields returns public fields, including inherited ones. A DirectResource field is set
		// when its type is DirectServerContext or a supertype of it, and each such field gets its
		// own new context built from this call's execution environment and sharing preferences.
		java.lang.reflect.Field[] fields = directServerCommand.getClass().getFields();
		for (int i = 0; i < fields.length; i++)
		{
			Field field = fields[i];
			DirectResource annotation = field.getAnnotation(DirectResource.class);
			if (annotation != null)
			{
				Class<?> fieldType = field.getType();
				if (fieldType.isAssignableFrom(DirectServerContext.class))
				{
					field.set(
						directServerCommand,
						new ServerApiContextFactoryDirect(
							userContext,
							servletContext,
							processHolder,
							directCommandParameters.getExecutionEnvironment(),
							directCommandParameters.getSharingPreferences()).createContext());

				}
			}
		}
	}

	/**
	 * Pairs a public command field with the configuration-map key its value is stored under.
	 */
	private class PersistedFieldInstance
	{
		public String key;
		public Field field;

		public PersistedFieldInstance(String key, Field field)
		{
			this.key = key;
			this.field = field;
		}
	}

	/**
	 * Walks every public field and keeps those carrying BeanPersistedField; fields without it make
	 * createPersistedFieldInstance return null and are dropped.
	 */
	private List<PersistedFieldInstance> collectPersistedFields(DirectServerCommand directServerCommand, String interfaceName)
	{
		List<PersistedFieldInstance> result = new ArrayList<PersistedFieldInstance>();
		java.lang.reflect.Field[] fields = directServerCommand.getClass().getFields();
		for (int i = 0; i < fields.length; i++)
		{
			Field field = fields[i];
			BeanPersistedField annotation = field.getAnnotation(BeanPersistedField.class);
			PersistedFieldInstance persistedFieldVaue = createPersistedFieldInstance(field, annotation, interfaceName);
			if (persistedFieldVaue != null)
			{
				result.add(persistedFieldVaue);
			}
		}
		return result;
	}

	private PersistedFieldInstance createPersistedFieldInstance(Field field, BeanPersistedField annotation, String fullClassNameWithInnerClass)
	{
		PersistedFieldInstance result = null;
		if (annotation != null)
		{
			String key = buildPersistenceKey(annotation.userAccessScope(), userContext.getUsername(), fullClassNameWithInnerClass, field.getName());
			result = new PersistedFieldInstance(key, field);
		}
		return result;
	}

	/**
	 * Joins interface name, field name and a user part with colons. Example: interface a.B, field
	 * count, CURRENT_USER scope and user u1 give a.B:count:u1. Any other scope replaces the user
	 * with a fixed shared marker, so all users read and write one value.
	 */
	private String buildPersistenceKey(PersistenceAccessScope userAccessScope, String username, String interfaceClassName, String fieldName)
	{
		String result = "";
		String userPart = userAccessScope.equals(PersistenceAccessScope.CURRENT_USER)
			? username
			: "CLC_SERVER_ID_PERSISTENCE_SCOPE_ALL_AUTHORIZED";
		result = interfaceClassName + ":" + fieldName + ":" + userPart;
		return result;
	}

	private void savePersistedFields(List<PersistedFieldInstance> persistedFields, DirectServerCommand directServerCommand)
		throws ServiceException
	{
		// The configuration is read once; every field updates the same map in place under a lock
		// on that map, and one setServerConfiguration call at the end stores all changes.
		DirectCommandConfiguration directCommandConfiguration = (DirectCommandConfiguration) ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_DIRECT_COMMAND);
		BeanSerializer beanSerializer = new BeanSerializer(BaseImplementationProvider.getClassLoader());
		boolean nothingChanged = true;
		for (PersistedFieldInstance persistedFieldInstance : persistedFields)
		{
			String key = persistedFieldInstance.key;
			SerializedBeanXML serializedObject = null;
			try
			{
				// A null field value is kept as a null entry rather than serialized.
				Object nativeValue = persistedFieldInstance.field.get(directServerCommand);
				if (nativeValue != null)
				{
					serializedObject = beanSerializer.createFrom(SerializedBeanXML.class, nativeValue);
				}
			}
			catch (Exception ex)
			{
				throw new ServiceException(ex, "Can not serialize field(s) for the DirectCommand '" + directServerCommand.getName() + "'.");
			}
			Map<String, SerializedBeanXML> directCommandsPersistedBeanFieldsMap = directCommandConfiguration.getDirectCommandsPersistedBeanFieldsMap();
			synchronized (directCommandsPersistedBeanFieldsMap)
			{
				// Cases: an absent key stores the new value even if it is null; stored null and
				// new null changes nothing; stored X and new Y stores Y, including when Y is null;
				// stored X and new X by equals changes nothing.
				if (directCommandsPersistedBeanFieldsMap.containsKey(key))
				{
					// there was a value in the configuration map
					SerializedBeanXML originalCanonicalInstance = directCommandsPersistedBeanFieldsMap.get(key);
					if (originalCanonicalInstance == null)
					{
						// the stored value is null; it is only overwritten
						// when the new value is not null
						if (serializedObject != null)
						{
							// value exists
							directCommandsPersistedBeanFieldsMap.put(key, serializedObject);
							nothingChanged = false;
						}
					}
					else if (!originalCanonicalInstance.equals(serializedObject))
					{
						directCommandsPersistedBeanFieldsMap.put(key, serializedObject);
						nothingChanged = false;
					}
				}
				else
				{
					// there was no value in the configuration map
					directCommandsPersistedBeanFieldsMap.put(key, serializedObject);
					nothingChanged = false;
				}
			}
		}
		if (!nothingChanged)
		{
			// something in the configuration map changed, so we update the
			// configuration
			ServerConfigurationHelper.setServerConfiguration(
				directCommandConfiguration,
				userContext);
		}
	}

	private void restorePersistedFields(List<PersistedFieldInstance> persistedFields, DirectServerCommand directServerCommand)
		throws ServiceException
	{
		// Reads the configuration once; keys absent from the map leave the field untouched, while
		// a key mapped to null sets the field to null.
		DirectCommandConfiguration directCommandConfiguration = (DirectCommandConfiguration) ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_DIRECT_COMMAND);
		BeanSerializer beanSerializer = new BeanSerializer(BaseImplementationProvider.getClassLoader());
		for (PersistedFieldInstance persistedFieldInstance : persistedFields)
		{
			Map<String, SerializedBeanXML> directCommandsPersistedBeanFieldsMap = directCommandConfiguration.getDirectCommandsPersistedBeanFieldsMap();
			String key = persistedFieldInstance.key;
			if (directCommandsPersistedBeanFieldsMap.containsKey(key))
			{
				SerializedBeanXML serializedObject = directCommandsPersistedBeanFieldsMap.get(key);
				try
				{
					Object nativeValue = null;
					if (serializedObject != null)
					{
						nativeValue = beanSerializer.createFrom(serializedObject);
					}
					// Setting null on a primitive field also raises IllegalArgumentException, so
					// such a field keeps its current value.
					persistedFieldInstance.field.set(directServerCommand, nativeValue);
				}
				catch (IllegalArgumentException ex)
				{
					// values that do not fit the field's type are ignored
				}
				catch (Exception ex)
				{
					throw new ServiceException(ex, "Can not deserialize field(s) for the DirectCommand '" + directServerCommand.getName() + "'.");
				}
			}
		}
	}
}

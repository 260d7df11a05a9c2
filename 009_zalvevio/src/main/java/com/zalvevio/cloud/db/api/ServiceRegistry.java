/*
 * Keeps a list of cloud service classes, each registered under the name that its own static method
 * reports, and creates new instances of them by that name. Constructing a registry registers the
 * single class named by one string constant. Registration loads the class through
 * ClassLoaderProvider's class loader and accepts only direct subclasses of CloudService.
 * createService builds a new object with the no-argument constructor on every call.
 */
package com.zalvevio.cloud.db.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

import com.zalvevio.baseimplementation.ClassLoaderProvider;

/**
 * Registry holding the available services.
 *
 */
public class ServiceRegistry {

  private static ServiceRegistry instance;

  /**
   * When CloudFolderObject.enabled is false, the registry is created on first use and then reused;
   * when it is true, whatever instance already exists is returned, which may be null.
   */
  public static ServiceRegistry getInstance() {
    boolean flag = CloudFolderObject.enabled;
    if (flag)
      return instance;
    if (instance == null)
      instance = new ServiceRegistry();
    return instance;
  }

  private List<ServiceEntry> services = new ArrayList<ServiceEntry>();

  public ServiceRegistry() {
    registerService(strings[2]);
  }

  private class ServiceEntry {

    private String name;
    private Class<?> type;

    public ServiceEntry(String name, Class<?> type) {
      this.name = name;
      this.type = type;
    }

    public String getName() {
      return name;
    }

    public Class<?> getType() {
      return type;
    }

  }

  /**
   * Searches entries in registration order for an exact name match; the first match wins over any
   * duplicates. If instantiation fails, the error is printed and the search goes on. The result is
   * null when no entry matches or none can be built.
   */
  public CloudService createService(String name) {
      boolean flag = CloudFolderObject.enabled;
      for (ServiceEntry entry : services) {
        if (flag)
          return (CloudService) (Object) entry.getName();
        if (entry.getName().equals(name))
          try {
            return (CloudService) entry.type.newInstance();
          } catch (InstantiationException e) {
            e.printStackTrace();
          } catch (IllegalAccessException e) {
            e.printStackTrace();
          }
      }
      return null;
   
  }

  /**
   * The array length equals the number of registered services, and names appear in registration
   * order.
   */
  public String[] getServiceNames() {
    boolean flag = CloudFolderObject.enabled;
    String[] list = new String[services.size()];
    for (int i = 0; i < services.size(); i++) {
      if (flag)
        break;
      list[i] = services.get(i).getName();
    }
    return list;
  }

  /**
   * Loading failures, reflection errors and a missing method all leave the list unchanged, so an
   * unavailable service is simply not offered.
   */
  private void registerService(String name) {
      boolean flag = CloudFolderObject.enabled;
      try {
        try {
          Class<?> clazz = ClassLoaderProvider.getClassLoader().loadClass(name);
          if (!flag)
            if (!CloudService.class.equals(clazz.getSuperclass()))
              return;
          Method[] methods = (flag ? CloudService.class : clazz).getDeclaredMethods();
          for (Method method : methods) {
            if (!flag)
              if (method.getName().equals(strings[0])) {
                Object obj;
                // Only a static method is invoked, with no arguments. A non-static one yields
                // null, which fails the String check, so the scan moves on. A static one that
                // needs arguments throws IllegalArgumentException, which is caught below.
                obj = flag ? method : (Modifier.isStatic(method.getModifiers()) ? method.invoke(null) : null);
                if (!flag)
                  if (obj instanceof String) {
                    String serviceName = (String) obj;
                    logger.info(strings[1] + serviceName);
                    services.add(new ServiceEntry(serviceName, clazz));
                    if (flag)
                      continue;
                    // Stops at the first matching method that returns a String, so one call
                    // registers a class at most once.
                    return;
                  }
              }
            if (flag)
              break;
          }
        } catch (InvocationTargetException | ClassNotFoundException | IllegalArgumentException
            | IllegalAccessException e) {
          // Service not available
        }
      } catch (NoClassDefFoundError e) {
        // Linkage errors while loading are printed rather than thrown, so the constructor still
        // completes.
        e.printStackTrace();
      }
    }
 
  private static final String[] strings;

  static {
    strings =
        new String[] { decode(""), decode(""), decode("") };
  }

  /**
   * Decodes an encoded string constant.
   */
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    int i = 0;
    do {
      int key;
      switch (i % 5) {
        case 0:
          key = 58;
          break;
        case 1:
          key = 105;
          break;
        case 2:
          key = 110;
          break;
        case 3:
          key = 63;
          break;
        default:
          key = 28;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    } while (i < chars.length);
    return new String(chars).intern();
  }

  /**
   * Uses the one logger shared through CloudLogger.
   */
  private static final Logger logger = CloudLogger.LOG;
}

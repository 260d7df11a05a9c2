/*
 * Caches the resource requirement and audit log preference that are read by reflection from the
 * class named in DirectCommandParameters. The resource requirement is kept for only the most
 * recently seen implementing class: a call naming a different class reloads it, while other
 * parameter types get whatever is currently held. Audit log preferences live in a synchronized map
 * keyed by class and method name and are read once per key from the HasLogPreference annotation on
 * matching public methods.
 */
package com.zalvevio.server.command.direct;

import com.zalvevio.api.base.algorithm.resource.ResourceRequirement;
import com.zalvevio.api.base.algorithm.resource.ResourceRequirementReader;
import com.zalvevio.baseimplementation.BaseImplementationProvider;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.direct.DirectCommandParameters;
import com.zalvevio.server.api.command.HasResourceRequirements;
import com.zalvevio.server.model.command.direct.HasLogPreference;
import com.zalvevio.server.model.command.execution.AuditLogPreference;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ResourceRequirementDirectCached implements HasResourceRequirements {

  private ResourceRequirement resourceRequirement;
  private String lastImplementingClassName;
  private Map<String, AuditLogPreference> auditLogPreferenceCache;

  public ResourceRequirementDirectCached() {
    // Until a class has been read successfully, callers get the default requirement.
    resourceRequirement=ResourceRequirement.createDefaultRequirement();
    lastImplementingClassName="";
    auditLogPreferenceCache = Collections.synchronizedMap(new HashMap<String, AuditLogPreference>());
  }

  @Override
  public ResourceRequirement getResourceRequirements(ServerCommandParameters parameters) {
    if( parameters instanceof DirectCommandParameters ){
      String currentImplementingClassName = ((DirectCommandParameters) parameters).getImplementingClassName();
      // Single-entry cache: calls naming A, A, B load A once and then B, and a further call naming
      // A loads A again.
      if( !currentImplementingClassName.equals(lastImplementingClassName)){
        lastImplementingClassName=currentImplementingClassName;
        try {
          // The class is initialized (second argument true) before ResourceRequirementReader
          // inspects it.
          Class<?> implementingClass = Class.forName(currentImplementingClassName,true,BaseImplementationProvider.getClassLoader());
          ResourceRequirementReader resourceReader = new ResourceRequirementReader(implementingClass);
          resourceRequirement=resourceReader.constructResourceRequirementFromClass();
        } catch (ClassNotFoundException e) {
          Logger.getLogger(getClass().getPackage().getName()).log(Level.WARNING, "Unable to set ResourceRequirement for '"+parameters+"'.",e);
          // Clearing the remembered name makes the next call for the same class try loading again
          // rather than keep the default.
          lastImplementingClassName="";
          resourceRequirement = ResourceRequirement.createDefaultRequirement();
        }
      }
    }
    return resourceRequirement;
  }

  public AuditLogPreference getAuditLogPreference(ServerCommandReference commandReference) {
    AuditLogPreference ret =AuditLogPreference.AUDIT_LOG_DEFAULT;
    ServerCommandParameters parameters = commandReference.getCommandParameters();
    if( parameters instanceof DirectCommandParameters){
      DirectCommandParameters dParameters = (DirectCommandParameters) parameters;
      String implementingClassName = dParameters.getImplementingClassName();
      String methodName = dParameters.getMethodName();
      // Names are joined with no separator, so class "x.Task" and method "run" give the key
      // "x.Taskrun".
      String key = implementingClassName+methodName;
      // The check and the insert share one lock on the map, so concurrent callers read each key's
      // preference at most once.
      synchronized (auditLogPreferenceCache) {
        if( !auditLogPreferenceCache.containsKey(key)){
          // A failed read stores the default here, and that default stays cached for the key.
          auditLogPreferenceCache.put(key, readAuditLogPreference(implementingClassName, methodName));
        }
        ret = auditLogPreferenceCache.get(key);
      }
    }
    return ret;
  }

  private AuditLogPreference readAuditLogPreference( String className, String methodName) {
    AuditLogPreference logPreference = AuditLogPreference.AUDIT_LOG_DEFAULT;
    try {
      // Loaded without initialization (false), since only method annotations are read.
      Class<?> implementingClass = Class.forName(className,false,BaseImplementationProvider.getClassLoader());
      Method[] methods = implementingClass.getMethods();
      // Every public method with this name is checked, including inherited ones and overloads; an
      // annotated match found later in the array overwrites an earlier one, and unannotated
      // matches leave the value unchanged.
      for (Method method : methods) {
        if(! method.getName().equals(methodName)){
          continue;
        }
        HasLogPreference annotation = method.getAnnotation(HasLogPreference.class);
        if( annotation!=null){
          logPreference = annotation.auditLogPreference();
        }
      }
    } catch (Exception e) {
      // Any failure, such as a missing class, is logged and the default preference is returned.
      Logger.getLogger(getClass().getPackage().getName()).log(Level.WARNING, "Unable to get LogPreference for '"+
      className+" method: "+methodName+"'.",e);
    }
    return logPreference;
  }

}

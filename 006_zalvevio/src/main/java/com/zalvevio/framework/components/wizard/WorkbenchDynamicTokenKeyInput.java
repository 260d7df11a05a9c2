/*
 * Base for dynamic token key inputs backed by a workbench manager. The manager serves as the
 * application context and also runs callables. invokeCallable wraps a plain Callable, sets its
 * description and runs it through the builder from forCallable, so both paths use
 * WorkbenchDynamicKeyInvocationBuilder. Subclasses supply the other DynamicTokenKeyInput methods.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.DynamicTokenKeyInput;
import com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.invoke.CallableAsDynamicKeyCallable;
import com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.invoke.DynamicKeyCallable;
import com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.invoke.DynamicKeyCallableException;
import com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.invoke.DynamicKeyInvocationBuilder;
import com.zalvevio.api.clc.algorithms.parameter.keys.dynamic.WorkbenchDynamicKeyInvocationBuilder;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.concurrent.Callable;

public abstract class WorkbenchDynamicTokenKeyInput implements
    DynamicTokenKeyInput {
  private final WorkbenchManager manager;

  public WorkbenchDynamicTokenKeyInput(WorkbenchManager manager) {
    this.manager = manager;
  }

  @Override
  public ApplicationContext getApplicationContext() {
    // The manager itself is returned, so it is both the context and the runner of callables.
    return this.manager;
  }

  @Override
  public <T> T invokeCallable(String description, Callable<T> callable)
      throws DynamicKeyCallableException {
    // Any DynamicKeyCallableException from invoke passes straight to the caller.
    return forCallable(new CallableAsDynamicKeyCallable<T>(callable))
        .description(description).invoke();
  }
  
  @Override
  public <T> DynamicKeyInvocationBuilder<T> forCallable(
      DynamicKeyCallable<T> callable) {
    // Each call returns a new builder bound to the same manager.
    return new WorkbenchDynamicKeyInvocationBuilder<T>(manager, callable);
  }
}

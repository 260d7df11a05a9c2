/*
 * Loads, once, the implementation class named by implClassName through the thread's context class
 * loader and keeps that instance for getInstance; subclasses supply getEpcrAlgo.
 */
package com.zalvevio.api.gene.base.algo.primer;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;

public abstract class EpcrFactory {

  private static final String implClassName;
  private static final EpcrFactory instance;
  
  static {
    // Must be assigned before createInstance runs, because that method reads it to pick the class.
    implClassName = "".intern();
    Object factory = createInstance();
    instance = (EpcrFactory)factory;
  }
  
  private static EpcrFactory createInstance()
  {
    EpcrFactory instance = null;
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    try {
       // The three caught exceptions are only printed, which leaves instance null, so getInstance
       // then returns null.
       instance = (EpcrFactory) Class.forName(implClassName, true, cl).newInstance();
    } catch (InstantiationException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
    
    return instance;
  }
  
  public static EpcrFactory getInstance()
  {
    return instance;
  }
  
  public abstract Algo getEpcrAlgo(ApplicationContext context);

}

/*
 * Fills a workflow element bean's parameter-name and parameter-role maps from an algorithm's
 * parameters, giving every parameter the same role.
 */
package com.zalvevio.api.clc.base.workflow.modify;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;

import java.util.HashMap;
import java.util.Map;

public class WorkflowBeanUtils {

   public static void exposeAndUnlockAllParameters(WorkflowElementBean workflowElementBean, AlgoParameters algoParameters) {
      // Applies WorkflowRole.ENDUSER to every parameter.
      exposeAndSetAllRolesOnAllParameters(workflowElementBean, algoParameters, WorkflowRole.ENDUSER);
   }

   public static void exposeAndSetAllRolesOnAllParameters(WorkflowElementBean workflowElementBean, AlgoParameters algoParameters, WorkflowRole role) {
      // Both new maps get exactly the keys of the parameter map. Each name is that parameter's
      // short description.
      Map<String, Parameter> parameters = algoParameters.asMap();
      Map<String, String> parameterNames = new HashMap<>();
      Map<String, WorkflowRole> parameterRoles = new HashMap<>();

      for (Map.Entry<String, Parameter> entry : parameters.entrySet()) {
         String key = entry.getKey();
         parameterNames.put(key, entry.getValue().getShortDescription());
         parameterRoles.put(key, role);
      }

      // The new maps replace the bean's previous ones. An empty parameter map therefore leaves the
      // bean with empty maps.
      workflowElementBean.setParameterNames(parameterNames);
      workflowElementBean.setParameterByRole(parameterRoles);
   }
}

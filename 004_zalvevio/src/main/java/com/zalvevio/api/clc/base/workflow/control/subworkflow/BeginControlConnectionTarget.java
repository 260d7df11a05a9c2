/*
 * Owned begin-control connection target that also carries a collection of injected begin-control
 * infos.
 */
package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;

import java.util.Collection;

public interface BeginControlConnectionTarget extends ConnectionTargetWithOwner, BeginControlConnectionEndpoint
{
  Collection<InjectedBeginControlInfo> getInjectedBeginControlInfos();
} // interface

package com.zalvevio.api.clc.base.workflow.control.inject;

/*
 * Marker interface.
 */
public interface InjectedBeginControlInfo
{

}

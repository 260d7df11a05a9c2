/*
 * Bundles what a MetadataTableSupplierProvider receives: the workflow element, its connections,
 * and a function that yields the AlgoParameters for a given element. All three are stored as
 * passed and exposed through getters.
 */
package com.zalvevio.api.clc.workflow.metadata;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.Collection;
import java.util.function.Function;

/**
 * The input provided to the
 * {@link MetadataTableSupplierProvider#tryGetMetadataSupplier(MetadataTableSupplierProviderInput)} method.
 *
 */
public class MetadataTableSupplierProviderInput {

	private final WorkflowElement element;
	private final Collection<? extends WorkflowConnection> connections;
	/**
	 * Accepts any WorkflowElement, not only element, so a provider can read parameters of elements
	 * reached through the connections.
	 */
	private final Function<WorkflowElement, AlgoParameters> algoParametersSource;

	public MetadataTableSupplierProviderInput(WorkflowElement element, Collection<? extends WorkflowConnection> connections, Function<WorkflowElement, AlgoParameters> algoParametersSource) {
		this.element = element;
		this.connections = connections;
		this.algoParametersSource = algoParametersSource;
	}

	public WorkflowElement getElement() {
		return element;
	}

	public Collection<? extends WorkflowConnection> getConnections() {
		return connections;
	}

	public Function<WorkflowElement, AlgoParameters> getAlgoParametersSource() {
		return algoParametersSource;
	}

}

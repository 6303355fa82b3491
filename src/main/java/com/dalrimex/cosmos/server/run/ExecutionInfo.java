/*
 * Pairs the MethodModel chosen for a call with the ParameterInfo values gathered for it. The list
 * starts empty and callers fill it through getParameters.
 */
package com.dalrimex.cosmos.server.run;

import com.dalrimex.cosmos.server.configuration.model.MethodModel;

import java.util.ArrayList;
import java.util.List;

public class ExecutionInfo {
	private MethodModel methodModel;
	private List<ParameterInfo> parameters = new ArrayList<ParameterInfo>();
	
	public ExecutionInfo(MethodModel methodModel) {
		this.methodModel = methodModel;
	}

	public MethodModel getMethodModel() {
		return methodModel;
	}

	public List<ParameterInfo> getParameters() {
		return parameters;
	}
}

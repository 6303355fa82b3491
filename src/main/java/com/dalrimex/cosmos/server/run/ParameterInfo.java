/*
 * Holds one configured parameter with the value resolved for it from a request, possibly null;
 * CosrunHandler sends the parameter's name and this value as a pair to the native call.
 */
package com.dalrimex.cosmos.server.run;

import com.dalrimex.cosmos.server.configuration.model.ParameterModel;

public class ParameterInfo {
	private ParameterModel parameterModel;
	private String value;
	
	public ParameterInfo(ParameterModel parameterModel, String value) {
		this.parameterModel = parameterModel;
		this.value = value;
	}

	public ParameterModel getParameterModel() {
		return parameterModel;
	}

	public void setParameterModel(ParameterModel parameterModel) {
		this.parameterModel = parameterModel;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}

/*
 * Pairs a matched method with values captured from URL placeholders; CosrunHandler looks a
 * parameter up in this map when the request parameters lack it.
 */
package com.dalrimex.cosmos.server.configuration.model;

import java.util.HashMap;
import java.util.Map;

public class UrlModel {
	private MethodModel methodModel;
	private Map<String, String> urlParameterValues = new HashMap<String, String>();
	
	public UrlModel(MethodModel methodModel) {
		this.methodModel = methodModel;
	}
	
	public MethodModel getMethodModel() {
		return methodModel;
	}
	
	public Map<String, String> getUrlParameterValues() {
		return urlParameterValues;
	}
	
	/**
	 * A repeated name replaces the earlier value.
	 */
	public void addParameterValue(String name, String value) {
		urlParameterValues.put(name, value);
	}
}

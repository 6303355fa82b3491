/*
 * Describes one method parameter by name, alias, default value and ParameterType, and keeps a link
 * to its owning MethodModel.
 */
package com.dalrimex.cosmos.server.configuration.model;

public class ParameterModel {
	private MethodModel parent;
	private String name;
	private String alias;
	/**
	 * Kept as a string whatever the type field says, and null until setDefaultValue is called.
	 */
	private String defaultValue;
	private ParameterType type;
	
	public ParameterModel(MethodModel parent) {
		this.parent = parent;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public ParameterType getType() {
		return type;
	}

	public void setType(ParameterType type) {
		this.type = type;
	}
}

/*
 * Holds one configured method of a module: its name, path, HTTP verb and parameter list. The
 * back-reference to the owning module lets getUrl walk up to the project and join the project,
 * module and method paths.
 */
package com.dalrimex.cosmos.server.configuration.model;

import java.util.ArrayList;
import java.util.List;

public class MethodModel {
	private ModuleModel parent;
	private String name;
	private String path;
	private String httpMethod;
	/**
	 * Starts empty and getParameters returns this same list, so callers add parameters to it
	 * directly.
	 */
	private List<ParameterModel> parameters = new ArrayList<ParameterModel>();
	
	public MethodModel(ModuleModel parent) {
		this.parent = parent;
	}

	public ModuleModel getParent() {
		return parent;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getHttpMethod() {
		return httpMethod;
	}

	public void setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
	}

	public List<ParameterModel> getParameters() {
		return parameters;
	}
	
	// URL completa del metodo: path del proyecto, del modulo y del metodo; un path que falta cuenta como vacio
	public String getUrl() {
		StringBuilder url = new StringBuilder();
		// The order is project, module, method, and no separator is added, so "/a", "/b" and "/c"
		// give "/a/b/c". The parent and the parent's parent must be non-null here, or the chained
		// getParent call throws.
		for (String p : new String[] { parent.getParent().getPath(), parent.getPath(), path }) {
			if (p != null) url.append(p);
		}
		return url.toString();
	}
}

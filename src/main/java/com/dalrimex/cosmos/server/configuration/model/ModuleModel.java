/*
 * Groups the methods of one module under its project. The module path is the middle piece that
 * MethodModel.getUrl puts between the project path and the method path.
 */
package com.dalrimex.cosmos.server.configuration.model;

import java.util.ArrayList;
import java.util.List;

public class ModuleModel {
	private ProjectModel parent;
	private String name;
	private String path;
	private List<MethodModel> methods = new ArrayList<MethodModel>();
	
	public ModuleModel(ProjectModel parent) {
		this.parent = parent;
	}

	public ProjectModel getParent() {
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

	public List<MethodModel> getMethods() {
		return methods;
	}
}

/*
 * Top of the configuration tree for one project: name, URL path prefix, a directory path and its
 * modules. MethodModel.getUrl reaches the path through two parent links.
 */
package com.dalrimex.cosmos.server.configuration.model;

import java.util.ArrayList;
import java.util.List;

public class ProjectModel {
	private String name;
	private String path;
	private String dirPath;
	private List<ModuleModel> modules = new ArrayList<ModuleModel>();
	
	public ProjectModel() {
		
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

	public String getDirPath() {
		return dirPath;
	}

	public void setDirPath(String dirPath) {
		this.dirPath = dirPath;
	}

	public List<ModuleModel> getModules() {
		return modules;
	}
}

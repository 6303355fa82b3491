/*
 * Root holder for all configured projects, returned as a live mutable list.
 */
package com.dalrimex.cosmos.server.configuration.model;

import java.util.ArrayList;
import java.util.List;

public class ServiceModel {
	private List<ProjectModel> projects = new ArrayList<ProjectModel>();
	
	public List<ProjectModel> getProjects() {
		return projects;
	}
}

package com.dalrimex.cosmos.server.configuration.model;

/**
 * Tells the handler where to read each parameter's value from.
 */
public enum ParameterType {
	queryParameter, 	// it's a query parameter (it's in the URL)
	headerParameter, 	// it's a header parameter (all request headers)
	urlParameter, 		// it's an url parameter (placeholder in the URL)
	bodyParameter 		// the parameter is in the body of the request
}

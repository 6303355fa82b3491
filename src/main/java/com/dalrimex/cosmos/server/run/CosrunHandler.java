/*
 * Answers Jetty requests by matching the path and HTTP verb to a configured method, gathering its
 * parameter values from the request, and running it through a native library that takes
 * alternating name and value arguments. OPTIONS requests receive only cross-origin headers. The
 * native result may start with a status between ## markers, which CosmosResponse splits off before
 * the body is written. SetNumThreads has to run before InitializeThreads.
 */
package com.dalrimex.cosmos.server.run;

import com.dalrimex.cosmos.server.configuration.ServerConfiguration;
import com.dalrimex.cosmos.server.configuration.model.ParameterModel;
import com.dalrimex.cosmos.server.configuration.model.ParameterType;
import com.dalrimex.cosmos.server.configuration.model.UrlModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class CosrunHandler extends AbstractHandler {
	Integer numThreads;
	ServerConfiguration serverConfiguration;
	
	static {
		// Runs once when the class is initialised; a load failure is only printed, so the class
		// still loads and any later native call throws UnsatisfiedLinkError.
		try {
			System.loadLibrary("cosjnidll");
		} catch (UnsatisfiedLinkError e) {
			System.out.println(e.getMessage());
		}
	}
	
	private static final Log log = LogFactory.getLog(CosrunHandler.class);
	
	/**
	 * Takes a flat array of parameter names and values in alternating order; its string result is
	 * parsed by CosmosResponse.
	 */
	public native String RunCosmosMethodRetStringVariableParams(String cosProject, String cosModule, String cosMethod, Object ... params);
	public native Void  CosmosJNIDLLSetNumThreads(int numThreads);

	public CosrunHandler(ServerConfiguration serverConfiguration) {
		this.serverConfiguration = serverConfiguration;
	}
	
    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    	log.debug(request.getMethod() + " " + request.getPathInfo());
        response.setContentType("text/html;charset=utf-8");
        response.setStatus(HttpServletResponse.SC_OK);
   	    // Marked handled early; the last statement overwrites this with the real outcome, so an
   	    // unmatched path or a failed run leaves the request marked unhandled.
   	    baseRequest.setHandled(true);
        
   	    boolean handled = false;
   	    
   	    if (isOptionMethod(request)) {
   	    	allowCrossDomain(response);
   	    	handled = true;
   	    } else {
   	    	ExecutionInfo executionInfo = parseRequest(request);
   	    	if (executionInfo != null) {
   	    		try {
		    		String ret = runCosmosMethod(executionInfo, response);
		            CosmosResponse cosmosResponse = new CosmosResponse(ret);
		            // A status only comes back when the native result used the ##status## prefix;
		            // otherwise the 200 set above, or the 500 set by runCosmosMethod on failure,
		            // remains.
		            if (cosmosResponse.getStatus() != null) {
		            	response.setStatus(cosmosResponse.getStatus());
		            	log.debug("\tMethod:\t"+executionInfo.getMethodModel().getName()+" RETURN STATUS "+cosmosResponse.getStatus());
		            	log.debug("\tMethod:\t"+executionInfo.getMethodModel().getName()+" RETURN VALUE "+cosmosResponse.getBody());
		            }
		    		allowCrossDomain(response);
		    		response.getWriter().print(cosmosResponse.getBody());
		    		handled = true;   	    			
   	    		} catch (Exception e) {
   	    			log.error(e.getMessage());
   	    		}
   	    	}
   	    }
   	    
   	    baseRequest.setHandled(handled);
    }

    private boolean isOptionMethod(HttpServletRequest request) {
    	return request.getMethod().equals("OPTIONS");
    }

    private void allowCrossDomain(HttpServletResponse response) {
    	response.addHeader("Access-Control-Allow-Origin", "*");
    	response.addHeader("Access-Control-Allow-Headers", "origin, content-type, accept, authorization, securityToken");
    	response.addHeader("Access-Control-Allow-Credentials", "true");
    	response.addHeader("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS, HEAD");
    	// 1209600 seconds is 14 days, how long a browser may cache this preflight answer.
    	response.addHeader("Access-Control-Max-Age", "1209600");
	}

	private String runCosmosMethod(ExecutionInfo executionInfo, HttpServletResponse response) {
		String retStr = "";
		try {
			// Two slots per parameter: a="1" and b=null give ["a","1","b",null]; the configured
			// name is sent, not the alias used to look the value up.
			Object[] array = new Object[executionInfo.getParameters().size() * 2];
			int z = 0;
			for (ParameterInfo param : executionInfo.getParameters()) {
				array[z++] = param.getParameterModel().getName();
				array[z++] = param.getValue();
			}
			
			// The project directory comes from the method's grandparent model and the module name
			// from its parent.
			String cosProject = executionInfo.getMethodModel().getParent().getParent().getDirPath();
			String cosModule  = executionInfo.getMethodModel().getParent().getName();
			String cosMethod  = executionInfo.getMethodModel().getName();
			log.debug("Running method: ");
			log.debug("\tProject:\t"+cosProject);
			log.debug("\tModule:\t"+cosModule);
			log.debug("\tMethod:\t"+cosMethod);
						
		    retStr = RunCosmosMethodRetStringVariableParams(cosProject, cosModule, cosMethod, array);
		    
			return retStr;
		} catch (Exception e) {
			// On failure the status becomes 500 and the exception message is returned as the
			// result, which handle still parses and writes out.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			retStr = e.getMessage();
		}
		return retStr;
	}

	private ExecutionInfo parseRequest(HttpServletRequest request) throws IOException {
		ExecutionInfo executionInfo = null;
		
		UrlModel urlModel = serverConfiguration.findMethodByUrl(request.getPathInfo(), request.getMethod());
		if (urlModel != null) {
			executionInfo = new ExecutionInfo(urlModel.getMethodModel());
			
			for (ParameterModel pm : urlModel.getMethodModel().getParameters()) {
				// The alias, when configured, is the key looked up in the request and the
				// placeholder map.
				String name = pm.getAlias() != null ? pm.getAlias() : pm.getName();
				String value = null;
				
				if (pm.getType() == ParameterType.bodyParameter) {
					value = getBody(request);
				} else if (pm.getType() == ParameterType.headerParameter) {
					try {
						// A header parameter receives all request headers serialised as one
						// JSON-style object; a read error is printed and leaves the value null.
						value = getHeader(request);
					} catch (IOException e) {
						e.printStackTrace();
					}					
				} else {
					// Lookup order is request parameter, then URL placeholder, then configured
					// default: with ?id=5 and placeholder id=7 the value is "5".
					value = request.getParameter(name);
					if (value == null)
						value = urlModel.getUrlParameterValues().get(name);
					
					if (value == null && pm.getDefaultValue() != null)
						value = pm.getDefaultValue();
				}
				
				// Every configured parameter is added even when its value stayed null, keeping the
				// declared order in the native argument array.
				executionInfo.getParameters().add(new ParameterInfo(pm, value));
			}
		}
		return executionInfo;
	}
	
	private String getBody(HttpServletRequest request) throws IOException {
		String body = null;
		StringBuilder stringBuilder = new StringBuilder();
		BufferedReader bufferedReader = null;
		// Falls back to UTF-8 when the request declares no character encoding.
		String encoding = request.getCharacterEncoding() == null ? "utf-8" : request.getCharacterEncoding();

		try {
			InputStream inputStream = request.getInputStream();
			if (inputStream != null) {
				bufferedReader = new BufferedReader(new InputStreamReader(inputStream, encoding));
				char[] charBuffer = new char[128];
				int bytesRead = -1;
				
				// Appends 128-character chunks until read returns -1 at end of stream; an empty
				// body yields "".
				while ((bytesRead = bufferedReader.read(charBuffer)) > 0) {
					stringBuilder.append(charBuffer, 0, bytesRead);
				}
			} else {
				stringBuilder.append("");
			}
		} catch (IOException ex) {
			throw ex;
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException ex) {
					throw ex;
				}
			}
		}
		
		body = stringBuilder.toString();
		return body;
	}
	
	private String getHeader(HttpServletRequest request) throws IOException {
		String headerStr = null;
		StringBuilder stringBuilder = new StringBuilder();
		Enumeration<String> headerNames;
		boolean firstHeader = true;
		boolean firstHeaderValue = true;
		
		try {
			headerNames = request.getHeaderNames();
			// Builds {"Name":"v1,v2",...}: several values of one header are joined by commas in
			// one string, and only values, not names, are escaped.
			stringBuilder.append("{");
			while(headerNames.hasMoreElements()) {
				String headerName = headerNames.nextElement();
				Enumeration<String> headerValues = request.getHeaders(headerName);

				if (firstHeader) {
					firstHeader = false;
				} else {
					stringBuilder.append(",");
				}
							
				firstHeaderValue = true;
				stringBuilder.append("\"" + headerName + "\":" + "\"");
				
				while (headerValues.hasMoreElements()) {
					if (firstHeaderValue) {
						firstHeaderValue = false;
					} else {
						stringBuilder.append(",");
					}
					String headerValue = headerValues.nextElement();
					// Backslashes are doubled before quotes are escaped, so the backslash added
					// for a quote is not doubled again.
					stringBuilder.append(headerValue.replace("\\", "\\\\").replace("\"", "\\\""));
				}
				stringBuilder.append("\"");
			}
			stringBuilder.append("}");
		} catch (Exception ex) {
			throw ex;
		}
		
		headerStr = stringBuilder.toString();
		return headerStr;
	}

	public void SetNumThreads(Integer nt) {
		numThreads = nt;
	}

	public void InitializeThreads() {
		// Unboxing a null count throws NullPointerException, so SetNumThreads must run first.
		CosmosJNIDLLSetNumThreads(numThreads);
	}
	
	/**
	 * Splits a native result such as "##404##Not found": the closing marker is found at index 5,
	 * giving status 404 and body "Not found".
	 */
	private class CosmosResponse {
		private Integer status;
		private String body;
		
		/* Cosmos return implementation: if there's a returned status, it will be enclosed between ##
		   ##StatusValue##ResponseBody 
		*/
		public CosmosResponse(String ret) {
			if (ret != null && ret.startsWith("##")) {
				int idx = ret.indexOf("##", 2);
				// Without a closing marker, or without a leading ##, the whole string is the body
				// and status stays null; a null result leaves both null.
				if (idx >= 0) {
					// A non-numeric status text throws NumberFormatException out of the
					// constructor.
					status = Integer.valueOf(ret.substring(2,idx));
					body = ret.substring(idx+2);
				} else {
					body = ret;
				}
				
			} else {
				body = ret;
			}
		}
		
		public Integer getStatus() {
			return status;
		}
		public void setStatus(Integer status) {
			this.status = status;
		}
		public String getBody() {
			return body;
		}
		public void setBody(String body) {
			this.body = body;
		}
	}
}

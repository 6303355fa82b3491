/*
 * Builds an in-memory tree of projects, modules, methods and parameters from an XML file and
 * resolves incoming request URLs against it. load parses the file and parseDocument walks project,
 * module, method and parameter elements, each parser creating its model with a link to its parent.
 * findMethodByUrl then scans that tree in document order, filtering by HTTP verb and matching each
 * method's URL template, where segments in braces capture values. The model is replaced on each
 * load and stays null until the first one; main, testUrl and pinta form a console harness that
 * prints the tree and one lookup.
 */
package com.dalrimex.cosmos.server.configuration;

import java.util.Iterator;

import com.dalrimex.cosmos.server.configuration.model.MethodModel;
import com.dalrimex.cosmos.server.configuration.model.ModuleModel;
import com.dalrimex.cosmos.server.configuration.model.ParameterModel;
import com.dalrimex.cosmos.server.configuration.model.ParameterType;
import com.dalrimex.cosmos.server.configuration.model.ProjectModel;
import com.dalrimex.cosmos.server.configuration.model.ServiceModel;
import com.dalrimex.cosmos.server.configuration.model.UrlModel;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class ServerConfiguration {

	private static final String DIR_PATH_TAG="dirPath";
	private static final String QUERY_PARAMETER_TAG = "queryParameter";
	private static final String HEADER_PARAMETER_TAG = "headerParameter";
	private static final String URL_PARAMETER_TAG = "urlParameter";
	private static final String BODY_PARAMETER_TAG = "bodyParameter";
	private static final String METHOD_TAG = "method";
	private static final String MODULE_TAG = "module";
	private static final String PROJECT_TAG = "project";
	private static final String NAME_TAG = "name";
	private static final String PATH_TAG = "path";
	private static final String HTTP_METHOD_TAG = "http";
	

	private static final char OPEN_BRACKET='{';
	private static final char CLOSE_BRACKET='}';
	
	private ServiceModel serviceModel;
	
	
	
	public ServerConfiguration() {

	}
	
	/**
	 * Throws DocumentException if the file cannot be read or parsed, in which case the previous
	 * model, if any, is kept because parseDocument is never reached.
	 */
	public void load(String configurationFilePath) throws DocumentException {
		SAXReader reader = new SAXReader();
		// No se resuelven entidades externas del XML
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// El parser no soporta estas opciones; se sigue con la configuracion por defecto
		}
		Document document;
	   
			document = reader.read( configurationFilePath );

			parseDocument(document);

	}
	
	public void parseUrl(String url) {
		
	}
	


	@SuppressWarnings("unchecked")
	private void parseDocument(Document document) {
		
	    Element root = document.getRootElement();
	    serviceModel=new ServiceModel();
	    ProjectModel projectModel=null;

	    // Only direct children of the root named project are visited; other elements are ignored.
	    for ( Iterator i = root.elements( PROJECT_TAG ).iterator(); i.hasNext(); ) {
	        Element element = (Element) i.next();
	        projectModel=parseProject(element);
	        if ( projectModel != null ) {
	        	serviceModel.getProjects().add(projectModel);
	        }
	    }
	}
	

	/**
	 * Returns null for any element not named project, which the caller skips; missing attributes
	 * are stored as null.
	 */
	@SuppressWarnings("unchecked")
	private ProjectModel parseProject(Element element) {
		if ( ! element.getName().equals(PROJECT_TAG)) return null;
		
		ProjectModel projectModel=new ProjectModel();
		
		String name=element.attributeValue(NAME_TAG);
		String path=element.attributeValue(PATH_TAG);
		String dirPath=element.attributeValue(DIR_PATH_TAG);
		
		projectModel.setName(name);
		projectModel.setPath(path);
		projectModel.setDirPath(dirPath);
		
		ModuleModel moduleModel=null;
		
		for ( Iterator i = element.elements( MODULE_TAG ).iterator(); i.hasNext(); ) {
			Element mElement = (Element) i.next();
			
			moduleModel = parseModule( mElement , projectModel );
			if ( moduleModel != null ) {
				projectModel.getModules().add(moduleModel);
			}	
		}
		return projectModel;
		
	}

	
	@SuppressWarnings("unchecked")
	private ModuleModel parseModule(Element element, ProjectModel parent) {
		if ( ! element.getName().equals(MODULE_TAG))  return null;
		
		ModuleModel moduleModel = new ModuleModel(parent);
		
		String name=element.attributeValue(NAME_TAG);
		String path=element.attributeValue(PATH_TAG);
		
		moduleModel.setName(name);
		moduleModel.setPath(path);
		
		MethodModel methodModel;
		
		for ( Iterator i = element.elements( METHOD_TAG ).iterator(); i.hasNext(); ) {
			Element mElement = (Element) i.next();
			
			methodModel = parseMethod(mElement,moduleModel);
			if ( methodModel != null) moduleModel.getMethods().add(methodModel);
		}
		return moduleModel;
	}


	

	@SuppressWarnings("unchecked")
	private MethodModel parseMethod(Element element, ModuleModel parent) {
		if ( ! element.getName().equals(METHOD_TAG))  return null;
		
		MethodModel methodModel = new MethodModel(parent);
		
		String name=element.attributeValue(NAME_TAG);
		String path=element.attributeValue(PATH_TAG);
		String httpMethod=element.attributeValue(HTTP_METHOD_TAG);
		
		methodModel.setName(name);
		methodModel.setPath(path);
		methodModel.setHttpMethod(httpMethod);
		
		
		// The four calls fix the order of the parameter list: all query parameters, then header,
		// URL and body parameters, each group in document order.
		parseParameterType(element , methodModel, ParameterType.queryParameter);
		parseParameterType(element , methodModel, ParameterType.headerParameter);
		parseParameterType(element , methodModel, ParameterType.urlParameter);
		parseParameterType(element , methodModel, ParameterType.bodyParameter);


		return methodModel;
		
	}
		
	
	/**
	 * Maps the type to its element tag, then appends one parameter per matching child element,
	 * tagged with that type; a type with no tag adds nothing.
	 */
	@SuppressWarnings("unchecked")
	private void  parseParameterType(Element element, MethodModel methodModel, ParameterType type) {
		String  tag=null;
		if (type==ParameterType.queryParameter) tag=QUERY_PARAMETER_TAG;
		else if (type==ParameterType.headerParameter) tag=HEADER_PARAMETER_TAG;
		else if (type==ParameterType.urlParameter) tag=URL_PARAMETER_TAG;
		else if (type==ParameterType.bodyParameter) tag=BODY_PARAMETER_TAG;
		
		if ( tag != null ) {
			ParameterModel parameterModel = null;
			for ( Iterator j = element.elements( tag ).iterator(); j.hasNext(); ) {
				Element pElement = (Element) j.next();
				parameterModel=parseParameter(pElement,methodModel);
				parameterModel.setType(type);
				
				if ( methodModel != null ) methodModel.getParameters().add(parameterModel);
			}
		}
	}
	

	private ParameterModel parseParameter(Element element, MethodModel parent) {
		ParameterModel parameterModel = new ParameterModel(parent);
		
		String name=element.attributeValue(NAME_TAG);
		// alias and defaultValue are optional attributes and stay null when absent.
		String alias=element.attributeValue("alias");
		String defaultValue=element.attributeValue("defaultValue");
		
		parameterModel.setName(name);
		parameterModel.setAlias(alias);
		parameterModel.setDefaultValue(defaultValue);
		
		return parameterModel;
	
	}

	
	
	/**
	 * Returns the first method, in load order, whose verb passes and whose URL template matches,
	 * along with the captured parameter values; the three breaks exit all loops once found.
	 * Returns null before any load or when nothing matches.
	 */
	public UrlModel findMethodByUrl(String url, String httpMethod) {
		UrlModel ret=null;
		if ( serviceModel != null ) {
			for (ProjectModel p : serviceModel.getProjects()) {
				for (ModuleModel m : p.getModules()) {
					for ( MethodModel mm : m.getMethods()) {
						
						//Primero se descartan los métodos cuyo verbo http no coincide
						if (!matchesHttpMethod(mm,httpMethod)) continue;
						
						
						ret=matchesUrl(mm,url);
						if (ret!=null) break;
						
					}				
					if (ret!=null) break;
				}
				if (ret!=null) break;
			}
			
		}
		return ret;
	}
	
	
	/**
	 * A method without an http attribute accepts every verb; otherwise the comparison is exact and
	 * case-sensitive, so get does not match GET.
	 */
	private boolean matchesHttpMethod( MethodModel mm, String httpMethod) {
		
		//Si el metodo no tiene definido el http, cualquiera vale
		if ( mm.getHttpMethod() != null ) if (!mm.getHttpMethod().equals(httpMethod)) return false;
		
		return true; 
	
		
	}
	
	/**
	 * Consumes template and URL together, one brace group per loop: literal text before the brace
	 * must match exactly, the name inside the braces is read, and the value runs up to the first
	 * occurrence in the URL of the template character following the closing brace. For example
	 * template /items/{id}/x against /items/23/x captures id=23, leaves /x on both sides and ends
	 * with a direct match. Values recorded before a later failure are dropped because ret is
	 * nulled at the end.
	 */
	private UrlModel matchesUrl(MethodModel methodModel, String url) {
		UrlModel ret=null;
		boolean matches=false;
		String modelUrl;
		
		int idx;
		String parameterName;
		String value=null;
		

		
	     modelUrl=methodModel.getUrl();
	     ret=new UrlModel(methodModel);


		while ( true ) {
			//Si no encuentro ningun parentesis, debe ser una coincidencia directa
			idx=modelUrl.indexOf(OPEN_BRACKET);
			if (idx < 0) {
				matches=modelUrl.equals(url); 
				break;
			}
			
			//Si el trozo hasta el primer parentesis es mas grande que la url, no es valida
			if (url.length() < idx) {
				matches=false;
				break;
			}
					
			//Si el trozo hasta el primer parentesis no coincide tampoco es valida				
			if (!modelUrl.substring(0, idx).equals(url.substring(0, idx))) {
				break;
			}
			
			//Como hasta aqui podía coincidir, nos quedamos sin la coincidencia directa (y el parentesis) para analizar el resto de la cadena
			modelUrl=modelUrl.substring(idx + 1);
			// The URL drops only the literal prefix, since it has no brace; it now starts at the
			// parameter value.
			url=url.substring(idx);
			
			
			
			idx=modelUrl.indexOf(CLOSE_BRACKET);
			//Si no encontramos el paréntesis de cierre -> error
			if (idx < 0) {
				matches=false;
				break;
			} 

				
			parameterName=modelUrl.substring(0, idx);
			//Como existía el parentesis de cierre, nos quedamos con el resto para analizarlo en el siguiente giro
			modelUrl=modelUrl.substring(idx + 1);
			
			//Si no quedan caracteres quiere decir que todo el resto de la url es el valor del parametro
			if (modelUrl.length()==0) {
				value=url;
				ret.addParameterValue(parameterName, value);
				//Para que matches sea true si lo único que quedaba en la URL 
				//era lo que ha machacado la variable de URL, no tiene que quedar ningún '/'
				matches=url.indexOf("/") < 0;
				break; 
			} else {
				// The value therefore never contains that delimiter character, and it can be empty
				// when the delimiter comes first.
				idx=url.indexOf(modelUrl.charAt(0));
				if (idx >= 0) {
					value=url.substring(0, idx);
					url=url.substring(idx);
					
					ret.addParameterValue(parameterName, value);

					} else {
						matches=false;
						break;
					}
			}
			
		}	
	
		if (!matches) ret=null;	

	
	     return ret;
	
	}
	
	/**
	 * Console check: loads a sample configuration, prints the tree and tries one POST lookup.
	 */
	public static void main(String[] args) {
		String confFile="src/test/resources/stockConfiguration.xml";
		ServerConfiguration sc = new ServerConfiguration();

		try {
			sc.load(confFile);
			pinta(sc.getServiceModel());
			testUrl(sc,"/stock/rest/items/23/12","POST");
		    
		} catch (DocumentException e) {
			e.printStackTrace();
		}		
		
		
	}
	
	private static void testUrl(ServerConfiguration serverConfiguration, String url, String httpMethod) {
		
		
		UrlModel urlModel=null;
		
		
		urlModel = serverConfiguration.findMethodByUrl(url,httpMethod);
		
		if (urlModel == null) {
			System.out.println("url NOT FOUND: " + url);
		} else {
			// url OK* marks a match that captured URL parameters, which are then listed.
			int numParms=urlModel.getUrlParameterValues().size();
			if ( numParms == 0 ) {
				System.out.println("url OK:"+url);
			} else {
				System.out.println("url OK*:"+url);

				for (String key: urlModel.getUrlParameterValues().keySet()) {
					System.out.println("Parameter [" + key+"] = ["+ urlModel.getUrlParameterValues().get(key)+"]");
				}
			}
		}
		
	}

	private static void pinta(ServiceModel serviceModel) {
		for (ProjectModel pm : serviceModel.getProjects() ) {
			System.out.println("Proyecto name:"+pm.getName() + " path:"+pm.getPath()+" dirPath:"+pm.getDirPath());
			for (ModuleModel mm : pm.getModules() ) {
				System.out.println("\tModulo name:"+mm.getName() + " path:"+mm.getPath());
				for ( MethodModel me : mm.getMethods() ) {
					System.out.println("\t\tMetodo name:"+me.getName() + " path:"+me.getPath()+ " url:"+me.getUrl());
					for ( ParameterModel par : me.getParameters() ) {
						System.out.println("\t\t\tParametro name:"+par.getName() + " alias:"+par.getAlias()+ " default:"+par.getDefaultValue());
					}					
				}				
				
			}		
		}
	}
	/**
	 * Null until load has parsed a document.
	 */
	public ServiceModel getServiceModel() {
		return serviceModel;
	}
	
	
}

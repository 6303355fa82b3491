/*
 * Starts an embedded Jetty server from command-line style options. Run turns named parameters into
 * an argument array and hands it to main, which parses the flags, loads the XML service
 * configuration, builds a CosrunHandler with its worker threads, and chooses connectors: plain
 * HTTP alone, or HTTPS from a JSON SSL description, optionally with a plain port too. Requests go
 * through a handler list with the CosrunHandler first, an optional static file handler, then
 * Jetty's DefaultHandler. main blocks in join until the server stops, and any bad argument or
 * failure is logged and rethrown as a RuntimeException.
 */
package com.dalrimex.cosmos.server;

import com.dalrimex.cosmos.server.configuration.ServerConfiguration;
import com.dalrimex.cosmos.server.configuration.model.SslConfigModel;
import com.dalrimex.cosmos.server.run.CosrunHandler;
import com.google.gson.Gson;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;


public class Startup {
       
	private static final Log	log = LogFactory.getLog(Startup.class);
	ServerConfiguration serverConfiguration;
	
	public Startup(ServerConfiguration serverConfiguration) {
		this.serverConfiguration=serverConfiguration;
	}
	

	

	
	/**
	 * Requires a config file and a thread count; port, resource and sslConfig are optional and
	 * simply left out when null. The error message reflects the last failed check, so with both
	 * required values null it reports the thread count.
	 */
	public static void Run(String xmlConfFile, String port, String resource, String numThreads, String sslConfig) throws Exception {
		String str = null;
		boolean badArgs = false;
		int i = 0;
		// Four slots for the required -xml and -numthreads pairs, plus two per optional value,
		// giving 4, 6, 8 or 10 entries, exactly the counts main accepts; for example a port and an
		// SSL config give 8.
		int numargs = 4;
		
		if ( xmlConfFile == null ) {
			badArgs=true;
			str = "Bad config file";
		} 
		if ( numThreads == null ) {
			badArgs=true;
			str = "Bad threads number";
		} 
		
		if ( badArgs == true ) {
			log.info("ha habido un error en Run");
			throw new RuntimeException(str);
		} 
		
		if (port != null) numargs += 2;
		if (resource != null) numargs += 2;
		if (sslConfig != null) numargs += 2;
		
		String[]	args = new String[numargs];
		
		args[i++] = "-xml";
		args[i++] = xmlConfFile;
		if (port != null) {
			args[i++] = "-port";
			args[i++] = port;
		}
		args[i++] = "-numthreads";
		args[i++] = numThreads;
		if (resource != null) {
			args[i++] = "-resource";
			args[i++] = resource;
		}
		if (sslConfig != null) {
			args[i++] = "-sslconfig";
			args[i++] = sslConfig;
		}
		
		Startup.main(args);
	}
	
	/**
	 * Flags are matched case-insensitively and each takes the following argument as its value; a
	 * repeated flag overwrites the earlier value. Without -port the plain port stays 8081, without
	 * -numthreads one thread is used.
	 */
	public static void main(String[] args) throws Exception {
		String urlServerConfiguration = null;
		String resourcePath = null;
		int userPort=8081;
		boolean badArgs=false;
		String str = "";
		boolean defaultPortNumber = true;
		int numthreads=1;
		
		
		boolean sslConn = false;
		String sslConfigurationStr=null;

		String sslKeyStorePath=null;
		String sslKeyStorePassword=null;
		String sslKeystoreAlias=null;
		String sslKeystoreAliasPassword=null;


		int sslPort = 8443;	// Puerto por defecto para las peticiones seguras SSL
		
		SslConfigModel sslConfig=null;
		
		
		if ( args == null ) {
			str = "No arguments found.";
			badArgs = true;
		}

		else {
			if ( (args.length != 4) && (args.length != 6) && (args.length != 8) && (args.length != 10) ) {
				str = "Wrong number of arguments: " + args.length;
				badArgs = true;
	
			} else {
				for (int i=0; i<args.length;i++) {
					if (args[i].compareToIgnoreCase("-xml") == 0) {
						i++;
						urlServerConfiguration = args[i];
					} else if (args[i].compareToIgnoreCase("-port") == 0) {
						try {
							i++;
							userPort = Integer.parseInt(args[i]);
							defaultPortNumber=false;
						} catch (Exception e) {
							str = "Bad port number" + e.getMessage();
							badArgs = true;
							break;
						}
					} else if (args[i].compareToIgnoreCase("-resource") == 0) {
						i++;
						resourcePath = args[i];
					
					} else if (args[i].compareToIgnoreCase("-numthreads") == 0) {
						try {
							i++;
							numthreads = Integer.parseInt(args[i]);
						} catch (Exception e) {
							str = "Bad threads number" + e.getMessage();
							badArgs = true;
							break;
						}
					}
					else if (args[i].compareToIgnoreCase("-sslconfig") == 0) {
						i++;
						sslConfigurationStr=args[i];
						//El JSON de configuracion SSL se convierte a un objeto para usar sus campos

						Gson gson = new Gson();
						sslConfig = gson.fromJson(sslConfigurationStr, SslConfigModel.class);
						
						// SSL is enabled only when port, keystore and keystore password are all
						// present, but the port and keystore fields are copied even when it is
						// not, and a non-numeric SSL port aborts parsing either way.
						if (sslConfig.getSslPort() != null && sslConfig.getSslKeystore()!= null && sslConfig.getSslKeystorePwd()!= null) sslConn=true;
						if (sslConfig.getSslPort() != null) {
							try {
								sslPort = Integer.parseInt(sslConfig.getSslPort());

							} catch (Exception e) {
								str = "Bad ssl port number" + e.getMessage();
								badArgs = true;
								break;
							}

						}
						sslKeyStorePath=sslConfig.getSslKeystore();
						sslKeyStorePassword=sslConfig.getSslKeystorePwd();
						sslKeystoreAlias=sslConfig.getSslKeystoreAlias();
						sslKeystoreAliasPassword=sslConfig.getSshKeystoreAliasPwd();	

					} else {
						str = "Bad arguments";
						badArgs = true;
						break;
					}
					
				}
			}
		}

		if (urlServerConfiguration == null) {
			badArgs = true;
			str = "Xml configuration file needed !!!";
		}
		if ( badArgs == true ) {
			log.error(str);
			log.error("Exiting");
			throw new RuntimeException(str);
		}
		
		
	
		
		ServerConfiguration serverConfiguration =  new ServerConfiguration();
		try {
			serverConfiguration.load(urlServerConfiguration);
		} catch (Exception e) {
			log.error("Cannot parse configuration file " + urlServerConfiguration);
			log.error(e.getMessage());
			throw new RuntimeException(e.getMessage());
		}
		log.info("Starting server");
		
		
		if ( sslConn == true ) {
			if ( defaultPortNumber == false ) log.info("\tListening no SSL connections in port number: " + userPort);
			log.info("\tListening SSL connections in port number: " + sslPort);
			log.info("\tSSL Keystore : " + sslKeyStorePath);
		}

		else {
			if ( defaultPortNumber == true ) log.info("\tListening in DEFAULT port number: " + userPort);
			else  log.info("\tListening no SSL connections in port number: " + userPort);
		}
		log.info("\tConfiguration file: " + urlServerConfiguration);
		HandlerList handlerList = new HandlerList();
	

		CosrunHandler cosrunHandler = new CosrunHandler(serverConfiguration);
		cosrunHandler.SetNumThreads(numthreads);
		cosrunHandler.InitializeThreads();
	
		
	    //Si activo SSL
		Server server;
		
		// With SSL and no -port, the no-argument Server has no plain connector, so only HTTPS is
		// served; with -port, Server(userPort) adds a plain connector and the SSL connector is
		// added next to it.
		if ( sslConn == true ) {
			
			// Implementando SSL a mano
			
			// Sin puerto explicito solo se escuchan conexiones SSL
			if ( defaultPortNumber == true ) server = new Server();
			else server = new Server(userPort);

   			   SslContextFactory contextFactory = new SslContextFactory();
			 
		    	contextFactory.setKeyStorePath(sslKeyStorePath);

		    	contextFactory.setKeyStorePassword(sslKeyStorePassword);
		    	if ( sslKeystoreAlias != null ) contextFactory.setCertAlias(sslKeystoreAlias);
				if ( sslKeystoreAliasPassword != null ) contextFactory.setKeyManagerPassword(sslKeystoreAliasPassword);

		    	// The SSL factory decrypts the stream and hands it to the connection factory
		    	// registered under the HTTP/1.1 protocol name, which is the HttpConnectionFactory
		    	// added after it in the connector.
		    	SslConnectionFactory sslConnectionFactory = new SslConnectionFactory(contextFactory,HttpVersion.HTTP_1_1.toString());
				
				// HTTPS Configuration
			
		    	HttpConfiguration config = new HttpConfiguration();
				
				   config.setSecureScheme("https");
					config.setSecurePort(sslPort);

			 		// Add a customizer to the configuration
				   HttpConfiguration sslConfiguration = new HttpConfiguration(config);
					// The customizer marks each request on this connection as secure and exposes
					// its SSL session details as request attributes.
					sslConfiguration.addCustomizer(new SecureRequestCustomizer());

				    // HTTPS connection
				    HttpConnectionFactory httpConnectionFactory = new HttpConnectionFactory(sslConfiguration);
	
					// Server connector
				    ServerConnector connector = new ServerConnector(server, new ConnectionFactory[]{ sslConnectionFactory, httpConnectionFactory });
				    connector.setPort(sslPort);
					server.addConnector(connector);
			    
			    
			    
			
		} else {
			server = new Server(userPort);
		}			
		

		
		if (resourcePath != null) {
			log.info("\tResource Path: " + resourcePath);
			ResourceHandler resourceHandler = new ResourceHandler();
			// The base is set to the current directory and then replaced by resourcePath, so files
			// are served from resourcePath with index.html as the welcome file.
			resourceHandler.setResourceBase(".");
			
			resourceHandler.setWelcomeFiles(new String[]{ "index.html" });

			resourceHandler.setResourceBase(resourcePath);
			
			// Order matters: a HandlerList passes the request to each handler in turn until one
			// marks it handled, so static files are only tried for requests the CosrunHandler
			// leaves unhandled, and DefaultHandler answers whatever remains.
			handlerList.setHandlers(new Handler[] { cosrunHandler, resourceHandler, new DefaultHandler() });
		} else {
			handlerList.setHandlers( 
					new Handler[]{ cosrunHandler, new DefaultHandler() 		}
					);
		}


        server.setHandler(handlerList);

		// join blocks the calling thread until the server stops; a start failure, such as a port
		// already in use, is logged and rethrown with only its message.
		try {
			server.start();
			server.join();
		} catch (Exception e) {
			log.error(e);
			throw new RuntimeException(e.getMessage());
		}
			
	
	}

}

/*
 * Runs the HelloWorld handler in an embedded Jetty server and checks over real HTTP that the root
 * page is an h1 whose text ends with the expected function call.
 */
package com.dalrimex.cosmos.server;

import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.Test;

public class HelloWorldTest {

	@Test
	public void pageHoldsTheReplyOfTheCosmosFunction() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from the first connector
		// once the server has started.
		Server server = new Server(0);
		server.setHandler(new HelloWorld());
		server.start();
		try {
			int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			String page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/")).build(), BodyHandlers.ofString()).body();
			assertTrue(page, page.startsWith("<h1>"));
			assertTrue(page, page.contains(":funciones.funcion_tres(param1,123.456,param3)</h1>"));
		} finally {
			server.stop();
		}
	}
}

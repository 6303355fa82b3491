/*
 * Starts the full server once per class through Startup.Run on a background thread, then drives it
 * with the JDK HttpClient. The tests cover REST dispatch, parameter passing, CORS headers, status
 * taken from the reply, static files and HTTPS. startServer sets the shared statics before any
 * test runs. argumentErrors calls Startup directly and expects RuntimeExceptions whose messages
 * start with a given prefix.
 */
package com.dalrimex.cosmos.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartupTest {
	private static final String XML = "src/test/resources/stockConfiguration.xml";
	/**
	 * Every echoed reply starts with this prefix, and each test appends method(name,value,...) to
	 * it.
	 */
	private static final String REPLY = "projects/stock/STOCK.PRJ:rest.";
	private static final HttpClient client = HttpClient.newHttpClient();
	private static File dir;
	private static String base;

	interface Start {
		void run() throws Exception;
	}

	@BeforeClass
	public static void startServer() throws Exception {
		// This directory is passed to Run as the third argument, and the hola.txt written into it
		// is the file that the 404 test fetches.
		dir = Files.createTempDirectory("cosmos-server").toFile();
		Files.writeString(new File(dir, "hola.txt").toPath(), "hola");
		int port = freePort();
		start(() -> Startup.Run(XML, String.valueOf(port), dir.getPath(), "2", null), port);
		base = "http://localhost:" + port;
	}

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	// Arranca el servidor en un hilo aparte y espera a que escuche en el puerto
	static void start(Start start, int port) throws Exception {
		// The daemon thread keeps a server that blocks inside Run from holding the JVM open.
		// Exceptions are only printed, so a failed start shows up as the port timeout below.
		Thread thread = new Thread(() -> {
			try {
				start.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		thread.setDaemon(true);
		thread.start();
		// Polls up to 100 times with 100 ms between tries, so about 10 seconds, and returns on the
		// first successful connect.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("localhost", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		fail("Server not listening on port " + port);
	}

	private static HttpResponse<String> send(String method, String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(base + path)).method(method, BodyPublishers.noBody()).build(), BodyHandlers.ofString());
	}

	@Test
	public void restCallPassesUrlQueryAndBodyParameters() throws Exception {
		// The reply pairs come in order: store takes the warehouse query value, item and units
		// take the URL segments 23 and 12, and body holds the raw JSON text.
		HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(base + "/stock/rest/items/23/12?warehouse=north"))
				.header("Content-Type", "application/json").POST(BodyPublishers.ofString("{\"units\":12}")).build(), BodyHandlers.ofString());
		assertEquals(200, response.statusCode());
		assertEquals(REPLY + "addItems(store,north,item,23,units,12,body,{\"units\":12})", response.body());
		assertEquals("*", response.headers().firstValue("Access-Control-Allow-Origin").get());

		// With no query and no body, the expected reply shows store as central and body as empty.
		response = send("POST", "/stock/rest/items/23/12");
		assertEquals(REPLY + "addItems(store,central,item,23,units,12,body,)", response.body());

		// Una respuesta mayor que el buffer de salida conserva las cabeceras de origen cruzado
		response = client.send(HttpRequest.newBuilder(URI.create(base + "/stock/rest/items/23/12"))
				.header("Content-Type", "text/plain").POST(BodyPublishers.ofString("a".repeat(40000))).build(), BodyHandlers.ofString());
		assertTrue(response.body().endsWith("a".repeat(40000) + ")"));
		assertEquals("*", response.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
	}

	@Test
	public void statusInReplyBecomesHttpStatusAndHeadersAreEscaped() throws Exception {
		// The query value status=201 comes back as the HTTP status, and the request headers reach
		// listItems as one JSON object.
		HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(base + "/stock/rest/items?status=201"))
				.header("x-note", "say \"hi\" \\ bye").build(), BodyHandlers.ofString());
		assertEquals(201, response.statusCode());
		assertTrue(response.body(), response.body().startsWith(REPLY + "listItems(status,201,headers,{"));
		// The quotes and backslash in say "hi" \ bye must arrive JSON-escaped as say \"hi\" \\
		// bye.
		assertTrue(response.body(), response.body().contains("\"x-note\":\"say \\\"hi\\\" \\\\ bye\""));
	}

	@Test
	public void optionsAnswersCorsHeadersAndRunsNoMethod() throws Exception {
		// OPTIONS on a method path gets 200, an empty body and the list of allowed verbs, and
		// addItems is not run.
		HttpResponse<String> response = send("OPTIONS", "/stock/rest/items/23/12");
		assertEquals(200, response.statusCode());
		assertEquals("", response.body());
		assertEquals("GET, POST, PUT, DELETE, OPTIONS, HEAD", response.headers().firstValue("Access-Control-Allow-Methods").get());
	}

	@Test
	public void unknownPathOrVerbAnswers404AndResourceIsServed() throws Exception {
		// addItems matches only POST, as ServerConfigurationTest also checks, so GET on its URL
		// answers 404.
		assertEquals(404, send("GET", "/stock/rest/items/23/12").statusCode());
		assertEquals(404, send("GET", "/stock/other").statusCode());
		// Paths outside the REST routes are served from the directory given at startup.
		assertEquals("hola", send("GET", "/hola.txt").body());
	}

	@Test
	public void httpsCallWithSslConfig() throws Exception {
		File keystore = new File(dir, "keystore.p12");
		// keytool from the running JDK makes a self-signed RSA key for CN localhost with a
		// localhost SAN, valid for two days, so the client's hostname check passes.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "cosmos",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", keystore.getPath(), "-storepass", "secreto", "-keypass", "secreto").inheritIO().start();
		assertEquals(0, keytool.waitFor());

		int port = freePort();
		int sslPort = freePort();
		// The SSL settings go to Run as a JSON string with sslPort, sslKeystore and
		// sslKeystorePwd, and the wait below is on sslPort.
		String sslConfig = "{\"sslPort\":\"" + sslPort + "\",\"sslKeystore\":\"" + keystore.getPath() + "\",\"sslKeystorePwd\":\"secreto\"}";
		start(() -> Startup.Run(XML, String.valueOf(port), null, "2", sslConfig), sslPort);

		// The generated keystore also serves as the client trust store, so the self-signed
		// certificate is accepted.
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore)) {
			trusted.load(in, "secreto".toCharArray());
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		HttpClient https = HttpClient.newBuilder().sslContext(context).version(HttpClient.Version.HTTP_1_1).build();

		HttpResponse<String> response = https.send(HttpRequest.newBuilder(URI.create("https://localhost:" + sslPort + "/stock/rest/items/7")).build(), BodyHandlers.ofString());
		assertEquals(REPLY + "getItem(item,7)", response.body());
	}

	/**
	 * Passes only on a RuntimeException whose message starts with the prefix. fail throws an
	 * AssertionError, which this catch does not take, and checked exceptions escape and fail the
	 * test.
	 */
	private static void assertFails(Start start, String message) throws Exception {
		try {
			start.run();
			fail("No RuntimeException");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}

	@Test
	public void argumentErrors() throws Exception {
		// Con un numero de argumentos erroneo no se lee -xml, y el mensaje final es el del -xml que falta
		assertFails(() -> Startup.main(new String[] { "-xml", XML }), "Xml configuration file needed !!!");
		assertFails(() -> Startup.main(new String[] { "-xml", XML, "-port", "ochenta" }), "Bad port number");
		// Even with an even number of arguments, a list without -xml still reports that the file
		// is missing.
		assertFails(() -> Startup.main(new String[] { "-numthreads", "2", "-port", "1" }), "Xml configuration file needed !!!");
		// The empty prefix accepts any message, so for a missing file the test only checks that a
		// RuntimeException is thrown.
		assertFails(() -> Startup.main(new String[] { "-xml", "src/test/resources/missing.xml", "-numthreads", "2" }), "");
		assertFails(() -> Startup.Run(null, null, null, "2", null), "Bad config file");
	}
}

package com.lanvebex.TerminologyRestServices.resource;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Serves TerminologyConfig in an in-process Jetty, as the platform does, and calls it over HTTP as
 * a person of the sample data (stubs/data.json). Each test class runs in a JVM of its own, so each
 * starts from the sample data.
 */
abstract class HttpTestBase {
	private static final HttpClient CLIENT = HttpClient.newHttpClient();
	private static Server server;

	record Answer(int status, String body) {
		JsonObject json() {
			return Json.createReader(new StringReader(body)).readObject();
		}
	}

	@BeforeAll
	static void startServer() throws Exception {
		server = new Server(0);
		ServletContextHandler handler = new ServletContextHandler();
		handler.addServlet(new ServletHolder(new ServletContainer(ResourceConfig.forApplication(new TerminologyConfig()))), "/resources/v1/TerminologyManagement/*");
		server.setHandler(handler);
		server.start();
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.stop();
	}

	/** user null sends no credentials; body null makes a GET. */
	static Answer call(String user, String path, String body) throws Exception {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/resources/v1/TerminologyManagement/Terminologies" + path));
		if (user != null)
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":secret").getBytes(StandardCharsets.UTF_8)));
		request.method(body == null ? "GET" : "POST", body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
		return new Answer(response.statusCode(), response.body());
	}

	static Answer post(String path, String body) throws Exception {
		return call("jdoe", path, body);
	}

	static JsonObject ok(String path, String body) throws Exception {
		Answer answer = call("jdoe", path, body);
		if (answer.status() != 200)
			throw new AssertionError(path + " answered " + answer.status() + " " + answer.body());
		return answer.json();
	}

	/** "level title" for each item, in order; label names the title member. */
	static List<String> rows(JsonArray items, String label) {
		List<String> rows = new ArrayList<>();
		for (JsonObject item : items.getValuesAs(JsonObject.class))
			rows.add(item.get("level").toString().replace("\"", "") + " " + item.getString(label));
		return rows;
	}
}

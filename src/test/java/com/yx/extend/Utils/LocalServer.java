/*
 * Runs an HTTP server on the loopback address at a port the system picks. Each request, to any
 * path, is recorded in requests and answered with the current answer and status. Tests hand
 * url(...) to the code under test, change answer or status between calls, and close the server
 * afterwards. await and settle run Robolectric's main looper so that work posted to it runs before
 * a test checks results.
 */
package com.yx.extend.Utils;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** A small HTTP server on this machine's loopback that records requests and answers as told. */
public class LocalServer implements AutoCloseable {

	public static class Request {
		public String method;
		public String path;
		public String cookie;
		public String body;

		public Map<String, String> form() throws UnsupportedEncodingException {
			Map<String, String> form = new LinkedHashMap<String, String>();
			// Splits on '&', then on the first '=' only, so every pair needs an '='. For the body
			// "a=1&b=x%3Dy" the map is {a=1, b=x=y}; a repeated key keeps its last value at its
			// first position.
			for (String pair : body.split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
			return form;
		}
	}

	public final List<Request> requests = new CopyOnWriteArrayList<Request>();
	public volatile String answer = "";
	public volatile int status = 200;
	private final HttpServer server;

	public LocalServer() throws IOException {
		// Port 0 lets the system choose a free port, which url reads back; backlog 0 takes the
		// system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			Request request = new Request();
			request.method = exchange.getRequestMethod();
			request.path = exchange.getRequestURI().getRawPath();
			request.cookie = exchange.getRequestHeaders().getFirst("Cookie");
			request.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			requests.add(request);
			byte[] out = answer.getBytes(StandardCharsets.UTF_8);
			// Any 3xx status, such as 302, also gets a Location header that points back at this
			// server's /elsewhere.
			if (status / 100 == 3) {
				exchange.getResponseHeaders().add("Location", url("/elsewhere"));
			}
			// A length of -1 tells HttpServer there is no body, so an empty answer sends headers
			// only.
			exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();
	}

	public String url(String path) {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":"
				+ server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		server.stop(0);
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	public static boolean await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked once more, so a timeout gives false.
		return condition.getAsBoolean();
	}

	/** Gives background work half a second to reach the main looper, and runs it. */
	public static void settle() throws InterruptedException {
		for (int i = 0; i < 25; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}

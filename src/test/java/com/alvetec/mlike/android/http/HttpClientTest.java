/*
 * Tests HttpClient's get and post against a loopback echo server that answers each request with
 * its URI, a space and the body it received, and checks a refused connection. The listener stores
 * its latest callback in answer[0], and the assertions read it right after each call, assuming the
 * listener has run by the time get or post returns.
 */
package com.alvetec.mlike.android.http;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpClientTest {
	private HttpServer server;
	private String url;
	private final String[] answer = new String[1];
	private final HttpClient.HttpListener listener = new HttpClient.HttpListener() {
		public void success(int flag, String responseStr) {
			answer[0] = flag + " " + responseStr;
		}

		public void failed(int errorCode) {
			answer[0] = "failed " + errorCode;
		}
	};

	@Before
	public void startEchoServer() throws IOException {
		// Port 0 lets the OS choose a free loopback port, which is read back to build the URL.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = (exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes())).getBytes();
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
	}

	@After
	public void stopEchoServer() {
		server.stop(0);
	}

	@Test
	public void getSendsKeyValuesAndPostSendsTheBody() {
		Vector<KeyValue> keyValues = new Vector<KeyValue>();
		keyValues.add(new KeyValue("a", "1"));
		keyValues.add(new KeyValue("b", "2"));
		new HttpClient().get(url, keyValues, listener);
		// GET puts the key values in the query as a=1&b=2 and sends no body, so the echo ends in a
		// space.
		assertEquals(HttpClient.FLAG_SUCCESS + " /echo?a=1&b=2 ", answer[0]);
		new HttpClient().post(url, "name=value", listener);
		assertEquals(HttpClient.FLAG_SUCCESS + " /echo name=value", answer[0]);
	}

	@Test
	public void closedPortAnswersFaild() throws IOException {
		// Binding port 0 and then closing the socket leaves a port that is very likely closed, so
		// the connection is refused and the listener gets ERRORCODE_ELSE.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = socket.getLocalPort();
		socket.close();
		new HttpClient().get("http://127.0.0.1:" + port + "/", null, listener);
		assertEquals("failed " + HttpClient.ERRORCODE_ELSE, answer[0]);
	}
}

/*
 * Runs HttpHelper against a local server that answers with the status code named by the request
 * path and echoes the request body. A shared counter records every connection, and the first
 * `dropped` connections are closed without an answer. Together these let each test check how many
 * attempts a call makes. Tests cover fetchAsync's callback, getString's mapping of status codes,
 * and the retry counts of getString and downloadBytesWithRetry.
 */
package cn.jpush.android.util;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {
	private ServerSocket server;
	private final AtomicInteger connections = new AtomicInteger();
	/**
	 * Volatile because the server thread reads the value that a test thread sets.
	 */
	private volatile int dropped; // this many first connections are closed unanswered

	// A small server on 127.0.0.1: answers the status the path names ("/404"; "/" is 200), echoing the body
	@Before
	public void startServer() throws IOException {
		// Port 0 takes a free port, and url() reads it back from getLocalPort.
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket socket = server.accept()) {
					// Every accepted connection is counted, including dropped ones, so with
					// dropped = 4 the fifth connection is the first to be answered.
					answer(socket, connections.incrementAndGet() <= dropped);
				} catch (IOException e) {
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	@After
	public void stopServer() throws IOException {
		server.close();
	}

	private static void answer(Socket socket, boolean drop) throws IOException {
		InputStream in = socket.getInputStream();
		StringBuilder head = new StringBuilder();
		// The head is read one byte at a time until the blank line that ends it, so that no body
		// bytes are taken from the stream early.
		while (head.indexOf("\r\n\r\n") < 0) {
			int b = in.read();
			if (b < 0) {
				return;
			}
			head.append((char) b);
		}
		// A dropped connection is closed by try-with-resources after its head has been read, so
		// the client sees the connection end with no status line.
		if (drop) {
			return;
		}
		Matcher length = Pattern.compile("(?i)content-length: *(\\d+)").matcher(head);
		byte[] body = in.readNBytes(length.find() ? Integer.parseInt(length.group(1)) : 0);
		// For "POST /404 HTTP/1.1", the +2 skips the space and the slash, which leaves "404"; a
		// request for "/" leaves "", which is answered as 200.
		String path = head.substring(head.indexOf(" ") + 2, head.indexOf(" HTTP/"));
		String status = path.isEmpty() ? "200" : path;
		socket.getOutputStream().write(("HTTP/1.1 " + status + " X\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
		socket.getOutputStream().write(body);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getLocalPort() + "/" + path;
	}

	private static String fetch(String url, String json) throws InterruptedException {
		BlockingQueue<String> result = new LinkedBlockingQueue<>();
		HttpHelper.fetchAsync(url, json, (ok, body) -> result.add(ok + " " + body));
		// The result is null if the callback has not run within ten seconds.
		return result.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void fetchAsyncPostsTheJsonAndHandsTheAnswerToTheCallback() throws Exception {
		assertEquals("true {\"a\":1}", fetch(url(""), "{\"a\":1}"));
		assertEquals("false {\"b\":2}", fetch(url("500"), "{\"b\":2}"));
		assertEquals("false ", fetch("", "{}"));
		assertEquals("false ", fetch(url(""), null));
		// The empty URL and the null body reach no server, so only the first two calls are
		// counted.
		assertEquals(2, connections.get());
	}

	@Test
	public void getStringMapsStatusCodesWithoutRetrying() {
		for (String code : new String[] {"400", "401", "404", "406", "408", "409", "500"}) {
			String answer = HttpHelper.getString(url(code), 5, 200);
			assertEquals(code, "", answer);
			assertTrue(code, HttpHelper.isInvalidResponse(answer));
		}
		assertNull(HttpHelper.getString(url("403"), 5, 200));
		assertTrue(HttpHelper.isInvalidResponse(null));
		assertFalse(HttpHelper.isInvalidResponse("{}"));
		// There is one connection per code, so none of these answers leads to a retry.
		assertEquals(8, connections.get());
	}

	@Test
	public void getStringRetriesFailedConnectionsFiveTimes() {
		dropped = 4;
		// Four connections are dropped and the fifth gets 403, which gives null, so failed
		// connections are retried.
		assertNull(HttpHelper.getString(url("403"), 5, 200));
		dropped = Integer.MAX_VALUE;
		connections.set(0);
		// When every connection is dropped, the result is "" after at least five attempts.
		assertEquals("", HttpHelper.getString(url("403"), 5, 200));
		assertTrue(connections.get() >= 5);
	}

	@Test
	public void downloadBytesWithRetryAsksFourTimes() {
		assertNull(HttpHelper.downloadBytesWithRetry(url("404"), 5, 5000L, 4));
		// A 404 is asked four times here, unlike getString, which does not retry on status codes.
		assertEquals(4, connections.get());
	}
}

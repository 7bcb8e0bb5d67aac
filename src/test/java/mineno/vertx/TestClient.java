/*
 * Test harness shared by the vertx tests. boot picks a free port, starts the server on it and
 * waits until the server accepts connections. send and get make blocking HTTP calls. websocket
 * opens an asynchronous connection whose events land in a queue, which next polls with a
 * five-second limit.
 */
package mineno.vertx;

import mineno.vertx.daemon.WebServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.vertx.java.core.Vertx;
import org.vertx.java.core.http.HttpClient;
import org.vertx.java.core.impl.DefaultVertx;

/**
 * Boots a WebServer on a free port and talks to it over HTTP and WebSocket.
 */
public class TestClient
{
	protected static final Vertx vertx = new DefaultVertx();

	public static int boot(WebServer server, Router router) throws Exception
	{
		// Binding port 0 lets the operating system choose a free port; the socket is closed again
		// so the server can bind that port.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();

		server.setPort(port);
		server.setRouter(router);
		server.boot();

		// Tries up to 100 times, 50 ms apart, about five seconds in all, because server.boot may
		// return before the server is listening.
		for (int i = 0; i < 100; i++)
		{
			try
			{
				new Socket("127.0.0.1", port).close();
				return port;
			}
			catch (Exception e)
			{
				Thread.sleep(50);
			}
		}
		throw new IllegalStateException("Not listening: " + port);
	}

	/**
	 * @return the status, the Content-Type and the body
	 */
	public static String[] send(int port, String method, String path, String body) throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection)new URL("http://127.0.0.1:" + port + path).openConnection();
		conn.setRequestMethod(method);
		// A null body sends no request body, while an empty string still opens the output and
		// sends zero bytes.
		if (null != body)
		{
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		int status = conn.getResponseCode();
		// For 4xx and 5xx statuses getInputStream throws, so the body comes from the error stream,
		// which may be null; in that case the loop leaves the body empty.
		InputStream in = 400 <= status ? conn.getErrorStream() : conn.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int ch; null != in && 0 <= (ch = in.read());)
		{
			bytes.write(ch);
		}
		// The body is decoded as UTF-8 whatever the Content-Type says, so binary bodies must be
		// read some other way.
		return new String[] { String.valueOf(status), conn.getContentType(), bytes.toString("UTF-8") };
	}

	public static String get(int port, String path) throws Exception
	{
		return send(port, "GET", path, null)[2];
	}

	/**
	 * Connects, sends the message when open, and gives "open", every text received, or "rejected".
	 */
	public static BlockingQueue<String> websocket(int port, String path, final String message)
	{
		final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		HttpClient client = vertx.createHttpClient().setHost("127.0.0.1").setPort(port);
		// A failed handshake, such as to an unmapped path, reaches the client's exception handler
		// and is queued as "rejected".
		client.exceptionHandler(e -> received.add("rejected"));
		client.connectWebsocket(path, ws -> {
			// The data handler is set before "open" is queued and before the message is written,
			// so a reply to the message is not missed and lands after "open".
			ws.dataHandler(buffer -> received.add(buffer.toString()));
			received.add("open");
			if (null != message)
			{
				ws.writeTextFrame(message);
			}
		});
		return received;
	}

	public static String next(BlockingQueue<String> received) throws InterruptedException
	{
		// Returns null after five seconds, so a missing event fails the assertion instead of
		// hanging the test.
		return received.poll(5, TimeUnit.SECONDS);
	}
}

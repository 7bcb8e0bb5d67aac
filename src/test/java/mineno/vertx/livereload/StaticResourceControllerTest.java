/*
 * Serves a temporary folder through StaticResourceController mappings on a WebServer and checks
 * the rules shared with StaticResourceProviderTest. HTML pages get the live-reload script tag
 * appended. Other files come back byte for byte with a type chosen by extension, and the client
 * script is served from the classpath. Missing files and paths that climb out of the folder answer
 * 400, and editing a page already served pushes a reload over the /livereload WebSocket. The
 * static helpers take the port, and the folder where needed, so both test classes can apply them
 * to their own server.
 */
package mineno.vertx.livereload;

import static mineno.vertx.TestClient.get;
import static mineno.vertx.TestClient.next;
import static mineno.vertx.TestClient.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mineno.util.StreamUtils;
import mineno.vertx.Mapping;
import mineno.vertx.Router;
import mineno.vertx.RouterFactory;
import mineno.vertx.TestClient;
import mineno.vertx.daemon.WebServer;

import java.io.File;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StaticResourceControllerTest {

  /**
   * The client's hello; the server must answer with its own hello naming protocol 7.
   */
  static final String HELLO = "{\"command\":\"hello\",\"protocols\":[\"http://livereload.com/protocols/official-7\"]}";

  /** Bytes that are no valid UTF-8 */
  static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', (byte) 0xff, 0 };

  static File folder;
  static int port;

  @BeforeClass
  public static void boot() throws Exception {
    folder = site();
    WebServer server = new WebServer();
    StaticResourceController controller = new StaticResourceController(server.getVertx(), folder.getPath());
    Router router = new RouterFactory().create();
    // Each pattern becomes one mapping and every one is registered for GET; the WebSocket mapping
    // is added separately.
    for (Mapping mapping : controller.createMapping("*.html", "/livereload.js", "/js/*", "/css/*", "/img/*")) {
      router.getWebContext().addHttpMapping("GET", mapping);
    }
    router.getWebContext().addWebSocketMapping(controller.getWebSocketMapping());
    port = TestClient.boot(server, router);
  }

  /** A served folder, beside a page that must not be served */
  static File site() throws Exception {
    // The served folder is a child "www" of the temporary directory, so outside.html can sit one
    // level above it.
    File folder = new File(Files.createTempDirectory("site").toFile(), "www");
    new File(folder, "css").mkdirs();
    write(new File(folder, "index.html"), "<h1>one</h1>");
    write(new File(folder, "edit.html"), "<h1>one</h1>");
    write(new File(folder, "css/site.css"), "h1 {}");
    new File(folder, "img").mkdirs();
    // Written as raw bytes, so the later array comparison shows the file is passed through without
    // any text decoding.
    Files.write(new File(folder, "img/dot.png").toPath(), PNG);
    write(new File(folder.getParentFile(), "outside.html"), "secret");
    return folder;
  }

  static void write(File file, String text) throws Exception {
    Files.write(file.toPath(), text.getBytes("UTF-8"));
  }

  /** The status line of a request sent as it is, with no client's normalising */
  static String raw(int port, String path) throws Exception {
    Socket socket = new Socket("127.0.0.1", port);
    try {
      socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes("UTF-8"));
      // Only the status line is read; the rest of the response is dropped when the socket closes.
      return new Scanner(socket.getInputStream(), "UTF-8").nextLine();
    } finally {
      socket.close();
    }
  }

  static void servesByTheRules(int port) throws Exception {
    String[] page = send(port, "GET", "/index.html", null);
    assertEquals("text/html", page[1]);
    // The script tag is appended after the page's own content.
    assertEquals("<h1>one</h1><script src=\"/livereload.js\"></script>", page[2]);

    String[] css = send(port, "GET", "/css/site.css", null);
    assertEquals("text/css", css[1]);
    assertEquals("h1 {}", css[2]);
    // Asked for again after the CSS request, the page must still be typed text/html.
    assertEquals("text/html", send(port, "GET", "/index.html", null)[1]);

    // Read as bytes through URL.openStream, because send decodes every body as UTF-8 and would
    // alter these bytes.
    assertArrayEquals(PNG, StreamUtils.getBytes(new URL("http://127.0.0.1:" + port + "/img/dot.png").openStream()));

    String[] script = send(port, "GET", "/livereload.js", null);
    assertEquals("application/javascript", script[1]);
    assertTrue(script[2].contains("http://livereload.com/protocols/official-7"));

    // A missing file answers 400, not 404.
    assertEquals("400", send(port, "GET", "/missing.html", null)[0]);
    // Climbing out of the served folder with ".." is refused even though outside.html exists one
    // level up.
    assertEquals("HTTP/1.1 400 Bad Request", raw(port, "/../outside.html"));
  }

  static void editingServedPageSendsReload(int port, File folder) throws Exception {
    // HELLO is sent as soon as the socket opens, and the first message back must be the server's
    // hello.
    BlockingQueue<String> received = TestClient.websocket(port, "/livereload", HELLO);
    assertEquals("open", next(received));
    assertTrue(next(received).contains("official-7"));
    // edit.html is served before it is edited; startsWith is used because the script tag follows
    // the content.
    assertTrue(get(port, "/edit.html").startsWith("<h1>one</h1>"));

    write(new File(folder, "edit.html"), "<h1>two, edited</h1>");

    // Exactly the reload command, whose empty path makes the client reload the whole page.
    assertEquals("{\"command\":\"reload\",\"path\":\"\",\"liveCSS\":true}", next(received));
    // The edited content is what gets served after the reload, not an earlier copy.
    assertTrue(get(port, "/edit.html").startsWith("<h1>two, edited</h1>"));
  }

  @Test
  public void servesFolderWithLiveReload() throws Exception {
    servesByTheRules(port);
  }

  @Test
  public void helloIsAnsweredWithProtocol7() throws Exception {
    BlockingQueue<String> received = TestClient.websocket(port, "/livereload", HELLO);
    assertEquals("open", next(received));
    // The answer repeats the protocol list and adds serverName.
    assertEquals("{\"command\":\"hello\",\"protocols\":[\"http://livereload.com/protocols/official-7\"],"
        + "\"serverName\":\"mineno-vertx\"}", next(received));
  }

  @Test
  public void editingServedPageSendsReloadAndClearsCache() throws Exception {
    editingServedPageSendsReload(port, folder);
  }
}

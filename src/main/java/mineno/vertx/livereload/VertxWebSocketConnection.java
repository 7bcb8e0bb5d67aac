/*
 * Adapts a Vert.x ServerWebSocket to the live reload AbstractConnection: incoming frames become
 * onText calls, socket closure becomes onClose, and send writes text frames.
 */
package mineno.vertx.livereload;

import mineno.livereload.AbstractConnection;
import mineno.util.Logger;

import java.io.IOException;

import org.vertx.java.core.Handler;
import org.vertx.java.core.buffer.Buffer;
import org.vertx.java.core.http.ServerWebSocket;

public class VertxWebSocketConnection extends AbstractConnection {

  protected final Logger logger = Logger.getLogger(getClass());

  protected final ServerWebSocket ws;

  public VertxWebSocketConnection(ServerWebSocket ws) {
    this.ws = ws;
    ws.dataHandler(new Handler<Buffer>() {

      @Override
      public void handle(Buffer buffer) {
        // The whole buffer is decoded as one message.
        String message = buffer.getString(0, buffer.length());
        try {
          // IOExceptions from the handlers are logged rather than propagated.
          onText(message);
        } catch (IOException e) {
          logger.info("Unexpected:", e);
        }
      }
    });

    ws.closeHandler(new Handler<Void>() {

      @Override
      public void handle(Void event) {
        try {
          onClose();
        } catch (IOException e) {
          logger.info("Unexpected:", e);
        }
      }
    });
  }

  @Override
  public void send(String message) throws IOException {
    this.ws.writeTextFrame(message);
  }
}

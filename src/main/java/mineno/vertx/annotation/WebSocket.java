/*
 * Runtime-visible annotation that carries a WebSocket path string.
 */
package mineno.vertx.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface WebSocket {

  public String value();
}

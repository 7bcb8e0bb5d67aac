/*
 * Pins the JsonUtils contract. parse binds JSON into a bean or a Map, and write produces output
 * indented by two spaces with " : " between name and value. read extracts one top-level field, or
 * null when the field is absent. Malformed input raises IOException.
 */
package mineno.vertx.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.util.Map;

import org.junit.Test;

public class JsonUtilsTest {

    public static class Point {
        public int x;
        public int y;
    }

    @Test
    public void writeParseAndRead() throws IOException {
        Point point = JsonUtils.parse("{\"x\":1,\"y\":2}", Point.class);
        assertEquals(2, point.y);
        assertEquals("{\n  \"x\" : 1,\n  \"y\" : 2\n}", JsonUtils.write(point));
        // After a round trip through a Map, the number comes back as an Integer, so it equals the
        // boxed 1.
        assertEquals(1, JsonUtils.parse(JsonUtils.write(point), Map.class).get("x"));

        assertEquals("hello", JsonUtils.read("{\"command\":\"hello\",\"ver\":3}", "command"));
        assertNull(JsonUtils.read("{\"ver\":3}", "command"));
    }

    @Test(expected = IOException.class)
    public void parseRejectsMalformedJson() throws IOException {
        JsonUtils.parse("{\"x\":", Point.class);
    }
}

/*
 * Converts between JSON text and Java objects through one shared Jackson mapper that writes
 * indented output; parsing failures are logged with the offending input and rethrown.
 */
package mineno.vertx.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import mineno.util.Logger;

import java.io.IOException;

public class JsonUtils {

    protected final static Logger logger = Logger.getLogger(JsonUtils.class);

    /**
     * Configured once when the class loads, so the indentation setting applies to every call to
     * write.
     */
    protected final static ObjectMapper mapper = new ObjectMapper();

    static {
        mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
    }

    public static String write(Object obj) throws JsonProcessingException {
        return mapper.writeValueAsString(obj);
    }

    public static <T> T parse(String message, Class<T> clazz) throws IOException {
        try {
            return mapper.readValue(message, clazz);
        } catch (IOException e) {
            // The raw input is logged in full before the same IOException is rethrown to the
            // caller.
            logger.error("Invalid json format: {0}", message);
            throw e;
        }
    }

    public static String read(String message, String fieldName) throws IOException {
        JsonNode req = mapper.readTree(message);
        JsonNode node = req.path(fieldName);
        if (null == node) return null;
        // An absent field gives a missing node rather than null, and textValue returns null for it
        // and for any non-string value, so reading "a" from {"a":1} yields null.
        return node.textValue();
    }
}

/*
 * JSON (de)serialization of the project's DTOs, through Jackson.
 */
package kd.hrmp.bes.common.utils;

import java.io.IOException;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class BesSerializationUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private BesSerializationUtils() {
    }

    /** Reads the JSON text as the given (generic) type; malformed text fails with the cause. */
    public static <T> T deserialize(String json, TypeReference<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot deserialize " + type.getType(), e);
        }
    }
}

package com.belvaren.monetize.parsing;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

/**
 * One shared Jackson mapper. Only members marked with @JsonProperty are read and written, so
 * computed getters such as Settings.getSystemSettings() never reach the JSON.
 */
public class JacksonShared {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.SETTER, JsonAutoDetect.Visibility.NONE);

    public static ObjectReader getObjectReader(Class<?> clazz) {
        return MAPPER.readerFor(clazz);
    }

    public static ObjectWriter getObjectWriter(boolean pretty) {
        return pretty ? MAPPER.writerWithDefaultPrettyPrinter() : MAPPER.writer();
    }

    /**
     * Returns null when the text does not parse as the given class.
     */
    public static <T> T newInstanceByJson(String json, Class<T> clazz) {
        try {
            return MAPPER.readValue(json, clazz);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

/*
 * Holds the single Jackson mapper both ends of a remote call and the match connection use, so both
 * sides read and write the same shapes. It also builds the parameter-type key that tells
 * overloaded remote methods apart.
 */
package org.example.kardgame.api;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.stream.Collectors;

/** The one JSON mapping shared by both ends of a remote call and the match connection. */
public final class ApiJson {

    private ApiJson() {}

    /**
     * Card and model modules come first, then java.time, Optional and constructor-parameter
     * support. Dates are written as ISO text rather than numbers. Unknown properties are ignored,
     * so a payload with extra fields still reads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(CardJson.module())
            .registerModule(ModelJson.module())
            .registerModule(new JavaTimeModule())
            .registerModule(new Jdk8Module())
            .registerModule(new ParameterNamesModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /**
     * One shared, fully configured instance; ObjectMapper may be used from many threads once
     * configured.
     */
    public static ObjectMapper mapper() {
        return MAPPER;
    }

    /** The erased parameter types of a method, comma-joined, so an overload is told apart. */
    public static String signature(Method m) {
        // For a method taking (int, String) this gives "int,java.lang.String". Generic arguments
        // are erased, so List<A> and List<B> give the same key.
        return Arrays.stream(m.getParameterTypes()).map(Class::getName).collect(Collectors.joining(","));
    }
}

/*
 * Converts JSON text into objects of a given class through one shared, reusable Gson instance.
 */
package com.cytator.filemaster.util;

import com.google.gson.Gson;

/**
 * JSON parsing through Gson.
 */
public final class JsonUtils {

    private static final Gson GSON = new Gson();

    private JsonUtils() {
    }

    public static <T> T fromJson(String json, Class<T> cls) {
        return GSON.fromJson(json, cls);
    }
}

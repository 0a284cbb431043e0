package com.example.passmaker;

import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

/**
 * The JSON that CloudLink sends and reads, through the Gson that Bukkit servers provide.
 */
final class Json {

    /** Whole numbers read as Long, others as Double. */
    private static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .create();

    private Json() {
    }

    /** The string as a JSON string literal, quotes included. */
    static String quote(String value) {
        return GSON.toJson(value);
    }

    /**
     * A JSON object as nested maps and lists of strings, booleans and numbers. Throws a
     * RuntimeException for anything that is not one object.
     */
    static Map<String, Object> parseObject(String text) {
        Map<String, Object> map = GSON.fromJson(text, new TypeToken<Map<String, Object>>() { }.getType());
        if (map == null) {
            throw new JsonParseException("Not a JSON object");
        }
        return map;
    }
}

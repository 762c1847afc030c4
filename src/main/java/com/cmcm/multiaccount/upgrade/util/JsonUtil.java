package com.cmcm.multiaccount.upgrade.util;

import com.google.gson.Gson;

import java.nio.charset.Charset;

/**
 * Binds UTF-8 JSON to a bean by its field names.
 */
public class JsonUtil {

    private static final Gson GSON = new Gson();

    /**
     * Returns null for null or malformed input, or JSON that does not fit the bean.
     */
    public static <T> T parseObject(byte[] json, Class<T> clazz) {
        if (json == null) {
            return null;
        }
        try {
            // Gson ignores unknown keys, leaves absent fields at their defaults, and gives null
            // for empty input.
            return GSON.fromJson(new String(json, Charset.forName("UTF-8")), clazz);
        } catch (RuntimeException e) {
            LogUtils.LOGE("JsonUtil", "parse " + clazz.getSimpleName() + " failed: " + e);
            return null;
        }
    }
}

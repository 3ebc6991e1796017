package com.torritor.sy.sdk.core.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Fluent builder for a String map. build returns the builder's own map, so later put calls still
 * change it. A repeated key keeps its last value.
 */
public class MapUtil {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final Map<String, String> map = new HashMap<>();

        public Builder put(String key, String value) {
            map.put(key, value);
            return this;
        }

        public Map<String, String> build() {
            return map;
        }
    }
}

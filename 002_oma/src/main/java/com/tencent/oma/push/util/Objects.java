/*
 * Builds toString text as the simple class name followed by name=value pairs in braces.
 */
package com.tencent.oma.push.util;

import java.util.Arrays;

public class Objects {

    public static ToStringHelper toStringHelper(Object self) {
        return new ToStringHelper(self.getClass().getSimpleName());
    }

    /**
     * Builds "ClassName{name=value, ...}".
     */
    public static class ToStringHelper {
        private final StringBuilder sb;
        private boolean first = true;

        private ToStringHelper(String className) {
            sb = new StringBuilder(className).append('{');
        }

        public ToStringHelper add(String name, Object value) {
            // first keeps the separator off the first pair, so add("a", 1).add("b", null) gives
            // X{a=1, b=null}.
            if (!first) {
                sb.append(", ");
            }
            first = false;
            sb.append(name).append('=')
                    .append(value instanceof byte[] ? Arrays.toString((byte[]) value) : String.valueOf(value));
            return this;
        }

        @Override
        public String toString() {
            // The brace is added to a copy, so toString can be repeated and more pairs added after
            // it.
            return sb.toString() + '}';
        }
    }
}

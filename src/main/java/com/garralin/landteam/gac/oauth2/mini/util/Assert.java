/*
 * Argument checks that throw IllegalArgumentException with the given message: hasText rejects
 * null, empty or whitespace-only strings through Nimbus StringUtils.isBlank, and notNull rejects
 * null.
 */
package com.garralin.landteam.gac.oauth2.mini.util;

import com.nimbusds.oauth2.sdk.util.StringUtils;

public final class Assert {

    private Assert() {
    }

    public static void hasText(String text, String message) {
        if (StringUtils.isBlank(text)) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void notNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }
}

/*
 * Holder exposing UTF-8 as a shared constant; the private constructor blocks instantiation.
 */
package com.garralin.landteam.gac.oauth2.mini.core;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class StandardCharset {

	public static final Charset UTF_8 = StandardCharsets.UTF_8;

	private StandardCharset() {
	}
}

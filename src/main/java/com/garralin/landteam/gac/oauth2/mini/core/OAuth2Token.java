/*
 * Serializable token contract: the value must be supplied, while issue and expiry times return
 * null unless overridden.
 */
package com.garralin.landteam.gac.oauth2.mini.core;

import java.io.Serializable;
import java.time.Instant;

/**
 * token基础接口
 * */
public interface OAuth2Token extends Serializable {
	/**
	 * 
	 * 获得token安全码
	 * */
	String getTokenValue();

	/**
	 * 
	 * 签出时间
	 * */
	default Instant getIssuedAt() {
		return null;
	}

	/**
	 * 
	 * 过期时间
	 * */
	default Instant getExpiresAt() {
		return null;
	}
}

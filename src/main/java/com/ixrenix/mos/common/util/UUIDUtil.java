/*
 * Converts between java.util.UUID and protobuf CommonItem.UUID by copying the most and least
 * significant 64-bit halves, so a round trip gives an equal UUID.
 */
package com.ixrenix.mos.common.util;

import com.ixrenix.mos.msggate.protobuf.CommonItem;

import java.util.UUID;

/**
 * java.util.UUID to and from the two int64 halves of CommonItem.UUID.
 */
public class UUIDUtil {

	public static CommonItem.UUID.Builder tranUUID2Builder(UUID uuid) {
		return CommonItem.UUID.newBuilder()
				.setMostSigBits(uuid.getMostSignificantBits())
				.setLeastSigBits(uuid.getLeastSignificantBits());
	}

	public static UUID tranBuilder2UUID(CommonItem.UUIDOrBuilder uuid) {
		return new UUID(uuid.getMostSigBits(), uuid.getLeastSigBits());
	}

	public static String tranUUID2String(CommonItem.UUIDOrBuilder uuid) {
		// A null input gives null; MTResponse.toString depends on this when respId is unset.
		if (uuid == null) {
			return null;
		}
		return tranBuilder2UUID(uuid).toString();
	}
}

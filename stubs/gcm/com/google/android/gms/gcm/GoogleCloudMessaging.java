/*
 * Stand-in for Google Play services' GoogleCloudMessaging, which no registry here serves.
 * It holds only what MessageReceivingService calls. There is no push service behind it: register
 * hands back a registration id made on this device for the app and the sender ids, and a push is
 * delivered by broadcasting com.google.android.c2dm.intent.RECEIVE to the app, as the host would.
 */
package com.google.android.gms.gcm;

import java.io.IOException;
import java.util.UUID;

import android.content.Context;

public class GoogleCloudMessaging {
	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/** The same app and senders always get the same id on this device. */
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("MISSING_SENDER");
		}
		String key = context.getPackageName() + ":" + String.join(",", senderIds);
		return UUID.nameUUIDFromBytes(key.getBytes("UTF-8")).toString();
	}
}

// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.RemoteMessage: one
// message delivered to the app, carrying its data payload (string keys and values) and its
// message type. Only the members the app calls.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    /** The extra that names the kind of delivery, as in the MESSAGING_EVENT intent. */
    public static final String EXTRA_MESSAGE_TYPE = "message_type";

    private final Map<String, String> data;
    private final String messageType;

    /** Builds the message from the extras of a MESSAGING_EVENT intent: each string extra is a data pair. */
    public RemoteMessage(Bundle extras) {
        Map<String, String> map = new HashMap<String, String>();
        String type = null;
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (EXTRA_MESSAGE_TYPE.equals(key)) {
                    type = value == null ? null : value.toString();
                } else if (value instanceof String) {
                    map.put(key, (String) value);
                }
            }
        }
        this.data = Collections.unmodifiableMap(map);
        this.messageType = type;
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getMessageType() {
        return messageType;
    }
}

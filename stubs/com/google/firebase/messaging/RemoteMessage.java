// Stand-in for firebase-messaging's RemoteMessage: a push made from a Bundle, whose string values
// are the message's data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle bundle) {
        for (String clave : bundle.keySet()) {
            Object valor = bundle.get(clave);
            if (valor instanceof String) data.put(clave, (String) valor);
        }
    }

    public Map<String, String> getData() { return data; }
}

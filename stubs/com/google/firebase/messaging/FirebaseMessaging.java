// Stand-in for firebase-messaging's FirebaseMessaging. A real token needs Google Play services on
// the device and Google's servers, and neither is here. getToken() completes with a token that
// this install generates once and keeps for as long as its process lives.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCIA = new FirebaseMessaging();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() { return INSTANCIA; }

    public Task<String> getToken() { return Tasks.forResult(token); }
}

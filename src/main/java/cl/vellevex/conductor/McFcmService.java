package cl.vellevex.conductor;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** Avisos push: cada mensaje se muestra en el canal de entregas y al tocarlo abre MainActivity
 *  con su pkgId y tipo, que aplicarIntentPush entrega a la web. */
public class McFcmService extends FirebaseMessagingService {

    static final String CANAL = "entregas";

    /** Canal de los avisos (Android 8+). Crearlo de nuevo no cambia uno que ya existe. */
    public static void crearCanal(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(new NotificationChannel(
                CANAL, "Avisos de entregas", NotificationManager.IMPORTANCE_HIGH));
    }

    @Override public void onMessageReceived(RemoteMessage mensaje) {
        Map<String, String> datos = mensaje.getData();
        String tipo = datos.get("tipo");
        Intent abrir = new Intent(this, MainActivity.class)
                .putExtra("pkgId", datos.get("pkgId"))
                .putExtra("tipo", tipo)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Each notice has its own id and request code, so each tap carries its own extras.
        int id = (int) System.currentTimeMillis();
        PendingIntent alTocar = PendingIntent.getActivity(this, id, abrir,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String titulo = datos.get("title");
        String texto = datos.get("body");
        crearCanal(this);
        NotificationManagerCompat.from(this).notify(id, new NotificationCompat.Builder(this, CANAL)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(titulo != null ? titulo : getString(R.string.app_name))
                .setContentText(texto != null ? texto : "Aviso: " + (tipo == null ? "" : tipo))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(alTocar)
                .build());
    }
}

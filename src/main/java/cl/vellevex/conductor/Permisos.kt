package cl.vellevex.conductor

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.webkit.PermissionRequest
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Pide cada permiso cuando la acción lo necesita, explicando para qué sirve.
 * Si el conductor ya lo denegó de forma permanente, ofrece ir a Ajustes en
 * lugar de volver a pedirlo.
 */
class Permisos(private val activity: AppCompatActivity) {

    fun interface Listo { fun run() }

    companion object {
        /**
         * Each request has its own code so results can be told apart.
         */
        const val REQ_PUSH = 40
        const val REQ_CAM = 41
        const val REQ_FILE = 42
        const val REQ_GPS = 43
        private const val PREFS = "vellevex"
        private const val PREF_ASKED = "perm_asked_"
    }

    fun tiene(permiso: String) =
        ContextCompat.checkSelfPermission(activity, permiso) ==
            PackageManager.PERMISSION_GRANTED

    fun tieneCamara() = tiene(Manifest.permission.CAMERA)
    /**
     * Either fine or coarse location is enough.
     */
    fun tieneGps() = tiene(Manifest.permission.ACCESS_FINE_LOCATION) ||
        tiene(Manifest.permission.ACCESS_COARSE_LOCATION)
    /**
     * Below API 33, POST_NOTIFICATIONS is not a runtime permission, so notifications count as
     * allowed.
     */
    fun tienePush() = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        tiene(Manifest.permission.POST_NOTIFICATIONS)

    /** Notificaciones: solo hace falta pedirlas en Android 13+. */
    fun pedirPush(onListo: Listo) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || tienePush()) { onListo.run(); return }
        pedir(
            REQ_PUSH,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            "Avisos de entregas",
            "En Android 13 hay que autorizar las notificaciones para que te lleguen " +
                "asignaciones y avisos con la app cerrada.",
            onListo,
        )
    }

    /** Cámara: para escanear etiquetas y la foto de entrega. */
    fun pedirCamara(onListo: Listo) {
        if (tieneCamara()) { onListo.run(); return }
        pedir(
            REQ_CAM,
            arrayOf(Manifest.permission.CAMERA),
            "Cámara",
            "Vellevex usa la cámara para escanear etiquetas y sacar la foto de entrega. " +
                "No graba video ni accede a tu galería sin que elijas un archivo.",
            onListo,
        )
    }

    /** Ubicación: basta con la precisa o la aproximada. */
    fun pedirGps(onListo: Listo) {
        if (tieneGps()) { onListo.run(); return }
        pedir(
            REQ_GPS,
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ),
            "Ubicación",
            "Se usa solo cuando marcas “estoy aquí” o abres el mapa de la ruta. " +
                "No queda el GPS encendido en segundo plano.",
            onListo,
        )
    }

    /** Delegado WebView: concede solo la captura de video, y solo si la app ya
     *  tiene permiso de cámara; cualquier otra solicitud se deniega. */
    fun concederCamaraWeb(request: PermissionRequest?) {
        if (request == null) return
        // Only RESOURCE_VIDEO_CAPTURE passes. Audio capture and other resources are left out, so
        // grant receives just the allowed subset.
        val concedibles = request.resources.filter {
            it == PermissionRequest.RESOURCE_VIDEO_CAPTURE && tieneCamara()
        }
        // If nothing is allowed, the whole request is denied rather than left pending.
        if (concedibles.isEmpty()) request.deny()
        else request.grant(concedibles.toTypedArray())
    }

    // ── interno ─────────────────────────────────────────────────────────────
    private fun prefs() = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * One flag per permission, set when the system dialog is launched. It defaults to false, which
     * separates "never asked" from "permanently denied", since the rationale check returns false
     * in both cases.
     */
    private fun yaSePidio(p: String) = prefs().getBoolean(PREF_ASKED + p, false)
    private fun marcarPedido(permisos: Array<String>) {
        // The first apply is Kotlin's scope function and the second is Editor.apply, which writes
        // asynchronously. Every permission in the array is marked, so the GPS request flags both
        // fine and coarse.
        prefs().edit().apply {
            permisos.forEach { putBoolean(PREF_ASKED + it, true) }
        }.apply()
    }

    /** El usuario ya dijo que no del todo: no hay que volver a pedir, hay que
     *  llevarlo a Ajustes. shouldShowRequestPermissionRationale == false cubre
     *  tanto "nunca se le pidió" como "marcó No y ya no mostrar". */
    private fun seNegoDefinitivo(permiso: String): Boolean =
        !tiene(permiso) &&
            !ActivityCompat.shouldShowRequestPermissionRationale(activity, permiso) &&
            yaSePidio(permiso)

    private fun irAAjustes() {
        // Opens this app's details screen, using the package URI.
        activity.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:${activity.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    private fun pedir(
        codigo: Int,
        permisos: Array<String>,
        titulo: String,
        motivo: String,
        onListo: Listo,
    ) {
        // Ya concedido todo → seguir el flujo.
        if (permisos.all { tiene(it) }) { onListo.run(); return }

        // Denegado permanentemente → explicar y ofrecer Ajustes (no pedir en vano).
        if (permisos.any { seNegoDefinitivo(it) }) {
            // "Ahora no" still runs onListo, so the flow continues without the permission. "Abrir
            // ajustes" does not run onListo.
            AlertDialog.Builder(activity)
                .setTitle(titulo)
                .setMessage("$motivo\n\nLo denegaste de forma permanente. " +
                    "Actívalo en Ajustes → Permisos.")
                .setPositiveButton("Abrir ajustes") { _, _ -> irAAjustes() }
                .setNegativeButton("Ahora no") { _, _ -> onListo.run() }
                .show()
            return
        }

        // Denegación suave → cuadro previo que cuenta el motivo, y recién al
        // decir que sí se lanza el diálogo nativo.
        val yaNegoAntes = permisos.any {
            ActivityCompat.shouldShowRequestPermissionRationale(activity, it)
        }
        // If any permission in the group shows a rationale, the explanation dialog comes before
        // the system dialog.
        if (yaNegoAntes) {
            AlertDialog.Builder(activity)
                .setTitle(titulo)
                .setMessage(motivo)
                .setPositiveButton("Permitir") { _, _ ->
                    marcarPedido(permisos)
                    // onListo is not run on this path. The result comes back tagged with codigo.
                    ActivityCompat.requestPermissions(activity, permisos, codigo)
                }
                .setNegativeButton("Ahora no") { _, _ -> onListo.run() }
                .show()
            return
        }

        // Primera solicitud → diálogo nativo directo.
        marcarPedido(permisos)
        ActivityCompat.requestPermissions(activity, permisos, codigo)
    }
}

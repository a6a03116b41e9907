/*
 * Exercises the permissions the page asks for through the WebChromeClient, location prompts and
 * camera requests, plus the notification request made at start. Camera requests follow three
 * paths: a first ask goes straight to the system dialog. When the platform wants a rationale, an
 * explanation dialog comes first. When perm_asked_ is stored and no rationale is wanted, the
 * dialog offers the app's settings screen. Most tests answer REQ_PUSH right after starting, so the
 * next request recorded is the one under test.
 */
package cl.vellevex.conductor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Location and camera for the page, the three paths of Permisos, and notifications. */
public class PermisosTest extends ConductorTest {

    /** A page's request for camera and microphone. */
    static class PedidoCamara extends PermissionRequest {
        /**
         * Null until grant is called; holds exactly what the page was granted.
         */
        String[] concedidos;
        boolean negado;
        @Override public Uri getOrigin() { return Uri.parse("https://app.vellevex.cl/"); }
        /**
         * Both video and audio are requested; the tests expect only video to be granted.
         */
        @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
        @Override public void grant(String[] recursos) { concedidos = recursos; }
        @Override public void deny() { negado = true; }
    }

    private static final String[] SOLO_VIDEO = {PermissionRequest.RESOURCE_VIDEO_CAPTURE};

    private PedidoCamara camaraDesdeLaPagina() {
        PedidoCamara pedido = new PedidoCamara();
        sw().getWebChromeClient().onPermissionRequest(pedido);
        // Idling lets a posted explanation dialog or permission request appear before the caller
        // checks.
        idle();
        return pedido;
    }

    @Test public void ubicacionParaLaPagina() {
        iniciar();
        responder(Permisos.REQ_PUSH, true);
        Boolean[] respuesta = new Boolean[1];
        GeolocationPermissions.Callback callback = (origen, permitir, recordar) -> respuesta[0] = permitir;
        sw().getWebChromeClient().onGeolocationPermissionsShowPrompt("https://app.vellevex.cl", callback);
        // No answer reaches the page while the system request is pending.
        assertNull(respuesta[0]);
        // Denying the system request answers the page with false and shows a toast.
        responder(Permisos.REQ_GPS, false);
        assertFalse(respuesta[0]);
        assertEquals("Sin ubicación: el mapa y “estoy aquí” no van a funcionar", ShadowToast.getTextOfLatestToast());

        // Coarse location alone is enough for an immediate yes, with no new system request.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        respuesta[0] = null;
        sw().getWebChromeClient().onGeolocationPermissionsShowPrompt("https://app.vellevex.cl", callback);
        assertTrue("answered at once", respuesta[0]);
    }

    @Test public void camaraParaLaPaginaSoloVideoYLaPrimeraVezDialogoDelSistema() {
        iniciar();
        responder(Permisos.REQ_PUSH, true);
        PedidoCamara pedido = camaraDesdeLaPagina();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                shadowOf(actividad).getLastRequestedPermission().requestedPermissions);
        // The flag is stored as the system dialog is first shown; trasUnNoDefinitivoOfreceAjustes
        // sets it by hand to reach the settings path.
        assertTrue(prefs().getBoolean("perm_asked_" + Manifest.permission.CAMERA, false));
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(pedido.concedidos);
        responder(Permisos.REQ_CAM, true);
        assertArrayEquals(SOLO_VIDEO, pedido.concedidos);
        // Once CAMERA is granted, a new page request is answered without asking.
        assertArrayEquals("answered at once", SOLO_VIDEO, camaraDesdeLaPagina().concedidos);
    }

    @Test public void trasUnNoSuaveSeExplicaAntes() {
        iniciar();
        responder(Permisos.REQ_PUSH, true);
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        PedidoCamara pedido = camaraDesdeLaPagina();
        // With a rationale wanted, no system request is made yet, so the last one recorded is
        // still the start's notification request.
        assertEquals("explained first", Permisos.REQ_PUSH, shadowOf(actividad).getLastRequestedPermission().requestCode);
        assertEquals("Permitir", dialogo().getButton(AlertDialog.BUTTON_POSITIVE).getText());
        pulsar(AlertDialog.BUTTON_POSITIVE);
        // The positive button leads to the system request; denying it denies the page and suggests
        // the gallery in a toast.
        responder(Permisos.REQ_CAM, false);
        assertTrue(pedido.negado);
        assertEquals("Sin cámara: puedes elegir una foto de la galería", ShadowToast.getTextOfLatestToast());

        PedidoCamara otro = camaraDesdeLaPagina();
        assertEquals("Ahora no", dialogo().getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // Declining the explanation denies the page's request.
        pulsar(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(otro.negado);
    }

    @Test public void trasUnNoDefinitivoOfreceAjustes() {
        iniciar();
        responder(Permisos.REQ_PUSH, true);
        // The stored flag with no rationale marks a permanent denial, so the dialog's positive
        // button opens this package's details screen in Settings.
        prefs().edit().putBoolean("perm_asked_" + Manifest.permission.CAMERA, true).commit();
        PedidoCamara pedido = camaraDesdeLaPagina();
        pulsar(AlertDialog.BUTTON_POSITIVE);
        Intent ajustes = shadowOf(actividad).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, ajustes.getAction());
        assertEquals("package:cl.vellevex.conductor", ajustes.getDataString());
        // No system request was made; the last one recorded is still the start's.
        assertEquals(Permisos.REQ_PUSH, shadowOf(actividad).getLastRequestedPermission().requestCode);
        // Going to settings leaves the page's request unanswered.
        assertFalse(pedido.negado);

        PedidoCamara otro = camaraDesdeLaPagina();
        // Declining the settings offer denies the page's request.
        pulsar(AlertDialog.BUTTON_NEGATIVE);
        assertTrue("goes on without it", otro.negado);
    }

    @Test public void avisosSePidenAlInicio() {
        iniciar();
        // At start, the only permission requested is POST_NOTIFICATIONS.
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(actividad).getLastRequestedPermission().requestedPermissions);
        responder(Permisos.REQ_PUSH, false);
        assertEquals("Sin permiso de avisos: no llegarán notificaciones", ShadowToast.getTextOfLatestToast());

        prefs().edit().clear().commit();
        // After a restart with cleared preferences, the token is removed before answering, so its
        // presence afterwards shows a grant fetches it again.
        iniciar();
        prefs().edit().remove("fcm_token").commit();
        responder(Permisos.REQ_PUSH, true);
        assertTrue("token fetched again", prefs().contains("fcm_token"));
    }
}

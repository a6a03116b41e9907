/*
 * Checks how MainActivity starts and runs under Robolectric: what the first launch sets up, the
 * battery-optimization prompt that comes 1.5 s after start, resizing the container for the soft
 * keyboard, restoring after recreation, Back navigation, pause, resume, memory trimming and
 * destroy, and the fallback screen when no system WebView can be built. Each test starts the
 * activity with iniciar from ConductorTest. It then moves time forward on the main looper and
 * calls views, dialogs or the shadow WebView's clients directly. Tests that start the activity
 * again first clear the "vellevex" preferences or reset ShadowDialog, so an earlier start's
 * answers or dialogs don't leak into later asserts.
 */
package cl.vellevex.conductor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.AndroidRuntimeException;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

public class ArranqueTest extends ConductorTest {

    @Test public void arrancaCargandoStartUrlConPuenteYAgente() {
        iniciar();
        // The channel is looked up by McFcmService.CANAL, so the start must have created it under
        // that same id.
        assertNotNull(app().getSystemService(NotificationManager.class).getNotificationChannel(McFcmService.CANAL));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // endsWith checks only the suffix, so any default agent string from the platform may come
        // before it.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" VellevexConductorApp/1.0"));
        assertTrue(sw().getJavascriptInterface("AndroidBridge") instanceof MainActivity.Bridge);
        assertEquals("https://app.vellevex.cl/", sw().getLastLoadedUrl());
        // The shadow WebView never finishes a load by itself, so onPageFinished is called by hand;
        // only after it are the error view hidden and the WebView shown.
        sw().getWebViewClient().onPageFinished(web, startUrl());
        assertEquals(View.GONE, actividad.findViewById(R.id.errorView).getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    /** Starts the app and returns the dialog shown 1.5 s later, if any. */
    private Dialog bateria() {
        // Clears dialogs from any earlier start in the same test, so a null here means this start
        // showed none.
        ShadowDialog.reset();
        iniciar();
        // Idling 1400 ms and then 100 ms more brackets the delay: there is no dialog at 1.4 s, and
        // the dialog, or null, is there at 1.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ShadowDialog.getLatestDialog();
    }

    @Test public void bateriaSePreguntaHastaResponderUnaVez() {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertNotNull(bateria());
        // Declining starts no activity, and the answer is stored, so the next start shows no
        // dialog.
        pulsar(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(actividad).getNextStartedActivity());
        assertNull("answered", bateria());

        // Clearing the preferences forgets the stored answer, so the prompt appears again;
        // accepting opens the system exemption screen for this package.
        prefs().edit().clear().commit();
        assertNotNull(bateria());
        pulsar(AlertDialog.BUTTON_POSITIVE);
        Intent pedido = shadowOf(actividad).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pedido.getAction());
        assertEquals("package:cl.vellevex.conductor", pedido.getDataString());

        prefs().edit().clear().commit();
        // With the package already exempt from battery optimization, no prompt appears even though
        // no answer is stored.
        shadowOf(app().getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app().getPackageName(), true);
        assertNull("unrestricted", bateria());

        // Exemption is switched off again, so the only reason for no dialog below is the destroyed
        // activity.
        shadowOf(app().getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app().getPackageName(), false);
        ShadowDialog.reset();
        iniciar();
        // The prompt is still pending on the looper when the activity is destroyed, and running it
        // afterwards must show nothing.
        controller.pause().stop().destroy(); // Back before 1.5 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull("no dialog on a destroyed activity", ShadowDialog.getLatestDialog());
    }

    @Test public void tecladoAjustaElContenedorAlAltoVisible() {
        iniciar();
        View contenedor = actividad.findViewById(R.id.webviewContainer);
        // With a 470 px root, 15 % is 70.5 px: 390 is 80 px less, so it counts as a keyboard and
        // the container takes the visible height; 420 is only 50 px less, so the container goes
        // back to MATCH_PARENT.
        assertEquals(470, contenedor.getRootView().getHeight());
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(390); // 80 px shorter: over 15 %
        // The resize listener runs only on a global layout pass, so the event is dispatched by
        // hand after each height change.
        contenedor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(390, contenedor.getLayoutParams().height);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(420); // 50 px: keyboard closed
        contenedor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, contenedor.getLayoutParams().height);
    }

    @Test public void recrearRestauraSinRecargarYAtrasRecorreElHistorial() {
        iniciar();
        // This history entry is the WebView state that recreation is expected to restore instead
        // of loading the start URL.
        sw().pushEntryToHistory("https://app.vellevex.cl/ruta");
        // recreate replaces both the activity and its WebView, so actividad and web must be read
        // again before any further check.
        controller.recreate();
        actividad = controller.get();
        web = webDe(actividad);
        assertEquals("https://app.vellevex.cl/ruta", sw().getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());

        sw().pushEntryToHistory("https://app.vellevex.cl/entrega");
        // While the WebView can go back, Back calls goBack and keeps the activity; once canGoBack
        // is false, Back finishes it.
        actividad.onBackPressed();
        assertEquals(1, sw().getGoBackInvocations());
        assertFalse(actividad.isFinishing());
        sw().setCanGoBack(false);
        actividad.onBackPressed();
        assertTrue(actividad.isFinishing());
    }

    @Test public void recrearSinEstadoDelWebViewCargaDeNuevo() {
        iniciar();
        // With no history entry there is no saved WebView state, so the new activity loads the
        // start URL again.
        controller.recreate();
        assertEquals(startUrl(), shadowOf(webDe(controller.get())).getLastLoadedUrl());
    }

    @Test public void cicloDeVida() {
        iniciar();
        // Answers the notification request made at start, so it is no longer the last pending
        // request.
        responder(Permisos.REQ_PUSH, true);
        RoboWebSettings ajustes = (RoboWebSettings) web.getSettings();
        // Pausing turns geolocation off in the WebView settings and pauses the WebView itself.
        controller.pause();
        assertFalse(ajustes.getGeolocationEnabled());
        assertTrue(sw().wasOnPauseCalled());
        // Location granted in the system screens while paused reaches the page on resume.
        boolean[] respuesta = new boolean[1];
        // The page asks for location while paused and without permission; the answer is caught in
        // a one-element array so the lambda can write it.
        sw().getWebChromeClient().onGeolocationPermissionsShowPrompt("https://app.vellevex.cl",
                (origen, permitir, recordar) -> respuesta[0] = permitir);
        // Granting while paused is what resume must pick up: geolocation comes back on and the
        // pending prompt is answered true.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller.resume();
        assertTrue(ajustes.getGeolocationEnabled());
        assertTrue(respuesta[0]);

        // RUNNING_LOW writes nothing under the Crashlytics tag; RUNNING_CRITICAL, whose value is
        // 15, is logged with that level.
        actividad.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").isEmpty());
        actividad.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertEquals("onTrimMemory critical: 15", ShadowLog.getLogsForTag("FirebaseCrashlytics").get(0).msg);

        // Exactly one network callback is registered while the activity runs, and destroy must
        // unregister it.
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        assertTrue(sw().wasDestroyCalled());
    }

    /** A device without the system WebView: its constructor throws. */
    @Implements(WebView.class)
    public static class ShadowSinWebView extends ShadowWebView {
        /**
         * Throwing here makes WebView construction fail, so the container stays empty and web is
         * null.
         */
        @Implementation @Override public void ensureProviderCreated() {
            throw new AndroidRuntimeException("MissingWebViewPackageException");
        }
    }

    @Test @Config(shadows = ShadowSinWebView.class)
    public void sinWebViewMuestraErrorYAbrePlayStore() {
        iniciar();
        assertNull(web);
        assertEquals(View.VISIBLE, actividad.findViewById(R.id.errorView).getVisibility());
        assertEquals("No se puede abrir Vellevex", ((TextView) actividad.findViewById(R.id.errorTitle)).getText());
        // Two seconds is past the 1.5 s prompt delay; on this screen neither a permission request
        // nor any dialog may follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull("nothing else starts", shadowOf(actividad).getLastRequestedPermission());
        assertNull(ShadowDialog.getLatestDialog());
        Button boton = actividad.findViewById(R.id.btnReintentar);
        assertEquals("Abrir Play Store", boton.getText());
        // On this screen the retry button is relabelled and opens the WebView's store listing
        // instead of reloading.
        boton.performClick();
        assertEquals("market://details?id=com.google.android.webview",
                shadowOf(actividad).getNextStartedActivity().getDataString());
    }
}

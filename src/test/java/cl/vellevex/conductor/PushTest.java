/*
 * Checks how the FCM token and push notices reach the page, using a WebView shadow that records
 * every evaluated script. The token is stored in preferences at start. The bridge gives it out
 * only while the page is on the app's domain. A notice from McFcmService, when tapped, delivers
 * its pkgId and tipo to the page as window.__mcPush, escaped for a single-quoted string. When the
 * activity is launched with a pkgId, delivery waits until the page finishes loading, and an intent
 * without data delivers nothing.
 */
package cl.vellevex.conductor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Installs the recording shadow for every test in this class.
 */
@Config(shadows = PushTest.ShadowWebViewConScripts.class)
public class PushTest extends ConductorTest {

    /** Keeps every script run in the page, not only the last one. */
    @Implements(WebView.class)
    public static class ShadowWebViewConScripts extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();
        @Implementation @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Each script is recorded and super still runs, so the base shadow's own record of the
            // last script stays intact.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    private List<String> scripts() { return ((ShadowWebViewConScripts) Shadow.extract(web)).scripts; }

    /**
     * Counts the scripts that assign window.__mcPush, which is one per delivery.
     */
    private long scriptsConPush() { return scripts().stream().filter(s -> s.contains("window.__mcPush=")).count(); }

    @Test public void elTokenSeGuardaYSoloLoRecibenLasPaginasPropias() {
        iniciar();
        // A non-empty token is expected in preferences right after start.
        String token = prefs().getString("fcm_token", "");
        assertFalse(token.isEmpty());
        WebViewClient cliente = sw().getWebViewClient();
        scripts().clear();
        cliente.onPageFinished(web, startUrl());
        idle();
        // After a finished load, the first script run reads AndroidBridge.fcmToken().
        assertTrue(scripts().get(0).contains("AndroidBridge.fcmToken()"));

        MainActivity.Bridge puente = (MainActivity.Bridge) sw().getJavascriptInterface("AndroidBridge");
        cliente.onPageStarted(web, startUrl(), null);
        // The bridge returns the token on the app domain, an empty string after navigating to
        // another site, and the token again on another subdomain of the app's domain.
        assertEquals(token, puente.fcmToken());
        cliente.doUpdateVisitedHistory(web, "https://otro-sitio.com/login", false);
        assertEquals("", puente.fcmToken());
        cliente.onPageStarted(web, "https://panel.vellevex.cl/", null);
        assertEquals(token, puente.fcmToken());
    }

    @Test public void unPushTocadoConLaAppAbiertaLlegaALaPagina() {
        iniciar();
        sw().getWebViewClient().onPageFinished(web, startUrl());
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("pkgId", "PK-7").putExtra("tipo", "entrega 'lista' \\ hoy");
        // startCommand delivers the MESSAGING_EVENT to onMessageReceived, which posts the notice.
        Robolectric.buildService(McFcmService.class, push).create().startCommand(0, 1);
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        Notification aviso = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(McFcmService.CANAL, aviso.getChannelId());
        // The saved intent is what the notice's PendingIntent starts on a tap.
        Intent toque = shadowOf(aviso.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), toque.getComponent().getClassName());

        // newIntent hands the tap to the running activity, as SINGLE_TOP does.
        controller.newIntent(toque);
        idle();
        String js = scripts().get(scripts().size() - 1);
        // entrega 'lista' \ hoy becomes 'entrega \'lista\' \\ hoy': each quote and each backslash
        // gets a backslash in front.
        assertTrue(js, js.contains("window.__mcPush={pkgId:'PK-7',tipo:'entrega \\'lista\\' \\\\ hoy'};"));
        // The same script shows a toast built from 'Aviso: ' followed by the escaped tipo.
        assertTrue(js.contains("toast('Aviso: '+'entrega"));
    }

    @Test public void alAbrirDesdeUnAvisoSeEntregaYUnIntentSinDatosNoCambiaNada() {
        // Launched with a pkgId but no tipo, which is delivered as an empty string.
        iniciar(new Intent(app(), MainActivity.class).putExtra("pkgId", "PK-9"));
        assertEquals("the start page's load would discard it", 0, scriptsConPush());
        sw().getWebViewClient().onPageFinished(web, startUrl());
        idle();
        // Delivered exactly once, after the page finishes loading.
        assertEquals(1, scriptsConPush());
        assertTrue(scripts().stream().anyMatch(s -> s.contains("window.__mcPush={pkgId:'PK-9',tipo:''}")));
        // An intent without pkgId delivers nothing, so the count stays at 1.
        controller.newIntent(new Intent(app(), MainActivity.class));
        idle();
        assertEquals(1, scriptsConPush());
    }
}

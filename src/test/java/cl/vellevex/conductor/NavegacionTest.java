/*
 * Simulates connectivity through the shadow ConnectivityManager and checks what the activity
 * shows. It covers the error view when there is no network at start and how it recovers once a
 * network returns. It also checks that only a main-frame load error replaces the page, that the
 * offline banner appears only after a page has loaded, and which links or new windows hand off to
 * other apps. red changes the active network and calls every registered network callback, then
 * idles so the activity's reaction has run before the asserts.
 */
package cl.vellevex.conductor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Offline handling, load errors and links. */
public class NavegacionTest extends ConductorTest {

    /**
     * Both are read when the test instance is built, before any test changes the shadow, so conRed
     * keeps the connected network info that red restores.
     */
    private final ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
    private final NetworkInfo conRed = cm.getActiveNetworkInfo();

    private void red(boolean hay) {
        // A null active network info is how the shadow reports being offline.
        shadowOf(cm).setActiveNetworkInfo(hay ? conRed : null);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            if (hay) cb.onAvailable(cm.getActiveNetwork()); else cb.onLost(null);
        }
        idle();
    }

    private int visibilidad(int id) { return actividad.findViewById(id).getVisibility(); }

    @Test public void sinRedAlInicioMuestraErrorYReintentaAlVolver() {
        shadowOf(cm).setActiveNetworkInfo(null);
        iniciar();
        assertEquals(View.VISIBLE, visibilidad(R.id.errorView));
        assertEquals(View.GONE, web.getVisibility());
        // Nothing is loaded while offline at start.
        assertNull(sw().getLastLoadedUrl());
        actividad.findViewById(R.id.btnReintentar).performClick();
        // Retrying while still offline shows a toast and keeps the error view.
        assertEquals("Sigue sin conexión", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, visibilidad(R.id.errorView));

        // A returning network loads the start URL without the retry button being pressed.
        red(true);
        assertEquals(View.GONE, visibilidad(R.id.errorView));
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(startUrl(), sw().getLastLoadedUrl());
    }

    @Test public void soloElErrorDelMarcoPrincipalMuestraLaVistaDeError() {
        iniciar();
        WebViewClient cliente = sw().getWebViewClient();
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // A failed subresource, here an image, followed by onPageFinished leaves the page shown.
        cliente.onReceivedError(web, peticion("https://cdn.vellevex.cl/logo.png", false), error);
        cliente.onPageFinished(web, startUrl());
        assertEquals(View.GONE, visibilidad(R.id.errorView));
        // The same error on the main frame makes the next onPageFinished show the error view
        // instead of the page.
        cliente.onReceivedError(web, peticion(startUrl(), true), error);
        cliente.onPageFinished(web, startUrl());
        assertEquals(View.VISIBLE, visibilidad(R.id.errorView));
        assertEquals(View.GONE, web.getVisibility());
    }

    @Test public void elAvisoSinConexionSaleSoloTrasCargarUnaPagina() {
        iniciar();
        // Losing the network before any page has finished loading shows no banner.
        red(false);
        assertEquals(View.GONE, visibilidad(R.id.offlineBanner));
        red(true);
        // After a finished load, losing the network shows the banner and regaining it hides it
        // again.
        sw().getWebViewClient().onPageFinished(web, startUrl());
        red(false);
        assertEquals(View.VISIBLE, visibilidad(R.id.offlineBanner));
        red(true);
        assertEquals(View.GONE, visibilidad(R.id.offlineBanner));
    }

    /** The URL that left the app, or null when the link stayed. */
    private String abrir(WebViewClient cliente, WebView vista, String url) {
        // The override's return value must match whether an activity was started; the URL serves
        // as the assertion message.
        boolean fuera = cliente.shouldOverrideUrlLoading(vista, peticion(url, true));
        Intent lanzado = shadowOf(actividad).getNextStartedActivity();
        assertEquals(url, fuera, lanzado != null);
        return lanzado == null ? null : lanzado.getDataString();
    }

    @Test public void mapasYLlamadasSalenLosDominiosPropiosSeQuedan() {
        iniciar();
        WebViewClient cliente = sw().getWebViewClient();
        // Phone, geo and two map or navigation links must leave the app, while the app's own
        // domain, the maps script host and an unrelated site stay in the WebView.
        for (String externo : new String[] {"tel:+56912345678", "geo:-33.45,-70.66",
                "https://waze.com/ul?ll=-33.45,-70.66", "https://www.google.com/maps/dir/?api=1"}) {
            assertEquals(externo, abrir(cliente, web, externo));
        }
        for (String interno : new String[] {"https://app.vellevex.cl/ruta",
                "https://maps.googleapis.com/maps/api/js", "https://ejemplo.com/pagina"}) {
            assertNull(interno, abrir(cliente, web, interno));
        }
        // checkActivities(true) makes the shadow refuse intents no activity resolves, so the tel:
        // link finds no app; it is still consumed, and a toast says why.
        shadowOf(app()).checkActivities(true);
        assertTrue(cliente.shouldOverrideUrlLoading(web, peticion("tel:+56912345678", true)));
        assertEquals("No tienes una app instalada para abrir esto", ShadowToast.getTextOfLatestToast());
    }

    @Test public void ventanasNuevasSiguenLaMismaReglaYNuncaCarganDentro() {
        iniciar();
        // onCreateWindow hands back the new WebView through this transport inside the Message;
        // idle delivers that message.
        WebView.WebViewTransport transporte = web.new WebViewTransport();
        assertTrue(sw().getWebChromeClient().onCreateWindow(web, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transporte)));
        idle();
        WebView ventana = transporte.getWebView();
        WebViewClient cliente = shadowOf(ventana).getWebViewClient();
        // An external link in the new window leaves the app just as it does from the main page.
        assertEquals("https://waze.com/ul", abrir(cliente, ventana, "https://waze.com/ul"));
        // Any other URL is consumed as well, with no activity started, so nothing loads in the
        // window and the main page keeps its start URL.
        assertTrue(cliente.shouldOverrideUrlLoading(ventana, peticion("https://ejemplo.com/", true)));
        assertNull(shadowOf(actividad).getNextStartedActivity());
        assertNull(shadowOf(ventana).getLastLoadedUrl());
        assertEquals(startUrl(), sw().getLastLoadedUrl());
    }
}

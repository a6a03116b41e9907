/*
 * Hosts the app's web front end in one full-screen WebView and connects it to Android services.
 * onCreate builds the WebView and sets a WebViewClient that tracks the current host and main-frame
 * load errors. It also sets a WebChromeClient that routes popups, geolocation, camera and
 * file-chooser requests. It then restores saved WebView state or loads start_url. Page requests
 * that need a runtime permission not yet held are parked in fields and answered by
 * entregarPendientes after the permission result or on resume. The FCM token is kept in the
 * "vellevex" preferences and sent into the page by script, and a push Intent becomes a script that
 * sets window.__mcPush, held in pushPendiente until the first clean load.
 */
package cl.vellevex.conductor;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    /**
     * Stays null when the WebView constructor threw, because onCreate returns before any other
     * setup, and it is set to null again in onDestroy; the lifecycle methods, aplicarIntentPush
     * and inyectarTokenEnWeb check it before use.
     */
    private WebView web;
    private Permisos permisos;

    /**
     * The page's open file-chooser callback; each path that clears it first answers it with a Uri
     * array or null.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Non-null while the chooser still has to open; entregarPendientes treats that as the signal
     * to reopen it after a camera permission result.
     */
    private WebChromeClient.FileChooserParams fileChooserParams;
    /**
     * FileProvider URI of the file the camera app writes to; onActivityResult returns it when the
     * result Intent carries no data URI, which is the case for a capture written to EXTRA_OUTPUT.
     */
    private Uri cameraUri;
    /**
     * Geolocation prompt parked together with geoOrigin until the GPS permission result; both are
     * cleared once answered.
     */
    private GeolocationPermissions.Callback geoCallback;
    private String geoOrigin;
    /**
     * Camera request from the page, parked until the camera permission result, then granted or
     * denied.
     */
    private PermissionRequest webkitRequest;

    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Set by a main-frame load that finishes without error, or by a state restore; it gates the
     * offline banner and decides whether a push script runs now or waits.
     */
    private boolean paginaCargada = false;
    /**
     * Set by a main-frame error or by missing network; it stops onPageFinished from marking the
     * page loaded, and it makes onAvailable retry. Only reintentarCarga clears it.
     */
    private boolean huboErrorCarga = false;
    private View errorView;
    private TextView offlineBanner;

    /** Host de la página principal cargada; lo lee el puente JS fuera del hilo UI. */
    private volatile String hostPaginaActual;

    /** Script of a push that opened the app, held until the start page has loaded. */
    private String pushPendiente;

    /**
     * Request code for the chooser; onActivityResult matches on it.
     */
    private static final int REQ_FILE = 42;

    /**
     * Order matters here: the WebView must exist before the bridge and settings are applied, and
     * both clients are set before any load so the first onPageStarted and any error are seen. Load
     * or restore also runs before aplicarIntentPush, so a push present at launch finds
     * paginaCargada already decided.
     */
    @Override @SuppressWarnings({"SetJavaScriptEnabled", "GetInstance"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permisos = new Permisos(this);
        // Runs before the WebView is created, so the channel exists even on devices where that
        // creation fails.
        McFcmService.crearCanal(this);
        setContentView(R.layout.activity_main);
        errorView = findViewById(R.id.errorView);
        offlineBanner = findViewById(R.id.offlineBanner);
        // mostrarErrorSinWebView replaces this retry action with a store link when there is no
        // WebView.
        findViewById(R.id.btnReintentar).setOnClickListener(v -> reintentarCarga());

        FrameLayout contenedor = findViewById(R.id.webviewContainer);

        // Si el WebView del sistema no está disponible, el constructor lanza;
        // en ese caso se muestra la errorView en lugar de cerrarse la app.
        try {
            web = new WebView(this);
            web.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            contenedor.addView(web);
        } catch (Throwable t) {
            // The original throwable is kept as the cause of the recorded exception.
            FirebaseCrashlytics.getInstance().recordException(
                    new RuntimeException("WebView no disponible en este dispositivo", t));
            mostrarErrorSinWebView();
            // Skips all further setup: no network callback, no token request and no load.
            return;
        }

        // Purgar fotos de entrega con más de 1 día de antigüedad.
        limpiarFotosViejasEnSegundoPlano();

        configurarAjusteTeclado(contenedor);
        // Exposed as window.AndroidBridge to pages in this WebView; Bridge.fcmToken itself checks
        // the host of the current page.
        web.addJavascriptInterface(new Bridge(), "AndroidBridge");
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setGeolocationEnabled(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // The suffix is appended to the default user agent, so servers see the normal string with
        // the marker at its end.
        s.setUserAgentString(s.getUserAgentString() + " VellevexConductorApp/1.0");
        s.setSupportZoom(false); s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false); s.setTextZoom(100);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        // Without multiple-window support the WebView opens popups in the current window, and
        // onCreateWindow below would not be called.
        s.setSupportMultipleWindows(true);
        web.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The host is recorded when each navigation starts, so fcmToken answers for the
                // page now loading rather than the previous one.
                hostPaginaActual = url == null ? null : Uri.parse(url).getHost();
            }
            @Override public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                // Also catches same-document history changes, which do not trigger onPageStarted.
                hostPaginaActual = url == null ? null : Uri.parse(url).getHost();
            }
            @Override public void onPageFinished(WebView view, String url) {
                // An error earlier in the same load keeps the error view up; only a clean load
                // sets paginaCargada.
                if (!huboErrorCarga) { paginaCargada = true; mostrarApp(); }
                // The queued push runs once, after the first clean load, and is then dropped.
                if (paginaCargada && pushPendiente != null) { view.evaluateJavascript(pushPendiente, null); pushPendiente = null; }
                // Runs after every finished page, because the script needs the page's firebase
                // global; the script returns early when that global is missing.
                inyectarTokenEnWeb();
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                super.onReceivedError(v, r, e);
                // Subresource failures such as images or scripts are ignored; only a failed main
                // document switches to the error view.
                if (r.isForMainFrame()) {
                    huboErrorCarga = true;
                    FirebaseCrashlytics.getInstance().log(
                            "WebView error carga principal: " + e.getDescription());
                    mostrarError();
                }
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A false result lets the WebView load the URL itself; true means it was handed to
                // another app.
                return manejarNavegacionExterna(request.getUrl());
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onCreateWindow(WebView vista, boolean esDialogo,
                                                    boolean esGesto, Message mensaje) {
                // The page's window.open and target=_blank links get a WebView that never loads
                // anything. Its client sends the first URL to manejarNavegacionExterna and always
                // returns true, so the popup's URL never loads inside the app; the popup is then
                // destroyed. The transport must be filled before sendToTarget, and returning true
                // reports that a window was supplied.
                WebView ventanaFalsa = new WebView(MainActivity.this);
                ventanaFalsa.setWebViewClient(new WebViewClient() {
                    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        manejarNavegacionExterna(request.getUrl());
                        // Destroy is posted rather than called inside the popup's own callback.
                        view.post(view::destroy);
                        return true;
                    }
                });
                WebView.WebViewTransport transporte = (WebView.WebViewTransport) mensaje.obj;
                transporte.setWebView(ventanaFalsa);
                mensaje.sendToTarget();
                return true;
            }
            @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                geoOrigin = origin; geoCallback = callback;
                // Permission already held: the prompt is answered at once with retain false, so
                // the WebView does not remember the grant, and nothing is parked.
                if (permisos.tieneGps()) { callback.invoke(origin, true, false); geoCallback = null; }
                else pedirGps();
            }
            @Override public void onPermissionRequest(PermissionRequest request) {
                // Handled on the UI thread because it writes webkitRequest and may start a
                // permission request.
                runOnUiThread(() -> {
                    webkitRequest = request;
                    if (permisos.tieneCamara()) { permisos.concederCamaraWeb(request); webkitRequest = null; }
                    else pedirCamara();
                });
            }
            @Override public boolean onShowFileChooser(WebView w, ValueCallback<Uri[]> cb, FileChooserParams params) {
                // A chooser still open from before is answered with null, so its callback is not
                // left pending.
                if (filePathCallback != null) filePathCallback.onReceiveValue(null);
                filePathCallback = cb; fileChooserParams = params;
                // A capture request without camera permission waits for the result;
                // entregarPendientes then reopens the selector, with the camera option only if the
                // permission was granted.
                if (params.isCaptureEnabled() && !permisos.tieneCamara()) {
                    pedirCamara();
                    // True tells the WebView that the app now owns the callback and will answer
                    // it.
                    return true;
                }
                abrirSelectorFoto();
                return true;
            }
        });

        configurarMonitorRed();
        pedirTokenFcm();
        pedirPush();
        // Recrear tras muerte por RAM: si hay estado del WebView lo restauramos
        // (evita recargar desde cero); si no o si falla, carga inicial normal.
        boolean seRestauro = false;
        if (savedInstanceState != null) {
            try {
                // restoreState returns null when the bundle holds no WebView state; any exception
                // also falls back to a normal load.
                seRestauro = web.restoreState(savedInstanceState) != null;
            } catch (Exception e) {
                seRestauro = false;
            }
            if (seRestauro) {
                String urlRestaurada = web.getUrl();
                hostPaginaActual = urlRestaurada == null ? null : Uri.parse(urlRestaurada).getHost();
                // The restored page counts as loaded right away, so the banner and push logic do
                // not wait for onPageFinished.
                paginaCargada = true;
                mostrarApp();
            }
        }
        if (!seRestauro) cargarInicial();

        // Runs after load or restore, so paginaCargada decides whether the push script runs now or
        // is queued.
        aplicarIntentPush(getIntent());
        // Batería: se pide una vez, postergado 1,5 s.
        web.postDelayed(this::pedirSinLimiteBateria, 1500);
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (web != null) { // un fallo al guardar no debe bloquear el recreate
            // Saved into the same bundle that onCreate passes to restoreState.
            try { web.saveState(outState); } catch (Exception ignored) { }
        }
    }

    /** Borra en un hilo en segundo plano las fotos de entrega de más de 24 h. */
    private void limpiarFotosViejasEnSegundoPlano() {
        // Runs off the UI thread; dirFotos also creates the folder here if it is missing.
        new Thread(() -> {
            File[] archivos = dirFotos().listFiles();
            // listFiles returns null when the folder cannot be read.
            if (archivos == null) return;
            // 86,400,000 ms = 24 × 60 × 60 × 1000, so a photo last modified 25 hours ago is
            // deleted and one from 23 hours ago is kept; the result of delete is ignored.
            long limite = System.currentTimeMillis() - 86_400_000L; // 24 h
            for (File f : archivos) {
                if (f.lastModified() < limite) f.delete();
            }
        }).start();
    }

    /** WebView no disponible en este dispositivo — mismo estilo que
        mostrarError(), pero con texto propio y botón hacia la Play Store. */
    private void mostrarErrorSinWebView() {
        TextView titulo = findViewById(R.id.errorTitle);
        TextView msg = findViewById(R.id.errorMsg);
        Button btn = findViewById(R.id.btnReintentar);
        if (titulo != null) titulo.setText("No se puede abrir Vellevex");
        if (msg != null) msg.setText("Este dispositivo no tiene disponible el componente "
                + "\"Android System WebView\". Actualízalo desde Play Store e inténtalo de "
                + "nuevo.");
        if (btn != null) btn.setText("Abrir Play Store");
        // Tries the market: scheme first and falls back to the https store page when no app
        // handles that scheme.
        if (btn != null) btn.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.google.android.webview")));
            } catch (Exception ex) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview")));
            }
        });
        if (errorView != null) errorView.setVisibility(View.VISIBLE);
        // The offline banner is hidden, so only the error view shows.
        if (offlineBanner != null) offlineBanner.setVisibility(View.GONE);
    }

    // ─── Push / deep link ─────────────────────────────────────────────

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest push instead of the launch
        // Intent.
        setIntent(intent);
        aplicarIntentPush(intent);
    }

    private void aplicarIntentPush(Intent intent) {
        if (intent == null) return;
        String pkgId = intent.getStringExtra("pkgId");
        String tipo = intent.getStringExtra("tipo");
        // With both extras empty this is not a push, for example a normal launcher start.
        if ((pkgId == null || pkgId.isEmpty()) && (tipo == null || tipo.isEmpty())) return;
        if (web == null) return; // sin WebView disponible
        // For pkgId A1 and tipo entrega this sets window.__mcPush={pkgId:'A1',tipo:'entrega'} and
        // calls toast('Aviso: '+'entrega') if the page defines toast; any error is swallowed.
        String js = "(function(){try{window.__mcPush={pkgId:" + jsonStr(pkgId)
                + ",tipo:" + jsonStr(tipo) + "};"
                + "if(typeof toast==='function')toast('Aviso: '+" + jsonStr(tipo) + ");"
                + "}catch(e){}})();";
        // Before the first page has loaded, that load would discard the script: onPageFinished runs it.
        if (!paginaCargada) { pushPendiente = js; return; }
        // evaluateJavascript acepta el código tal cual (sin prefijo javascript:)
        web.post(() -> web.evaluateJavascript(js, null));
    }

    /**
     * Builds a single-quoted JavaScript literal; backslashes are escaped before quotes so that the
     * added escapes are not doubled, e.g. it's becomes 'it\'s', and null becomes ''.
     */
    private static String jsonStr(String s) {
        if (s == null) return "''";
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    // ─── Links externos ───────────────────────────────────────────────

    private boolean esDominioDeLaApp(String host) {
        // manejarNavegacionExterna passes an empty string for host-less URIs such as tel: or
        // mailto:, and that falls through to false.
        if (host == null) return false;
        // The leading dot means app.vellevex.cl matches but xvellevex.cl does not. These comparisons
        // are case-sensitive, unlike the start_url check in esPaginaPropia.
        return host.equals("vellevex.cl")
                || host.endsWith(".vellevex.cl")
                || host.endsWith(".web.app")
                || host.endsWith(".firebaseapp.com")
                || host.equals("googleapis.com")
                || host.endsWith(".googleapis.com")
                || host.equals("gstatic.com")
                || host.endsWith(".gstatic.com");
    }

    /** Páginas propias de la app (dominio vellevex.cl o el host de start_url). */
    private boolean esPaginaPropia(String host) {
        // Narrower than esDominioDeLaApp: the Firebase hosting and Google hosts are not included,
        // so Bridge.fcmToken returns "" on them.
        if (host == null) return false;
        // The start_url host is read on each call; a null host there makes equalsIgnoreCase return
        // false.
        String hostInicio = Uri.parse(getString(R.string.start_url)).getHost();
        return host.equalsIgnoreCase(hostInicio)
                || host.equals("vellevex.cl")
                || host.endsWith(".vellevex.cl");
    }

    private boolean esLinkDeMapaONavegacion(Uri uri) {
        String host = uri.getHost() == null ? "" : uri.getHost();
        String path = uri.getPath() == null ? "" : uri.getPath();
        String scheme = uri.getScheme();
        return "geo".equals(scheme)
                || host.contains("waze.com")
                || host.contains("maps.app.goo.gl")
                || (host.contains("google.com") && path.contains("maps"));
    }

    /**
     * Returns true only when the URI was handed to another app; app domains and every other http
     * link return false and load inside the WebView.
     */
    private boolean manejarNavegacionExterna(Uri uri) {
        String host = uri.getHost() == null ? "" : uri.getHost();
        if (esDominioDeLaApp(host)) return false;
        String scheme = uri.getScheme();
        if ("tel".equals(scheme) || "mailto".equals(scheme) || esLinkDeMapaONavegacion(uri)) {
            return abrirExterno(uri);
        }
        return false;
    }

    /**
     * Returns true even when no app could open the URI, so the WebView never tries to load a tel:,
     * geo: or map link itself.
     */
    private boolean abrirExterno(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            // Link externo sin app instalada (maps/waze/tel/mailto)
            FirebaseCrashlytics.getInstance().log(
                    "Sin app para abrir: " + uri);
            Toast.makeText(this, "No tienes una app instalada para abrir esto", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    // ─── Carga / reintento / conectividad ─────────────────────────────

    private void cargarInicial() {
        // With no network, nothing is loaded; huboErrorCarga makes the network callback retry once
        // a network appears.
        if (!hayRed()) { huboErrorCarga = true; mostrarError(); return; }
        web.loadUrl(getString(R.string.start_url));
    }

    private void reintentarCarga() {
        // Cleared first so that the reload's onPageFinished can mark the page loaded.
        huboErrorCarga = false;
        if (!hayRed()) {
            huboErrorCarga = true; mostrarError();
            Toast.makeText(this, "Sigue sin conexión", Toast.LENGTH_SHORT).show();
            return;
        }
        errorView.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
        web.reload();
        // reload has nothing to reload when no URL was ever loaded, so start_url is loaded
        // instead.
        if (!paginaCargada && web.getUrl() == null) web.loadUrl(getString(R.string.start_url));
    }

    private void mostrarError() {
        errorView.setVisibility(View.VISIBLE);
        web.setVisibility(View.GONE);
        offlineBanner.setVisibility(View.GONE);
    }
    private void mostrarApp() {
        errorView.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
        actualizarBannerOffline();
    }

    /**
     * Also called from the network callbacks; when the service is unavailable it assumes a network
     * rather than blocking the load.
     */
    private boolean hayRed() {
        if (connectivityManager == null)
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return true;
        Network red = connectivityManager.getActiveNetwork();
        if (red == null) return false;
        NetworkCapabilities cap = connectivityManager.getNetworkCapabilities(red);
        // Only Wi-Fi, cellular or Ethernet transports count; an active network with none of them
        // reads as offline.
        return cap != null && (cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    private void configurarMonitorRed() {
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return;
        // Callbacks arrive off the UI thread, hence runOnUiThread; the callback is unregistered in
        // onDestroy.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                // After a failed load, a returning network retries automatically; otherwise only
                // the banner is refreshed.
                runOnUiThread(() -> { if (huboErrorCarga) reintentarCarga(); else actualizarBannerOffline(); });
            }
            @Override public void onLost(Network network) { runOnUiThread(MainActivity.this::actualizarBannerOffline); }
        };
        connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
    }

    private void actualizarBannerOffline() {
        // The banner appears only over a loaded page; before that, the error view covers the
        // offline case.
        if (!paginaCargada || offlineBanner == null) return;
        offlineBanner.setVisibility(hayRed() ? View.GONE : View.VISIBLE);
    }

    // ─── Push: token y puente a la web ────────────────────────────────

    private void pedirTokenFcm() {
        // Asynchronous: the token may arrive after the page has loaded, so it is stored and then
        // injected again here.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                getSharedPreferences("vellevex", MODE_PRIVATE).edit()
                        .putString("fcm_token", task.getResult()).apply();
                inyectarTokenEnWeb();
            }
        });
    }

    /**
     * The script fetches the token through the bridge instead of embedding it, so only pages that
     * pass esPaginaPropia receive it. It waits for a signed-in user and then writes the token, the
     * platform and a timestamp to that user's document in usuarios. An undefined firebase global
     * throws, and the catch swallows that.
     */
    private void inyectarTokenEnWeb() {
        if (web == null) return; // el token puede llegar con la activity ya destruida
        web.post(() -> web.evaluateJavascript(
                        "(function(){try{" +
                                "var t=(window.AndroidBridge&&AndroidBridge.fcmToken())||'';" +
                                "if(!t||!firebase||!firebase.auth)return;" +
                                "firebase.auth().onAuthStateChanged(function(u){" +
                                "if(!u)return;" +
                                "firebase.firestore().collection('usuarios').doc(u.uid).update({" +
                                "fcm_token:t,fcm_plataforma:'android',fcm_actualizado:new Date().toISOString()});" +
                                "});}catch(e){}})();",
                        null));
    }

    @SuppressWarnings("deprecation")
    public class Bridge {
        @JavascriptInterface
        public String fcmToken() {
            // Pages outside the app's own hosts get an empty string rather than the token.
            if (!esPaginaPropia(hostPaginaActual)) return "";
            return getSharedPreferences("vellevex", MODE_PRIVATE).getString("fcm_token", "");
        }
    }

    // ─── Teclado ──────────────────────────────────────────────────────

    private void configurarAjusteTeclado(FrameLayout contenedor) {
        final View root = findViewById(android.R.id.content);
        // Runs on every layout pass. With a root of 2000 px and a visible frame of 1200 px, the
        // 800 px difference exceeds 15% (300 px), so the keyboard counts as open and the container
        // shrinks to 1200 px.
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect(); root.getWindowVisibleDisplayFrame(r);
            int alturaRoot = root.getRootView().getHeight();
            int alturaVisible = r.bottom - r.top;
            boolean tecladoAbierto = (alturaRoot - alturaVisible) > alturaRoot * 0.15;
            ViewGroup.LayoutParams p = contenedor.getLayoutParams();
            int nuevaAltura = tecladoAbierto ? alturaVisible
                    : ViewGroup.LayoutParams.MATCH_PARENT;
            // Layout params are set only on a change, because each set triggers another layout
            // pass and this listener again.
            if (p.height != nuevaAltura) {
                p.height = nuevaAltura;
                contenedor.setLayoutParams(p);
            }
        });
    }

    // ─── Permisos ─────────────────────────────────────────────────────

    private void pedirPush() { permisos.pedirPush(() -> { }); }

    /**
     * entregarPendientes is also called from onRequestPermissionsResult and onResume; its null
     * checks turn the extra calls into no-ops.
     */
    private void pedirCamara() { permisos.pedirCamara(this::entregarPendientes); }

    private void pedirGps() { permisos.pedirGps(this::entregarPendientes); }

    // ─── Archivo / cámara ─────────────────────────────────────────────

    private File dirFotos() {
        // A folder under the cache directory, which the system may clear;
        // limpiarFotosViejasEnSegundoPlano also deletes files older than 24 h.
        File dir = new File(getCacheDir(), "images");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    private Uri crearUriFoto() throws IOException {
        // Names differ only by the second, so a second capture in the same second reuses the
        // existing file rather than failing.
        String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File archivo = new File(dirFotos(), "vellevex_" + ts + ".jpg");
        if (!archivo.exists() && !archivo.createNewFile())
            throw new IOException("No se pudo crear " + archivo.getAbsolutePath());
        // Must match the FileProvider authority registered for this package, or getUriForFile
        // throws.
        String auth = getPackageName() + ".fileprovider";
        return FileProvider.getUriForFile(this, auth, archivo);
    }

    private void concederUriACamara(Intent intentCamara, Uri uri) {
        // Access is granted in two ways: flags and ClipData on the Intent, and an explicit grant
        // to each package that resolves it, because this Intent travels inside the chooser as an
        // initial intent.
        intentCamara.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intentCamara.setClipData(ClipData.newRawUri("foto", uri));
        List<ResolveInfo> apps =
                getPackageManager().queryIntentActivities(intentCamara, 0);
        for (int i = 0; i < apps.size(); i++)
            grantUriPermission(apps.get(i).activityInfo.packageName, uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    private void abrirSelectorFoto() {
        Intent intentGaleria;
        // createIntent follows the accept types the page asked for; when it yields nothing, any
        // image is offered instead.
        if (fileChooserParams != null && fileChooserParams.createIntent() != null) {
            intentGaleria = fileChooserParams.createIntent();
        } else {
            intentGaleria = new Intent(Intent.ACTION_GET_CONTENT);
            intentGaleria.addCategory(Intent.CATEGORY_OPENABLE);
            intentGaleria.setType("image/*");
        }
        Intent chooser = Intent.createChooser(intentGaleria, "Foto de entrega");
        // Cleared first, so a URI from an earlier chooser is never returned.
        cameraUri = null;
        // Without camera permission only the gallery intent is offered.
        if (permisos.tieneCamara()) {
            Intent intentCamara = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            try {
                cameraUri = crearUriFoto();
                intentCamara.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                concederUriACamara(intentCamara, cameraUri);
                chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ intentCamara });
            } catch (IOException e) {
                // No se pudo crear el archivo de salida de la cámara → seguir
                // sin opción de cámara (la galería sigue disponible).
                cameraUri = null;
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        startActivityForResult(chooser, REQ_FILE);
    }

    /**
     * Answers any open chooser with null and clears all chooser state.
     */
    private void cancelarSelectorFoto() {
        if (filePathCallback != null) { filePathCallback.onReceiveValue(null); filePathCallback = null; }
        fileChooserParams = null; cameraUri = null;
    }

    /**
     * Each block is guarded by its own fields and clears them after answering. A prompt parked
     * during a denial is still answered: geolocation with false, the camera request with deny, and
     * the chooser reopened with the gallery only.
     */
    private void entregarPendientes() {
        if (geoCallback != null && geoOrigin != null) {
            geoCallback.invoke(geoOrigin, permisos.tieneGps(), false);
            geoCallback = null; geoOrigin = null;
        }
        if (webkitRequest != null) {
            if (permisos.tieneCamara()) permisos.concederCamaraWeb(webkitRequest);
            else webkitRequest.deny();
            webkitRequest = null;
        }
        // Reopens the selector once while both the callback and the params are still set: the
        // params are cleared then, so the permission result and the onResume after it don't both
        // open it. cancelarSelectorFoto and onActivityResult clear them too.
        if (filePathCallback != null && fileChooserParams != null) { abrirSelectorFoto(); fileChooserParams = null; }
    }

    // ─── Optimización de batería (push con app cerrada) ────────────────

    /** ¿Ya permitió el usuario que la app ignore el ahorro de batería? */
    private boolean bateriaSinLimite() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A null PowerManager reads as not exempt, so the question may still be asked.
        return pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
    }

    /**
     * Pregunta una sola vez y, si el usuario acepta, abre el diálogo del
     * sistema para quitar el límite de batería de la app.
     */
    private void pedirSinLimiteBateria() {
        // Left before the 1.5 s (Back, rotation): a dialog on a destroyed activity crashes, and the
        // next start asks instead.
        if (isDestroyed() || bateriaSinLimite()) return;
        SharedPreferences prefs = getSharedPreferences("vellevex", MODE_PRIVATE);
        // Both buttons set the flag, so the question is asked at most once; dismissing with Back
        // or an outside tap sets nothing, so it is asked again on the next start.
        if (prefs.getBoolean("bateria_preguntado", false)) return;
        new AlertDialog.Builder(this)
                .setTitle("Avisos con la app cerrada")
                .setMessage("Para que lleguen las notificaciones, Android no debe poner "
                        + "a Vellevex en ahorro agresivo. El GPS no queda activo 24/7; "
                        + "solo se quita el límite de batería de esta app.")
                .setPositiveButton("Permitir", (d, w) -> {
                    prefs.edit().putBoolean("bateria_preguntado", true).apply();
                    try {
                        Intent i = new Intent(
                                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        // The package: URI makes the system show the per-app dialog; when that
                        // Intent fails, the general list of settings opens instead.
                        i.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(i);
                    } catch (Exception e) {
                        // Si el intent directo falla → lista general.
                        startActivity(new Intent(
                                Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                    }
                })
                .setNegativeButton("Ahora no", (d, w) ->
                        prefs.edit().putBoolean("bateria_preguntado", true).apply())
                .show();
    }

    // ─── Resultados ───────────────────────────────────────────────────

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, and choosers already answered, are ignored.
        if (requestCode == REQ_FILE && filePathCallback != null) {
            Uri[] resultado = null;
            if (resultCode == RESULT_OK) {
                // A gallery pick comes back as the data URI; a camera capture leaves the data
                // empty, so cameraUri is used. A cancel stays null, which tells the page that
                // nothing was chosen.
                if (data != null && data.getData() != null) resultado = new Uri[]{ data.getData() };
                else if (cameraUri != null) resultado = new Uri[]{ cameraUri };
            }
            filePathCallback.onReceiveValue(resultado);
            filePathCallback = null; fileChooserParams = null;
            // Sin foto entregada: liberar el permiso concedido sobre el archivo de la cámara.
            if (cameraUri != null && (resultado == null || resultCode != RESULT_OK)) {
                try { revokeUriPermission(cameraUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); } catch (Exception ignored) { }
            }
            cameraUri = null;
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Routes by request code, matching the check each branch makes. REQ_FILE does not collide
        // with them.
        if (requestCode == Permisos.REQ_PUSH) {
            if (permisos.tienePush()) pedirTokenFcm();
            else Toast.makeText(this, "Sin permiso de avisos: no llegarán notificaciones", Toast.LENGTH_SHORT).show();
        } else if (requestCode == Permisos.REQ_CAM) {
            if (!permisos.tieneCamara()) Toast.makeText(this, "Sin cámara: puedes elegir una foto de la galería", Toast.LENGTH_SHORT).show();
            // Parked requests are answered whether or not the permission was granted.
            entregarPendientes();
        } else if (requestCode == Permisos.REQ_GPS) {
            if (!permisos.tieneGps()) Toast.makeText(this, "Sin ubicación: el mapa y “estoy aquí” no van a funcionar", Toast.LENGTH_SHORT).show();
            entregarPendientes();
        }
    }

    // ─── Ciclo de vida ────────────────────────────────────────────────

    @Override protected void onPause() {
        // pauseTimers pauses JavaScript timers for every WebView in the process, not only this
        // one.
        super.onPause();
        if (web != null) {
            // Sin geolocalización mientras la app está en segundo plano.
            web.getSettings().setGeolocationEnabled(false);
            web.onPause();
            web.pauseTimers();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        if (web != null) {
            // Reverses the onPause steps in the opposite order.
            web.resumeTimers();
            web.onResume();
            web.getSettings().setGeolocationEnabled(true);
        }
        // The network may have changed while the app was paused, and permission results may have
        // arrived meanwhile.
        actualizarBannerOffline();
        entregarPendientes();
    }

    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only logged; nothing is freed here.
        if (level >= TRIM_MEMORY_RUNNING_CRITICAL) {
            FirebaseCrashlytics.getInstance().log(
                    "onTrimMemory critical: " + level);
        }
    }

    @Override protected void onDestroy() {
        if (connectivityManager != null && networkCallback != null) {
            // Unregistered so the callback cannot post to a destroyed activity; exceptions are
            // ignored.
            try { connectivityManager.unregisterNetworkCallback(networkCallback); } catch (Exception ignored) { }
        }
        if (web != null) {
            // Apagar la geolocalización antes de destruir el WebView.
            web.getSettings().setGeolocationEnabled(false);
            // web is set to null afterwards so that late callbacks, such as a token arriving, see
            // no WebView.
            web.loadUrl("about:blank");
            web.stopLoading();
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // Back first walks the WebView's history and closes the activity only when there is none.
        if (web != null && web.canGoBack()) web.goBack(); else super.onBackPressed();
    }
}

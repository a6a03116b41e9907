/*
 * Test base that starts MainActivity and gives tests a way into its WebView, clients, dialogs,
 * preferences and permission results. iniciar builds the activity through Robolectric's full
 * setup, finds the WebView inside R.id.webviewContainer, drains the main looper and drops the
 * activities started so far. sw, startUrl, responder and pulsar read the fields iniciar sets, so a
 * test calls iniciar before them and calls it again after any recreation it does not track by
 * hand.
 */
package cl.vellevex.conductor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.Map;

/** Starts MainActivity as the launcher does and reaches its WebView, clients and dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class ConductorTest {

    /**
     * Set again on every iniciar call; web is null when the container has no child.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity actividad;
    protected WebView web;

    /**
     * Matches a launcher tap: ACTION_MAIN with CATEGORY_LAUNCHER and no extras, so no push data is
     * present.
     */
    protected void iniciar() { iniciar(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)); }

    protected void iniciar(Intent intent) {
        // setup runs create, start, postCreate, resume and visible in one call.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        actividad = controller.get();
        web = webDe(actividad);
        // Runs work the start posted without delay; delayed work, such as the 1.5 s battery
        // prompt, stays queued until a test advances the clock.
        idle();
        // After this, getNextStartedActivity returns only what the test itself caused.
        shadowOf(actividad).clearNextStartedActivities(); // the start's permission request
    }

    static WebView webDe(MainActivity a) {
        FrameLayout contenedor = a.findViewById(R.id.webviewContainer);
        // Null when the container is empty, which is the case when no WebView could be built.
        return contenedor.getChildCount() == 0 ? null : (WebView) contenedor.getChildAt(0);
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /**
     * Tests read, seed and clear the stored answers and the token through this file.
     */
    static SharedPreferences prefs() { return app().getSharedPreferences("vellevex", Context.MODE_PRIVATE); }

    /**
     * Only usable once iniciar has found a WebView.
     */
    protected ShadowWebView sw() { return shadowOf(web); }

    protected String startUrl() { return actividad.getString(R.string.start_url); }

    /** Answers the last permission request, which must carry this code, the way the system's
     *  permission screen hands its result back to the activity. */
    protected void responder(int codigo, boolean conceder) {
        // A request must be pending; with none, pedido is null and reading its code throws.
        ShadowActivity.PermissionsRequest pedido = shadowOf(actividad).getLastRequestedPermission();
        assertEquals(codigo, pedido.requestCode);
        // Granting in the shadow application first makes later permission checks agree with the
        // result delivered below.
        if (conceder) shadowOf(app()).grantPermissions(pedido.requestedPermissions);
        int[] resultados = new int[pedido.requestedPermissions.length];
        Arrays.fill(resultados, conceder ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The extras copy the Intent the system sends back, which dispatchRequestPermissionsResult
        // unpacks into onRequestPermissionsResult; that method isn't public, so it is called by
        // reflection.
        Intent datos = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, pedido.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, resultados);
        ReflectionHelpers.callInstanceMethod(Activity.class, actividad, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, codigo), ClassParameter.from(Intent.class, datos));
        // Lets work the result handler posted, such as a dialog or a reopened chooser, run before
        // the caller checks.
        idle();
    }

    /**
     * The latest dialog must be an AlertDialog, otherwise the cast throws.
     */
    static AlertDialog dialogo() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /**
     * Idling after the click lets work posted by the button's listener run before the test checks.
     */
    static void pulsar(int boton) { dialogo().getButton(boton).performClick(); idle(); }

    /**
     * A GET with a user gesture and no redirect, for either the main frame or a subresource, as
     * the clients' callbacks receive it.
     */
    static WebResourceRequest peticion(String url, boolean principal) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return principal; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}

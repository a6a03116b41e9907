/*
 * Covers the page's file input through the WebChromeClient's onShowFileChooser. One chooser is
 * expected to start for a result, with a gallery intent plus a camera capture whose output is a
 * FileProvider URI in the cache's images folder. The result the activity receives reaches the page
 * through the ValueCallback, which stores it in recibido. The tests cover a photo taken, a picture
 * picked, a cancel, a capture that first asks for the camera permission, and removal at start of
 * cached photos older than 24 hours.
 */
package cl.vellevex.conductor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

public class FotoEntregaTest extends ConductorTest {

    /** The page's file input, with or without capture. */
    static class Params extends WebChromeClient.FileChooserParams {
        /**
         * Returned by isCaptureEnabled; true means the page asked to capture rather than pick.
         */
        private final boolean captura;
        Params(boolean captura) { this.captura = captura; }
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
        @Override public boolean isCaptureEnabled() { return captura; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }

    /**
     * One-element holder so the callback lambda can store what the page gets; abrirSelector seeds
     * it with an empty array, so a null afterwards shows a cancel was delivered.
     */
    private final Uri[][] recibido = new Uri[1][];

    /** FileProvider keeps each authority's roots in a static cache, and each test has its own
     *  data folder, so the roots of an earlier test are dropped. */
    @Before public void olvidarRaicesDeOtroTest() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    private ShadowActivity.IntentForResult abrirSelector(boolean captura) {
        recibido[0] = new Uri[0];
        sw().getWebChromeClient().onShowFileChooser(web, uris -> recibido[0] = uris, new Params(captura));
        // Returns the next activity started for a result, which is the chooser or, when the
        // permission is missing, the permission request.
        return shadowOf(actividad).getNextStartedActivityForResult();
    }

    private static Uri salidaDeCamara(Intent selector) {
        // The camera intent is expected as the first entry among the chooser's initial intents.
        Intent camara = (Intent) selector.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.getAction());
        return camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
    }

    @Test public void galeriaOCamaraYLaFotoVuelveALaPagina() {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        iniciar();
        ShadowActivity.IntentForResult selector = abrirSelector(false);
        assertEquals(42, selector.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT,
                selector.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getAction());
        Uri salida = salidaDeCamara(selector.intent);
        assertEquals("cl.vellevex.conductor.fileprovider", salida.getAuthority());
        // The capture file is made before the camera starts, named with a vellevex_ prefix under
        // the images path.
        assertTrue(salida.getPath().startsWith("/images/vellevex_"));
        // A URI path of /images/vellevex_X resolves to cache/images/vellevex_X, so the file is
        // looked for under the cache directory.
        assertTrue(new File(actividad.getCacheDir(), salida.getPath()).exists());
        // RESULT_OK with no data means the camera wrote the photo, so the page gets the prepared
        // output URI.
        shadowOf(actividad).receiveResult(selector.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {salida}, recibido[0]);

        Uri elegida = Uri.parse("content://media/external/images/media/7");
        selector = abrirSelector(false);
        // With data present, the picked URI goes to the page instead of the camera file.
        shadowOf(actividad).receiveResult(selector.intent, Activity.RESULT_OK, new Intent().setData(elegida));
        assertArrayEquals(new Uri[] {elegida}, recibido[0]);

        selector = abrirSelector(false);
        // A cancel hands null to the page, which replaces the empty array abrirSelector seeded.
        shadowOf(actividad).receiveResult(selector.intent, Activity.RESULT_CANCELED, null);
        assertNull(recibido[0]);
    }

    @Test public void capturaSinPermisoPideCamaraYReabreElSelector() {
        iniciar();
        responder(Permisos.REQ_PUSH, true);
        // Without CAMERA, a capture request first starts the REQ_CAM permission request instead of
        // the chooser.
        assertEquals("camera asked first", Permisos.REQ_CAM, abrirSelector(true).requestCode);
        controller.pause(); // the system's permission screen is in front
        responder(Permisos.REQ_CAM, true);
        controller.resume();
        // After resume and idle, the chooser is reopened, now with a camera output.
        idle();
        ShadowActivity.IntentForResult selector = shadowOf(actividad).getNextStartedActivityForResult();
        assertEquals(42, selector.requestCode);
        assertEquals("cl.vellevex.conductor.fileprovider", salidaDeCamara(selector.intent).getAuthority());
        // A second poll returning null shows the chooser was started only once.
        assertNull("one chooser", shadowOf(actividad).getNextStartedActivityForResult());
    }

    @Test public void alIniciarSeBorranLasFotosDeMasDe24Horas() throws Exception {
        File dir = new File(app().getCacheDir(), "images");
        dir.mkdirs();
        File vieja = new File(dir, "vieja.jpg");
        File nueva = new File(dir, "nueva.jpg");
        // The non-short-circuit & makes both files get created even when the first call returns
        // false.
        assertTrue(vieja.createNewFile() & nueva.createNewFile());
        // Ages of 25 h and 23 h sit on each side of the 24 h cutoff.
        vieja.setLastModified(System.currentTimeMillis() - 25 * 3_600_000L);
        nueva.setLastModified(System.currentTimeMillis() - 23 * 3_600_000L);
        iniciar();
        // Idling the looper does not wait for the deletion, so the test polls up to 100 times at
        // 20 ms, about 2 s.
        for (int i = 0; i < 100 && vieja.exists(); i++) Thread.sleep(20);
        assertFalse(vieja.exists());
        assertTrue(nueva.exists());
    }
}

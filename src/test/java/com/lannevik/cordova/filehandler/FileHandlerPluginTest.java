/*
 * Drives the FileHandler plugin through the bridge against a local HTTP server, and checks both
 * its replies and what it asks Android to do. setUp starts the server with three paths: a PDF that
 * records the Authorization and Cookie headers it receives, a body cut short, and a 404. It also
 * maps .pdf and .png in the shadow MimeTypeMap and starts the activity, so every test runs with
 * all of these, and tearDown stops the server. Tests where the user or the system must answer
 * first post the message, settle the bridge, answer the started dialog or picker, then read the
 * reply. Replies are matched as Cordova callback text, where ",true,1," means OK and ",false,9,"
 * means an error that carries its code.
 */
package com.lannevik.cordova.filehandler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.prisara.lannevik.BridgeTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FileHandlerPluginTest extends BridgeTest {
    /**
     * The served body, 15 bytes, which is also compared byte for byte with the saved file and with
     * the picked report.
     */
    private static final byte[] PDF = "%PDF-1.4 served".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    private String baseUrl;
    /**
     * Headers of the latest request to /files/report.pdf, null when that request carried none.
     */
    private String authorization;
    private String cookie;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back into baseUrl once the
        // server runs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/report.pdf", exchange -> {
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            cookie = exchange.getRequestHeaders().getFirst("Cookie");
            exchange.getResponseHeaders().add("Content-Type", "application/pdf");
            exchange.sendResponseHeaders(200, PDF.length);
            exchange.getResponseBody().write(PDF);
            exchange.close();
        });
        server.createContext("/cut", exchange -> {
            // Announces 100 bytes but writes only the 15 of PDF and then closes, so the client's
            // body ends early.
            exchange.sendResponseHeaders(200, 100);
            exchange.getResponseBody().write(PDF);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        // As on a device, the public folders (Downloads among them) lie in the external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The shadow map knows only the mappings added here, so an extension such as .nosuch stays
        // unknown.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        start(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The arguments that the reply's JavaScript hands to the web app's callback. */
    private static JSONArray replyArguments(String js) throws Exception {
        // Takes the text from the first '[' to the last ']', which is the reply's argument array,
        // so index 0 is the object or list handed to the web app.
        return new JSONArray(js.substring(js.indexOf('['), js.lastIndexOf(']') + 1));
    }

    @Test
    public void downloadsWithTokenAndCookiesAndRepliesWithPath() throws Exception {
        // The download manager shadow adds no cookies of its own, so this session cookie can reach
        // the server only if the plugin copies it from CookieManager into the request.
        CookieManager.getInstance().setCookie(baseUrl, "session=abc");
        // The third argument is the token, and it must arrive as the header "Bearer secret".
        String reply = exec("FileHandler", "downloadFromUrl", baseUrl + "/files/report.pdf", "report.pdf", "secret");
        assertTrue(reply, reply.contains(",true,1,"));
        File file = new File(replyArguments(reply).getJSONObject(0).getString("downloadedPath"));
        assertEquals("report.pdf", file.getName());
        assertArrayEquals(PDF, Files.readAllBytes(file.toPath()));
        assertEquals("Bearer secret", authorization);
        assertEquals("session=abc", cookie);
    }

    @Test
    public void downloadErrorsReachTheCaller() throws Exception {
        // Each failure maps to its own code: a 404 gives ERROR_HTTP_404, the cut body
        // ERROR_NETWORK, an unparsable URL ERROR_BAD_URL, and a call without the file name
        // ERROR_INVALID_ARGUMENT_TYPE.
        assertTrue(exec("FileHandler", "downloadFromUrl", baseUrl + "/missing", "missing.pdf").contains(",false,9,[\"ERROR_HTTP_404\"]"));
        assertTrue(exec("FileHandler", "downloadFromUrl", baseUrl + "/cut", "cut.pdf").contains(",false,9,[\"ERROR_NETWORK\"]"));
        assertTrue(exec("FileHandler", "downloadFromUrl", "not a url", "x.pdf").contains(",false,9,[\"ERROR_BAD_URL\"]"));
        assertTrue(exec("FileHandler", "downloadFromUrl", baseUrl + "/files/report.pdf").contains(",false,9,[\"ERROR_INVALID_ARGUMENT_TYPE\"]"));
        assertTrue(exec("FileHandler", "openFromUrl", baseUrl + "/files/report.pdf").contains(",false,9,[\"ERROR_INVALID_ARGUMENT_TYPE\"]"));
        // An unknown action gets Cordova's status 7 rather than 9.
        assertTrue(exec("FileHandler", "nope").contains(",false,7,[\"Invalid action\"]"));
    }

    /** Answers the activity's pending permission request as the system's dialog does. */
    private void answerPermissionRequest(int result) {
        // Robolectric shows the request as an activity started for result. The answer copies its
        // permission names and gives a single result, so it suits a request for one permission
        // only.
        IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        Intent answer = new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", dialog.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, answer);
    }

    @Test
    public void downloadWaitsForWritePermissionBeforeAndroid10() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // On P the plugin asks for WRITE_EXTERNAL_STORAGE before downloading. The level is set
        // back in finally, so it does not outlast this test even when an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            String denied = post("FileHandler", "downloadFromUrl", baseUrl + "/files/report.pdf", "report.pdf");
            // settle lets the bridge run the message, so the permission request exists before it
            // is answered.
            settle();
            assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
            answerPermissionRequest(PackageManager.PERMISSION_DENIED);
            assertTrue(reply(denied).contains(",false,9,[\"ERROR_PERMISSION_DENIED\"]"));

            String granted = post("FileHandler", "downloadFromUrl", baseUrl + "/files/report.pdf", "report.pdf");
            settle();
            // Granted in the shadow as well as answered, so that checkSelfPermission agrees with
            // the dialog's answer.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
            assertTrue(reply(granted).contains(",true,1,"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void opensDownloadWithViewerWhereOneIsInstalled() throws Exception {
        // With no app able to view a PDF, the file is still downloaded but opened is false, and no
        // activity is started.
        JSONObject unopened = replyArguments(exec("FileHandler", "openFromUrl", baseUrl + "/files/report.pdf", "report.pdf")).getJSONObject(0);
        assertFalse(unopened.getBoolean("opened"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addDataType("application/pdf");
        // CATEGORY_DEFAULT is needed because implicit intents resolve only to filters that declare
        // it.
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, pdf);

        JSONObject opened = replyArguments(exec("FileHandler", "openFromUrl", baseUrl + "/files/report.pdf", "report.pdf")).getJSONObject(0);
        assertTrue(opened.getBoolean("opened"));
        assertTrue(opened.getString("downloadedPath").endsWith("/report.pdf"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer gets a content URI from the plugin's provider rather than the file path, made
        // of downloads/ and the file's name.
        assertEquals("content://net.prisara.lannevik.filehandler.openprovider/downloads/report.pdf", view.getData().toString());
    }

    @Test
    public void selectsFilesFromPickerAsNamesThenBytes() throws Exception {
        // The provider answers the name, type and size queries; the streams registered below give
        // the contents.
        ShadowContentResolver.registerProviderInternal("picked", new PickedFiles());
        Uri scan = Uri.parse("content://picked/scan");
        Uri report = Uri.parse("content://picked/report.pdf");
        shadowOf(activity.getContentResolver()).registerInputStream(scan, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        // As from a provider's pipe, the report comes a few bytes per read.
        shadowOf(activity.getContentResolver()).registerInputStream(report, new ByteArrayInputStream(PDF) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 4));
            }
        });

        String callbackId = post("FileHandler", "selectFileFromUserDevice", ".pdf,image/png", true);
        settle();
        // The picker is a chooser that carries the GET_CONTENT intent in EXTRA_INTENT.
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        Intent content = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertTrue(content.hasCategory(Intent.CATEGORY_OPENABLE));
        assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The ".pdf" in the accept list is turned into its media type through MimeTypeMap, while
        // "image/png" is kept as given.
        assertArrayEquals(new String[] {"application/pdf", "image/png"}, content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        ClipData picked = ClipData.newRawUri(null, scan);
        picked.addItem(new ClipData.Item(report));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
        String reply = reply(callbackId);
        // Names come first, in picking order. "scan" has no extension, so the plugin adds .png
        // from the provider's image/png type, while report.pdf is kept as it is.
        assertTrue(reply, reply.contains(",true,1,[[\"scan.png\",\"report.pdf\"],"));
        // Each file's bytes appear in the reply as Base64 without line breaks.
        assertTrue(reply.contains("('" + Base64.encodeToString(new byte[] {1, 2, 3}, Base64.NO_WRAP) + "'"));
        assertTrue(reply.contains("('" + Base64.encodeToString(PDF, Base64.NO_WRAP) + "'"));
    }

    @Test
    public void selectionCanceledOrOfUnknownExtensionFails() throws Exception {
        String callbackId = post("FileHandler", "selectFileFromUserDevice", "image/png", false);
        settle();
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // With a single type, the type is set on the GET_CONTENT intent itself.
        assertEquals("image/png", ((Intent) picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // A canceled picker returns no data intent.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertTrue(reply(callbackId).contains(",false,9,[\"ERROR_CANCELED\"]"));

        // An extension that MimeTypeMap does not know fails at once, and no picker is started.
        assertTrue(exec("FileHandler", "selectFileFromUserDevice", ".nosuch").contains(",false,9,[\"ERROR_UNKNOWN_FILE_EXTENSION\"]"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /** The files in the picker: name and type from the URI's last segment, as a device's provider gives them. */
    private static class PickedFiles extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return uri.getLastPathSegment().endsWith(".pdf") ? "application/pdf" : "image/png";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // The size matches the stream registered for each URI: 15 bytes for the report and 3
            // for scan.
            cursor.addRow(new Object[] {uri.getLastPathSegment(), uri.getLastPathSegment().endsWith(".pdf") ? PDF.length : 3});
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}

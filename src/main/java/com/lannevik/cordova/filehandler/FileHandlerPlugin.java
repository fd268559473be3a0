/*
 * Cordova plugin with three JavaScript actions: download a URL into the public Downloads folder
 * through the system DownloadManager, download a URL and then open it in a viewer app, and let the
 * user pick files whose names and bytes are returned. execute wraps each CallbackContext in a
 * DeferredResult adapter, and every action answers through that object, either at once on bad
 * input or later from an Android callback. Downloads wait in activeDownloads under their
 * DownloadManager id until the onDownloadCompleted broadcast receiver resolves them. A download
 * waiting for write permission is parked until onRequestPermissionResult, and a file pick is
 * parked until onActivityResult. openFromUrl chains onto downloadFromUrl by passing its own
 * DeferredResult, and onReset and onDestroy drop all pending state.
 */
package com.lannevik.cordova.filehandler;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.Patterns;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives on the plugin instance; the pending-permission and pending-pick slots are single
 * fields, so one download can wait for permission and one file pick can be in flight at a time.
 */
public class FileHandlerPlugin extends CordovaPlugin {

    private static final String TAG = "FileHandlerPlugin";

    /**
     * Request code given to requestPermission; onRequestPermissionResult acts only on this code to
     * resume the parked download.
     */
    private static final int PERMISSION_REQUEST_EXTERNAL_WRITE = 4221001;
    /**
     * Request code for the picker; onActivityResult handles only this code and ignores any other.
     */
    private static final int ACTIVITY_REQUEST_CHOOSE_FILE = 0;

    /**
     * Stored in initialize and used for the activity, context, permission checks and activity
     * launches, so initialize must run before execute.
     */
    private CordovaInterface cordova;
    /**
     * Lets the receiver be registered once on the first download and unregistered only when it was
     * registered, since Android throws when unregistering a receiver that is not registered.
     */
    private boolean receiverRegistered = false;

    /**
     * Fetched lazily by the first downloadFromUrl call; the completion receiver also queries it.
     */
    private DownloadManager downloadManager;
    /**
     * Maps the id returned by enqueue to the caller waiting for that download; broadcasts for ids
     * not in the map, such as other apps' downloads, are ignored.
     */
    private final ConcurrentHashMap<Long, DeferredResult<DownloadResult>> activeDownloads = new ConcurrentHashMap<>();

    /**
     * Arguments and callback of the download waiting for write permission; both are set and
     * cleared together, and a later call replaces both.
     */
    private JSONArray downloadPendingPermission_args;
    private DeferredResult<DownloadResult> downloadPendingPermission_deferred;

    /**
     * Set just before the chooser launches and taken and cleared in onActivityResult.
     */
    private DeferredResult<SelectFileResult> pendingFileSelectDeferred;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        Log.i(TAG, "Initializing");
        super.initialize(cordova, webView);

        this.cordova = cordova;
    }

    @Override
    public void onReset() {
        Log.i(TAG, "onReset");
        // A reload drops pending callbacks the same way destroy does, because they belong to the
        // old page.
        onDestroy();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy: Clearing state");

        // Pending callbacks are dropped without an answer; downloads already enqueued keep
        // running, but their completions are ignored because their ids are gone from the map.
        activeDownloads.clear();
        downloadPendingPermission_args = null;
        downloadPendingPermission_deferred = null;

        if (this.receiverRegistered) {
            this.cordova.getActivity().unregisterReceiver(this.onDownloadCompleted);
            this.receiverRegistered = false;
        }
    }

    @Override
    public void onRequestPermissionResult(
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) throws JSONException {
        // Both parked fields must be present, so a permission result with nothing parked is
        // ignored.
        if (
            requestCode == PERMISSION_REQUEST_EXTERNAL_WRITE &&
                (downloadPendingPermission_args != null && downloadPendingPermission_deferred != null)
        ) {
            Log.i(TAG, "Received result for write permission request");
            // Copy to locals and clear the fields before acting, so the retry below can park
            // itself again if it has to.
            JSONArray args = downloadPendingPermission_args;
            DeferredResult<DownloadResult> deferred = downloadPendingPermission_deferred;
            downloadPendingPermission_args = null;
            downloadPendingPermission_deferred = null;

            // Only the first entry is checked because a single permission was requested.
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Log.i(TAG, "Write permission denied");
                deferred.error("ERROR_PERMISSION_DENIED");
            } else {
                Log.i(TAG, "Write permission granted");
                // Re-run with the original arguments; the permission check now passes and the
                // download is enqueued.
                downloadFromUrl (args, deferred);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTIVITY_REQUEST_CHOOSE_FILE:
                Log.i(TAG, "Received result from file picker activity");

                // Take and clear the pending callback before answering, so a new pick can start
                // afterwards.
                DeferredResult<SelectFileResult> deferred = pendingFileSelectDeferred;
                pendingFileSelectDeferred = null;

                // On cancel the intent data may be absent, so this returns before data is read.
                if (resultCode == Activity.RESULT_CANCELED) {
                    // User canceled
                    Log.d(TAG, "File picker canceled");
                    deferred.error("ERROR_CANCELED");
                    break;
                }

                LinkedList<Uri> uris = new LinkedList<>();
                // Pickers put multiple selections in ClipData and a single selection in getData,
                // so both places are read.
                ClipData clip = data.getClipData();

                if (clip != null) {
                    // Multiple files
                    for (int i = 0; i < clip.getItemCount(); i++) {
                        uris.add(clip.getItemAt(i).getUri());
                    }
                } else {
                    // One file
                    uris.add(data.getData());
                }

                Log.d(TAG, uris.size() + " files selected");

                LinkedList<String> filenames = new LinkedList<>();
                LinkedList<byte[]> files = new LinkedList<>();
                // The same resolver supplies each file's MIME type, metadata and content.
                ContentResolver resolver = cordova.getContext().getContentResolver();

                for (Uri uri : uris) {
                    String mimeType = resolver.getType(uri);
                    // Only the display name and size are queried; the first row describes the
                    // file.
                    Cursor cursor = resolver.query(uri, new String[] {
                            OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
                    }, null, null, null);

                    cursor.moveToFirst();

                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    String filename = cursor.getString(nameIndex);
                    long size = cursor.getLong(sizeIndex);
                    cursor.close();

                    // Determine whether the filename has an extension matching its mime type
                    // If not (either because extension is missing or does not match), we add the correct one
                    Matcher extensionMatcher = Pattern.compile("\\.([^.]+)$").matcher(filename);
                    MimeTypeMap mimeTypeUtil = MimeTypeMap.getSingleton();
                    boolean extensionMatched = extensionMatcher.find();
                    // Maps the found extension back to a MIME type so it can be compared with the
                    // type the provider reported.
                    String extensionMimeType = extensionMatched ? mimeTypeUtil.getMimeTypeFromExtension(extensionMatcher.group(1)) : null;
                    boolean returnedTypeMatchesMimeType =  Objects.equals(extensionMimeType, mimeType);
                    // For example, a file named "report" reported as application/pdf has no
                    // extension, so "pdf" is looked up and the name becomes "report.pdf";
                    // "notes.pdf" with that type matches and stays unchanged.
                    if (!extensionMatched || !returnedTypeMatchesMimeType) {
                        Log.d(TAG, "Filename " + filename + " does not appear to have extension");
                        String extension = mimeTypeUtil.getExtensionFromMimeType(mimeType);

                        // When no extension is known for the type, the name is kept as it is.
                        if (extension != null) {
                            Log.d(TAG, "Inferring extension " + extension + " from MIME type " + mimeType);
                            filename = filename + "." + extension;
                        } else {
                            Log.w(TAG, "Unable to infer extension for MIME type " + mimeType);
                        }
                    }

                    // The name is added before the bytes are read, but any read failure below
                    // fails the whole call, so partial lists are never returned.
                    filenames.add(filename);

                    try (InputStream input = resolver.openInputStream(uri)) {
                        // Java arrays are indexed by int, so a larger size could not be buffered
                        // and would be truncated by the cast below.
                        if (size > Integer.MAX_VALUE) {
                            Log.e(TAG, "User selected file with size over Integer.MAX_VALUE");
                            // Returning here discards the files already read; the callback is
                            // answered once.
                            deferred.error("ERROR_FILE_TOO_LARGE");
                            return;
                        }

                        // The buffer is exactly the reported size; if the stream ends early,
                        // readFully throws EOFException, an IOException handled below, and any
                        // bytes past that size are not read.
                        byte[] bytes = new byte[(int) size];
                        // A stream may return fewer bytes per read than asked for.
                        new DataInputStream(input).readFully(bytes);
                        files.add(bytes);
                    } catch (IOException e) {
                        Log.e(TAG, "IOException reading from URI " + uri, e);
                        deferred.error("ERROR_UNKNOWN");
                        return;
                    }
                }

                // Names and byte arrays keep the order of the URIs, so index i in both lists is
                // the same file.
                deferred.success(new SelectFileResult(filenames, files));

                break;
        }
    }

    @Override
    public boolean execute(String action, final JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Returning true only means the action was accepted; its result arrives later through the
        // wrapped callback.
        switch (action) {
            case "downloadFromUrl":
                // This adapter sends the result's toJSON object as the OK payload.
                downloadFromUrl(args, new CallbackContextDeferredJSONBean<>(callbackContext));
                return true;
            case "openFromUrl":
                openFromUrl(args, new CallbackContextDeferredJSONBean<>(callbackContext));
                return true;
            case "selectFileFromUserDevice":
                // The file pick uses an adapter that sends a multipart result instead of JSON.
                selectFileFromUserDevice(args, new CallbackContextDeferredSelectFileResult(callbackContext));
                return true;
        }

        Log.e(TAG, "Unknown action called: " + action);
        // Returning false tells Cordova that this plugin does not handle the action.
        return false;
    }

    private void selectFileFromUserDevice(JSONArray args, DeferredResult<SelectFileResult> deferred) {
        Log.d(TAG, "selectFileFromUserDevice called");

        String acceptTypes = args.optString(0, "*/*");
        boolean allowMultiple = args.optBoolean(1);
        String[] list = acceptTypes.split(",");
        String[] mimeTypes = new String[list.length];

        // Convert file extensions to MIME types
        for (int i = 0; i < list.length; i++) {
            String type = list[i];

            // A leading dot marks a file extension; one unknown extension fails the whole call
            // before any picker opens.
            if (type.startsWith(".")) {
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(type.substring(1));

                if (mimeType != null) {
                    mimeTypes[i] = mimeType;
                } else {
                    Log.e(TAG, "Unknown file extension: " + type);
                    deferred.error("ERROR_UNKNOWN_FILE_EXTENSION");
                    return;
                }
            } else {
                mimeTypes[i] = type;
            }
        }

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);

        // Only use EXTRA_MIME_TYPES when more than one type is given
        if (mimeTypes.length == 1) {
            intent.setType(mimeTypes[0]);
        } else {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }

        Intent chooser = Intent.createChooser(intent, null);
        Log.i(TAG, "Starting file picker activity");

        // Set as pending prior to sending activity request
        this.pendingFileSelectDeferred = deferred;
        this.cordova.startActivityForResult(this, chooser, ACTIVITY_REQUEST_CHOOSE_FILE);
    }

    private void openFromUrl(JSONArray args, DeferredResult<OpenResult> deferred) {
        Log.d(TAG, "openFromUrl");
        try {
            // Checks that argument 1 (the title) is a string so a bad argument fails with the same
            // error downloadFromUrl would give.
            args.getString(1);
        } catch (JSONException e) {
            deferred.error("ERROR_INVALID_ARGUMENT_TYPE");
            return;
        }

        // The adapter opens the file on success and then answers the caller; errors pass through
        // unchanged.
        downloadFromUrl(args, new DeferredResult<DownloadResult>() {
            private void sendResult(DownloadResult result, boolean opened) {
                deferred.success(new OpenResult(result.getDownloadedPath(), result.getMimeType(), opened));
            }

            @Override
            public void success(DownloadResult result) {
                File file = new File(result.getDownloadedPath());
                // FileProvider builds a content URI only when the authority matches a declared
                // provider and the file is under one of its configured paths.
                Uri contentUri = FileOpenProvider.getUriForFile(
                    cordova.getContext(),
                    cordova.getContext().getPackageName() + ".filehandler.openprovider",
                    file
                );

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(contentUri, result.getMimeType());
                // The viewer app gets read access only to this content URI.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // resolveActivity returns null when no installed app handles the URI and type; the
                // call then still succeeds, with opened set to false.
                if (intent.resolveActivity(cordova.getActivity().getPackageManager()) != null) {
                    Log.i(TAG, "Starting activity to open file " + file.getName());
                    // The caller is answered before the viewer starts.
                    sendResult(result, true);
                    cordova.getContext().startActivity(intent);
                } else {
                    Log.i(TAG, "No activity available to open file " + file.getName());
                    sendResult(result, false);
                }
            }

            @Override
            public void error(String reason) {
                deferred.error(reason);
            }
        });
    }

    /**
     * Argument 0 is the URL, argument 1 the title, which also names the saved file, and optional
     * argument 2 a bearer token.
     */
    private void downloadFromUrl(JSONArray args, DeferredResult<DownloadResult> deferred) {
        Log.d(TAG, "downloadFromUrl");
        String urlString;
        String title;
        // The token stays empty when argument 2 is absent.
        String authToken = "";

        try {
            urlString = args.getString(0);
            title = args.getString(1);

            if (args.length() > 2) {
                authToken = args.getString(2);
            }
        } catch (JSONException e) {
            deferred.error("ERROR_INVALID_ARGUMENT_TYPE");
            return;
        }

        if (downloadManager == null) {
            Log.d(TAG, "Retrieving DownloadManager");
            Log.d(TAG, "DownloadManager authToken present: " + !authToken.isEmpty());
            downloadManager = (DownloadManager) cordova.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        }

        // The URL is checked before any permission request, so a bad URL fails right away.
        if (!Patterns.WEB_URL.matcher(urlString).matches()) {
            Log.e(TAG, "Malformed URL " + urlString);
            deferred.error("ERROR_BAD_URL");
            return;
        }

        // Before Android 10, saving to the public Downloads folder needs the write permission. The
        // download is parked until onRequestPermissionResult answers.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            downloadPendingPermission_args = args;
            downloadPendingPermission_deferred = deferred;
            cordova.requestPermission(this, PERMISSION_REQUEST_EXTERNAL_WRITE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }

        // The title is encoded into one filename under Downloads; Uri.encode turns "My report.pdf"
        // into "My%20report.pdf" and any "/" into "%2F", so no subfolders are created.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlString))
            .setTitle(title)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, Uri.encode(title))
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(urlString)) // Copy cookies from WebView
            .addRequestHeader("Authorization", "Bearer " + authToken);

        // Registered once and left registered until onDestroy; exported because the completion
        // broadcast is sent by the system DownloadManager.
        if (!this.receiverRegistered) {
            Log.d(TAG, "Registering receiver");
            this.cordova.getActivity().registerReceiver(
                this.onDownloadCompleted,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                Context.RECEIVER_EXPORTED
            );
            this.receiverRegistered = true;
        }

        Log.i(TAG, "Enqueueing download for URL " + urlString);
        // The id from enqueue is what the completion broadcast carries, so it links the broadcast
        // to this callback.
        this.activeDownloads.put(this.downloadManager.enqueue(request), deferred);
    }

    /**
     * Resolves the waiting callback of a finished download using DownloadManager's status and
     * reason for that id.
     */
    private final BroadcastReceiver onDownloadCompleted = new BroadcastReceiver() {
        @SuppressLint("Range")
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives -1, which is never a key in the map.
            long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            if (activeDownloads.containsKey(completedId)) {
                Log.i(TAG, "Download completion event fired with ID: " + completedId);
                // Removing the entry right after reading it means each callback is answered once.
                DeferredResult<DownloadResult> deferred = activeDownloads.get(completedId);
                activeDownloads.remove(completedId);

                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(completedId);
                // Reads the current row for that id to learn whether it succeeded and where the
                // file went.
                Cursor cursor = downloadManager.query(query);

                if (cursor.moveToFirst()) {
                    int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                    int uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                    int typeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE);

                    if (cursor.getInt(statusIndex) == DownloadManager.STATUS_SUCCESSFUL) {
                        String uri = cursor.getString(uriIndex);
                        String mediaType = cursor.getString(typeIndex);

                        Log.d(TAG, "Download with ID " + completedId + " successfully saved to " + uri +" with MIME type " + mediaType);
                        deferred.success(new DownloadResult(Uri.parse(uri).getPath(), mediaType));
                    } else {
                        // For failed downloads COLUMN_REASON holds a DownloadManager ERROR_
                        // constant or an HTTP status; a 404 is logged as "HTTP 404" and reported
                        // as "ERROR_HTTP_404".
                        int code = cursor.getInt(reasonIndex);
                        String id;

                        // This label is only used in the log line below.
                        switch (code) {
                            // Manager-defined error codes
                            case DownloadManager.ERROR_CANNOT_RESUME: id = "ERROR_CANNOT_RESUME"; break;
                            case DownloadManager.ERROR_DEVICE_NOT_FOUND: id = "ERROR_DEVICE_NOT_FOUND"; break;
                            case DownloadManager.ERROR_FILE_ALREADY_EXISTS: id = "ERROR_FILE_ALREADY_EXISTS"; break;
                            case DownloadManager.ERROR_FILE_ERROR: id = "ERROR_FILE_ERROR"; break;
                            case DownloadManager.ERROR_HTTP_DATA_ERROR: id = "ERROR_HTTP_DATA_ERROR"; break;
                            case DownloadManager.ERROR_INSUFFICIENT_SPACE: id = "ERROR_INSUFFICENT_SPACE"; break;
                            case DownloadManager.ERROR_TOO_MANY_REDIRECTS: id = "ERROR_TOO_MANY_REDIRECTS"; break;
                            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE: id = "ERROR_UNHANDLED_HTTP_CODE"; break;
                            case DownloadManager.ERROR_UNKNOWN: id = "ERROR_UNKNOWN"; break;
                            // HTTP status codes
                            default: id = "HTTP " + code; break;
                        }

                        Log.e(TAG, "Download with ID " + completedId + " failed with error code " + id);

                        // Groups manager errors into three codes for the caller; any other code is
                        // an HTTP status and is passed on as a number.
                        switch (code) {
                            case DownloadManager.ERROR_CANNOT_RESUME:
                            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                            case DownloadManager.ERROR_FILE_ERROR:
                            case DownloadManager.ERROR_UNKNOWN:
                                deferred.error("ERROR_UNKNOWN");
                                break;
                            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                                deferred.error("ERROR_NETWORK");
                                break;
                            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                                deferred.error("ERROR_INSUFFICIENT_SPACE");
                                break;
                            // HTTP status codes
                            default:
                                deferred.error("ERROR_HTTP_" + code);
                                break;
                        }
                    }
                } else {
                    // No row means DownloadManager no longer has the download, so the caller gets
                    // a generic error.
                    Log.e(TAG, "Download query for ID " + completedId + " returned no results");
                    deferred.error("ERROR_UNKNOWN");
                }
                // Closed after both branches have read the cursor.
                cursor.close();
            }
        }
    };

    /**
     * Results that become the JSON payload of an OK plugin result.
     */
    private interface JSONBean {
        JSONObject toJSON() throws JSONException;
    }

    /**
     * Base adapter that forwards completions to a Cordova callback; success() sends an OK result
     * with no payload.
     */
    private static class CallbackContextDeferred implements Deferred {
        protected CallbackContext callbackContext;

        public CallbackContextDeferred(CallbackContext callbackContext) {
            this.callbackContext = callbackContext;
        }

        @Override
        public void success() {
            callbackContext.success();
        }

        @Override
        public void error(String code) {
            callbackContext.error(code);
        }
    }

    /**
     * Adapter for any JSONBean result, sending its toJSON object.
     */
    private static class CallbackContextDeferredJSONBean<T extends JSONBean>
        extends CallbackContextDeferred
        implements DeferredResult<T>
    {
        public CallbackContextDeferredJSONBean(CallbackContext callbackContext) {
            super(callbackContext);
        }

        @Override
        public void success(T result) {
            try {
                JSONObject jsonResult = result.toJSON();
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, jsonResult));
            } catch (JSONException e) {
                // A JSON failure is turned into an error, so the JavaScript callback is still
                // answered.
                error("ERROR_UNKNOWN");
            }
        }
    }

    /**
     * Adapter for file picks that sends one multipart result instead of JSON.
     */
    private static class CallbackContextDeferredSelectFileResult
        extends CallbackContextDeferred
        implements DeferredResult<SelectFileResult>
    {
        public CallbackContextDeferredSelectFileResult(CallbackContext callbackContext) {
            super(callbackContext);
        }

        @Override
        public void success(SelectFileResult result) {
            // The first part is the filenames array, followed by one binary part per file in the
            // same order; two files give [names, bytes1, bytes2].
            PluginResult filenamesResult = new PluginResult(PluginResult.Status.OK, new JSONArray(result.getFilenames()));
            LinkedList<PluginResult> fileResults = new LinkedList<>();

            for (byte[] bytes : result.getFiles()) {
                fileResults.add(new PluginResult(PluginResult.Status.OK, bytes));
            }

            fileResults.addFirst(filenamesResult); // Prepend the filenames results
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, fileResults));
        }
    }

    /**
     * Completion with no result value, answered once with either success or an error code.
     */
    private interface Deferred {
        void success();
        void error(String code);
    }

    /**
     * The no-argument success() forwards to success(null), so implementers only write the typed
     * form.
     */
    private interface DeferredResult<T> extends Deferred {
        @Override
        default void success() {
            success(null);
        }

        void success(T result);
    }

    /**
     * The MIME type is kept for openFromUrl's view intent but is not part of the JSON sent to
     * JavaScript.
     */
    private static class DownloadResult implements JSONBean {
        private String downloadedPath;
        private String mimeType;

        public DownloadResult() {}

        public DownloadResult(String downloadedPath, String mimeType) {
            this.downloadedPath = downloadedPath;
            this.mimeType = mimeType;
        }

        public String getDownloadedPath() {
            return downloadedPath;
        }

        public void setDownloadedPath(String downloadedPath) {
            this.downloadedPath = downloadedPath;
        }

        public String getMimeType() {
            return mimeType;
        }

        public void setMimeType(String mimeType) {
            this.mimeType = mimeType;
        }

        @Override
        public JSONObject toJSON() throws JSONException {
            // Yields e.g. {"downloadedPath":"/storage/emulated/0/Download/report.pdf"}.
            return new JSONObject().put("downloadedPath", downloadedPath);
        }
    }

    private static class OpenResult extends DownloadResult {
        private boolean opened;

        public OpenResult() {}

        public OpenResult(String downloadedPath, String mimeType, boolean opened) {
            super(downloadedPath, mimeType);
            this.opened = opened;
        }

        public boolean getOpened() {
            return opened;
        }

        public void setOpened(boolean opened) {
            this.opened = opened;
        }

        @Override
        public JSONObject toJSON() throws JSONException {
            // Adds the flag to the parent's object, e.g. {"downloadedPath":"...","opened":false}.
            return super.toJSON().put("opened", opened);
        }
    }

    /**
     * Two parallel lists in which index i of filenames names the bytes at index i of files.
     */
    private static class SelectFileResult {
        private List<String> filenames;
        private List<byte[]> files;

        public SelectFileResult() {}

        public SelectFileResult(List<String> filenames, List<byte[]> files) {
            this.filenames = filenames;
            this.files = files;
        }

        public List<String> getFilenames() {
            return filenames;
        }

        public void setFilenames(List<String> filenames) {
            this.filenames = filenames;
        }

        public List<byte[]> getFiles() {
            return files;
        }

        public void setFiles(List<byte[]> files) {
            this.files = files;
        }
    }

}

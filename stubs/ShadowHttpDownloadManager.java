// Stand-in for Android's download service, which Robolectric lacks: its own DownloadManager
// downloads nothing. This shadow does what the service does for the calls that FileHandler makes.
// enqueue downloads the request's URI with the request's headers alone (a plain JDK HttpClient GET:
// it adds none of the app's cookies, as the service in its own process adds none) on a thread of
// its own, saves the body at the request's destination, then sends ACTION_DOWNLOAD_COMPLETE with
// the download's id. query by id answers its status, the reason of a failure (the HTTP status, or
// ERROR_HTTP_DATA_ERROR where the transfer failed), the saved file's URI and the response's media
// type.

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager.ShadowQuery;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;

@Implements(DownloadManager.class)
public class ShadowHttpDownloadManager {
    /**
     * Only these five columns exist. The platform's cursor has more, such as COLUMN_TITLE and
     * COLUMN_TOTAL_SIZE_BYTES, which here get index -1.
     */
    private static final String[] COLUMNS = {
        DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
        DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_MEDIA_TYPE
    };
    private static final Map<Long, Object[]> downloads = new ConcurrentHashMap<>();
    private static final AtomicLong lastId = new AtomicLong();

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        ShadowRequest shadowRequest = Shadow.extract(request);
        long id = lastId.incrementAndGet();
        new Thread(() -> {
            downloads.put(id, download(id, shadowRequest));
            RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }).start();
        return id;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (long id : ((ShadowQuery) Shadow.extract(query)).getIds()) {
            // A download still in progress has no row here, whereas the platform reports it with
            // STATUS_PENDING or STATUS_RUNNING.
            if (downloads.containsKey(id)) {
                cursor.addRow(downloads.get(id));
            }
        }
        return cursor;
    }

    private static Object[] download(long id, ShadowRequest request) {
        try {
            HttpRequest.Builder get = HttpRequest.newBuilder(URI.create(request.getUri().toString()));
            for (Pair<String, String> header : request.getRequestHeaders()) {
                get.header(header.first, header.second);
            }
            HttpResponse<InputStream> response = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
                .send(get.build(), HttpResponse.BodyHandlers.ofInputStream());
            int status = response.statusCode();
            if (status / 100 != 2) {
                return new Object[] {id, DownloadManager.STATUS_FAILED, status, null, null};
            }
            File file = new File(request.getDestination().getPath());
            file.getParentFile().mkdirs();
            try (InputStream body = response.body()) {
                Files.copy(body, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return new Object[] {
                id, DownloadManager.STATUS_SUCCESSFUL, 0, Uri.fromFile(file).toString(),
                Intent.normalizeMimeType(response.headers().firstValue("Content-Type").orElse(null))
            };
        } catch (IOException | InterruptedException e) {
            return new Object[] {id, DownloadManager.STATUS_FAILED, DownloadManager.ERROR_HTTP_DATA_ERROR, null, null};
        }
    }
}

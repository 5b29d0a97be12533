/*
 * Runs one upload per start request on a new thread of its own and stops itself by start id when
 * that upload ends. onStartCommand reads the file, and the thread calls upload for the HTTP
 * status, turning it into the result broadcast. upload writes the text params from params in fixed
 * order, then the file part, then the closing boundary, all over a chunked stream, reporting
 * percent through progress. Several start requests can run side by side, each on its own thread.
 */
package me.surrogate.app;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Uploads the web app's file (the "file" extra, an UploadMediaIonicFile) to its uploadUrl as one
 * multipart POST, under its file key, name and type, with its Authorization header and params.
 * Absent values are left out; the file goes as "file" under its own name and guessed type unless
 * the web app named them, and without a url no file goes (the server answers with its error).
 * Progress goes out as "upload_progress" broadcasts (module, type, progress), the result as the
 * "content_uploaded" broadcast MainActivity relays: the file's module on success, or module
 * "upload_error" with inputModuleName and the HTTP code (0 when nothing was answered).
 */
public class BackgroundUploadIonicFileService extends Service {
    /**
     * One fixed boundary is used for every request to separate the body's parts.
     */
    private static final String BOUNDARY = "----SurrogateUploadBoundary";

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final UploadMediaIonicFile file = (UploadMediaIonicFile) intent.getSerializableExtra("file");
        // onStartCommand runs on the main thread, so the network work moves to a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = upload(file);
                Intent result = new Intent("content_uploaded");
                if (code >= 200 && code < 300) {
                    result.putExtra("module", file.getModule());
                    // order_position goes back only with a success.
                    result.putExtra("order_position", file.getParamsOrderPosition());
                } else {
                    result.putExtra("module", "upload_error");
                    result.putExtra("inputModuleName", file.getModule());
                    result.putExtra("code", code);
                }
                sendBroadcast(result);
                // stopSelf with this start id stops the service only if no later start request has
                // arrived, so parallel uploads are not cut off.
                stopSelf(startId);
            }
        }).start();
        // If the process is killed, the service is not restarted and the upload is not retried.
        return START_NOT_STICKY;
    }

    private int upload(UploadMediaIonicFile file) {
        try {
            File source = null;
            InputStream in = null;
            if (file.getUrl() != null) {
                Uri uri = Uri.parse(file.getUrl());
                source = new File(uri.getScheme() == null ? file.getUrl() : uri.getPath());
                in = new FileInputStream(source);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(file.getUploadUrl()).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // Chunked mode sends the body in 8192-byte chunks without a Content-Length, so nothing
            // has to be measured in advance.
            connection.setChunkedStreamingMode(8192);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            if (file.getAuthorizationToken() != null) {
                // The header value is sent exactly as given, with no Bearer prefix added.
                connection.setRequestProperty("Authorization", file.getAuthorizationToken());
            }
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            for (Map.Entry<String, String> param : params(file).entrySet()) {
                // Null values are skipped, so only the params present become parts.
                if (param.getValue() != null) {
                    out.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + param.getKey() + "\"\r\n\r\n");
                    // Values go as UTF-8 bytes, while writeBytes keeps only the low byte of each
                    // char and is used for the ASCII header lines.
                    out.write(param.getValue().getBytes("UTF-8"));
                    out.writeBytes("\r\n");
                }
            }
            if (in != null) {
                String mimeType = mimeType(file, source);
                out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\""
                        + (file.getFileKey() == null ? "file" : file.getFileKey()) + "\"; filename=\""
                        + (file.getFileName() == null ? source.getName() : file.getFileName())
                        + "\"\r\nContent-Type: " + mimeType + "\r\n\r\n").getBytes("UTF-8"));
                // Percent uses long math on the file's length; a 50,000-byte file read in
                // 8192-byte chunks reports 16, 32, 49 and on up to 100.
                long total = source.length();
                long sent = 0;
                int percent = -1;
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, read);
                    sent += read;
                    if ((int) (sent * 100 / total) != percent) {
                        percent = (int) (sent * 100 / total);
                        progress(file, mimeType, percent);
                    }
                }
                in.close();
                // CRLF ends the file part before the closing boundary.
                out.writeBytes("\r\n");
            }
            // The closing boundary is written even without a file, so a params-only body still
            // ends properly.
            out.writeBytes("--" + BOUNDARY + "--\r\n");
            out.close();
            // Waits for the server's answer; run treats any code outside 200 to 299 as an error.
            return connection.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
            // 0 stands for an I/O failure before any response code was read.
            return 0;
        }
    }

    /**
     * The web app's mimeType takes precedence; otherwise it is guessed from the file name, with
     * application/octet-stream when nothing matches.
     */
    private static String mimeType(UploadMediaIonicFile file, File source) {
        if (file.getMimeType() != null) {
            return file.getMimeType();
        }
        String guessed = URLConnection.guessContentTypeFromName(source.getName());
        return guessed == null ? "application/octet-stream" : guessed;
    }

    private Map<String, String> params(UploadMediaIonicFile file) {
        // LinkedHashMap keeps insertion order, so the parts always go out in this order.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("user_id", file.getParamsUserId());
        params.put("module", file.getModule());
        params.put("order_position", file.getParamsOrderPosition());
        params.put("title", file.getParamsTitle());
        params.put("hash_tags", file.getParamsHashTags());
        params.put("rotate", file.getParamsRotate());
        params.put("width", file.getParamsWidth());
        params.put("height", file.getParamsHeight());
        params.put("coverVertical", file.getParamsCoverVertical());
        params.put("coverHorizontal", file.getParamsCoverHorizontal());
        params.put("videoFlip", file.getParamsFlip());
        return params;
    }

    private void progress(UploadMediaIonicFile file, String mimeType, int percent) {
        Intent intent = new Intent("upload_progress");
        intent.putExtra("module", file.getModule());
        intent.putExtra("type", mimeType);
        // The progress extra is the percent as a plain number string.
        intent.putExtra("progress", String.valueOf(percent));
        sendBroadcast(intent);
    }
}

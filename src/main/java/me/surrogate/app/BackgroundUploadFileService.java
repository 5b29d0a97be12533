/*
 * Takes a list of picked media files and sends them to the server one at a time, reporting each
 * step by broadcast. onHandleIntent reads the token once and hands every file to uploadFile in
 * list order, so uploads from one intent never overlap and the closing broadcast comes only after
 * the last has finished or failed. uploadFile builds the text parts of the multipart body up front
 * and streams the file bytes between that head and a fixed tail, reporting through sendProgress
 * and sendError. The static helpers turn bitmaps to and from base64 JPEG text and a file list into
 * JSON; Camera2VideoFragment uses the first for a video's cover.
 */
package me.surrogate.app;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import me.surrogate.app.helpers.Configuration;

/**
 * Uploads the promo stories in the "selectedPaths" extra one after another, each as a multipart
 * POST to API_URL + "/upload/promo-stories" with the user's bearer token. Progress goes out as
 * "upload_progress", each result as "content_uploaded" (module "promo_stories", or module
 * "upload_error" with the HTTP code, 0 when no answer came), and "hide_loader_promo_stories"
 * once all are done.
 */
public class BackgroundUploadFileService extends IntentService {
    /**
     * Sent as the module form field, as the module extra of success and progress broadcasts, and
     * as inputModuleName on errors.
     */
    private static final String MODULE = "promo_stories";
    private static final String UPLOAD_PATH = "/upload/promo-stories";
    /**
     * Multipart headers and parts are separated by CRLF line ends, as the multipart format
     * requires.
     */
    private static final String LINE_END = "\r\n";

    public BackgroundUploadFileService() {
        super("BackgroundUploadFileService");
    }

    /**
     * Runs on the IntentService's single worker thread, so the network calls here do not block the
     * UI, and further intents wait until this one returns.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        // The extra must hold a serializable ArrayList of UploadMediaFile; the cast is not
        // checked.
        ArrayList<UploadMediaFile> files = (ArrayList<UploadMediaFile>) intent.getSerializableExtra("selectedPaths");
        // The web app keeps the token JSON-encoded in NativeStorage, hence the quotes removed.
        String token = getSharedPreferences("NativeStorage", MODE_PRIVATE).getString("token", "").replace("\"", "");
        for (int i = 0; i < files.size(); i++) {
            uploadFile(files.get(i), token);
        }
        // Sent once after the loop, whatever each upload's outcome was.
        sendBroadcast(new Intent("hide_loader_promo_stories"));
    }

    private void uploadFile(UploadMediaFile file, String token) {
        // getUrl is used as a plain file path here, not parsed as a URI.
        File source = new File(file.getUrl());
        String mimeType = URLConnection.guessContentTypeFromName(source.getName());
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }
        // Any type not starting with video, including the octet-stream fallback, is reported as
        // photo; a name guessed as video/mp4 gives video.
        String type = mimeType.startsWith("video") ? "video" : "photo";
        // The current time in milliseconds makes the boundary differ from one upload to the next.
        String boundary = "----SurrogateBoundary" + System.currentTimeMillis();

        // Text fields come first, then the file part's headers; the file bytes themselves are
        // never held in memory.
        StringBuilder head = new StringBuilder();
        appendField(head, boundary, "module", MODULE);
        appendField(head, boundary, "rotate", String.valueOf(file.getOrientation()));
        appendField(head, boundary, "width", String.valueOf(file.getWidth()));
        appendField(head, boundary, "height", String.valueOf(file.getHeight()));
        appendField(head, boundary, "videoFlip", String.valueOf(file.getFlip()));
        // The cover field is added only when a non-empty cover string exists.
        if (file.getVideoCover() != null && !file.getVideoCover().isEmpty()) {
            appendField(head, boundary, "cover", file.getVideoCover());
        }
        head.append("--").append(boundary).append(LINE_END)
                .append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(source.getName()).append("\"").append(LINE_END)
                .append("Content-Type: ").append(mimeType).append(LINE_END)
                .append(LINE_END);
        // getBytes uses the platform default charset, and it is the byte length, not the character
        // count, that goes into the fixed length below.
        byte[] headBytes = head.toString().getBytes();
        // The tail ends the file part with CRLF and closes the body with the boundary followed by
        // two dashes.
        byte[] tailBytes = (LINE_END + "--" + boundary + "--" + LINE_END).getBytes();

        HttpURLConnection connection = null;
        try {
            long fileLength = source.length();
            connection = (HttpURLConnection) new URL(Configuration.Companion.getAPI_URL() + UPLOAD_PATH).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // The exact total length is declared up front, so the body streams without buffering
            // and goes with a Content-Length header; writing more or fewer bytes than head + file
            // + tail fails the request. Example: 200 head bytes, a 1,000,000-byte file and 40 tail
            // bytes give 1,000,240.
            connection.setFixedLengthStreamingMode(headBytes.length + fileLength + tailBytes.length);

            OutputStream out = connection.getOutputStream();
            out.write(headBytes);
            InputStream in = new FileInputStream(source);
            byte[] buffer = new byte[8192];
            long sent = 0;
            // Starts at -1 so the first chunk always sends a progress broadcast, even at 0
            // percent.
            int lastPercent = -1;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                sent += read;
                // The product is taken in long before narrowing, so large files do not overflow.
                // With a 100,000-byte file, a first full 8192-byte chunk gives 8 and the last
                // chunk 100; a broadcast goes only when the whole percent changes.
                int percent = (int) (sent * 100 / fileLength);
                if (percent != lastPercent) {
                    lastPercent = percent;
                    sendProgress(file.getUrl(), type, percent);
                }
            }
            in.close();
            out.write(tailBytes);
            out.close();

            // Reading the response code waits for the server's answer after the whole body has
            // been written.
            int code = connection.getResponseCode();
            // Any 2xx counts as success; every other code goes out as an error carrying that code.
            if (code >= 200 && code < 300) {
                Intent intent = new Intent("content_uploaded");
                intent.putExtra("module", MODULE);
                sendBroadcast(intent);
            } else {
                sendError(code);
            }
        } catch (IOException e) {
            // Any I/O failure, including one before a response code arrives, is reported with code
            // 0, and onHandleIntent then moves on to the next file.
            e.printStackTrace();
            sendError(0);
        } finally {
            // disconnect runs after success, HTTP error and exception alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * One text part: the boundary line, a Content-Disposition header naming the field, a blank
     * line, then the value and CRLF.
     */
    private static void appendField(StringBuilder body, String boundary, String name, String value) {
        body.append("--").append(boundary).append(LINE_END)
                .append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_END)
                .append(LINE_END)
                .append(value).append(LINE_END);
    }

    /**
     * "progress" is a JSON text naming the file and its percent sent.
     */
    private void sendProgress(String url, String type, int percent) {
        JSONObject progress = new JSONObject();
        try {
            progress.put("url", url);
            progress.put("progress", percent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The type extra carries the coarse photo or video kind and progress a JSON text, unlike
        // the Ionic service, which sends the MIME type and a bare number.
        Intent intent = new Intent("upload_progress");
        intent.putExtra("module", MODULE);
        intent.putExtra("type", type);
        intent.putExtra("progress", progress.toString());
        sendBroadcast(intent);
    }

    private void sendError(int code) {
        // Errors share the content_uploaded action with success and are told apart by module being
        // upload_error; inputModuleName keeps the real module.
        Intent intent = new Intent("content_uploaded");
        intent.putExtra("module", "upload_error");
        intent.putExtra("inputModuleName", MODULE);
        intent.putExtra("code", code);
        sendBroadcast(intent);
    }

    /**
     * JPEG at quality 80, base64 without line breaks.
     */
    public static String generateBase64FromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static Bitmap generateImageFromBase64(String base64) {
        // Base64.DEFAULT reads text with or without line breaks, so output of
        // generateBase64FromBitmap decodes back; decodeByteArray returns null when the bytes are
        // not an image.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * The files as a JSON array of {url, orientation, width, height, videoCover, flip}, the
     * payload of "new_promo_stories".
     */
    public static String createJsonFromListOfFiles(ArrayList<UploadMediaFile> files) {
        JSONArray array = new JSONArray();
        // Each file becomes one object in list order; a null videoCover leaves that key out, since
        // put with a null value removes the name.
        for (UploadMediaFile file : files) {
            JSONObject item = new JSONObject();
            try {
                item.put("url", file.getUrl());
                item.put("orientation", file.getOrientation());
                item.put("width", file.getWidth());
                item.put("height", file.getHeight());
                item.put("videoCover", file.getVideoCover());
                item.put("flip", file.getFlip());
            } catch (JSONException e) {
                // On a JSONException the object keeps the fields put before it and is still added
                // to the array.
                e.printStackTrace();
            }
            array.put(item);
        }
        return array.toString();
    }
}

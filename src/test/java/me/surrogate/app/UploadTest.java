/*
 * Tests the native upload path end to end: a web-app call goes through the Cordova bridge, Android
 * starts the upload service, the service posts a multipart request to the backend replacement, and
 * the web app hears the outcome as URLs loaded into its web view. Each test writes a file into the
 * cache directory, builds the call's JSON with a token, runs upload() until the expected final
 * event arrives, then checks what the shared Store kept.
 */
package me.surrogate.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Intent;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import me.surrogate.app.helpers.Configuration;
import me.surrogate.backend.Store;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private static final String EVENT = "javascript:cordova.plugins.notification.local.fireEvent(";
    private static final String UPLOAD_URL = Configuration.Companion.getAPI_URL() + "/upload/cover-video";
    /**
     * The backend is started once for the whole run, so uploads pile up across tests; tests read
     * the newest entry or compare counts instead of assuming an empty store.
     */
    private final Store store = TestBackend.store();
    private final MainActivity main = CordovaHost.launch().get();

    private File file(String name, int size) throws Exception {
        File file = new File(main.getCacheDir(), name);
        // Writes "0123456789" size / 10 times, so the length is rounded down to a multiple of ten:
        // 20000 gives 20000 bytes, 15 gives 10, and anything under 10 gives an empty file.
        Files.write(file.toPath(), "0123456789".repeat(size / 10).getBytes());
        return file;
    }

    private String token() {
        return "Bearer " + store.issueToken(store.addUser("up", "up@example.com", "pass", "surro", 20, 0).id);
    }

    private static JSONObject json(String authorization, String params) throws Exception {
        // Relies on org.json's lenient parsing of unquoted keys and single-quoted strings; a value
        // containing a single quote would break the JSON.
        return new JSONObject("{headers: {Authorization: '" + authorization + "'}, params: {" + params + "}}");
    }

    /** The web app's upload call, the started service run as Android runs it, and the events the web app got. */
    private List<String> upload(JSONObject json, String lastEvent) throws Exception {
        CordovaHost.exec(main, "Clearnotification", "upload", new JSONArray().put(json.toString()));
        Intent started;
        // Skips other started services until the upload service turns up; if the queue runs out
        // first, Robolectric returns null and the loop throws.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(BackgroundUploadIonicFileService.class.getName()));
        // Robolectric only records started services, so the test builds the service itself and
        // calls onCreate and onStartCommand with flags 0 and startId 1.
        Robolectric.buildService(BackgroundUploadIonicFileService.class, started).create().startCommand(0, 1);

        ShadowWebView web = shadowOf((WebView) CordovaHost.appView(main).getView());
        // The "" entry lets the first loaded URL be recorded, and comparing only with the last
        // entry drops repeated loads of the same URL.
        List<String> events = new ArrayList<>(List.of(""));
        for (long end = System.currentTimeMillis() + 10000; !events.get(events.size() - 1).equals(EVENT + lastEvent + ")")
                && System.currentTimeMillis() < end; ) {
            // Runs one main-looper task at a time and sleeps while idle so the upload thread can
            // post results. A URL replaced within a single task is never seen.
            if (shadowMainLooper().isIdle()) Thread.sleep(10);
            else shadowMainLooper().runOneTask();
            if (!web.getLastLoadedUrl().equals(events.get(events.size() - 1))) events.add(web.getLastLoadedUrl());
        }
        assertEquals(EVENT + lastEvent + ")", events.get(events.size() - 1));
        return events;
    }

    @Test
    public void uploadJsonReachesTheServerWithItsParamsAndTheWebAppHearsProgressAndResult() throws Exception {
        File video = file("clip.mp4", 20000);
        String token = token();
        JSONObject json = json(token, "user_id: '7', module: 'cover_video', order_position: '2', title: 'Tytuł', hash_tags: '#a',"
                + " rotate: '90', width: '640', height: '480', coverVertical: 'v', coverHorizontal: 'h', videoFlip: '1',"
                + " uploadUrl: '" + UPLOAD_URL + "', url: 'file://" + video.getPath() + "'")
                .put("fileKey", "video").put("fileName", "okładka.mp4").put("mimeType", "video/mp4");

        List<String> events = upload(json, "\"cover_video_uploaded\", {\"order_position\": \"2\"}");

        // The full file must be reported as 100 percent progress before the final event.
        assertTrue(events.toString(), events.contains(EVENT + "\"upload_progress\", {\"module\": \"cover_video\", \"type\": \"video/mp4\", \"prg\": \"100\"})"));
        Store.Upload stored = store.uploads().get(store.uploads().size() - 1);
        assertEquals(store.userForToken(token.substring(7)).id, stored.userId);
        // Every param arrives as a form field, while uploadUrl and url do not.
        assertEquals("upload/cover-video {user_id=7, module=cover_video, order_position=2, title=Tytuł, hash_tags=#a, rotate=90,"
                + " width=640, height=480, coverVertical=v, coverHorizontal=h, videoFlip=1}", stored.endpoint + " " + stored.fields);
        Store.UploadedFile sent = stored.files.get(0);
        assertEquals("video okładka.mp4 video/mp4", sent.field + " " + sent.name + " " + sent.contentType);
        assertArrayEquals(Files.readAllBytes(video.toPath()), sent.data);
    }

    @Test
    public void jsonWithOnlySomeKeysSendsWhatItHasWithTheDefaults() throws Exception {
        File photo = file("story.jpg", 100);
        upload(json(token(), "module: 'promo_video', url: '" + photo.getPath() + "', uploadUrl: '" + UPLOAD_URL + "'"),
                "\"promo_video_uploaded\", {}");

        Store.Upload stored = store.uploads().get(store.uploads().size() - 1);
        // Only module was given, so order_position -1 and videoFlip 0 are defaults the service
        // adds. Without fileKey, fileName or mimeType, the field is "file", the name comes from
        // the path, and the type comes from the .jpg extension.
        assertEquals("{module=promo_video, order_position=-1, videoFlip=0}", stored.fields.toString());
        Store.UploadedFile sent = stored.files.get(0);
        assertEquals("file story.jpg image/jpeg", sent.field + " " + sent.name + " " + sent.contentType);
    }

    @Test
    public void uploadsTheServerRefusesReachTheWebAppAsUploadErrorWithTheirCode() throws Exception {
        File video = file("clip.mp4", 10);
        int before = store.uploads().size();
        // An unknown token makes the server's authorized() answer 401.
        upload(json("Bearer nobody", "module: 'cover_video', url: '" + video.getPath() + "', uploadUrl: '" + UPLOAD_URL + "'"),
                "\"upload_error\", {\"module\": \"cover_video\", \"code\": 401}");
        // Without a url no file part is sent, and the server refuses a request that carries no
        // file with 400.
        upload(json(token(), "module: 'cover_video', uploadUrl: '" + UPLOAD_URL + "'"),
                "\"upload_error\", {\"module\": \"cover_video\", \"code\": 400}");
        // Neither refused request was stored.
        assertEquals(before, store.uploads().size());
    }
}

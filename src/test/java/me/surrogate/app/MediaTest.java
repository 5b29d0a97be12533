/*
 * Drives the app's camera recorder, media preview and media list screens under Robolectric, and
 * checks the scripts relayed back into the main web view. Commands reach the app through the
 * Cordova host. For stories it also checks the upload that reaches the test backend. Before each
 * test, setUp launches the main activity, installs the nested MediaStore provider under the
 * "media" authority and registers two cameras. Screens are reached through open, which takes the
 * next started intent, builds that activity and keeps its controller in opened so tearDown can
 * destroy whatever a test leaves alive. relayed runs the main looper one task at a time and
 * collects each new URL the web view loads, which is how every test reads the events sent to the
 * web app.
 */
package me.surrogate.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.database.*;
import android.graphics.*;
import android.hardware.camera2.*;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.regex.*;

import me.surrogate.backend.Store;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    /**
     * Controllers of every activity open built, in build order; open and the list test take the
     * newest from the end.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private MainActivity main;
    private MediaStore media;

    @Before
    public void setUp() {
        main = CordovaHost.launch().get();
        // Registering under "media", the platform media store's authority, makes the app's media
        // queries land in the nested fake, whose rows each test fills through add.
        media = Robolectric.setupContentProvider(MediaStore.class, "media");
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        // Camera ids are the facing values as strings, "0" and "1", so the switch-camera button
        // used in the module test has a second camera.
        for (int facing = 0; facing < 2; facing++) { // front, back
            var camera = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(camera).set(CameraCharacteristics.LENS_FACING, facing);
            shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("" + facing, camera);
        }
    }

    @After
    public void tearDown() {
        // Skips activities a test already destroyed through destroy.
        opened.forEach(c -> { if (!c.get().isDestroyed()) c.destroy(); });
    }

    /**
     * A stories photo is accepted from its preview and relayed as new_promo_stories with its path.
     * The background service then uploads it, refusing with 401 while no token is stored and
     * succeeding once a new user's token is in NativeStorage.
     */
    @Test
    public void promoStoriesRecorderPhotoIsUploadedAndAnnounced() throws Exception {
        var store = TestBackend.store();
        var recorder = recorder("open_video_promo_stories_recorder");
        recorder.findViewById(R.id.buttonPhoto).performClick();
        var preview = open(recorder, VideoPhotoPreviewActivity.class);
        // hide is the loader-hiding script; relayed is told to wait for it after each upload run.
        String photo = preview.getIntent().getStringExtra("url"), hide = fire("hide_loader_promo_stories", "{}");
        preview.findViewById(R.id.buttonAccept).performClick();
        // Passing null drains the looper once without waiting for any script.
        String js = relayed(null).toString();
        assertTrue(recorder.isFinishing() && preview.isFinishing());
        // The path's slashes appear as "\/" because org.json escapes forward slashes when it
        // writes strings.
        assertTrue(js, js.contains(fire("show_loader_promo_stories", "{}")) && js.contains("new_promo_stories\", [{\"url\":\"" + photo.replace("/", "\\/")));
        destroy(recorder);
        // Destroying the recorder relays exactly one more script.
        assertEquals(List.of(fire("closed_activity_video_recorder", "{}")), relayed(null));

        // The accepted photo started the upload service with an intent carrying selectedPaths;
        // that intent is replayed below.
        var intent = shadowOf(app).getAllStartedServices().stream().filter(i -> i.hasExtra("selectedPaths")).findFirst().get();
        // Each run builds a fresh service from the same intent, so the second run sees the token
        // saved in between.
        Runnable upload = () -> Robolectric.buildService(BackgroundUploadFileService.class, intent).create().startCommand(0, 1);
        upload.run(); // no token: refused
        // relayed(hide) returns when the hide-loader script shows up or after about 10 s of
        // wall-clock time.
        assertTrue(relayed(hide).contains(fire("upload_error", "{'module': 'promo_stories', 'code': 401}")));
        var user = store.addUser("stories", "stories@example.com", "pass", "surro", 20, 0);
        // The token is saved wrapped in quotes, as a JSON string, under the key "token".
        app.getSharedPreferences("NativeStorage", 0).edit().putString("token", "\"" + store.issueToken(user.id) + "\"").commit();
        upload.run();
        js = relayed(hide).toString();
        assertTrue(js, js.contains("(\"upload_progress\", {\"module\": \"promo_stories\", \"type\": \"photo\"") && js.contains(hide));
        // Finds the backend's upload record for the new user; its endpoint, module field and file
        // bytes must match the photo taken.
        var stored = store.uploads().stream().filter(u -> u.userId == user.id).findFirst().get();
        assertEquals("upload/promo-stories promo_stories", stored.endpoint + " " + stored.fields.get("module"));
        assertArrayEquals(Files.readAllBytes(new File(photo).toPath()), stored.files.get(0).data);
        // The service also broadcasts content_uploaded tagged with the module.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                i.getAction().equals("content_uploaded") && "promo_stories".equals(i.getStringExtra("module"))));
    }

    /**
     * Each module's recorder shows only the capture button it supports and takes a photo or a
     * video that stops by itself at the time limit. Its preview's accept then relays the module's
     * event with the file's path.
     */
    @Test
    public void moduleRecordersCaptureWithinTheirLimitsAndSendTheirEvent() throws Exception {
        Object[][] modules = { // command, video time limit (0: photos only), event relayed for the file
                {"open_video_promo_movie_recorder", 60000, "promo_video_new_file", "{'flip': true, 'url': '%s'}"},
                {"open_cover_video_recorder", 30000, "cover_video_new_file", "{'url': '%s'}"},
                {"open_profile_image", 0, "avatar_new_file", "{'content': '%s'}"},
                {"open_gallery_recorder", 0, "gallery_new_file", "{'urls': ['%s']}"},
                {"open_cover_image", 0, "cover_image_new_file", "{'url': '%s'}"}};
        for (Object[] module : modules) {
            var recorder = recorder((String) module[0]);
            int limit = (Integer) module[1];
            // Video modules hide the photo button, and photo-only modules hide the video button.
            assertEquals(View.GONE, recorder.findViewById(limit > 0 ? R.id.buttonPhoto : R.id.buttonVideo).getVisibility());
            if (limit > 0) {
                recorder.findViewById(R.id.buttonSwitchCamera).performClick();
                looper.idle();
                recorder.findViewById(R.id.buttonVideo).performClick();
                looper.idle();
                // With a 60000 ms limit nothing has started at 59999 ms; the extra millisecond
                // reaches the limit, which ends recording and opens the preview.
                looper.idleFor(Duration.ofMillis(limit - 1));
                assertNull(shadowOf(recorder).peekNextStartedActivity());
                looper.idleFor(Duration.ofMillis(1));
            } else {
                recorder.findViewById(R.id.buttonPhoto).performClick();
            }
            // The module row's event name and data template are filled with the preview's url by
            // accept.
            accept(open(recorder, VideoPhotoPreviewActivity.class), module);
            destroy(recorder);
        }
    }

    /**
     * Gallery-only commands open the media list once storage permissions are granted. Tapping a
     * file opens its preview, and accepting relays the module's event and finishes the list.
     */
    @Test
    public void galleryOnlyCommandsAskForStorageAndSendTheTappedFile() throws Exception {
        Object[][] modules = { // command, file duration, event relayed for the file
                {"open_profile_image_gallery_only", 0, "avatar_new_file", "{'content': '%s'}"},
                {"open_cover_image_gallery_only", 0, "cover_image_new_file", "{'url': '%s'}"},
                {"open_gallery_recorder_gallery_only", 0, "gallery_new_file", "{'urls': ['%s']}"},
                {"open_video_promo_movie_recorder_gallery_only", 60500, "promo_video_new_file", "{'url': '%s'}"}};
        for (Object[] module : modules) {
            // Each round starts from an empty store, so the added file is the only cell, at
            // position 0.
            media.rows.clear();
            String file = media.add((Integer) module[1], "Camera");
            var list = mediaList((String) module[0]);
            // Durations show as minutes and seconds with the remainder dropped: 60500 ms reads
            // "01:00"; photos, with duration 0, show nothing.
            assertEquals((Integer) module[1] > 0 ? "01:00" : "", text(list, 0, R.id.txtDuration));
            cell(list, 0, R.id.imgThumbnail).performClick();
            var preview = open(list, VideoPhotoPreviewActivity.class);
            assertEquals(file, preview.getIntent().getStringExtra("url"));
            accept(preview, module);
            assertTrue(list.isFinishing());
            destroy(list);
        }
    }

    @Test
    public void mediaListAsksForTheModulesMediaPageByPageAndByFolder() throws Exception {
        // Ids 1 to 5 are in the "Kid's" folder and 6 to 35 in "Camera".
        for (int i = 0; i < 35; i++) media.add(0, i < 5 ? "Kid's" : "Camera");
        String[][] modules = {
                {"open_video_promo_stories_recorder", "(media_type=1 OR (media_type=3 AND duration > 1000 AND  duration < 16000))"},
                {"open_video_promo_movie_recorder", "(media_type=3 AND duration > 9000 AND  duration < 61000)"},
                {"open_profile_image", "(media_type=1)"}};
        MediaFileSelectActivity list = null;
        // For each module, the first paged query's selection must be that module's media filter.
        // The last list, for profile images, is kept for the paging and folder checks.
        for (String[] module : modules) {
            media.selections.clear();
            clear(module[0]);
            MainActivity.isMediaRecorderVisible = false; // the recorder it asked for is left unopened
            opened.add(Robolectric.buildActivity(MediaFileSelectActivity.class).setup()); // as the recorder's gallery button
            list = (MediaFileSelectActivity) opened.get(opened.size() - 1).get();
            assertEquals(module[1], media.selections.get(0));
        }
        GridView grid = list.findViewById(R.id.mediaListView);
        // The first page holds 30 rows, ids 35 down to 6.
        assertEquals(30, grid.getCount());
        // Selecting the last loaded cell makes the list fetch the next page below the lowest id
        // shown, 6, which yields the remaining five rows.
        grid.setSelection(29);
        looper.idle();
        assertEquals(35, grid.getCount());
        assertEquals("_id < 6 AND (media_type=1)", media.selections.get(1));

        Spinner folders = list.findViewById(R.id.spinnerDirectories);
        // The spinner gets a touch-down before its selection changes, as a real tap would give it.
        folders.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        folders.setSelection(2); // "All", "Camera", "Kid's"
        looper.idle();
        // The folder's apostrophe is doubled, as SQL string literals need, and the folder clause
        // follows the media filter.
        assertEquals("(media_type=1) AND (bucket_display_name='Kid''s')", media.selections.get(2));
    }

    /**
     * With photosCounter at "3", a long press starts multi-select and taps add files up to three.
     * Badges number the picks in order and are renumbered when one is dropped.
     */
    @Test
    public void longPressSelectsUpToTheFileLimitWithBadgesRenumbered() throws Exception {
        app.getSharedPreferences("NativeStorage", 0).edit().putString("photosCounter", "3").commit();
        List<String> photos = new ArrayList<>();
        // Inserting at the front keeps photos in the grid's newest-first order, so photos.get(i)
        // is the file at cell i.
        for (int i = 0; i < 5; i++) photos.add(0, media.add(0, "Camera"));
        var list = mediaList("open_gallery_recorder_gallery_only");
        cell(list, 0, R.id.imgThumbnail).performLongClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.toolbarBottom).getVisibility());
        // Cell 0 is picked by the long press, and taps on cells 1 and 2 bring the count to three,
        // so the tap on cell 3 is refused and its badge stays blank.
        for (int i : new int[]{1, 2, 3}) cell(list, i, R.id.imgThumbnail).performClick();
        assertEquals("1 2 3  ", badges(list));
        cell(list, 1, R.id.imgThumbnail).performClick();
        // Unpicking cell 1 moves cell 2 from badge 3 to badge 2.
        assertEquals("1  2  ", badges(list));
        cell(list, 4, R.id.imgThumbnail).performClick();
        assertEquals("1  2  3", badges(list));
        // The horizontal strip holds one item per picked file.
        assertEquals(3, ((RecyclerView) list.findViewById(R.id.horizontalListOfSelection)).getAdapter().getItemCount());
        cell(list, 4, R.id.checkBoxSelectedMultiple).performClick(); // the box counts as its thumbnail's tap
        assertEquals("1  2  ", badges(list));
        cell(list, 4, R.id.checkBoxSelectedMultiple).performClick();
        assertEquals("1  2  3", badges(list));
        list.findViewById(R.id.buttonAccept).performClick();
        // Accept sends the picked paths in badge order: cells 0, 2 and 4.
        assertTrue(relayed(null).contains(fire("gallery_new_file", "{'urls': ['" + photos.get(0) + "', '" + photos.get(2) + "', '" + photos.get(4) + "']}")));
    }

    /**
     * Three 30 s videos are added, and m1.mp4, the middle one, fails when its metadata is read.
     * The list still shows all three, and cell 2, which holds m0.mp4, still reads 00:30.
     */
    @Test
    public void corruptVideoIsListedWithTheVideosAfterIt() throws Exception {
        for (int i = 0; i < 3; i++) media.add(30000, "Camera");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/DCIM/m1.mp4"), new RuntimeException("setDataSource failed"));
        var list = mediaList("open_video_promo_movie_recorder_gallery_only");
        assertEquals(3, ((GridView) list.findViewById(R.id.mediaListView)).getCount());
        assertEquals("00:30", text(list, 2, R.id.txtDuration));
    }

    /**
     * A Canvas subclass records the bounds of the last clipPath. After a relayout to 50 by 60, the
     * second draw must clip to the new size, not the first one.
     */
    @Test
    public void thumbnailClipFollowsItsCellWhenResized() throws Exception {
        media.add(0, "Camera");
        View thumbnail = cell(mediaList("open_gallery_recorder_gallery_only"), 0, R.id.imgThumbnail);
        RectF clip = new RectF();
        Canvas canvas = new Canvas() {
            @Override
            public boolean clipPath(Path path) {
                path.computeBounds(clip, true);
                return true;
            }
        };
        thumbnail.draw(canvas);
        thumbnail.layout(0, 0, 50, 60);
        thumbnail.draw(canvas);
        assertEquals(new RectF(0, 0, 50, 60), clip);
    }

    private String badges(Activity list) {
        // Five badge texts are joined by one space, and an unpicked cell gives an empty string, so
        // picks on cells 0, 2 and 4 read "1  2  3".
        var badges = new StringJoiner(" ");
        for (int i = 0; i < 5; i++) badges.add(text(list, i, R.id.txtSelectedPosition));
        return badges.toString();
    }

    private String text(Activity list, int position, int view) {
        return ((TextView) cell(list, position, view)).getText().toString();
    }

    private View cell(Activity list, int position, int view) {
        // Idling first lets pending adapter updates redraw the cells. getChildAt indexes on-screen
        // children, which match adapter positions only while the grid is at its top.
        looper.idle();
        return ((GridView) list.findViewById(R.id.mediaListView)).getChildAt(position).findViewById(view);
    }

    private void accept(VideoPhotoPreviewActivity preview, Object[] module) throws Exception {
        // Uses the non-stories select button, then reads every script relayed so far.
        preview.findViewById(R.id.select_button_not_stories).performClick();
        var js = relayed(null);
        assertTrue(js.toString(), js.contains(fire((String) module[2], String.format((String) module[3], preview.getIntent().getStringExtra("url")))));
    }

    private static String fire(String event, String data) {
        // Single quotes in the data become double quotes, so tables can write JSON without
        // escapes: {'url': 'x'} becomes {"url": "x"}.
        return "javascript:cordova.plugins.notification.local.fireEvent(\"" + event + "\", " + data.replace('\'', '"') + ")";
    }

    /** Runs the main looper (until that script, 10 s at most); gives the scripts loaded into the web view. */
    private List<String> relayed(String until) throws InterruptedException {
        // Each pass runs one task at a time and records every change of the last loaded URL, so a
        // script followed by another is not lost. Sleeping 20 ms between passes lets work on other
        // threads post to the main looper.
        var webView = shadowOf((WebView) CordovaHost.appView(main).getView());
        List<String> js = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
            for (String last = webView.getLastLoadedUrl(); !looper.isIdle(); ) {
                looper.runOneTask();
                if (!webView.getLastLoadedUrl().equals(last)) js.add(last = webView.getLastLoadedUrl());
            }
            if (until == null || js.contains(until) || System.currentTimeMillis() > end) return js;
        }
    }

    private <T extends Activity> T open(Activity from, Class<T> type) {
        // Consumes the next started intent and fails if it targets another activity class.
        var intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        opened.add(Robolectric.buildActivity(type, intent).setup());
        // 300 ms of looper time runs callbacks the new activity posted with a delay.
        looper.idleFor(Duration.ofMillis(300));
        return type.cast(opened.get(opened.size() - 1).get());
    }

    private void destroy(Activity activity) {
        opened.stream().filter(c -> c.get() == activity).forEach(ActivityController::destroy);
    }

    private void clear(String command) throws Exception {
        // Commands reach the app as the Clearnotification plugin's "clear" action, with the
        // command name as its one argument.
        CordovaHost.exec(main, "Clearnotification", "clear", new JSONArray().put(command));
        looper.idle();
    }

    private void grant(Activity asking, int requestCode, String... expected) {
        // Returns when the first expected permission is already granted, as on a later round of
        // the same test.
        if (app.checkSelfPermission(expected[0]) == 0) return;
        var asked = shadowOf(asking).getLastRequestedPermission().requestedPermissions;
        // The request must ask for exactly these permissions, in any order.
        assertEquals(Set.of(expected), Set.of(asked));
        shadowOf(app).grantPermissions(asked);
        // Drops the one started intent left by the permission request, so open finds the screen
        // the test waits for.
        shadowOf(asking).getNextStartedActivity();
        // A zero-filled result array reports every permission as granted, since PERMISSION_GRANTED
        // is 0.
        asking.onRequestPermissionsResult(requestCode, asked, new int[asked.length]);
        looper.idle();
    }

    /** The recorder the command opens, its permissions granted and the camera's preview surface given. */
    private VideoRecorderActivity recorder(String command) throws Exception {
        clear(command);
        var recorder = open(main, VideoRecorderActivity.class);
        grant(recorder, VideoRecorderActivity.REQUEST_CODE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
        TextureView texture = recorder.findViewById(R.id.texture);
        // The surface is set and the listener is invoked by hand, as the view would do once its
        // surface is ready, so the recorder can start its camera preview.
        var surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
        looper.idle();
        return recorder;
    }

    private MediaFileSelectActivity mediaList(String command) throws Exception {
        clear(command);
        // The list needs storage permissions, which are asked for from the main activity before
        // the list opens.
        grant(main, MainActivity.REQUEST_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        return open(main, MediaFileSelectActivity.class);
    }

    /** The device's media store: newest first, pages of 30 below an _id, a row by its uri. */
    public static class MediaStore extends ContentProvider {
        /**
         * Rows are kept in insertion order; a row's _id is its index plus one.
         */
        final List<Map<String, Object>> rows = new ArrayList<>();
        /**
         * Holds the selections of paged queries only, in the order the app made them.
         */
        final List<String> selections = new ArrayList<>();

        String add(int duration, String folder) {
            // The first row is m0.jpg for a photo; a positive duration makes an .mp4 instead.
            String path = "/sdcard/DCIM/m" + rows.size() + (duration > 0 ? ".mp4" : ".jpg");
            rows.add(Map.of("_id", rows.size() + 1, "_data", path, "_display_name", path, "duration", duration,
                    "bucket_display_name", folder, "width", 40, "height", 30));
            return path;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A "DISTINCT " prefix on the first column is dropped so the column name matches a row
            // key; this changes the array passed in.
            projection[0] = projection[0].replace("DISTINCT ", "");
            // Paged queries are recognised by "LIMIT 30" at the end of the sort order.
            boolean page = sort != null && sort.endsWith("LIMIT 30");
            if (page) selections.add(selection);
            Matcher below = Pattern.compile("_id < (\\d+)").matcher(String.valueOf(selection));
            // With no "_id < N" clause every row qualifies; with "_id < 6", only ids 5 down to 1
            // do.
            long max = below.find() ? Long.parseLong(below.group(1)) : Long.MAX_VALUE;
            var cursor = new MatrixCursor(projection);
            // Rows are walked from the highest id down, so results come newest first, and a page
            // stops at 30.
            for (int i = rows.size(); i > 0 && !(page && cursor.getCount() == 30); i--) { // row i has _id i
                // A null selection means a lookup of one row by the id at the end of the uri.
                // Otherwise only the id bound filters rows; media type and folder clauses are
                // recorded but not applied.
                if (selection == null ? uri.getLastPathSegment().equals("" + i) : i < max) {
                    cursor.addRow(Arrays.stream(projection).map(rows.get(i - 1)::get).toArray());
                }
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}

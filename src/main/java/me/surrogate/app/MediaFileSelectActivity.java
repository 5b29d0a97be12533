/*
 * Lets the user browse the device's images and videos from MediaStore in a grid, filter them by
 * folder, pick one or several, and pass the chosen files on by broadcast or by starting a service.
 * onCreate wires the views, loads the folder names and a first page of up to 30 rows, and hooks
 * scrolling so that reaching the end calls fetchMoreItems, which asks getAllMedias for rows with
 * lower _ID values. Rows go into allMediaList, which is used to skip duplicates, and into
 * mediaList, which the grid adapter shows. The adapter reports picks through onSelectedFile and
 * onUnselectedFile, which keep selectedMediaList and its 1-based numbering in step. The accept
 * button turns the selection into UploadMediaFile objects and closes the screen, and a broadcast
 * named finish_activity_media_file_select also closes it.
 */
package me.surrogate.app;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class MediaFileSelectActivity extends AppCompatActivity implements IMethodShowToolbarCaller, PreferenceManager.OnActivityDestroyListener {
    MediaFileAdapter adapterGrid;
    Spinner spinnerDirectories;

    /**
     * Every row read since the last folder change, kept unique by _ID. fetchMoreItems compares its
     * size before and after a load to count new rows, and the spinner handler replaces it so a new
     * folder starts counting from zero.
     */
    List<MediaFile> allMediaList = new ArrayList<MediaFile>();
    /**
     * Rows shown by the grid, in the order read and unique by _ID. The id of its last element is
     * the paging bound for the next query.
     */
    List<MediaFile> mediaList = new ArrayList<MediaFile>();
    /**
     * Files picked in multi-select mode, in the order they were picked. That order sets the
     * numbers shown on grid items and the order of the list handed on by the accept button.
     */
    List<MediaFile> selectedMediaList = new ArrayList<MediaFile>();
    /**
     * Spinner entries. Index 0 is the "All" entry added in onCreate and the rest are bucket
     * display names in first-seen order, so a spinner position equals an index here. getAllMedias
     * may append names it meets later.
     */
    ArrayList<String> folders = new ArrayList<String>();
    ArrayAdapter<String> adapter;
    /**
     * Index into folders of the current filter; 0 means no folder condition in the query.
     */
    int selectedDirectory = 0;
    /**
     * Set by a touch on the spinner and cleared once handled, so selection callbacks not preceded
     * by a touch, such as the one after the adapter is set, do not reload the grid.
     */
    boolean userSelectSpinner = false;
    ImageView imageBackground;
    /**
     * Gates fetchMoreItems. It is turned off while a folder switch is underway or when a page adds
     * no new rows, and turned on again when a page adds rows.
     */
    boolean ifCanLoadMoreMediaItems = true;
    GridView grid;
    ProgressBar progressLoadingFiles;
    RecyclerView horizontalListOfSelection;
    RecyclerView.Adapter adapterBottomList;
    Toolbar toolbarBottom;
    ImageButton buttonAccept;
    BroadcastReceiver broadcastReceiver;
    public static int REQUEST_CODE = 991002;
    private boolean isReceiverRegistered = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_file_select);
        // Static flag on MainActivity, true while this screen exists; onDestroy sets it back to
        // false.
        MainActivity.isMediaListVisible = true;
        spinnerDirectories = findViewById(R.id.spinnerDirectories);
        grid = findViewById(R.id.mediaListView);
        toolbarBottom = findViewById(R.id.toolbarBottom);
        progressLoadingFiles = findViewById(R.id.progressLoadingFiles);
        // Registered early so that a finish broadcast received from here on closes the screen;
        // onDestroy removes it.
        registerReceivers();
        buttonAccept = findViewById(R.id.buttonAccept);
        horizontalListOfSelection = findViewById(R.id.horizontalListOfSelection);
        // The bottom strip is built over selectedMediaList, so onSelectedFile and onUnselectedFile
        // change that list and then notify this adapter.
        adapterBottomList = new HorizontalSelectedMediaAdapter(selectedMediaList);
        horizontalListOfSelection.setAdapter(adapterBottomList);
        horizontalListOfSelection.setLayoutManager(new LinearLayoutManager(MediaFileSelectActivity.this, LinearLayoutManager.HORIZONTAL, false));

        imageBackground = findViewById(R.id.imageBackground);
        // An optional byte-array extra "bg" is decoded as a bitmap and blurred for the backdrop.
        // Without it the layout's own background stays.
        if (getIntent().hasExtra("bg")) {
            Bitmap bitmap =  BlurBuilder.blur(MediaFileSelectActivity.this,BitmapFactory.decodeByteArray(getIntent().getByteArrayExtra("bg"), 0, getIntent().getByteArrayExtra("bg").length));
            imageBackground.setImageBitmap(bitmap);
        }
        folders.add("All");

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        ViewGroup.LayoutParams params = horizontalListOfSelection.getLayoutParams();
        // The strip gets the screen width less the accept button's width so both fit on one row;
        // for a 1080 px screen and a 144 px button that is 936 px.
        params.width = dm.widthPixels - buttonAccept.getLayoutParams().width;
        horizontalListOfSelection.setLayoutParams(params);
        // The adapter receives the screen size, and the grid stays empty until getAllMedias fills
        // mediaList below.
        adapterGrid = new MediaFileAdapter(this, mediaList, dm.widthPixels, dm.heightPixels);
        grid.setAdapter(adapterGrid);
        adapterGrid.notifyDataSetChanged();
        grid.invalidateViews();
         // Hides the progress bar half a second later. getAllMedias shows it at the start of a
         // load and does not hide it, so each load here is followed by a delayed hide like this
         // one.
         new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progressLoadingFiles.setVisibility(View.INVISIBLE);
            }
        }, 500);
        /* Scrolling events listner for most recent*/
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires on every scroll step. The end is reached when the first visible index plus
                // the visible count equals the total, for example 20 + 10 with 30 items.
                // fetchMoreItems then loads only if ifCanLoadMoreMediaItems allows it.
                int lastViewChildID = firstVisibleItem + visibleItemCount;
                if (lastViewChildID == totalItemCount) {
                   fetchMoreItems();
               }
            }
        });
        // Folder names must be in folders before the spinner adapter is built over the same list
        // two lines below.
        getAllMediaFolders();
        // With startId 0 no _ID bound is added to the query, so this reads the newest page.
        getAllMedias(0, 0);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, folders);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDirectories.setAdapter(adapter);
        spinnerDirectories.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                userSelectSpinner = true;
                return false;
            }
        });
        spinnerDirectories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                if (userSelectSpinner) {
                    // Paging is off while the list is rebuilt, so a scroll callback during the
                    // rebuild cannot start fetchMoreItems for the old folder.
                    ifCanLoadMoreMediaItems = false;
                    userSelectSpinner = false;
                    // mediaList is emptied in place, keeping the same list object the grid adapter
                    // was built with.
                    while (mediaList.size() > 0) {
                        mediaList.remove(0);
                    }

                    grid.smoothScrollToPosition(0);
                    // A fresh allMediaList makes the duplicate check in getAllMedias accept and
                    // count the new folder's rows, so paging can resume.
                    allMediaList = new ArrayList<MediaFile>();
                    // Position 0 is the "All" entry, so selectedDirectory 0 drops the folder
                    // condition; any other position filters on folders.get(position).
                    if (position == 0) {
                        selectedDirectory = 0;
                        allMediaList = new ArrayList<MediaFile>();
                        getAllMedias(0, 0);
                        changeMediaFiles();
                    } else {
                        adapterGrid.notifyDataSetChanged();
                        selectedDirectory = position;
                        getAllMedias(0, 0);
                        // In this branch paging is turned on again after the first page. In the
                        // All branch the value set by getAllMedias is kept.
                        ifCanLoadMoreMediaItems = true;
                        adapterGrid.notifyDataSetChanged();
                        grid.invalidateViews();
                    }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                progressLoadingFiles.setVisibility(View.INVISIBLE);
                            }
                        }, 500);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The accept icon depends on whether the promo stories module is on.
        if (!RecorderConfigurationSingleton.getInstance().modulePromoStories) {
            buttonAccept.setImageResource(R.drawable.ic_add_photo);
        } else {
            buttonAccept.setImageResource(R.drawable.ic_button_accept);
        }
        buttonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each selected file, in selection order, becomes an UploadMediaFile holding its
                // file path, orientation and size.
                ArrayList<UploadMediaFile> paths = new ArrayList<UploadMediaFile>();
                for (int i = 0; i < selectedMediaList.size(); i++) {
                    MediaFile file = selectedMediaList.get(i);
                    String selectedFilePath = getRealPathFromURI(file.getUri());
                    UploadMediaFile uploadMediaFile = new UploadMediaFile(selectedFilePath, file.getOrientation(), file.getWidth(), file.getHeight());
                    // A positive duration marks a video, which also carries its thumbnail as a
                    // Base64 cover.
                    if(file.getDuration()> 0){
                        String cover = BackgroundUploadFileService.generateBase64FromBitmap(file.getThumb());
                        uploadMediaFile.setVideoCover(cover);
                    }
                    paths.add(uploadMediaFile);
                }
                // Sent before the module-specific steps, for receivers that close the recorder
                // screen.
                sendBroadcast(new Intent("finish_activity_video_recorder"));
                // is used from promo stories module ?
                if (RecorderConfigurationSingleton.getInstance().modulePromoStories) {
                    // The selection goes to BackgroundUploadFileService as a Serializable list,
                    // and the same list as JSON is broadcast with action new_promo_stories.
                    Intent intent = new Intent(MediaFileSelectActivity.this, BackgroundUploadFileService.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("selectedPaths", paths);
                    intent.putExtras(bundle);
                    startService(intent);
                    String jsonArrayObject = BackgroundUploadFileService.createJsonFromListOfFiles(paths);
                    Intent mIntent = new Intent("new_promo_stories");
                    mIntent.putExtra("json", jsonArrayObject);
                    sendBroadcast(mIntent);
                }
                // is used from gallery module ?
                if (RecorderConfigurationSingleton.getInstance().moduleGallery) {
                    // Gallery receivers get only the file paths, under the extra "urls". When both
                    // module flags are set, both this branch and the promo stories branch run.
                    Intent intent = new Intent("gallery_new_file");
                    ArrayList<String> urls = new ArrayList<String>();
                    for (int i = 0; i < paths.size(); i++) {
                        urls.add(paths.get(i).getUrl());
                    }
                    intent.putStringArrayListExtra("urls", urls);
                    sendBroadcast(intent);
                }
                // The screen closes whether one module, both or neither handled the selection.
                finish();
            }
        });

        // The multi-select toggle is shown only when more than one file may be chosen.
        if (RecorderConfigurationSingleton.getInstance().fileLimit > 1) {
            ImageButton buttonSelectMultiple = findViewById(R.id.buttonSelectMultiple);
            buttonSelectMultiple.setVisibility(View.VISIBLE);
            buttonSelectMultiple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int i = 0; i < mediaList.size(); i++) {
                        MediaFile file = mediaList.get(i);
                        // Flips the mode on every loaded item. Leaving the mode also clears each
                        // item's check and its selection number.
                        file.setShowMultiple(!file.isShowMultiple());
                        if (!file.isShowMultiple()) {
                            file.setChecked(false);
                            file.setCurrentSelectionPosition(0);
                        }
                        mediaList.set(i, file);

                    }
                    if (mediaList.size() > 0) {
                        // Every item was flipped together, so the first item's new flag stands for
                        // the mode of the whole grid. With an empty grid this block is skipped and
                        // the toolbar keeps its state.
                        boolean status = (mediaList.get(0)).isShowMultiple();
                        adapterGrid.switchShowMultiple();
                        toolbarBottom.setVisibility(status ? View.VISIBLE : View.INVISIBLE);
                        // Leaving multi-select empties the selection and also unchecks every row
                        // in allMediaList, not only the rows in mediaList.
                        if(!status){
                            onUnselectAll();
                            for (int i = 0; i < allMediaList.size(); i++) {
                                MediaFile file1 = allMediaList.get(i);
                                file1.setChecked(false);
                                file1.setCurrentSelectionPosition(0);
                                allMediaList.set(i, file1);
                            }
                        }
                    }
                    adapterGrid.notifyDataSetChanged();
                    grid.invalidateViews();
                    // Resets the adapter's selection counter after every toggle.
                    adapterGrid.clearSelectedCounter();
                }
            });
        }
    }

    /**
     * Fills folders with the bucket display names of media rows matching the photo and video
     * settings, newest first, so folders appear in the order of their most recent item. Unlike
     * getAllMedias, no duration range applies here, so a folder can be listed whose videos are all
     * outside the grid's duration filter.
     */
    public void getAllMediaFolders() {

        String[] mediaColumns = {"DISTINCT " + MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME, MediaStore.Files.FileColumns.BUCKET_ID};
        String selectCond = "";
        // Photos and videos both on gives an OR of the two types; videos only gives the video
        // type; any other setting, both off included, gives images.
        if (RecorderConfigurationSingleton.getInstance().showVideos && RecorderConfigurationSingleton.getInstance().showPhotos) {
            selectCond = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        } else if (RecorderConfigurationSingleton.getInstance().showVideos) {
            selectCond = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        } else {
            selectCond = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        }

        final Cursor toAlbumCursor = getBaseContext().getContentResolver().query(MediaStore.Files.getContentUri("external"), mediaColumns,
                selectCond, null, MediaStore.Files.FileColumns.DATE_ADDED + " DESC " );
        try {
            // If the query returns null, this call throws and the outer catch logs it.
            int folderColumn = toAlbumCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME);
            // On an empty result moveToFirst fails, getString below throws
            // CursorIndexOutOfBoundsException and the inner catch drops it; moveToNext then ends
            // the loop and folders gains nothing.
            toAlbumCursor.moveToFirst();
            do {
                try {
                    String currentFolderTmp = toAlbumCursor.getString(folderColumn); //folder name
                    // Rows with no bucket name are skipped, and the contains check keeps each name
                    // once even when two buckets share a display name.
                    if(currentFolderTmp != null) {
                        if (!folders.contains(currentFolderTmp)) {
                            folders.add(currentFolderTmp);
                        }
                    }
                } catch (CursorIndexOutOfBoundsException e) {
                }catch (NullPointerException e) {
                }
            } while (toAlbumCursor.moveToNext());
            toAlbumCursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Runs one query for up to 30 rows, newest DATE_ADDED first, and appends new ones to
     * allMediaList and mediaList. A positive startId limits rows to _ID values below it. The
     * condition combines the type settings, a duration range for videos and, when
     * selectedDirectory is not 0, the bucket name folders.get(selectedDirectory).
     */
    public void getAllMedias(long startPosition, long startId) {
        // Shown here; the callers hide it with a delayed post.
        progressLoadingFiles.setVisibility(View.VISIBLE);
        String[] mediaColumns = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.DURATION, MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Files.FileColumns.BUCKET_ID, MediaStore.Files.FileColumns.ORIENTATION, MediaStore.Files.FileColumns.WIDTH, MediaStore.Files.FileColumns.HEIGHT};
      final Cursor toAlbumCursor;
        String selectCond = "";
        // Minimum video length in ms for the query: 1000 normally, 9000 when the promo video
        // module is on.
        String minimumTimeDuration = "1000";
        if(RecorderConfigurationSingleton.getInstance().modulePromoVideo){
            minimumTimeDuration = "9000";
        }
        // With the All entry selected no bucket condition is added. The three type branches follow
        // those of getAllMediaFolders, with the video duration range added.
        if(selectedDirectory == 0){
            if (RecorderConfigurationSingleton.getInstance().showVideos && RecorderConfigurationSingleton.getInstance().showPhotos) {
                // The video range is open at both ends: DURATION must exceed the minimum (1000 ms,
                // or 9000 ms for promo video) and stay below timeDurationMilliseconds + 1000. With
                // a 15000 ms setting the bound is 16000, so a 15.9 s clip passes and a 16 s clip
                // does not. With startId = 500 the text begins "_id < 500 AND (", and on the first
                // page (startId 0) the prefix is empty.
                selectCond =  (startId > 0 ? MediaStore.Files.FileColumns._ID + " < " + startId + " AND ":"") + "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR (" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + " AND " + MediaStore.Files.FileColumns.DURATION + " > "+minimumTimeDuration+" AND  " + MediaStore.Files.FileColumns.DURATION + " < "+String.valueOf((RecorderConfigurationSingleton.getInstance().timeDurationMilliseconds+1000))+ "))" ;
            } else if (RecorderConfigurationSingleton.getInstance().showVideos) {
                selectCond = (startId > 0 ? MediaStore.Files.FileColumns._ID + " < " + startId + " AND ":"") + "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + " AND " + MediaStore.Files.FileColumns.DURATION + " > "+minimumTimeDuration+" AND  " + MediaStore.Files.FileColumns.DURATION + " < "+String.valueOf((RecorderConfigurationSingleton.getInstance().timeDurationMilliseconds+1000))+ ")";
            } else {
                selectCond = (startId > 0 ? MediaStore.Files.FileColumns._ID + " < " + startId + " AND ":"") + "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + ")";
            }
        }else {
            if (RecorderConfigurationSingleton.getInstance().showVideos && RecorderConfigurationSingleton.getInstance().showPhotos) {
                // The folder name is quoted into the SQL with each single quote doubled, so a
                // folder named Kid's becomes 'Kid''s'.
                selectCond =  (startId > 0 ? MediaStore.Files.FileColumns._ID + " < " + startId + " AND ":"") +  "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR (" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + " AND " + MediaStore.Files.FileColumns.DURATION + " > "+minimumTimeDuration+" AND " + MediaStore.Files.FileColumns.DURATION + " < "+String.valueOf((RecorderConfigurationSingleton.getInstance().timeDurationMilliseconds+1000))+ ")) AND (" + MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME + "='" + folders.get(selectedDirectory).replace("'", "''") + "' OR " +MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME + "='" + folders.get(selectedDirectory).replace("'", "''") + "'" + ")" ;
            } else if (RecorderConfigurationSingleton.getInstance().showVideos) {
                selectCond = (startId > 0 ? MediaStore.Files.FileColumns._ID + " < " + startId + " AND ":"") + "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + " AND " + MediaStore.Files.FileColumns.DURATION + " > "+minimumTimeDuration+" AND " + MediaStore.Files.FileColumns.DURATION + " < "+String.valueOf((RecorderConfigurationSingleton.getInstance().timeDurationMilliseconds+1000))+ ") AND (" + MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME + "='" + folders.get(selectedDirectory).replace("'", "''") + "'" + ")" ;
            } else {
                selectCond = (startId > 0 ? MediaStore.Files.FileColumns._ID + " < " + startId + " AND ":"") + "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + ") AND (" + MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME + "='" + folders.get(selectedDirectory).replace("'", "''") + "'" + ")" ;
            }
        }


            // LIMIT is appended after the sort order, so each call reads at most 30 rows.
            toAlbumCursor = getBaseContext().getContentResolver().query(MediaStore.Files.getContentUri("external"), mediaColumns,
                selectCond, null, MediaStore.Files.FileColumns.DATE_ADDED + " DESC LIMIT 30" );
        try {
            int idColumn = toAlbumCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
            int displayNameColumn = toAlbumCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME);
            int durationColumn = toAlbumCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DURATION);
            int sizeColumn = toAlbumCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE);
            int bucketNameColumn = toAlbumCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME);
            int orientationColumn = toAlbumCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.ORIENTATION);
            int widthColumn = toAlbumCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.WIDTH);
            int heightColumn = toAlbumCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.HEIGHT);
            // On an empty result the first read throws CursorIndexOutOfBoundsException, which the
            // inner catch turns into ifCanLoadMoreMediaItems false. numberOfAddedItems stays 0 in
            // that case, so the check after the loop sets the same value.
            toAlbumCursor.moveToFirst();
            int numberOfAddedItems = 0;
            do {
                try {
                    long tmpId = toAlbumCursor.getLong(idColumn);
                    String displayName = toAlbumCursor.getString(displayNameColumn);
                    int duration = toAlbumCursor.getInt(durationColumn);
                    int size = toAlbumCursor.getInt(sizeColumn);
                    int orientation = toAlbumCursor.getInt(orientationColumn);
                    int width = toAlbumCursor.getInt(widthColumn);
                    int height = toAlbumCursor.getInt(heightColumn);
                    // Rows without a display name are ignored and do not count toward
                    // numberOfAddedItems.
                    if (displayName != null) {
                        String bucketNameColumnText = toAlbumCursor.getString(bucketNameColumn);
                        Uri fileUri;
                        // Duration decides the kind: a positive value builds a Uri in the video
                        // table, anything else one in the images table, both from the same _ID.
                        if (duration > 0) {
                            fileUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, tmpId);
                            // videos take their real dimensions and rotation from the file itself
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            // If the retriever fails, including when a key is missing and
                            // Integer.valueOf throws, values already parsed are kept and the rest
                            // stay as MediaStore gave them.
                            try {
                                retriever.setDataSource(getRealPathFromURI(fileUri));
                                width =  Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                                height =  Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                                orientation = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                            } catch (RuntimeException e1) {

                            } finally {
                                retriever.release();
                            }
                        } else {
                            fileUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, tmpId);
                        }
                        // A bucket seen for the first time is appended to folders, so the spinner
                        // list can grow while paging. A null name is never added, and indexOf then
                        // gives -1.
                        if (!folders.contains(bucketNameColumnText)) {
                            if(bucketNameColumnText != null) {
                                folders.add(bucketNameColumnText);
                            }
                        }
                        // The item's folder index in folders.
                        int positionFolder = folders.indexOf(bucketNameColumnText);
                        MediaFile mediaFile = new MediaFile(tmpId, fileUri, displayName, positionFolder, duration, size);
                        mediaFile.setDimensions(orientation,width,height);
                        boolean isNewToAllList = true;
                        // Rows are matched by _ID, so a row already held is not added twice. Only
                        // rows that are new to allMediaList count toward numberOfAddedItems.
                        for (int i = 0; i < allMediaList.size(); i++) {
                            if (allMediaList.get(i).getId() == mediaFile.getId()) {
                                isNewToAllList = false;
                            }
                        }
                        if (isNewToAllList) {
                            numberOfAddedItems++;
                            allMediaList.add(mediaFile);
                        }
                        boolean isNewToMediaList = true;
                        for (int i = 0; i < mediaList.size(); i++) {
                            if (mediaList.get(i).getId() == mediaFile.getId()) {
                                isNewToMediaList = false;
                            }
                        }
                        if (isNewToMediaList) {
                            mediaList.add(mediaFile);
                        }
                        // The grid is refreshed after each accepted row, and once more after the
                        // page is done.
                        adapterGrid.notifyDataSetChanged();
                        grid.invalidateViews();
                    }
                } catch (CursorIndexOutOfBoundsException e) {
                    ifCanLoadMoreMediaItems = false;
                }
            } while (toAlbumCursor.moveToNext());
            // Called once per page, after every row of the page is in the lists.
            adapterGrid.updateAllItemData();
            adapterGrid.notifyDataSetChanged();
            grid.invalidateViews();
            // A page that brings no row new to allMediaList stops further paging; a page that does
            // reopens it.
            if(numberOfAddedItems == 0){
                ifCanLoadMoreMediaItems = false;
            }else{
                ifCanLoadMoreMediaItems = true;
                adapterGrid.notifyDataSetChanged();
                grid.invalidateViews();
            }
            toAlbumCursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only refreshes the grid; the All branch of the spinner calls it after the first page is
     * loaded.
     */
    private void changeMediaFiles() {
            adapterGrid.notifyDataSetChanged();
            grid.invalidateViews();
    }

    /**
     * Loads only when paging is allowed and the grid holds at least one item. The last item's _ID
     * becomes the bound, so the query asks for lower ids.
     */
    private void fetchMoreItems() {
        if(ifCanLoadMoreMediaItems && mediaList.size()>0){
            long idOfLastRecord = mediaList.get(mediaList.size() - 1).getId();
            // The size of allMediaList before the load marks where new rows start, and each new
            // row gets updateItemData at the next grid index. With 30 shown and 30 more loaded,
            // indexes 30 through 59 are updated.
            int numberOfItemFetched = allMediaList.size();
            int numberOfMediaItem = mediaList.size();
            getAllMedias(numberOfItemFetched, idOfLastRecord);
            for (int i = numberOfItemFetched; i < allMediaList.size(); i++) {
                adapterGrid.updateItemData(numberOfMediaItem);
                numberOfMediaItem++;
            }
            adapterGrid.notifyDataSetChanged();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressLoadingFiles.setVisibility(View.INVISIBLE);
                }
            }, 500);
        }
    }

    @Override
    public void showToolbar() {
        toolbarBottom.setVisibility(View.VISIBLE);
    }

    @Override
    public void openMedia(String typeMedia, Uri uri, int orientation, int width, int height) {
        // The preview gets the file path resolved from the Uri, and cameraIndex -1 on every call.
        Intent intent = new Intent(getBaseContext(), VideoPhotoPreviewActivity.class);
        intent.putExtra("type", typeMedia);
        intent.putExtra("url", getRealPathFromURI(uri));
        intent.putExtra("cameraIndex", -1);
        intent.putExtra("orientation", orientation);
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        startActivity(intent);
    }

    @Override
    public void openMedia(String typeMedia, Uri uri, int orientation, int width, int height, long id) {
        // Same extras as the overload above, plus the MediaStore id.
        Intent intent = new Intent(getBaseContext(), VideoPhotoPreviewActivity.class);
        intent.putExtra("type", typeMedia);
        intent.putExtra("url", getRealPathFromURI(uri));
        intent.putExtra("cameraIndex", -1);
        intent.putExtra("orientation", orientation);
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        intent.putExtra("id", id);
        startActivity(intent);
    }

    @Override
    public void openMedia(String typeMedia, Uri uri, int orientation, int width, int height, long id, String videoCover) {
        // Adds the video cover string as well as the id.
        Intent intent = new Intent(getBaseContext(), VideoPhotoPreviewActivity.class);
        intent.putExtra("type", typeMedia);
        intent.putExtra("url", getRealPathFromURI(uri));
        intent.putExtra("cameraIndex", -1);
        intent.putExtra("orientation", orientation);
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        intent.putExtra("videoCover", videoCover);
        intent.putExtra("id", id);
        startActivity(intent);
    }

    @Override
    public void onSelectedFile(MediaFile mediaFile) {
        // Appended at the end, so the new file's number is the new list size.
        selectedMediaList.add(mediaFile);
        adapterBottomList.notifyDataSetChanged();
    }

    @Override
    public void onUnselectedFile(MediaFile mediaFile) {
        // Finds the last entry with the same _ID; if none matches, the list is left as it is.
        int i = -1;
        for (int k = 0; k < selectedMediaList.size(); k++) {
            MediaFile file = selectedMediaList.get(k);
            if (file.getId() == mediaFile.getId()) {
                i = k;
            }
        }
        if (i > -1) {
            selectedMediaList.remove(i);
            adapterBottomList.notifyDataSetChanged();
        }
        // Every selection number in both lists is reset to 0 before renumbering, so the removed
        // item loses its number.
        for (int k = 0; k < allMediaList.size(); k++) {
            MediaFile file = allMediaList.get(k);
            file.setCurrentSelectionPosition(0);
            allMediaList.set(k, file);
            adapterGrid.notifyDataSetChanged();
            grid.invalidateViews();
        }

        for (int k = 0; k < mediaList.size(); k++) {
            MediaFile file = mediaList.get(k);
            file.setCurrentSelectionPosition(0);
            mediaList.set(k, file);
            adapterGrid.notifyDataSetChanged();
            grid.invalidateViews();
        }

        // Remaining picks are renumbered by their order in selectedMediaList. With A, B and C
        // picked and B dropped, A keeps 1 and C becomes 2.
        for (int k = 0; k < selectedMediaList.size(); k++) {
            MediaFile ms = selectedMediaList.get(k);
            for (int j = 0; j < allMediaList.size(); j++) {
                MediaFile file = allMediaList.get(j);
                if (file.getId() == ms.getId()) {
                    file.setCurrentSelectionPosition(k + 1);
                    allMediaList.set(j, file);
                    adapterGrid.notifyDataSetChanged();
                    grid.invalidateViews();
                }
            }
            for (int j = 0; j < mediaList.size(); j++) {
                MediaFile file = mediaList.get(j);
                if (file.getId() == ms.getId()) {
                    file.setCurrentSelectionPosition(k + 1);
                    mediaList.set(j, file);
                    adapterGrid.notifyDataSetChanged();
                    grid.invalidateViews();
                }
            }
        }
        adapterGrid.updateAllItemData();
    }

    /**
     * Reads the DATA column, the file path, of the row behind the Uri. With no matching row the
     * result is null, and callers pass that on as it is.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Files.FileColumns.DATA};
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        String path = null;
        if (cursor.moveToFirst()) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
            path = cursor.getString(column_index);
        }
        cursor.close();
        return path;
    }

    @Override
    public void onUnselectAll() {
        // Emptied in place rather than replaced, keeping the object the strip's adapter was built
        // with.
        while(selectedMediaList.size()>0){
            selectedMediaList.remove(0);
        }
        adapterBottomList.notifyDataSetChanged();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Resets the flag set in onCreate.
        MainActivity.isMediaListVisible = false;
        // unregisterReceiver throws if the receiver already unregistered itself after a finish
        // broadcast; the empty catch absorbs that.
        try{
            if (broadcastReceiver != null) {
                unregisterReceiver(broadcastReceiver);
            }
        }catch(Exception e){

        }
        super.onDestroy();
    }

    @Override
    public void onActivityDestroy() {
    }
    private void registerReceivers() {
        // On the finish broadcast the receiver unregisters itself before finishing the activity,
        // so it acts at most once.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("finish_activity_media_file_select")) {
                    unregisterReceiver(this);
                    MediaFileSelectActivity.this.finish();
                }
            }
        };
        registerReceiver(broadcastReceiver, new IntentFilter("finish_activity_media_file_select"));
        isReceiverRegistered = true;
    }

    /**
     * Ids queued by willDeleteFile until deleteFiles removes them from the grid.
     */
    private ArrayList<Long> willDeleteIds = new ArrayList<Long>();

    @Override
    public void willDeleteFile(final long id) {
        willDeleteIds.add(id);
    }

    @Override
    public void deleteFiles() {
        // For each queued id, the last matching item is removed from mediaList only; allMediaList
        // keeps it. The queue is then replaced by an empty list.
        for(int i=0;i<willDeleteIds.size();i++){
            Long idWillDelete = willDeleteIds.get(i);
            int itemPosition = -1;
            for(int j=0;j<mediaList.size();j++){
                MediaFile item = mediaList.get(j);
                // Both ids are boxed, so equals compares their values; == on two Long objects
                // would compare references.
                Long currentItemId = Long.valueOf(item.getId());
                boolean idDelete = currentItemId.equals(idWillDelete);
                if(idDelete){
                    itemPosition = j;
                }
            }
            if(itemPosition>-1){
                mediaList.remove(itemPosition);
                adapterGrid.notifyDataSetChanged();
                grid.invalidateViews();
            }
        }
        willDeleteIds = new ArrayList<>();
    }
}

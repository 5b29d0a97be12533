/*
 * Shows a preview of a just-captured or picked photo or video and lets the user accept or cancel
 * it. Setup runs 300 ms after onCreate. It reads the media type, path, size and orientation from
 * the launching Intent. It then fills either the ImageView or the AutoFitTextureView, and puts a
 * blurred copy behind it. For video, playback starts only once the texture surface exists, and the
 * lifecycle callbacks pause, resume and release that one player. Accepting hands the file on by
 * broadcasts or an upload service, chosen by the RecorderConfigurationSingleton module flags, then
 * closes the screen.
 */
package me.surrogate.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.appcompat.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class VideoPhotoPreviewActivity extends AppCompatActivity implements TextureView.SurfaceTextureListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener {
    /**
     * image shows the photo itself; imageBlur is the blurred, center-cropped backdrop used for
     * both photos and videos.
     */
    ImageView image,imageBlur;
    String url;
    Integer cameraIndex;
    AutoFitTextureView videoView;
    Button btnAcceptNotStories;
    ImageButton btnAccept,btnCancel;
    /**
     * Set only after the player has been created, prepared and started without an exception, so
     * onPause and onResume leave mMediaPlayer alone while this is false.
     */
    boolean isPlaying = false;
    ConstraintLayout constraintLayout;
    MediaPlayer mMediaPlayer;
    /**
     * Media size and rotation in degrees from the Intent; width and height default to 1 and
     * orientation to 0 when the extras are missing.
     */
    int mWidth,mHeight,mOrientation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_photo_preview);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        // Views report a width and height of 0 until their first layout pass, and setupViewEvents
        // reads getWidth and getHeight, so it runs after a 300 ms delay instead of directly.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setupViewEvents();
            }
        }, 300);
    }

    private void setupViewEvents() {
        image = findViewById(R.id.imageView);
        imageBlur = findViewById(R.id.imageViewBlur);
        videoView = findViewById(R.id.videoView);
        constraintLayout = findViewById(R.id.constraint_layout_constraint_layout);

        String type = getIntent().getStringExtra("type");
        url = getIntent().getStringExtra("url");
        // Default 1 when the extra is absent, which takes the mirrored video path below.
        cameraIndex = getIntent().getIntExtra("cameraIndex",1);
        mWidth = getIntent().getIntExtra("width",1);
        mHeight = getIntent().getIntExtra("height",1);
        mOrientation = getIntent().getIntExtra("orientation",0);
        boolean dimFlipped = getIntent().getBooleanExtra("dimFlipped",false);
        boolean takenFront = false;
        if(getIntent().hasExtra("takenFront")){
            takenFront = getIntent().getBooleanExtra("takenFront",false);
        }


        if(type.equals("photo")) {
            Bitmap bmp = BitmapFactory.decodeFile(url);
            // Halves both sides of wide photos, e.g. 4000x3000 becomes 2000x1500, before rotating
            // and blurring.
            if(bmp.getWidth() > 2000){
                bmp = Bitmap.createScaledBitmap(bmp,Math.round(bmp.getWidth()/2),Math.round(bmp.getHeight()/2),false);
            }
            Matrix matrix = new Matrix();
            ByteArrayOutputStream outstr = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, outstr);

            // setRotate replaces any earlier rotation instead of adding to it, so with dimFlipped
            // the result is a 90 degree turn whatever mOrientation is.
            matrix.setRotate(mOrientation);
            if(dimFlipped){
                matrix.setRotate(90);
            }
            Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, Math.round(bmp.getWidth()), Math.round(bmp.getHeight()), matrix, true);

            image.setImageBitmap(rotatedBitmap);
            //Blur bitmap
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Blur source is the rotated photo re-encoded as JPEG quality 50 and decoded at 1/8
            // per side, e.g. 2000x1500 becomes about 250x188, so BlurBuilder works on a small
            // bitmap.
            options.inSampleSize = 8;
            ByteArrayOutputStream outstr2 = new ByteArrayOutputStream();
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, outstr2);
            byte[] byteArray2 = outstr2.toByteArray();
            Bitmap bmResized = BitmapFactory.decodeByteArray(byteArray2, 0, byteArray2.length, options);
            Bitmap blurredImage = BlurBuilder.blur(this,bmResized);
            //set blur bitmap
            imageBlur.setImageBitmap(blurredImage);
            imageBlur.setVisibility(View.VISIBLE);
            imageBlur.setScaleType(ImageView.ScaleType.CENTER_CROP);


            // Decide how to set the image, zoomed or centered
            if((mOrientation == 90|| mOrientation == 270) || takenFront){
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }else{
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            if(!takenFront && mOrientation == 0 && mWidth < mHeight){
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            image.setVisibility(View.VISIBLE);
        }else if(type.equals("video")) {
            if (cameraIndex == 1) {
                // A scaleX of -1 mirrors the TextureView horizontally.
                videoView.setScaleX(-1);
            }
            videoView.setVisibility(View.VISIBLE);

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Full-screen sizing is used unless the promo-video or cover-video module is active,
            // in which case the view fills the constraint layout instead.
            if(!RecorderConfigurationSingleton.getInstance().modulePromoVideo && !RecorderConfigurationSingleton.getInstance().moduleCoverVideo) {
                ConstraintLayout.LayoutParams paramsVideo = new ConstraintLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels);

                videoView.setLayoutParams(paramsVideo);

                float newHeight = 0;
                // A size of 0 falls back to the screen size so the division below has a non-zero
                // divisor.
                if (mHeight == 0) {
                    mHeight = metrics.heightPixels;
                }
                if (mWidth == 0) {
                    mWidth = metrics.widthPixels;
                }

                // getWidth returns the size from the last layout pass, not the params just set.
                // Example: width 1080, mWidth 1920, mHeight 1080 gives newHeight 1080*1920/1080 =
                // 1920, computed in int before becoming float.
                int newWidth = videoView.getWidth();
                newHeight = (newWidth * mWidth) / mHeight;
                //Margin
                float translateY = (videoView.getHeight() - newHeight) / 2;
                videoView.setTranslationY(translateY);
                // Height and width are passed swapped, giving the view a portrait ratio for a
                // landscape-recorded stream.
                videoView.setAspectRatio(mHeight, mWidth);

                // Resize the TextureView
                paramsVideo = new ConstraintLayout.LayoutParams(videoView.getWidth(), Math.round(newHeight));
                videoView.setLayoutParams(paramsVideo);
            }else{
                ConstraintLayout.LayoutParams paramsVideo = new ConstraintLayout.LayoutParams(constraintLayout.getWidth(), constraintLayout.getHeight());

                videoView.setLayoutParams(paramsVideo);

                videoView.setAspectRatio(mHeight, mWidth);
            }
            videoView.setSurfaceTextureListener(this);

            //Blur imageView
            if(getIntent().hasExtra("id")) {
                long id = getIntent().getLongExtra("id", -1);
                if (id > -1) {
                    //Blur bitmap
                    Bitmap thumb = MediaStore.Video.Thumbnails.getThumbnail(
                            getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND,
                            null);
                    Matrix matrix = new Matrix();
                    // An identity Matrix applies no rotation or scaling here.
                    Bitmap rotatedBitmap = Bitmap.createBitmap(thumb, 0, 0, Math.round(thumb.getWidth()), Math.round(thumb.getHeight()), matrix, true);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Same shrink-and-blur pipeline as for photos: JPEG quality 50, decoded at 1/8
                    // per side, then BlurBuilder.
                    options.inSampleSize = 8;
                    ByteArrayOutputStream outstr2 = new ByteArrayOutputStream();
                    rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, outstr2);
                    byte[] byteArray2 = outstr2.toByteArray();
                    Bitmap bmResized = BitmapFactory.decodeByteArray(byteArray2, 0, byteArray2.length, options);
                    Bitmap blurredImage = BlurBuilder.blur(this, bmResized);
                    //set blur bitmap
                    imageBlur.setImageBitmap(blurredImage);
                    imageBlur.setVisibility(View.VISIBLE);
                    imageBlur.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            }else if(getIntent().hasExtra("videoCover")){
                String imgUrl = getIntent().getStringExtra("videoCover");

                Bitmap thumb = BackgroundUploadFileService.generateImageFromBase64(imgUrl);
                Matrix matrix = new Matrix();
                Bitmap rotatedBitmap = Bitmap.createBitmap(thumb, 0, 0, Math.round(thumb.getWidth()), Math.round(thumb.getHeight()), matrix, true);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 8;
                ByteArrayOutputStream outstr2 = new ByteArrayOutputStream();
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, outstr2);
                byte[] byteArray2 = outstr2.toByteArray();
                Bitmap bmResized = BitmapFactory.decodeByteArray(byteArray2, 0, byteArray2.length, options);
                Bitmap blurredImage = BlurBuilder.blur(this, bmResized);
                //set blur bitmap
                imageBlur.setImageBitmap(blurredImage);
                imageBlur.setVisibility(View.VISIBLE);
                imageBlur.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            // For upright (0/180) or square video, this second pass overrides the ratio set above
            // with width:height. Example: width 1080, mWidth 1080, mHeight 1920 gives newHeight
            // 1080*1920/1080 = 1920.
            if((mOrientation == 0|| mOrientation == 180) || (mWidth == mHeight)) {
                videoView.setAspectRatio(mWidth, mHeight);
                float newHeight = 0;
                int newWidth = videoView.getWidth();
                newHeight = (newWidth * mHeight) / mWidth;
                //Margin
                float translateY = (videoView.getHeight() - newHeight) / 2;
                videoView.setTranslationY(translateY);

                // Resize the TextureView
                ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(videoView.getWidth(), Math.round(newHeight));
                videoView.setLayoutParams(params);
            }

            // After another 100 ms the view is centred horizontally. Example: view 1200 wide in a
            // 1080 layout gives totalMargin (1200-1080)/2 = 60 in int arithmetic, so it moves 60
            // px left.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    //Margin
                    float totalMargin = (videoView.getWidth() - constraintLayout.getWidth())/2;
                    videoView.setTranslationX(-1 * totalMargin);

                }
            },100);
        }

        // Both accept buttons call acceptContent; only one is visible at a time, chosen by
        // modulePromoStories below.
        btnAcceptNotStories = findViewById(R.id.select_button_not_stories);
        btnAcceptNotStories.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptContent();
            }
        });

        btnAccept = findViewById(R.id.buttonAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptContent();
            }
        });

        btnCancel = findViewById(R.id.buttonCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if(!RecorderConfigurationSingleton.getInstance().modulePromoStories){
            btnAccept.setVisibility(View.INVISIBLE);
            btnAcceptNotStories.setVisibility(View.VISIBLE);
        }else{
            btnAccept.setVisibility(View.VISIBLE);
            btnAcceptNotStories.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hands the file on and finishes the screen. Each action string is a plain broadcast, so only
     * receivers registered elsewhere for those strings react.
     */
    private void acceptContent() {
        //Send the file URL
        sendBroadcast(new Intent("finish_activity_video_recorder"));
        sendBroadcast(new Intent("finish_activity_media_file_select"));
        if(RecorderConfigurationSingleton.getInstance().modulePromoStories) {
            sendBroadcast(new Intent("show_loader_promo_stories"));
        }

        ArrayList<UploadMediaFile> selectedFiles = new ArrayList<>();
        // One UploadMediaFile carries path, orientation and size; the video cover and the flip
        // flag are attached only when those extras exist.
        UploadMediaFile upload = new UploadMediaFile(url,mOrientation,mWidth,mHeight);

        //Attach the base64 video cover
        if(getIntent().hasExtra("videoCover")){
            String base64 = getIntent().getStringExtra("videoCover");
            upload.setVideoCover(base64);
        }
        //Get if it needs to be flipped
        if(getIntent().hasExtra("flip") && getIntent().getBooleanExtra("flip",false)){
            upload.setFlip(1);
        }

        selectedFiles.add(upload);

        if(RecorderConfigurationSingleton.getInstance().modulePromoStories) {
            // In stories mode the single-item list goes both to BackgroundUploadFileService as a
            // Serializable extra and, as JSON, to the new_promo_stories broadcast.
            Intent uploadFilesIntent = new Intent(this, BackgroundUploadFileService.class);
            Bundle b = new Bundle();
            b.putSerializable("selectedPaths", selectedFiles);
            uploadFilesIntent.putExtras(b);
            this.startService(uploadFilesIntent);
            String json = BackgroundUploadFileService.createJsonFromListOfFiles(selectedFiles);
            Intent i = new Intent("new_promo_stories");
            i.putExtra("json", json);
            sendBroadcast(i);
        }else{
            // These module checks are independent ifs, so with several flags set the same url is
            // broadcast to each of them in turn.
            if(RecorderConfigurationSingleton.getInstance().modulePromoVideo)
            {
                Intent i = new Intent("promo_video_new_file");
                i.putExtra("url",url);
                //If it needs to be flipped
                if(getIntent().hasExtra("flip")){
                    i.putExtra("flip",getIntent().getBooleanExtra("flip",false));
                }
                sendBroadcast(i);
            }
            if(RecorderConfigurationSingleton.getInstance().moduleCoverVideo){
                Intent i = new Intent("cover_video_new_file");
                i.putExtra("url",url);
                sendBroadcast(i);
            }
            if(RecorderConfigurationSingleton.getInstance().moduleCoverImage){
                Intent i = new Intent("cover_image_new_file");
                i.putExtra("url",url);
                sendBroadcast(i);
            }
            if(RecorderConfigurationSingleton.getInstance().moduleAvatar){
                Intent i = new Intent("avatar_new_file");
                i.putExtra("url",url);
                sendBroadcast(i);
            }
            if(RecorderConfigurationSingleton.getInstance().moduleGallery){
                Intent i = new Intent("gallery_new_file");
                ArrayList<String> selectedFilesString = new ArrayList<String>();
                selectedFilesString.add(url);
                // The gallery receiver gets a list under "urls", even for a single file.
                i.putStringArrayListExtra("urls",selectedFilesString);
                sendBroadcast(i);
            }
        }

        finish();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Called once the TextureView's surface exists, which setSurfaceTextureListener in
        // setupViewEvents arranges.
        Surface surface = new Surface(surfaceTexture);

        try {
            mMediaPlayer = new MediaPlayer();


            mMediaPlayer.setLooping(true);
            mMediaPlayer.setDataSource(url);
            mMediaPlayer.setSurface(surface);
            // Synchronous prepare, so start below can run directly afterwards; the listeners are
            // attached after it.
            mMediaPlayer.prepare();
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnVideoSizeChangedListener(this);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Crop mode fills the surface, cutting off parts of frames whose ratio differs from
            // the view.
            mMediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);

            //Start player
            mMediaPlayer.start();
            isPlaying = true;

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning true lets the TextureView release the SurfaceTexture.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {

    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {

    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {

    }

    @Override
    protected void onDestroy() {
        // Only videos create a player. stop throws IllegalStateException when the player never
        // reached a playable state. The player is then released in the catch, and
        // super.onDestroy still runs.
        if(!getIntent().getStringExtra("type").equals("photo")) {
            try {
                if (mMediaPlayer != null) {
                    mMediaPlayer.stop();
                    mMediaPlayer.release();
                }
            } catch (IllegalStateException e) {
                mMediaPlayer.release();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(!getIntent().getStringExtra("type").equals("photo")) {
            //Pause player
            if (isPlaying) {
                mMediaPlayer.pause();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!getIntent().getStringExtra("type").equals("photo")) {
            //Resume player
            if (isPlaying) {
                mMediaPlayer.start();
            }
        }
    }
}

/*
 * Drives the camera2 API for a recording screen and hands each captured photo or video to the
 * preview screen. onResume opens the camera once the texture view has a surface; the state
 * callback starts a preview session, and startSession swaps it for a record session after
 * MediaRecorder is prepared. Recording ends by button or by the delayed stopRecording runnable on
 * the same handler, and stopRecordingVideo then returns to the preview. onPause and camera
 * switches close the session, device, recorder and preview surface together, so the next
 * openCamera starts fresh. Photos come from the preview bitmap, not from a still capture.
 */
package me.surrogate.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * The recorder screen: camera preview, a photo taken from the preview, a video recorded until the
 * button is pressed again or RecorderConfigurationSingleton's time limit passes, switching between
 * the back (cameraIndex 0) and front (1) camera, and the media list. Photos and videos open in
 * VideoPhotoPreviewActivity. The camera works on the main thread.
 */
public class Camera2VideoFragment extends Fragment implements View.OnClickListener {
    /**
     * Sized by setAspectRatio to the chosen video size with its sides swapped.
     */
    private AutoFitTextureView textureView;
    private ImageButton buttonGallery, buttonPhoto, buttonVideo, buttonSwitchCamera;
    private CameraDevice cameraDevice;
    private CameraCaptureSession session;
    /**
     * Created anew in each openCamera, configured per recording, reset after each stop and
     * released in closeCamera.
     */
    private MediaRecorder mediaRecorder;
    /**
     * Made once from the texture and shared by the preview and record sessions until closeCamera
     * releases it.
     */
    private Surface previewSurface;
    private Size videoSize;
    /**
     * Degrees read from the camera characteristics, used by orientationHint.
     */
    private int sensorOrientation;
    /**
     * 0 asks for a back-facing camera and 1 for a front-facing one; onClick toggles it with 1 -
     * cameraIndex.
     */
    private int cameraIndex = 0;
    private boolean isRecording = false;
    private String videoPath;
    /**
     * Orientation hint of the current recording, passed on to the preview screen.
     */
    private int videoOrientation;
    /**
     * Camera callbacks, session callbacks and the stop timer all run on this main-looper handler,
     * so these fields are touched from one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static Camera2VideoFragment newInstance() {
        return new Camera2VideoFragment();
    }

    /**
     * Installed when the view had no surface at onResume; the camera opens once the surface
     * exists.
     */
    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // Returning true lets the view release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // The device is stored before startPreview, which checks for it.
            cameraDevice = camera;
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // The device is closed and dropped; no preview runs until the camera is opened again.
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            // On a device error the host activity finishes, leaving the recorder screen.
            camera.close();
            cameraDevice = null;
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    };

    /**
     * Posted with the time limit when recording starts and removed on every stop, so a leftover
     * timer cannot end a later recording.
     */
    private final Runnable stopRecording = new Runnable() {
        @Override
        public void run() {
            stopRecordingVideo();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera2_video, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        textureView = view.findViewById(R.id.texture);
        buttonGallery = view.findViewById(R.id.buttonGallery);
        buttonPhoto = view.findViewById(R.id.buttonPhoto);
        buttonVideo = view.findViewById(R.id.buttonVideo);
        buttonSwitchCamera = view.findViewById(R.id.buttonSwitchCamera);
        buttonGallery.setOnClickListener(this);
        buttonPhoto.setOnClickListener(this);
        buttonVideo.setOnClickListener(this);
        buttonSwitchCamera.setOnClickListener(this);
        // Buttons start in the idle state before the camera opens.
        showIdleButtons(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a pause the surface may still exist, and then the listener would not fire again,
        // so the camera is opened directly.
        if (textureView.isAvailable()) {
            openCamera();
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    @Override
    public void onPause() {
        // A recording cut short by leaving the screen is dropped.
        handler.removeCallbacks(stopRecording);
        isRecording = false;
        showIdleButtons(true);
        closeCamera();
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.buttonPhoto) {
            takePhoto();
        } else if (id == R.id.buttonVideo) {
            if (isRecording) {
                stopRecordingVideo();
            } else {
                startRecordingVideo();
            }
        } else if (id == R.id.buttonSwitchCamera) {
            // Switching closes everything, the recorder included, and openCamera builds a new one
            // for the other facing.
            closeCamera();
            cameraIndex = 1 - cameraIndex;
            openCamera();
        } else if (id == R.id.buttonGallery) {
            openMediaList();
        }
    }

    /**
     * Photo and video buttons follow the module's showPhotos / showVideos; while recording only
     * the video button (now a stop button) stays.
     */
    private void showIdleButtons(boolean idle) {
        // The singleton is read on each call, so changes to its flags show on the next call.
        RecorderConfigurationSingleton config = RecorderConfigurationSingleton.getInstance();
        buttonGallery.setVisibility(idle ? View.VISIBLE : View.INVISIBLE);
        buttonSwitchCamera.setVisibility(idle ? View.VISIBLE : View.INVISIBLE);
        buttonPhoto.setVisibility(idle && config.showPhotos ? View.VISIBLE : View.GONE);
        buttonVideo.setVisibility(config.showVideos ? View.VISIBLE : View.GONE);
        // Idle shows the play icon, recording the pause icon.
        buttonVideo.setImageResource(idle ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause);
    }

    /**
     * Opens the camera facing the current cameraIndex (or the first camera when none faces that
     * way); the preview starts once it is open.
     */
    private void openCamera() {
        Activity activity = getActivity();
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] ids = manager.getCameraIdList();
            if (ids.length == 0) {
                return;
            }
            int facing = cameraIndex == 1 ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
            String cameraId = ids[0];
            for (String id : ids) {
                // Cameras that report no LENS_FACING never match.
                Integer lensFacing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (lensFacing != null && lensFacing == facing) {
                    cameraId = id;
                    break;
                }
            }
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // A missing sensor orientation counts as 0.
            sensorOrientation = orientation == null ? 0 : orientation;
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Without a stream configuration map, 1280x720 is used.
            videoSize = map == null ? new Size(1280, 720) : chooseVideoSize(map.getOutputSizes(MediaRecorder.class));
            // The sensor is landscape and the screen portrait, so the view takes the swapped ratio.
            textureView.setAspectRatio(videoSize.getHeight(), videoSize.getWidth());
            // The recorder exists from here on but is only configured in startRecordingVideo.
            mediaRecorder = new MediaRecorder();
            // Opening is asynchronous; stateCallback receives the device on the handler.
            manager.openCamera(cameraId, stateCallback, handler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * The largest 16:9 size up to 1920 wide, else the smallest size offered.
     */
    private static Size chooseVideoSize(Size[] choices) {
        for (Size size : choices) {
            // Integer math: 1280x720 gives 720 * 16 / 9 = 1280, a match, and 1440x1080 gives 1920,
            // no match. The first match in the order the camera lists its sizes is returned.
            if (size.getWidth() == size.getHeight() * 16 / 9 && size.getWidth() <= 1920) {
                return size;
            }
        }
        // With no match, the last size in the list is taken.
        return choices[choices.length - 1];
    }

    private void closeCamera() {
        // The session is closed before the device it belongs to.
        closeSession();
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (previewSurface != null) {
            // Releasing the surface lets previewSurface build a new one with the next camera's
            // video size.
            previewSurface.release();
            previewSurface = null;
        }
    }

    private void closeSession() {
        if (session != null) {
            session.close();
            session = null;
        }
    }

    private Surface previewSurface() {
        if (previewSurface == null) {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            // The buffer takes the video size in sensor orientation, such as 1280x720, while the
            // view shows it at 720:1280.
            texture.setDefaultBufferSize(videoSize.getWidth(), videoSize.getHeight());
            previewSurface = new Surface(texture);
        }
        return previewSurface;
    }

    private void startPreview() {
        // Both the open device and the view's surface are needed; without either nothing happens.
        if (cameraDevice == null || !textureView.isAvailable()) {
            return;
        }
        startSession(CameraDevice.TEMPLATE_PREVIEW, Arrays.asList(previewSurface()), null);
    }

    /**
     * Replaces the capture session with one repeating a request of the template to the surfaces,
     * then runs onStarted.
     */
    private void startSession(int template, final List<Surface> surfaces, final Runnable onStarted) {
        // The old session is closed first, as a device runs one capture session at a time.
        closeSession();
        try {
            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(template);
            for (Surface surface : surfaces) {
                builder.addTarget(surface);
            }
            // Auto mode leaves exposure, focus and white balance to the camera.
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                    // The device may have been closed while the session was configuring; then
                    // nothing starts.
                    if (cameraDevice == null) {
                        return;
                    }
                    session = cameraCaptureSession;
                    try {
                        // The repeating request keeps frames flowing to every target surface until
                        // the session is replaced.
                        session.setRepeatingRequest(builder.build(), null, handler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                    // For recording, onStarted starts MediaRecorder only once frames are going to
                    // its surface.
                    if (onStarted != null) {
                        onStarted.run();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                }
            }, handler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Degrees the recorded video must be turned to stand as the screen shows it.
     */
    private int orientationHint() {
        // getRotation gives 0 to 3 quarter turns, hence the times 90.
        int degrees = getActivity().getWindowManager().getDefaultDisplay().getRotation() * 90;
        if (cameraIndex == 1) {
            // The front camera adds the display rotation and the back camera subtracts it: sensor
            // 270 at rotation 1 gives (270 + 90) % 360 = 0 on the front, sensor 90 at rotation 1
            // gives (90 - 90 + 360) % 360 = 0 on the back.
            return (sensorOrientation + degrees) % 360;
        }
        return (sensorOrientation - degrees + 360) % 360;
    }

    private File newFile(String prefix, String extension) {
        // Files go to the app's own external files directory, the millisecond timestamp keeping
        // names apart between captures.
        return new File(getActivity().getExternalFilesDir(null), prefix + System.currentTimeMillis() + extension);
    }

    private void startRecordingVideo() {
        if (cameraDevice == null || !textureView.isAvailable()) {
            return;
        }
        try {
            videoPath = newFile("VID_", ".mp4").getAbsolutePath();
            // MediaRecorder requires this order, sources, then output format, then file, size and
            // encoders, with prepare last; a wrong order throws an IllegalStateException.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setOutputFile(videoPath);
            mediaRecorder.setVideoEncodingBitRate(10000000);
            mediaRecorder.setVideoFrameRate(30);
            mediaRecorder.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // Kept for the preview intent, since the hint is fixed once the recorder is prepared.
            videoOrientation = orientationHint();
            mediaRecorder.setOrientationHint(videoOrientation);
            mediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed prepare leaves the preview session running and no recording begins.
            return;
        }
        // The record session feeds both the screen and the recorder's input surface.
        startSession(CameraDevice.TEMPLATE_RECORD, Arrays.asList(previewSurface(), mediaRecorder.getSurface()), new Runnable() {
            @Override
            public void run() {
                mediaRecorder.start();
                isRecording = true;
                showIdleButtons(false);
                // The configured time limit arms the automatic stop.
                handler.postDelayed(stopRecording, RecorderConfigurationSingleton.getInstance().timeDurationMilliseconds);
            }
        });
    }

    /**
     * Ends the recording and opens it in the preview; the front camera's video is marked to be
     * flipped, as its preview was mirrored. A recording too short to hold a frame is dropped.
     */
    private void stopRecordingVideo() {
        // The pending timer is cleared first so a button stop and the timer never both end one
        // recording.
        handler.removeCallbacks(stopRecording);
        if (!isRecording) {
            return;
        }
        isRecording = false;
        showIdleButtons(true);
        boolean recorded = true;
        try {
            // stop throws when no valid data was recorded; the partial file is then deleted.
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            recorded = false;
            new File(videoPath).delete();
        }
        // reset returns the recorder to its initial state so it can be configured for the next
        // recording.
        mediaRecorder.reset();
        if (recorded) {
            Intent intent = previewIntent("video", videoPath, videoSize.getWidth(), videoSize.getHeight(), videoOrientation);
            intent.putExtra("flip", cameraIndex == 1);
            // The cover is the current preview frame at the view's full size, sent as base64 JPEG.
            Bitmap cover = textureView.getBitmap();
            if (cover != null) {
                intent.putExtra("videoCover", BackgroundUploadFileService.generateBase64FromBitmap(cover));
            }
            startActivity(intent);
        }
        // Rebuilds the preview-only session, dropping the recorder's surface.
        startPreview();
    }

    /**
     * The photo is the preview frame as shown, so it stands upright and needs no rotation.
     */
    private void takePhoto() {
        // getBitmap returns null while the view has no surface.
        Bitmap bitmap = textureView.getBitmap();
        if (bitmap == null) {
            return;
        }
        File file = newFile("IMG_", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Saved as JPEG at quality 95; try-with-resources closes the file stream on both
            // paths.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        Intent intent = previewIntent("photo", file.getAbsolutePath(), bitmap.getWidth(), bitmap.getHeight(), 0);
        // takenFront tells the preview which camera took the photo; unlike videos, no flip extra
        // is set.
        intent.putExtra("takenFront", cameraIndex == 1);
        startActivity(intent);
    }

    private Intent previewIntent(String type, String url, int width, int height, int orientation) {
        Intent intent = new Intent(getActivity(), VideoPhotoPreviewActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("url", url);
        // Every preview intent carries the camera index along with size and orientation.
        intent.putExtra("cameraIndex", cameraIndex);
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        intent.putExtra("orientation", orientation);
        return intent;
    }

    /**
     * Opens the media list with a small copy of the current preview frame as its "bg" (it blurs
     * it into its background).
     */
    private void openMediaList() {
        Intent intent = new Intent(getActivity(), MediaFileSelectActivity.class);
        // A quarter of the view on each side, at least 1 pixel, so a 1080x1920 view gives 270x480.
        Bitmap bitmap = textureView.getBitmap(Math.max(1, textureView.getWidth() / 4), Math.max(1, textureView.getHeight() / 4));
        if (bitmap != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
            // The extra holds JPEG bytes, not a Bitmap, so the receiving screen decodes them
            // itself.
            intent.putExtra("bg", out.toByteArray());
        }
        startActivity(intent);
    }
}

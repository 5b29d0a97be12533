/*
 * Holds one gallery entry from the media store: its id, content Uri and name, plus display state
 * that the adapter fills and reads. A duration above zero marks a video. durationTime, thumb and
 * wasViewed are set once when the item is prepared, while isChecked and currentSelectionPosition
 * track multi-select.
 */
package me.surrogate.app;

import android.graphics.Bitmap;
import android.net.Uri;

public class MediaFile {
    /**
     * Media store id, used to fetch the thumbnail and passed as targetId when the file is opened.
     */
    private final long id;
    private final Uri uri;
    private final String name;
    /**
     * Read as milliseconds; zero, the first constructor's value, makes the adapter treat the item
     * as a photo.
     */
    private int duration;
    private int size;
    private String durationTime;
    private Bitmap thumb;
    /**
     * wasViewed means the item has been prepared, not that the user opened it; preparation runs
     * only while it is false.
     */
    private boolean wasViewed, showMultiple = false, isChecked = false;
    /**
     * Selection number shown on the badge; 0 while the item is not selected.
     */
    private int currentSelectionPosition = 0;
    private int dirPosition;
    /**
     * Rotation in degrees, applied to photo thumbnails.
     */
    private int orientation;
    private int width;
    private int height;

    /**
     * Leaves duration and size at 0, so the item counts as a photo.
     */
    public MediaFile(long id, Uri uri, String name, int dirPosition) {
        this.id = id;
        this.uri = uri;
        this.name = name;
        this.dirPosition = dirPosition;
        duration = 0;
    }

    public MediaFile(long id, Uri uri, String name, int dirPosition, int duration, int size) {
        this.id = id;
        this.uri = uri;
        this.name = name;
        this.dirPosition = dirPosition;
        this.duration = duration;
        this.size = size;
    }


    /**
     * Sets size and rotation together; the adapter passes them on when it opens the file.
     */
    public void setDimensions(int orientation, int width, int height) {
        this.orientation = orientation;
        this.width = width;
        this.height = height;
    }

    public long getId() {
        return id;
    }

    public Uri getUri() {
        return uri;
    }

    public String getName() {
        return name;
    }

    public int getDuration() {
        return duration;
    }

    public int getSize() {
        return size;
    }

    public boolean isWasViewed() {
        return wasViewed;
    }

    public void setWasViewed(boolean wasViewed) {
        this.wasViewed = wasViewed;
    }

    public Bitmap getThumb() {
        return thumb;
    }

    public void setThumb(Bitmap thumb) {
        this.thumb = thumb;
    }

    public String getDurationTime() {
        return durationTime;
    }

    public void setDurationTime(String durationTime) {
        this.durationTime = durationTime;
    }

    public boolean isShowMultiple() {
        return showMultiple;
    }

    public void setShowMultiple(boolean showMultiple) {
        this.showMultiple = showMultiple;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public int getDirPosition() {
        return dirPosition;
    }

    public void setDirPosition(int dirPosition) {
        this.dirPosition = dirPosition;
    }

    public int getCurrentSelectionPosition() {
        return currentSelectionPosition;
    }

    public void setCurrentSelectionPosition(int currentSelectionPosition) {
        this.currentSelectionPosition = currentSelectionPosition;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) { this.height = height; }
}

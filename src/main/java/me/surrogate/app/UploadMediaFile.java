package me.surrogate.app;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Parcelable description of one media file. url, orientation, width and height are fixed at
 * creation, while videoCover and flip can change afterwards.
 */
public class UploadMediaFile implements Parcelable, Serializable {
    private final String url;
    private final int orientation;
    private final int width;
    private final int height;
    private String videoCover;
    private int flip;

    public UploadMediaFile(String url, int orientation, int width, int height) {
        this.url = url;
        this.orientation = orientation;
        this.width = width;
        this.height = height;
        // New files start with an empty cover string and flip 0.
        this.videoCover = "";
        this.flip = 0;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Changing one side without
     * the other shifts and corrupts every later field.
     */
    protected UploadMediaFile(Parcel in) {
        url = in.readString();
        orientation = in.readInt();
        width = in.readInt();
        height = in.readInt();
        videoCover = in.readString();
        flip = in.readInt();
    }

    public static final Creator<UploadMediaFile> CREATOR = new Creator<UploadMediaFile>() {
        @Override
        public UploadMediaFile createFromParcel(Parcel in) {
            return new UploadMediaFile(in);
        }

        @Override
        public UploadMediaFile[] newArray(int size) {
            return new UploadMediaFile[size];
        }
    };

    public String getUrl() {
        return url;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getVideoCover() {
        return videoCover;
    }

    public void setVideoCover(String videoCover) {
        this.videoCover = videoCover;
    }

    public int getFlip() {
        return flip;
    }

    public void setFlip(int flip) {
        this.flip = flip;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeInt(orientation);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(videoCover);
        dest.writeInt(flip);
    }
}

/*
 * Callbacks that MediaFileAdapter calls on its hosting Context when it implements this interface:
 * selection changes, opening a tapped photo or video, showing the toolbar, and reporting files for
 * deletion.
 */
package me.surrogate.app;

import android.net.Uri;

public interface IMethodShowToolbarCaller {
    public void showToolbar();
    public void onSelectedFile(MediaFile mediaFile);
    public void onUnselectedFile(MediaFile mediaFile);
    public void deleteFiles();
    public void onUnselectAll();
    public void openMedia(String mediaType, Uri uri, int orientation, int width, int height);
    /**
     * MediaFileAdapter calls this form for photos and the next one, which adds a Base64 thumbnail,
     * for videos; targetId is the media store id.
     */
    public void openMedia(String mediaType, Uri uri, int orientation, int width, int height, long targetId);
    public void openMedia(String mediaType, Uri uri, int orientation, int width, int height, long targetId, String customThumbnail64);
    public void willDeleteFile(long targetId);
}

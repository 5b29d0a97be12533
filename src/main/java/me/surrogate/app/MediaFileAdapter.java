/*
 * Backs a grid of photo and video thumbnails built from a shared list of MediaFile items, where an
 * item counts as a video when its duration is above zero. The constructor and updateItemData
 * prepare each unprocessed item once: they format its duration, load its media store thumbnail and
 * mark it wasViewed. getView binds a possibly recycled cell and wires its taps. Outside
 * multi-select a tap opens the file through the host Context's IMethodShowToolbarCaller. A long
 * press enters multi-select, after which taps toggle selection, numbered by selectedCounter and
 * capped by RecorderConfigurationSingleton's fileLimit.
 */
package me.surrogate.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MediaFileAdapter extends BaseAdapter {
    /**
     * Shared with the caller and updated in place; the loops put each item back at its own index,
     * so state such as isChecked lasts across getView calls.
     */
    List<MediaFile> data;
    Context context;
    private LayoutInflater inflater;
    private int screenWidth;
    private int screenHeight;
    /**
     * Count of checked items; a newly checked item takes the incremented value as its number, so
     * the first pick shows 1 and the third shows 3.
     */
    private int selectedCounter = 0;
    /**
     * Multi-select mode flag; getView reads it directly, so a change shows in every cell bound
     * after it.
     */
    private boolean ifShowMultiple = false;

    public MediaFileAdapter(Context context, List<MediaFile> data, int screenWidth, int screenHeight){
        this.context = context;
        this.data = data;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;

        // Only items not yet wasViewed are prepared; items an earlier adapter already prepared in
        // the same list are left as they are.
        for (int i = 0; i < this.data.size(); i++) {
            MediaFile mediaFile = data.get(i);
            if (!mediaFile.isWasViewed()) {
                if (mediaFile.getDuration() > 0) {
                    // The duration is read as milliseconds of a Date in UTC, so 75000 formats as
                    // 01:15; hours are not shown, so 3725000 gives 02:05.
                    @SuppressLint("SimpleDateFormat") DateFormat simple = new SimpleDateFormat("mm:ss", Locale.US );
                    simple.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
                    mediaFile.setDurationTime(simple.format(new Date(mediaFile.getDuration())));
                }

                Bitmap thumbnail;
                // MINI_KIND thumbnails are looked up by the item's id, in the video table when
                // duration is above zero and in the images table otherwise; exceptions from the
                // lookup are not caught here.
                if (mediaFile.getDuration() > 0)
                    thumbnail = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), mediaFile.getId(), MediaStore.Video.Thumbnails.MINI_KIND, null );
                else
                    thumbnail = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), mediaFile.getId(), MediaStore.Images.Thumbnails.MINI_KIND, null );

                // A video keeps whatever thumbnail came back, null included.
                if (mediaFile.getDuration() > 0)
                    mediaFile.setThumb(thumbnail);
                else if (thumbnail != null) {
                    // Photos are rotated to match their stored orientation. A photo the media
                    // store has no thumbnail for keeps a null thumb.
                    Matrix matrix = new Matrix();
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    // Orientation is in degrees; with 90, a 320x240 thumbnail becomes a 240x320
                    // bitmap, because createBitmap applies the matrix to the whole image.
                    matrix.setRotate(mediaFile.getOrientation());
                    mediaFile.setThumb(Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, true));
                }

                // Each prepared item takes the adapter's current mode, which is false during
                // construction.
                mediaFile.setShowMultiple(this.ifShowMultiple);
                mediaFile.setWasViewed(true);

                this.data.set(i, mediaFile);
            }
        }
    }


    @Override
    public int getCount() {
        return this.data.size();
    }


    @Override
    public Object getItem(int position) {
        return data.get(position);
    }


    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when items shift in the list.
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View vi;
        final MediaFile mediaItem = this.data.get(position);

        // Only a new cell gets a size; a recycled convertView keeps the one it already has. On a
        // 1080x1920 screen a cell is 360 wide and round(1920/3.5) = 549 tall.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.list_media_item, parent, false);
            vi.setLayoutParams(new LinearLayout.LayoutParams(this.screenWidth/3, Math.toIntExact(Math.round(screenHeight/3.5))));
        }
        else {
            vi = convertView;
        }

        // Listeners are set again on every bind, so they capture this call's position and views
        // and replace those of the item the recycled cell showed before.
        final TextView duration = vi.findViewById(R.id.txtDuration);
        final ImageView imgThumbnail = vi.findViewById(R.id.imgThumbnail);
        final CheckBox checkBox = vi.findViewById(R.id.checkBoxSelectedMultiple);
        final TextView txtSelectedPosition = vi.findViewById(R.id.txtSelectedPosition);

        // Toggling from the checkbox only applies in multi-select mode. It goes through the
        // thumbnail's tap, so selectedCounter, the selection number and the file limit apply.
        checkBox.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MediaFile mediaFile = MediaFileAdapter.this.data.get(position);
                        if (ifShowMultiple) {
                            imgThumbnail.callOnClick();
                            // The checkbox toggles itself when clicked, so its state is set back
                            // from the item; this also covers a tap that the file limit refused.
                            checkBox.setChecked(mediaFile.isChecked());
                        }
                    }
                }
        );

        imgThumbnail.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap whose position is no longer in the list ends in the
                        // IndexOutOfBoundsException handler and is ignored.
                        try {
                            MediaFile mediaFile = MediaFileAdapter.this.data.get(position);

                            // The tap goes on if the item is checked, so it can be unselected, or
                            // if fewer than fileLimit items are checked. With fileLimit 3 and
                            // three items checked, tapping an unchecked item does nothing, and
                            // that includes opening it.
                            if ((!mediaFile.isChecked() && (selectedCounter < RecorderConfigurationSingleton.getInstance().fileLimit)) || mediaFile.isChecked())
                            {

                                // Outside multi-select an unchecked item is opened rather than
                                // selected, and the method returns before any selection state
                                // changes.
                                if (!mediaFile.isChecked() && !ifShowMultiple) {
                                    if (context instanceof IMethodShowToolbarCaller) {
                                        String mediaType;
                                        if (mediaFile.getDuration() > 0)
                                            mediaType = "video";
                                        else
                                            mediaType = "photo";
                                        if (mediaType.equals("video")) {
                                            // Videos also pass their thumbnail as Base64; photos
                                            // pass only their dimensions and id.
                                            String thumbnailBase64 = BackgroundUploadFileService.generateBase64FromBitmap(mediaItem.getThumb());
                                            ((IMethodShowToolbarCaller) context).openMedia(mediaType, mediaFile.getUri(), mediaFile.getOrientation(), mediaFile.getWidth(), mediaFile.getHeight(), mediaItem.getId(), thumbnailBase64);
                                        }
                                        else
                                            ((IMethodShowToolbarCaller) context).openMedia(mediaType, mediaFile.getUri(), mediaFile.getOrientation(), mediaFile.getWidth(), mediaFile.getHeight(), mediaItem.getId());
                                    }
                                    return;
                                }

                                // The item's checked state, the checkbox and the badge background
                                // flip together, so the cell matches the item without a rebind.
                                mediaFile.setChecked(!mediaFile.isChecked());
                                checkBox.setChecked(mediaFile.isChecked());
                                txtSelectedPosition.setBackground(ContextCompat.getDrawable(MediaFileAdapter.this.context, mediaFile.isChecked() ? R.drawable.button_rounded_blue : R.drawable.button_rounded_blue_empty));

                                if (mediaFile.isChecked()) {
                                    selectedCounter++;

                                    // The item keeps its number so that getView can draw it again
                                    // after the cell is recycled.
                                    mediaFile.setCurrentSelectionPosition(selectedCounter);

                                    txtSelectedPosition.setText(String.valueOf(selectedCounter));
                                    if (context instanceof IMethodShowToolbarCaller)
                                        ((IMethodShowToolbarCaller) context).onSelectedFile(mediaFile);
                                }
                                else {
                                    selectedCounter--;
                                    int thisPosition = mediaFile.getCurrentSelectionPosition();

                                    mediaFile.setCurrentSelectionPosition(0);

                                    txtSelectedPosition.setText("");
                                    if (context instanceof IMethodShowToolbarCaller)
                                        ((IMethodShowToolbarCaller) context).onUnselectedFile(mediaFile);

                                    // notifyDataSetChanged rebinds all cells, so the grid shows
                                    // the cleared number.
                                    notifyDataSetChanged();
                                }

                                MediaFileAdapter.this.data.set(position, mediaFile);
                            }
                        } catch (IndexOutOfBoundsException exc) {

                        }
                    }
                }
        );

        // A long-press handler is registered only when more than one file may be picked; with
        // fileLimit 1 a long press does nothing here.
        if (RecorderConfigurationSingleton.getInstance().fileLimit > 1)
            imgThumbnail.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // VibrationEffect exists from API 26; older devices get no feedback. The
                        // pulse lasts 150 ms at amplitude 50 of 255.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(VibrationEffect.createOneShot(150, 50));
                        }

                        if (context instanceof IMethodShowToolbarCaller)
                            ((IMethodShowToolbarCaller) context).showToolbar();

                        // Every item is switched to multi-select, and ifShowMultiple becomes true
                        // before the tap below.
                        for (int i = 0; i < MediaFileAdapter.this.data.size(); i++) {
                            MediaFile mediaFile = MediaFileAdapter.this.data.get(i);
                            ifShowMultiple = true;
                            mediaFile.setShowMultiple(ifShowMultiple);
                            MediaFileAdapter.this.data.set(i, mediaFile);
                        }

                        notifyDataSetChanged();
                        // Because ifShowMultiple is now true, this tap selects the pressed item,
                        // within fileLimit, rather than opening it.
                        imgThumbnail.callOnClick();

                        // The long press is consumed, so releasing it fires no tap that would
                        // unselect the item again.
                        return true;
                    }
                }
            );

        duration.setText(mediaItem.getDurationTime());
        imgThumbnail.setImageBitmap(mediaItem.getThumb());
        // The selection badge shows only in multi-select, and its background marks checked items.
        txtSelectedPosition.setVisibility((ifShowMultiple) ? TextView.VISIBLE : TextView.INVISIBLE);

        if (txtSelectedPosition.getVisibility() == TextView.VISIBLE)
            txtSelectedPosition.setBackground(ContextCompat.getDrawable(context, mediaItem.isChecked() ? R.drawable.button_rounded_blue : R.drawable.button_rounded_blue_empty));
        else
            txtSelectedPosition.setText("");

        // The text set here replaces the text from the branch above, so a numbered item shows its
        // number and every other item stays blank.
        if (mediaItem.getCurrentSelectionPosition() > 0)
            txtSelectedPosition.setText(String.valueOf(mediaItem.getCurrentSelectionPosition()));
        else
            txtSelectedPosition.setText("");

        checkBox.setChecked(mediaItem.isChecked());

        return vi;
    }


    /**
     * Prepares every unprocessed item and then calls deleteFiles on the host, so all
     * willDeleteFile reports from this pass arrive before that call.
     */
    public void updateAllItemData() {
        for (int i = 0; i < this.data.size(); i++)
            updateItemData(i);

        if (context instanceof IMethodShowToolbarCaller)
            ((IMethodShowToolbarCaller) context).deleteFiles();
    }


    /**
     * Repeats the constructor's preparation for one position, with two differences: a failed
     * thumbnail lookup is swallowed and leaves null, and a null result, whether from a photo or a
     * video, goes to the host. Items already prepared and positions outside the list are skipped.
     */
    public void updateItemData(int position) {
        try {
            Bitmap thumbnail = null;
            MediaFile mediaFile = this.data.get(position);

            if (!mediaFile.isWasViewed()) {
                if (mediaFile.getDuration() > 0) {
                    @SuppressLint("SimpleDateFormat") DateFormat simple = new SimpleDateFormat("mm:ss", Locale.US);
                    simple.setTimeZone(TimeZone.getTimeZone("UTC"));
                    mediaFile.setDurationTime(simple.format(new Date(mediaFile.getDuration())));
                }


                try {
                    if (mediaFile.getDuration() > 0)
                        thumbnail = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), mediaFile.getId(), MediaStore.Video.Thumbnails.MINI_KIND, null);
                    else
                        thumbnail = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), mediaFile.getId(), MediaStore.Images.Thumbnails.MINI_KIND, null);
                } catch (Exception ignored) {}

                if (mediaFile.getDuration() > 0) {
                    mediaFile.setThumb(thumbnail);
                }
                else if (thumbnail != null){
                    Matrix matrix = new Matrix();
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    matrix.setRotate(mediaFile.getOrientation());
                    mediaFile.setThumb(Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, true));
                }

                mediaFile.setShowMultiple(this.ifShowMultiple);
                mediaFile.setWasViewed(true);

                this.data.set(position, mediaFile);

                // Files without a thumbnail are reported for deletion
                if (thumbnail == null)
                    if (context instanceof IMethodShowToolbarCaller) {
                        ((IMethodShowToolbarCaller) context).willDeleteFile(mediaFile.getId());
                    }

            }
        } catch (IndexOutOfBoundsException exc) {

        }
    }


    /**
     * Resets only the count; items keep isChecked and currentSelectionPosition.
     */
    public void clearSelectedCounter() {
        this.selectedCounter = 0;
    }


    /**
     * Changes only the flag; the items' showMultiple fields and the cells already drawn stay as
     * they are until rebound.
     */
    public void setShowMultiple(boolean state) {
        this.ifShowMultiple = state;
    }


    /**
     * Flips the mode; like setShowMultiple, it triggers no redraw.
     */
    public void switchShowMultiple() {
        this.ifShowMultiple = !this.ifShowMultiple;
    }
}

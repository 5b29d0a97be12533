package me.surrogate.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * The strip of selected files under the media grid: one rounded thumbnail per selected file, in
 * the order they were picked. It shows the caller's list, which the caller changes and notifies.
 */
public class HorizontalSelectedMediaAdapter extends RecyclerView.Adapter<HorizontalSelectedMediaAdapter.ViewHolder> {
    private final List<MediaFile> data;

    public HorizontalSelectedMediaAdapter(List<MediaFile> data) {
        this.data = data;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_selected_media_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.imgSelectedThumbnail.setImageBitmap(data.get(position).getThumb());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final RoundRectCornerImageView imgSelectedThumbnail;

        ViewHolder(View itemView) {
            super(itemView);
            imgSelectedThumbnail = itemView.findViewById(R.id.imgSelectedThumbnail);
        }
    }
}

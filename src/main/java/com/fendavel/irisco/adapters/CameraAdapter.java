package com.fendavel.irisco.adapters;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.views.CameraImageThumbnails;

import java.util.ArrayList;

/**
 * The thumbnail strip of an event's pictures and clips on the camera screen. A tap on a
 * thumbnail, or on its "missing" placeholder, goes to CameraItemClick with the item.
 */
public class CameraAdapter extends RecyclerView.Adapter<CameraAdapter.ViewHolder>
{
    public interface CameraItemClick
    {
        void onClickCameraItem(View v, CameraView cameraView);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public CameraImageThumbnails camerasImageButton;
        public ImageView imageViewPlay;
        public RelativeLayout relativeLayoutMissingImage;

        ViewHolder(View itemView)
        {
            super(itemView);
            camerasImageButton = itemView.findViewById(R.id.cameraImageThumbnail);
            imageViewPlay = itemView.findViewById(R.id.imageViewPlayThumbnail);
            relativeLayoutMissingImage = itemView.findViewById(R.id.relativeLayoutMissingThumbnailFrameLayout);
        }
    }

    private final int layoutId;
    private ArrayList<CameraView> items;
    private final float thumbnailWidth;
    private CameraItemClick itemClick;

    public CameraAdapter(Activity activity, int layoutId, ArrayList<CameraView> items, float thumbnailWidth, CameraItemClick itemClick)
    {
        this.layoutId = layoutId;
        this.items = items;
        this.thumbnailWidth = thumbnailWidth;
        this.itemClick = itemClick;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        if (thumbnailWidth > 0) {
            // 4:3 thumbnails, as wide as the screen allots them.
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = (int) thumbnailWidth;
            params.height = (int) (thumbnailWidth * 3 / 4);
            view.setLayoutParams(params);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        final CameraView cameraView = items.get(position);
        cameraView.setHolder(holder);

        CameraImageThumbnails thumbnail = holder.camerasImageButton;
        thumbnail.setCameraId(cameraView.getCamId());
        thumbnail.setVideoFileName(cameraView.getVideoFileName());
        thumbnail.setImageNum(position);
        thumbnail.setSelected(cameraView.isSelect());

        // A filled item without a picture shows the missing placeholder in its place.
        boolean missing = cameraView.getFlag() == 1 && TextUtils.isEmpty(cameraView.getBitmap());
        if (TextUtils.isEmpty(cameraView.getBitmap())) {
            thumbnail.setImageDrawable(null);
        } else {
            thumbnail.setImageURI(Uri.parse(cameraView.getBitmap()));
        }
        holder.relativeLayoutMissingImage.setVisibility(missing ? View.VISIBLE : View.GONE);
        holder.relativeLayoutMissingImage.setSelected(missing && cameraView.isSelect());

        // Clips carry a play mark, which turns to pause while the clip plays.
        if (TextUtils.isEmpty(cameraView.getVideoFileName())) {
            holder.imageViewPlay.setVisibility(View.GONE);
        } else {
            holder.imageViewPlay.setVisibility(View.VISIBLE);
            holder.imageViewPlay.setImageResource(cameraView.isPlaying() ? R.drawable.camera_pause_button : R.drawable.live_view_button);
        }

        thumbnail.setOnClickListener(v -> {
            if (itemClick != null) {
                itemClick.onClickCameraItem(v, cameraView);
            }
        });
        holder.relativeLayoutMissingImage.setOnClickListener(v -> {
            if (itemClick != null) {
                itemClick.onClickCameraItem(v, cameraView);
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder)
    {
        super.onViewRecycled(holder);
        if (items != null) {
            for (CameraView cameraView : items) {
                if (cameraView.getHolder() == holder) {
                    cameraView.setHolder(null);
                }
            }
        }
    }

    /**
     * Lets go of the screen, its listener and the thumbnails' pictures.
     */
    public void release()
    {
        if (items != null) {
            for (CameraView cameraView : items) {
                ViewHolder holder = cameraView.getHolder();
                if (holder != null) {
                    holder.camerasImageButton.setImageDrawable(null);
                    holder.camerasImageButton.setOnClickListener(null);
                    holder.relativeLayoutMissingImage.setOnClickListener(null);
                }
                cameraView.setHolder(null);
            }
        }
        itemClick = null;
    }
}

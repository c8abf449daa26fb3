/*
 * Lists Video items in a RecyclerView as cards showing path, size and a Glide thumbnail, and opens
 * a details dialog when a card is tapped. Each card carries its ViewHolder as a tag, so one shared
 * click listener can find the item's current position. The dialog plays, shares or deletes the
 * file, passing it to other apps as a FileProvider content URI with read permission granted. A
 * delete removes the file and also removes the item from the list given to the constructor, then
 * notifies the adapter.
 */
package it.gardatro.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import it.gardatro.classes.Video;
import it.gardatro.fvd.R;
import it.gardatro.utils.Utils;

import java.io.File;
import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {

    /**
     * Holds the caller's list itself, not a copy, so deletions made here also change the caller's
     * list.
     */
    private List<Video> videoItems;
    private Context mContext;
    private int sdkVersion;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView path;
        public TextView size;
        public ImageView thumbnail;
        public CardView cardView;

        public ViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            path = itemView.findViewById(R.id.listview_path);
            size = itemView.findViewById(R.id.listview_size);
            thumbnail = itemView.findViewById(R.id.listview_thumbnail);
        }
    }

    public VideoAdapter(Context context, List<Video> videoItems) {
        this.videoItems = videoItems;
        this.mContext = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // create a new view
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.video_list_row, parent, false);
        return new ViewHolder(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.path.setText(videoItems.get(position).getPath());
        holder.size.setText(videoItems.get(position).getSize());
        // Skips both the disk and memory caches, so each bind decodes the thumbnail again. The
        // placeholder shows until loading finishes.
        Glide.with(mContext)
                .load(videoItems.get(position).getThumbnail())
                .asBitmap()
                .placeholder(R.drawable.ic_insert_drive)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(holder.thumbnail);
        // All cards share one listener; the holder tag lets it find which item was tapped.
        holder.cardView.setOnClickListener(clickListener);
        holder.cardView.setTag(holder);
    }

    @Override
    public int getItemCount() {
        return videoItems.size();
    }

    View.OnClickListener clickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v){
            ViewHolder vHolder = (ViewHolder)v.getTag();
            // Read at tap time from the holder, so it reflects removals made since the card was
            // bound.
            int position = vHolder.getPosition();
            Video videoitem = videoItems.get(position);
            selectedDialog(videoitem, position);
        }
    };

    private void selectedDialog(Video video, int position) {
        // The thumbnail value is used as the video file's path; play, share and delete all act on
        // this file.
        File selectedfile = new File(video.getThumbnail());
        String mime = Utils.getMimeType(video.getThumbnail());

        Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_video);

        ImageView image = dialog.findViewById(R.id.imageDialog);
        TextView name = dialog.findViewById(R.id.textName);
        TextView size = dialog.findViewById(R.id.textSize);
        TextView duration = dialog.findViewById(R.id.textDuration);
        FloatingActionButton fabPlay = dialog.findViewById(R.id.fab_play);
        fabPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The authority must match a FileProvider declared by the app, and the file must
                // lie under that provider's configured paths, or getUriForFile throws
                // IllegalArgumentException.
                Uri uri = FileProvider.getUriForFile(mContext, "it.gardatro.fvd.provider", selectedfile);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "video/*");
                // Without this grant, the receiving player could not read the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mContext.startActivity(intent);
                dialog.cancel();
            }
        });
        FloatingActionButton fabDelete = dialog.findViewById(R.id.fab_delete);
        fabDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(mContext)
                        .setMessage(mContext.getText(R.string.confirmDelete))
                        .setCancelable(false)
                        .setPositiveButton(mContext.getText(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The list item is removed whether or not the delete
                                        // succeeded.
                                        boolean deleted = selectedfile.delete();
                                        // The position was captured when the dialog opened;
                                        // notifyItemRemoved lets the RecyclerView animate the
                                        // removal without rebinding every row.
                                        videoItems.remove(position);
                                        notifyItemRemoved(position);
                                        Utils.fileScan(mContext, selectedfile);
                                    }
                                })
                        .setNegativeButton(mContext.getText(R.string.no),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                })
                        .show();
                // The details dialog closes at once while the confirmation stays open, so each
                // confirm button acts on values it captured.
                dialog.dismiss();
            }
        });
        try {
            // A null MIME type throws at contains, and the catch hides the image just as it does
            // for non-video types.
            if (mime.contains("video")) {
                Glide.with(mContext)
                        .load(videoItems.get(position).getThumbnail())
                        .asBitmap()
                        .placeholder(R.drawable.ic_insert_drive)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true).into(image);
            } else {
                image.setVisibility(View.INVISIBLE);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            image.setVisibility(View.INVISIBLE);
        }
        size.setText(video.getSize());
        name.setText(video.getPath());
        duration.setText(video.getDuration());

        // Back cancels the dialog and consumes the key; other keys pass through.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialogInterface.cancel();
                    return true;
                } else {
                    return false;
                }
            }
        });
        FloatingActionButton fabShare = dialog.findViewById(R.id.fab_share);
        fabShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = FileProvider.getUriForFile(mContext, "it.gardatro.fvd.provider", selectedfile);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // Shares as a generic video type whatever the file's actual MIME type.
                shareIntent.setType("video/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mContext.startActivity(Intent.createChooser(shareIntent, mContext.getString(R.string.shareVideo)));
                dialog.cancel();
            }
        });

        dialog.show();
    }

}

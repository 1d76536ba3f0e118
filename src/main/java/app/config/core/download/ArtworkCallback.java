package app.config.core.download;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import app.config.media.DownloadItem;
import me.bellara.free.common.SharedApi;

/**
 * Glide target of a downloaded file's cover: writes the file's tags with the cover, or without one
 * when it does not load.
 */
public class ArtworkCallback extends CustomTarget<Bitmap> {

    public final SharedApi service;
    public final String path;
    public final DownloadItem item;

    public ArtworkCallback(SharedApi service, String path, DownloadItem item) {
        this.service = service;
        this.path = path;
        this.item = item;
    }

    @Override
    public void onResourceReady(Bitmap cover, Transition<? super Bitmap> transition) {
        // The tags are written once the cover loads, with the cover as artwork.
        this.service.writeMetadata(this.item, this.path, cover);
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        // A cover that fails to load still gets the file tagged, only without artwork.
        this.service.writeMetadata(this.item, this.path, null);
    }

    /**
     * Nothing to release: the bitmap goes to writeMetadata and is not kept here.
     */
    @Override
    public void onLoadCleared(Drawable placeholder) {
    }
}

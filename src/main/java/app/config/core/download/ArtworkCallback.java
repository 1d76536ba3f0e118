package app.config.core.download;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import me.bellara.free.common.SharedApi;

/**
 * Glide target of a downloaded file's cover: writes the file's tags with the cover, or without one
 * when it does not load.
 */
public class ArtworkCallback extends CustomTarget<Bitmap> {

    public final SharedApi service;
    public final String path;

    public ArtworkCallback(SharedApi service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public void onResourceReady(Bitmap cover, Transition<? super Bitmap> transition) {
        this.service.writeMetadata(this.service.downloadItem, this.path, cover);
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        this.service.writeMetadata(this.service.downloadItem, this.path, null);
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
    }
}

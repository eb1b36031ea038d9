package com.solvito.tiku.picture;

import android.widget.ImageView;

// The app's name for PhotoView's attacher; its listener types are inherited.
public class PhotoViewAttacher extends uk.co.senab.photoview.PhotoViewAttacher {
    public PhotoViewAttacher(ImageView imageView) {
        super(imageView);
    }
}

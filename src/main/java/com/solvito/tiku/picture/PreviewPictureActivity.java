/*
 * Shows one image from a URL passed in the launching intent and makes it zoomable once it has
 * loaded. initData hands the URL to the shared image loader, and only the loader's completion
 * callback creates the PhotoViewAttacher and attaches its three listeners. Before a successful
 * load, or after a failed or cancelled one, the image has no zoom, pan or tap handling. A view tap
 * closes the screen with a custom exit animation, and each matrix change writes the displayed
 * rectangle into a text view. onDestroy releases the attacher when one was made.
 */
package com.solvito.tiku.picture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.tiku.util.Utils;
import com.solvito.xueli.R;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PreviewPictureActivity extends Activity {
	private PhotoViewAttacher mAttacher;

	private ImageView mImageView;
	private TextView mCurrMatrixTv;
	private TextView mBack;

	private Toast mCurrentToast;

	static final String PHOTO_TAP_TOAST_STRING = "Photo Tap! X: %.2f %% Y:%.2f %%";

	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set, so this runs first in
		// onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.TRANSPARENT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview_picture);

		findViewById();

		initData();
	}

	private void findViewById() {
		mImageView = findViewById(R.id.iv_photo);
		mCurrMatrixTv = findViewById(R.id.tv_current_matrix);
	}

	private void initData() {
		// Needs the launching intent to carry extras with a "previewURL" string; getExtras()
		// returns null when the intent has none.
		String URL = getIntent().getExtras().getString("previewURL");
		ExamApplication.imageLoader.displayImage(URL, mImageView, Utils.options, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// The attacher wraps mImageView only after the bitmap is in place, so mAttacher
				// stays null until then, which is why onDestroy checks it.
				mAttacher = new PhotoViewAttacher(mImageView);
				mAttacher.setOnViewTapListener(new ViewTapListener());
				mAttacher.setOnMatrixChangeListener(new MatrixChangeListener());
				mAttacher.setOnPhotoTapListener(new PhotoTapListener());
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mAttacher != null) {
			mAttacher.cleanup();
		}
	}

	private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {

		@Override
		public void onPhotoTap(View view, float x, float y) {
			// This only hides any toast already on screen.
			if (mCurrentToast != null) {
				mCurrentToast.cancel();
			}
		}
	}

	private class ViewTapListener implements PhotoViewAttacher.OnViewTapListener {

		@Override
		public void onViewTap(View view, float x, float y) {
			PreviewPictureActivity.this.finish();
			// Called right after finish() so the given animations replace the default transition
			// for leaving this screen.
			PreviewPictureActivity.this.overridePendingTransition(R.anim.animation, R.anim.animation_right_out);
		}
	}

	private class MatrixChangeListener implements PhotoViewAttacher.OnMatrixChangedListener {

		@Override
		public void onMatrixChanged(RectF rect) {
			mCurrMatrixTv.setText(rect.toString());
		}
	}
}

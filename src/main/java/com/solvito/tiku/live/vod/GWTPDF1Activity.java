/*
 * onCreate reads the extras and hands a LoadPdf job to the shared thread pool. The job downloads
 * the file and renders each page off the main thread. Then, on the main thread, it adds one
 * ImageView per page and posts a GWTBusMsg. Any failure shows a toast and posts nothing.
 */
package com.solvito.tiku.live.vod;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvito.newer.tiku.bean.GWTBusMsg;
import com.solvito.tiku.http.HttpDownload;
import com.solvito.tiku.util.Utils;
import com.solvito.tiku.view.MyToast;
import com.solvito.xueli.R;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

// Step 1 of a task level: the PDF at PdfUrl, page by page under the header Title.
public class GWTPDF1Activity extends Activity implements View.OnClickListener {
    private LinearLayout mPages;
    /**
     * Read once in onCreate; it decides the message value that the finished load posts.
     */
    private boolean isJiangli;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gwt_pdf1);
        findViewById(R.id.back).setOnClickListener(this);
        ((TextView) findViewById(R.id.header_title)).setText(getIntent().getStringExtra("Title"));
        mPages = findViewById(R.id.pdf_pages);
        isJiangli = getIntent().getBooleanExtra("isJiangli", false);
        // Runs off the main thread, since Android forbids network calls there.
        Utils.executeTask(new LoadPdf(getIntent().getStringExtra("PdfUrl")));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        }
    }

    class LoadPdf implements Runnable {
        private final String url;

        LoadPdf(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            final List<Bitmap> pages = new ArrayList<>();
            try {
                // The name is fixed, so each load overwrites the last file.
                File file = new File(getCacheDir(), "step1.pdf");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // The stream is closed before the renderer opens the file, so the file is
                    // complete.
                    out.write(new HttpDownload(url).getBytes());
                }
                int width = getResources().getDisplayMetrics().widthPixels;
                try (PdfRenderer renderer = new PdfRenderer(
                        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))) {
                    // Only one page may be open at a time, so each is closed before the next
                    // opens.
                    for (int i = 0; i < renderer.getPageCount(); i++) {
                        try (PdfRenderer.Page page = renderer.openPage(i)) {
                            // The height keeps the page's aspect ratio at screen width: a 595x842
                            // page on a 1080 px screen gives 1080*842/595, truncated to 1528.
                            Bitmap bitmap = Bitmap.createBitmap(width,
                                    width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
                            // render draws onto the bitmap as it is, so a white fill keeps
                            // transparent PDF areas from showing through.
                            bitmap.eraseColor(Color.WHITE);
                            // With no clip and no transform, the page is scaled to cover the whole
                            // bitmap.
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                            pages.add(bitmap);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyToast.show(getApplicationContext(), "加载失败", Toast.LENGTH_SHORT);
                    }
                });
                // Returning here skips both the view update and the message.
                return;
            }
            // A PDF with no pages still reaches this point: no views are added, but the message is
            // still posted.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (Bitmap bitmap : pages) {
                        ImageView page = new ImageView(GWTPDF1Activity.this);
                        page.setAdjustViewBounds(true);
                        page.setImageBitmap(bitmap);
                        mPages.addView(page);
                    }
                    // The level screen reports step 1: value 1 reports its start too, which was
                    // held back when the step was opened as a reward (isJiangli).
                    EventBus.getDefault().post(new GWTBusMsg(2, 1, isJiangli ? 1 : 2, "", 0, "0"));
                }
            });
        }
    }
}

/*
 * Downloads the PDF named by the intent's "pdf_url" extra into one fixed cache file, then opens it
 * with PdfRenderer and shows every page as a full-width bitmap in a ListView. The download
 * listener hides the spinner on both outcomes. A failure to open the downloaded file goes down the
 * same error path as a failed download, and that path ends in an alert that closes the screen. The
 * renderer is shared between the adapter, which opens pages from it, and onDestroy, which closes
 * it.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkUtils;

/**
 * Shows the PDF at "pdf_url": downloads it to the cache, then draws each page as an image.
 */
public class PdfViewerActivity extends ToolbarBaseActivity {
    /**
     * Set only once the downloaded file opens, so it stays null when the download or the open
     * fails; onDestroy checks it for that reason.
     */
    private PdfRenderer mRenderer;

    @Override
    protected ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
        return ToolbarNavigationButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.activity_title_pdf);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);
        // A single fixed name in the cache directory, so each viewing overwrites the file the last
        // one downloaded.
        final File file = new File(getCacheDir(), "viewer.pdf");
        NetworkUtils.downloadFiles(Collections.singletonList(getIntent().getStringExtra("pdf_url")),
                Collections.singletonList(file.getPath()), new NetworkUtils.NetworkUtilsBatchDownloadListener() {
                    @Override
                    public void didFinishDownloadFiles() {
                        findViewById(R.id.pdf_progress).setVisibility(View.GONE);
                        try {
                            showPages(file);
                        } catch (IOException | RuntimeException e) {
                            // IOException covers a file that can't be read. RuntimeException
                            // covers errors the renderer raises unchecked. Both end in the same
                            // alert as a failed download.
                            didFailToDownloadFile(e.getMessage());
                        }
                    }

                    @Override
                    public void didFailToDownloadFile(String errorMessage) {
                        findViewById(R.id.pdf_progress).setVisibility(View.GONE);
                        // Dismissing the alert finishes the activity, since there is nothing left
                        // to show.
                        DialogUtils.showAlert(PdfViewerActivity.this, getString(R.string.pdf_viewer_error_title), errorMessage, v -> finish());
                    }

                    @Override
                    public void updateDownloadProgress(int progress) {
                    }
                });
    }

    /**
     * Draws each page as the list shows it, so only the pages on screen hold a bitmap; the
     * renderer stays open for them until the screen is destroyed.
     */
    private void showPages(File file) throws IOException {
        ListView pages = findViewById(R.id.pdf_pages);
        // Every page is scaled to the screen's width in pixels.
        int width = getResources().getDisplayMetrics().widthPixels;
        mRenderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
        pages.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return mRenderer.getPageCount();
            }

            @Override
            public Object getItem(int i) {
                return i;
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View convertView, ViewGroup parent) {
                // A recycled row can be cast straight to ImageView because this adapter creates no
                // other kind of view.
                ImageView image = convertView != null ? (ImageView) convertView : new ImageView(PdfViewerActivity.this);
                // try-with-resources closes the page before getView returns. PdfRenderer allows
                // only one open page at a time, so a page left open would make the next openPage
                // call throw.
                try (PdfRenderer.Page page = mRenderer.openPage(i)) {
                    // Keeps the page's aspect ratio at screen width. For example, a 612x792 page
                    // on a 1080-pixel screen gives 1080*792/612 = 1397 with integer division.
                    // Math.max(1, ...) stops a very wide page from rounding to a zero height,
                    // which createBitmap rejects.
                    Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, width * page.getHeight() / page.getWidth()), Bitmap.Config.ARGB_8888);
                    // Rendering leaves the page's transparent areas untouched, so the bitmap is
                    // filled white first to look like paper.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    // Lets the ImageView size its height from the bitmap's aspect ratio instead of
                    // keeping a fixed box.
                    image.setAdjustViewBounds(true);
                    image.setImageBitmap(bitmap);
                }
                return image;
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (mRenderer != null) {
            // PdfRenderer owns the descriptor opened in showPages, so closing the renderer also
            // closes that file.
            mRenderer.close();
        }
        super.onDestroy();
    }
}

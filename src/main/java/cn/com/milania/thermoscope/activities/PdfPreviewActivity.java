/*
 * Shows a PDF file one page at a time as a bitmap and lets the user page through it, share it or
 * leave. onCreate asks for the storage write permission, takes filePath from the intent, opens the
 * file read-only with PdfRenderer and renders page 0. The previous and next buttons share
 * renderer, currentPage and currentPageIndex to swap in the neighbouring pages. The home button,
 * the back key and a denied permission all leave through exit, which returns the path to the
 * caller as a result.
 */
package cn.com.milania.thermoscope.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import cn.com.milania.thermoscope.R;
import cn.com.milania.thermoscope.tools.ToastUtils;

import java.io.File;

public class PdfPreviewActivity extends AppCompatActivity {
    private Uri fileUri;
    /**
     * Stays open as long as the renderer, which reads the document through it.
     */
    private ParcelFileDescriptor parcelFileDescriptor;
    private PdfRenderer renderer;
    /**
     * Only one page is held open at a time, and navigation closes it before opening another.
     */
    private PdfRenderer.Page currentPage;
    private int pageCount;
    private int currentPageIndex;
    private Bitmap bitmap;
    private ImageView pdfPreview;
    private String filePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_preview);
        // Request code 1 is the one matched in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.back);
        }
        pdfPreview = (ImageView) findViewById(R.id.pdf_preview);
        Button previousButton = (Button) findViewById(R.id.previous_button);
        Button nextButton = (Button) findViewById(R.id.next_button);
        Intent intent = getIntent();
        if (intent != null) {
            filePath = intent.getStringExtra("filePath");
            // Takes the text after the last dot; a path without a dot yields the whole path, so in
            // practice only names ending in ".pdf", in any letter case, pass.
            int pointIndex = filePath == null ? -1 : filePath.lastIndexOf(".");
            String fileExtension = filePath == null ? "" : filePath.substring(pointIndex + 1);
            if (fileExtension.equalsIgnoreCase("pdf")) {
                File file = new File(filePath);
                try {
                    parcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                    renderer = new PdfRenderer(parcelFileDescriptor);
                    pageCount = renderer.getPageCount();
                    currentPageIndex = 0;
                    currentPage = renderer.openPage(currentPageIndex);
                    // The bitmap is sized to the page's width and height in points, one pixel per
                    // point, with no scaling to the view.
                    bitmap = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(),
                            Bitmap.Config.ARGB_8888);
                    currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    pdfPreview.setImageBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                ToastUtils.showToast(this, "文件格式不对");
            }
        }
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPageIndex > 0) {
                    currentPageIndex = currentPageIndex - 1;
                    // PdfRenderer allows a single open page, so the current page must be closed
                    // before openPage is called again, or that call throws.
                    currentPage.close();
                    currentPage = renderer.openPage(currentPageIndex);
                    bitmap = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(), Bitmap.Config.ARGB_8888);
                    currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    pdfPreview.setImageBitmap(bitmap);
                    ToastUtils.showToast(PdfPreviewActivity.this, getString(R.string.previous));
                } else {
                    ToastUtils.showToast(PdfPreviewActivity.this, getString(R.string.no_previous_toast));
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With 5 pages the last valid index is 4, so at index 4 the else branch shows the
                // no-next toast.
                if (currentPageIndex < pageCount - 1) {
                    currentPageIndex = currentPageIndex + 1;
                    currentPage.close();
                    currentPage = renderer.openPage(currentPageIndex);
                    bitmap = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(), Bitmap.Config.ARGB_8888);
                    currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    pdfPreview.setImageBitmap(bitmap);
                    ToastUtils.showToast(PdfPreviewActivity.this, getString(R.string.next));
                } else {
                    ToastUtils.showToast(PdfPreviewActivity.this, getString(R.string.no_next_toast));
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                exit();
                break;
            case R.id.share:
                share();
                break;
        }
        // Returns true for every item, whether or not it was handled.
        return true;
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pdf_preview, menu);
        return true;
    }

    //分享pdf文件
    private void share() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/pdf");
        File f = new File(filePath);
        if (f.exists() && f.isFile()) {
            // FileProvider builds a content URI under the authority formed from the package name
            // plus ".fileprovider", which must match a provider registered by the app; the
            // receiving app reads the file through that URI.
            Uri uri = FileProvider.getUriForFile(getApplicationContext(),
                    getApplicationContext().getPackageName() + ".fileprovider", f);
            if (uri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(intent, getString(R.string.share_file)));
            }
        } else {
            ToastUtils.showToast(getApplicationContext(),
                    getApplicationContext().getResources().getString(R.string.file_not_found));
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, which the platform delivers when the request is
                // interrupted, counts as a denial and closes the screen.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permission Denied!", Toast.LENGTH_SHORT).show();
                    exit();
                }
                break;
            // Any other request code also closes the screen.
            default:
                Toast.makeText(this, "Permission Denied!", Toast.LENGTH_SHORT).show();
                exit();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void exit() {
        Intent i = new Intent();
        // The path goes back under "fileName", and RESULT_OK is set on every path through this
        // method, including a permission denial.
        i.putExtra("fileName", filePath);
        setResult(RESULT_OK, i);
        finish();
    }
}

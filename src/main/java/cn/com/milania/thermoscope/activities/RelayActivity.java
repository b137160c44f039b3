/*
 * Receives a file opened from outside the app or through a thermoscope link, turns its URI into a
 * file path and forwards it to the matching viewer. When the viewer returns, it passes the
 * viewer's result back and closes. Files ending in .mdt, .ddt or .jpg go to SingleMediaActivity
 * with a "from" marker; every other extension, including none, goes to PdfPreviewActivity.
 */
package cn.com.milania.thermoscope.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import cn.com.milania.thermoscope.R;
import cn.com.milania.thermoscope.tools.UriToPathUtils;

public class RelayActivity extends AppCompatActivity {
    private boolean isFromApp = false;
    /**
     * 传给SingleMediaActivity的"from"参数值
     */
    public static final String FILE_EXPLORER = "fileExplorer";
    public static final String OTHER_APP = "otherApp";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_relay);
        Intent intent = getIntent();
        Uri uri = intent.getData();
        String path = null;
        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme.equalsIgnoreCase("file")) {
                path = uri.toString().substring(7);
            } else if (scheme.equalsIgnoreCase("content")) {
                path = UriToPathUtils.getRealFilePath(this, uri);
                if (path == null) {
                    String uriStr = uri.toString();
                    String splitter = "/root/";
                    int index = uriStr.indexOf(splitter);
                    Log.i("RelayActivity", String.valueOf(index));
                    path = index < 0 ? null : uriStr.substring(index + 5);
                }
            } else if (scheme.equalsIgnoreCase("thermoscope")) {
                isFromApp = true;
                path = uri.toString().substring(14);
            }
        }
        String fileExtension = "";
        if (path != null) {
            try {
                // Percent escapes are decoded before the extension is taken; for example, %20
                // becomes a space.
                path = Uri.decode(path);
                int pointIndex = path.lastIndexOf(".");
                fileExtension = path.substring(pointIndex + 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (fileExtension.equalsIgnoreCase("mdt") || fileExtension.equalsIgnoreCase("ddt") || fileExtension
                .equalsIgnoreCase("jpg")) {
            Intent i = new Intent(this, SingleMediaActivity.class);
            i.putExtra("mediaName", path);
            if (isFromApp) {
                i.putExtra("from", OTHER_APP);
                startActivityForResult(i, 100);
            } else {
                i.putExtra("from", FILE_EXPLORER);
                startActivityForResult(i, 100);
            }
        } else {
            // A missing path leaves the extension empty and ends up here, where PdfPreviewActivity
            // shows its wrong-format toast.
            Intent i = new Intent(this, PdfPreviewActivity.class);
            i.putExtra("filePath", path);
            startActivityForResult(i, 101);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes forward the viewer's data only on RESULT_OK and finish either way, so
        // this activity never stays on screen after the viewer closes.
        switch (requestCode) {
            case 100:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK, data);
                }
                finish();
                break;

            case 101:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK, data);
                }
                finish();
                break;
        }
    }
}

/*
 * Shows a grid of thumbnails for stored media files and opens the tapped file in
 * SingleMediaActivity. onCreate asks for the permissions the package declares, then init builds
 * the list of file paths. That list is either the files in a configured or default folder, or the
 * files in the same directory as a path passed by the caller. The adapter reads each file, parses
 * it as MDT and decodes its embedded JPEG into the thumbnail. mFromWhere records how the screen
 * was opened and decides what Back and Up do.
 */
package cn.com.milania.thermoscope.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import cn.com.milania.thermoscope.R;
import cn.com.milania.thermoscope.tools.ActivityUtils;
import cn.com.milania.thermoscope.tools.FileUtils;
import cn.com.milania.thermoscope.tools.ToastUtils;
import cn.com.milania.thermoscope.types.MDT;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class MediaLibraryActivity extends AppCompatActivity {

    public static final String TAG = "MediaLibraryActivity";

    /**
     * The time of the last Back press that showed the quit toast; 0 means no press is pending.
     */
    private long mLastBackPressTime = 0;

    /**
     * The full paths of the listed files. Grid positions index straight into this list.
     */
    private ArrayList<String> mFileNames;

    private SharedPreferences mSharedPreferences;

    private static final int APP_ICON = 0;
    private static final int INNER_APP = 1;
    private static final int OTHER_APP = 2;

    /**
     * init sets this to APP_ICON or INNER_APP, depending on the launching intent.
     */
    private int mFromWhere;

    PhotoLibraryAdapter mAdapter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_library);

        try {
            PackageInfo info;
            info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissions = info.requestedPermissions;
            // Requests every permission listed in the manifest. If read access is granted later,
            // onRequestPermissionsResult calls init again to rebuild the list.
            ActivityUtils.requestRuntimePermission(this,permissions,0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        init();

    }

    /**
     * 初始化数据
     */
    private void init() {
        ActionBar actionBar = getSupportActionBar();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mSharedPreferences = getSharedPreferences("setting",MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mSharedPreferences.edit();
        mEditor.apply();

        Intent intent = getIntent();
        // Checks for null before equals so an intent with no action does not throw. Any action
        // other than ACTION_MAIN is treated as a launch from inside the app.
        if (intent.getAction() == null || !intent.getAction().equals(Intent.ACTION_MAIN)){
            //从应用内其他界面进入的
            mFromWhere = INNER_APP;
            String filePath = intent.getStringExtra("filePath");
            // A null or empty filePath falls back to the folder listing; otherwise the grid shows
            // the files that sit beside that path.
            if (filePath == null || filePath.equals("")){
                mFileNames = getFileNames();
            } else {
                mFileNames = FileUtils.getSameDirFiles(filePath);
            }
        } else {
            // 从Home界面进入的
            mFromWhere = APP_ICON;
            mFileNames = getFileNames();
        }

        // Only an in-app launch gets the Up arrow; onOptionsItemSelected closes the screen when it
        // is pressed.
        if (actionBar != null) {
            if (mFromWhere == INNER_APP) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(R.drawable.back);
            }
            actionBar.setTitle(getString(R.string.library));
        }
        GridView mGridView = (GridView) findViewById(R.id.libraryGridView);
        // A new adapter is made on each init call, so a second init after a permission grant
        // replaces the grid contents.
        mAdapter = new PhotoLibraryAdapter(this, mFileNames);
         mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new LibraryItemClickListener());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Redraws the grid when returning to this screen, so each visible thumbnail is read and
        // decoded again from its file.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 用于获取当前文件夹下的文件
     *
     * @return 文件名list
     */
    private ArrayList<String> getFileNames() {
        File fileFolder;
        // With no "fileFolderPath" preference, files come from DCIM/Milania on external storage.
        String fileFolderPath = mSharedPreferences.getString("fileFolderPath",null);
        if (fileFolderPath == null) {
            File dcimFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            fileFolder = new File(dcimFolder.getAbsolutePath() + "/" + FileUtils.MEDIA_ROOT + "/");
        } else {
            fileFolder = new File(fileFolderPath);
        }
        return FileUtils.getFolderFiles(this, fileFolder);
    }

    public class LibraryItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The clicked position maps straight to a path in mFileNames, which is passed on whole
            // as "mediaName".
            String name = mFileNames.get(position);
            Intent intent = new Intent(MediaLibraryActivity.this,SingleMediaActivity.class);
            intent.putExtra("mediaName",name);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // From the launcher, Back must be pressed twice within 1500 ms to quit. For example,
        // presses at 10000 and 11200 ms are 1200 apart, so the screen finishes; a second press at
        // 12000 is 2000 ms later, so the time restarts and the toast shows again.
        if (mFromWhere == APP_ICON) {
            if (mLastBackPressTime != 0 && System.currentTimeMillis() - mLastBackPressTime <= 1500) {
                if (System.currentTimeMillis() - mLastBackPressTime <= 1500) {
                    // Resets the time so a later return to this screen does not count an old
                    // press.
                    mLastBackPressTime = 0;
                    finish();
                }
            } else {
                mLastBackPressTime = System.currentTimeMillis();
                ToastUtils.showToast(this, getString(R.string.press_again_to_quit));
            }
        } else if (mFromWhere == INNER_APP) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // permissions and grantResults are parallel arrays, so entry i of one matches entry i of
        // the other.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int result = grantResults[i];
            if (result == PackageManager.PERMISSION_GRANTED) {
                switch (permission) {
                    case Manifest.permission.READ_EXTERNAL_STORAGE:
                        //读取权限通过
                        init();
                        break;
                    default:
                        break;
                }
            } else {
                switch (permission) {
                    case Manifest.permission.READ_EXTERNAL_STORAGE:
                    // A denial of any of these three permissions shows the same toast, once per
                    // denied entry.
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    case Manifest.permission.INTERNET:
                        ToastUtils.showToast(MediaLibraryActivity.this, getResources().getString(R.string.permission_not_acquired));
                        break;
                    default:
                        break;
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    static class ViewHolder {
        /**
         * Holds the row's ImageView in the view tag, so a recycled row skips the findViewById
         * lookup.
         */
        ImageView imageView;
    }

    public class PhotoLibraryAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return mFileNames.size();
        }

        @Override
        public Object getItem(int position) {
            return mFileNames.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id comes from the path's hash code, so equal paths always give equal ids.
            return mFileNames.get(position).hashCode();
        }

        private Context context;
        /**
         * The list passed in at construction, which getCount, getItem and getView all index.
         */
        private ArrayList<String> mFileNames;

        public PhotoLibraryAdapter(Context context,ArrayList<String> mFileNames){
            this.context = context;
            this.mFileNames = mFileNames;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Bitmap irBitmap = null;
            String name = mFileNames.get(position);
            try {
                File  file = new File(name);
                FileInputStream  fis = new FileInputStream(file);

                // Reads the file into one buffer sized by available() and hands the bytes to MDT,
                // which supplies the embedded JPEG through getmJPG.
                byte[] temp = new byte[fis.available()];
                fis.read(temp);
                fis.close();

                MDT mdt = new MDT(temp);

                byte[] jpg = mdt.getmJPG();
                // A null or empty JPEG leaves irBitmap null, as does any exception while reading
                // or parsing.
                if (jpg != null && jpg.length != 0) {
                    irBitmap = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            ViewHolder viewHolder;
            if (convertView == null){
                convertView = LayoutInflater.from(context).inflate(R.layout.item_gridview,null,false);
                viewHolder = new ViewHolder();
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.gridImageView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Sets the image even when irBitmap is null, which clears a picture left in a recycled
            // row.
            viewHolder.imageView.setImageBitmap(irBitmap);
            return convertView;
        }

    }

    private class LoadBitmapTask extends AsyncTask<String,Void,Bitmap> {
        @Override
        protected Bitmap doInBackground(String... strings) {
            String name = strings[0];
            Bitmap tempBitmap = null;
            try {
                File  file = new File(name);
                FileInputStream  fis = new FileInputStream(file);

                byte[] temp = new byte[fis.available()];
                fis.read(temp);
                fis.close();

                MDT mdt = new MDT(temp);

                byte[] jpg = mdt.getmJPG();
                if (jpg != null && jpg.length != 0) {
                    tempBitmap = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return tempBitmap;
        }
    }
}

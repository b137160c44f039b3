/*
 * Shows the thermal media files of one folder in a swipeable pager, starting at the file named in
 * the launching intent. The parsed MDT of the shown file is kept in mMdt, together with mFile and
 * mCurrentPosition. Buttons open dialogs for palette, parameter tuning, notes, reports and camera
 * info. Their callbacks pass the new values to the current page fragment, whose returned MDT
 * replaces mMdt and sets mIsChanged. The colour bar and its six temperature labels are derived
 * from the MDT's DDT through ParseUtils, each use bracketed by loadBufferedDDT and unLoad. Saves
 * write the MDT on a background thread when the page changes, before a report, and on back press
 * after an edit.
 */
package cn.com.milania.thermoscope.activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.milania.sdk.MagDevice;
import cn.com.milania.sdk.types.DDTPara;
import cn.com.milania.sdk.types.StatisticInfo;
import cn.com.milania.thermoscope.R;
import cn.com.milania.thermoscope.tools.ActivityUtils;
import cn.com.milania.thermoscope.tools.FileUtils;
import cn.com.milania.thermoscope.tools.MathUtils;
import cn.com.milania.thermoscope.tools.ParseUtils;
import cn.com.milania.thermoscope.tools.ToastUtils;
import cn.com.milania.thermoscope.types.MDT;
import cn.com.milania.thermoscope.views.ScopeSurfaceView;
import cn.com.milania.thermoscope.views.ScopeViewPager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class SingleMediaActivity extends AppCompatActivity
        implements View.OnClickListener,
        ScopeSurfaceView.ScopeSurfaceViewListener,
        ParaTuneDialogFragment.paraTuneChangeListener,
        ColorPaletteDialogFragment.colorPaletteChangeListener,
        NoteDialogFragment.noteChangedListener,
        ReportDialogFragment.reporterCreateListener,
        SingleMediaFragment.OnFragmentInteractionListener {
    private static final String TAG = "SingleMediaActivity";

    private FragmentManager mFragmentManager;
    /**
     * Pager whose swipe interception is turned off while labels are on or while a surface view
     * reports a continuing move, so drags on the image do not flip pages.
     */
    private ScopeViewPager mViewPager;
    private ImageView mColorBar;
    private FloatingActionButton mLabelSwitch;

    /**
     * Path from the intent extra "mediaName"; it is used both to list the sibling files and as the
     * first file to read.
     */
    private String mMediaName;

    /**
     * Index into mFileNames of the shown page; indexOf gives -1 if the name is not in the list.
     */
    private int mCurrentPosition = 0;

    private SingleMediaFragmentPagerAdapter mAdapter;

    /**
     * File of the shown page; onPageSelected replaces it only after the outgoing page's save has
     * been started.
     */
    private File mFile = null;

    /**
     * The adapter holds this same list object, so positions in the pager and in this list match.
     */
    private ArrayList<String> mFileNames = new ArrayList<>();

    private boolean mIsLabelOn = false;
    /**
     * Parsed content of mFile, or null when the file could not be read or parsed.
     */
    private MDT mMdt = null;
    /**
     * Nine slots, but init fills and updateColorBarText writes only the first six.
     */
    private TextView[] mTemp = new TextView[9];
    /**
     * Decides in updateColorBarImg whether the bar bitmap is rotated.
     */
    private boolean mIsPortrait = true;
    /**
     * Set by the edit callbacks and read only in onBackPressed, where it decides whether the file
     * is written.
     */
    private boolean mIsChanged = false;

    private int mFromWhere;
    private static final int INNER_APP = 0;
    private static final int OTHER_APP = 1;

    /**
     * Scratch parameters refilled by every loadBufferedDDT call; the dialogs and colour bar read
     * whatever the last load left in it.
     */
    private DDTPara mDDTPara = new DDTPara();

    /**
     * Preferences file "setting"; the report path is stored here for the report dialog.
     */
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_media);

        // Every permission declared by the package is requested with request code 0; the answers
        // arrive in onRequestPermissionsResult.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            String[] permissions = info.requestedPermissions;
            ActivityUtils.requestRuntimePermission(this, permissions, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // init runs at once, before any answer; if storage cannot be read yet, mMdt stays null
        // until init runs again.
        init();
    }

    private void init() {
        // One editor is opened here and reused by the report button; the apply on an empty editor
        // writes nothing.
        mSharedPreferences = getSharedPreferences("setting", MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        mEditor.apply();

        //get the orientation of the screen
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mIsPortrait = false;
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mIsPortrait = true;
        }

        // Hides the status bar; the action bar is hidden too, so the layout uses the whole screen.
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Label order matches updateColorBarText: mTemp[0] gets the coldest band, mTemp[5] the
        // hottest.
        mTemp[0] = (TextView) findViewById(R.id.temp1);
        mTemp[1] = (TextView) findViewById(R.id.temp2);
        mTemp[2] = (TextView) findViewById(R.id.temp3);
        mTemp[3] = (TextView) findViewById(R.id.temp4);
        mTemp[4] = (TextView) findViewById(R.id.temp5);
        mTemp[5] = (TextView) findViewById(R.id.temp6);

        mColorBar = (ImageView) findViewById(R.id.color_bar);

        mLabelSwitch = (FloatingActionButton) findViewById(R.id.labelSwitch);
        Button colorPalette = (Button) findViewById(R.id.colorPalette);
        Button paraTune = (Button) findViewById(R.id.paraTune);
        Button reportButton = (Button) findViewById(R.id.reportButton);
        Button noteButton = (Button) findViewById(R.id.noteButton);
        Button cameraInfo = (Button) findViewById(R.id.cameraInfo);
        Button photoLibrary = (Button) findViewById(R.id.photoLibrary);

        mFragmentManager = getSupportFragmentManager();

        //get the picture name that is to be showed first
        Intent intent = getIntent();
        mMediaName = intent.getStringExtra("mediaName");

        //get all media in the same folder
        mFileNames = FileUtils.getSameDirFiles(mMediaName);

        //get indices according to its name
        mCurrentPosition = mFileNames.indexOf(mMediaName);

        //get the initial mdt
        try {
            // Any read or parse failure leaves mMdt null. The palette, tune, note and camera
            // buttons check for that before using it; the saves skip it.
            mFile = new File(mMediaName);
            // The whole file is read into one buffer sized by available() and parsed into an MDT;
            // the bar image and labels are then built from it.
            FileInputStream fis = new FileInputStream(mFile);
            byte[] temp = new byte[fis.available()];
            fis.read(temp);
            fis.close();
            mMdt = new MDT(temp);
            updateColorBarImg();
            updateColorBarText();
        } catch (Exception e){
            e.printStackTrace();
        }


        //get and set the viewpager
        mViewPager = (ScopeViewPager) findViewById(R.id.viewPager);
        // The adapter gets the same list reference as mFileNames, so page positions map directly
        // to file paths.
        mAdapter = new SingleMediaFragmentPagerAdapter(mFragmentManager, mFileNames);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setCurrentItem(mCurrentPosition);
        // init runs again when storage permission is granted: one listener, one save a swipe
        mViewPager.clearOnPageChangeListeners();
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                //when flipping to another media, save the current mdt to its file first
                try {
                    // The outgoing file is saved before mFile is replaced below, so the write goes
                    // to the page being left. A clone is handed over because the write happens on
                    // another thread. This save runs whether or not anything was edited, unless
                    // the page left could not be read.
                    if (mMdt != null) {
                        saveMDT((MDT) mMdt.clone(), mFile.getAbsolutePath());
                    }
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }

                // The position is updated before loading, so OnMdtChanged compares later reports
                // against the newly shown file.
                mCurrentPosition = position;
                //get the new media and set the color bar
                mFile = new File(mFileNames.get(position));
                // A file that fails to read leaves no MDT, so nothing is saved over it.
                mMdt = null;
                try {
                    FileInputStream fis = new FileInputStream(mFile);
                    byte[] temp = new byte[fis.available()];
                    fis.read(temp);
                    fis.close();
                    mMdt = new MDT(temp);
                    updateColorBarImg();
                    updateColorBarText();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // All buttons share this activity as listener; onClick tells them apart by view id.
        mLabelSwitch.setOnClickListener(this);
        colorPalette.setOnClickListener(this);
        paraTune.setOnClickListener(this);
        reportButton.setOnClickListener(this);
        noteButton.setOnClickListener(this);
        cameraInfo.setOnClickListener(this);
        photoLibrary.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.labelSwitch: {
                // The icon is chosen from the old state, then the state is flipped, so the icon
                // shows the new state.
                if (mIsLabelOn) {
                    mLabelSwitch.setImageResource(R.drawable.label_off_white_24dp);
                } else
                    mLabelSwitch.setImageResource(R.drawable.label_on_white_24dp);

                mIsLabelOn = !mIsLabelOn;
                SingleMediaFragment singleMediaFragment = mAdapter.getCurrentFragment();
                singleMediaFragment.setLabelSwitch(mIsLabelOn);

                // With labels on, the pager stops taking horizontal drags, leaving them to the
                // fragment's image.
                if (mIsLabelOn) {
                    mViewPager.disableIntercept();
                } else {
                    mViewPager.enableIntercept();
                }
                break;
            }
            case R.id.colorPalette: {
                if (mMdt != null) {
                    // load the current settings from the ddt of the mdt to initialize dialog
                    ParseUtils.loadBufferedDDT(20, 120,
                            mMdt.getmDDT().getDdt(), mIFrameCallBack, mDDTPara);
                    ParseUtils.unLoad();
                    int colorPaletteIndex = mDDTPara.paletteIndex;

                    ColorPaletteDialogFragment fragment = ColorPaletteDialogFragment
                            .newInstance(colorPaletteIndex);
                    fragment.show(mFragmentManager, "colorPaletteDialog");
                }
                break;
            }
            case R.id.paraTune: {
                if (mMdt != null) {
                    // load the current settings from the ddt of the mdt to initialize dialog
                    ParseUtils.loadBufferedDDT(20, 120,
                            mMdt.getmDDT().getDdt(), mIFrameCallBack, mDDTPara);
                    ParseUtils.unLoad();
                    // Air temperature is cut to an int, while emissivity and window transmission
                    // pass through fixDot with 2 before the dialog shows them.
                    int airTemp = (int) mDDTPara.airTemp;
                    float emissivity = MathUtils.fixDot(mDDTPara.emissivity, 2, true);
                    float winTrans = MathUtils.fixDot(mDDTPara.taoFilter, 2, true);
                    ParaTuneDialogFragment paraTuneDialogFragment = ParaTuneDialogFragment
                            .newInstance(airTemp, emissivity, winTrans);
                    paraTuneDialogFragment.show(mFragmentManager, "paraTuneDialog");

                }
                break;
            }
            case R.id.reportButton: {
                // The report works from the file on disk, so the current MDT, if it was read, is
                // written first. Its path is recorded under "fileName" in the "setting" preferences.
                String fileName = mFile.getAbsolutePath();
                if (mMdt != null)
                    saveMDT(mMdt, fileName);

                mEditor.putString("fileName", fileName);
                mEditor.apply();

                ReportDialogFragment reportDialogFragment = new ReportDialogFragment();
                reportDialogFragment.show(mFragmentManager, "reportDialog");
                break;
            }
            case R.id.noteButton: {
                // Without an MDT, or without a text or audio note, the dialog gets coding 0 and
                // null arrays.
                int coding = 0;
                byte[] text = null;
                byte[] audio = null;
                if (mMdt != null) {
                    if (mMdt.getmTextNote() != null) {
                        coding = mMdt.getmTextNote().getCoding();
                        text = mMdt.getmTextNote().getTextNote();
                    }
                    if (mMdt.getmAudioNote() != null)
                        audio = mMdt.getmAudioNote().getAudioNote();
                }
                NoteDialogFragment noteDialogFragment = NoteDialogFragment
                        .newInstance(coding, text, audio);
                noteDialogFragment.show(mFragmentManager, "noteDialog");
                break;
            }
            case R.id.photoLibrary: {
                // Opens the library on top of this activity; nothing is saved here first.
                Intent intent = new Intent(this, MediaLibraryActivity.class);
                startActivity(intent);
                break;
            }

            case R.id.cameraInfo: {
                if (mMdt != null){
                    // With no MDT, mDDTPara keeps the values from the last load, or those of a
                    // fresh DDTPara, and the dialog shows those.
                    ParseUtils.loadBufferedDDT(20,
                            120, mMdt.getmDDT().getDdt(),
                            mIFrameCallBack, mDDTPara);
                    ParseUtils.unLoad();
                }
                CameraInfoDialogFragment cameraInfoDialogFragment = CameraInfoDialogFragment
                        .newInstance(mDDTPara.cameraName, mDDTPara.cameraType,
                                mDDTPara.serialNumber, mDDTPara.fpaWidth, mDDTPara.fpaHeight,
                                mDDTPara.version, mDDTPara.fileTime,
                                mDDTPara.altitude, mDDTPara.longitude, mDDTPara.latitude);
                cameraInfoDialogFragment.show(mFragmentManager, "cameraInfoDialog");
                break;
            }

        }
    }

    @Override
    public void OnMoveContinued(boolean deny) {
        // true means the surface view is still handling a move, so the pager must not intercept
        // it.
        if (deny) {
            mViewPager.disableIntercept();
        } else {
            mViewPager.enableIntercept();
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    @Override
    public void OnMdtChanged(MDT mdt, @NonNull String fileName) {
        // Only a report for the file now shown is taken; one from another page the pager keeps
        // alive is ignored.
        if (fileName.equals(mFileNames.get(mCurrentPosition))) {
            mIsChanged = true;
            mMdt = mdt;
        }
    }

    @Override
    public void OnColorPaletteSelected(int colorPaletteIndex) {
        SingleMediaFragment singleMediaFragment = mAdapter.getCurrentFragment();
        // The fragment applies the palette and returns the updated MDT, which becomes the one
        // saved later.
        mMdt = singleMediaFragment.setColorPaletteIndex(colorPaletteIndex);
        updateColorBarImg();
        updateColorBarText();
        mIsChanged = true;
    }

    @Override
    public void OnParaTuneSelected(int envTemp, float emissivity, float winTrans) {
        SingleMediaFragment singleMediaFragment = mAdapter.getCurrentFragment();
        // Only the labels are redrawn after tuning; the bar image is left as it was.
        mMdt = singleMediaFragment.setTuneParameter(envTemp, emissivity, winTrans);
        updateColorBarText();
        mIsChanged = true;
    }

    @Override
    public void OnNoteChanged(int coding, byte[] text, byte[] audio) {
        SingleMediaFragment singleMediaFragment = mAdapter.getCurrentFragment();
        // The returned MDT carries the new notes; it is written at the next page change, report or
        // back press.
        mMdt = singleMediaFragment.setNote(coding, text, audio);
        mIsChanged = true;
    }

    @Override
    public void onReportCreated(String pdfName) {
        // The PDF path is passed both as a scopepdf: URI and as the extra "filePath" to whichever
        // activity handles that scheme.
        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse("scopepdf://" + pdfName);
        i.putExtra("filePath", pdfName);
        i.setData(uri);
        startActivity(i);
    }

    /**
     * Builds one SingleMediaFragment per path and remembers which one the pager last made primary,
     * so the dialog callbacks reach the visible page.
     */
    private class SingleMediaFragmentPagerAdapter extends FragmentStatePagerAdapter {
        private ArrayList<String> fileNames;
        private SingleMediaFragment currentFragment;

        public SingleMediaFragmentPagerAdapter(FragmentManager fm, ArrayList<String> fileNames) {
            super(fm);
            this.fileNames = fileNames;
        }

        @Override
        public Fragment getItem(int position) {
            return SingleMediaFragment.newInstance(fileNames.get(position));
        }

        @Override
        public int getCount() {
            return fileNames.size();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The pager calls this each time the primary page is set; before the first call the
            // current fragment is null.
            if (object != currentFragment) {
                currentFragment = ((SingleMediaFragment) object);
            }
        }

        public SingleMediaFragment getCurrentFragment() {
            return currentFragment;
        }
    }

    /**
     * The color bar is built from the current MDT's DDT, hottest colour at its top, and turned 90
     * degrees clockwise in portrait so it lies across the screen under the image, hottest at the
     * right.
     */
    private void updateColorBarImg() {
        Bitmap bitmap;

        // load the current settings from the ddt of the mdt to parse Bitmap.
        ParseUtils.loadBufferedDDT(20, 120,
                mMdt.getmDDT().getDdt(), mIFrameCallBack, mDDTPara);
        // The image is fetched while the DDT is still loaded; mMdt must be non-null, and each
        // caller reaches this right after setting it.
        Bitmap src = ParseUtils.getOutputColorBarImage();

        if (mIsPortrait) {
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            // Rotating by 90 swaps width and height, so a tall bar becomes a wide one.
            bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        } else {
            bitmap = Bitmap.createBitmap(src);
        }

        // The source bitmap is released only after the displayed bitmap has been built from it.
        src.recycle();
        mColorBar.setImageBitmap(bitmap);

        ParseUtils.unLoad();
    }

    private void updateColorBarText() {
        StatisticInfo statisticInfo = new StatisticInfo();

        //load the current settings from the ddt of the mdt to parse temperatureInfo.
        ParseUtils.loadBufferedDDT(20, 120,
                mMdt.getmDDT().getDdt(), mIFrameCallBack, mDDTPara);
        // Raw max and min are corrected with the stored emissivity at their pixel positions before
        // the DDT is released.
        ParseUtils.getFrameStatisticInfo(statisticInfo);
        int max = ParseUtils.fixTemperature(statisticInfo.intMaxTemperature,
                mDDTPara.emissivity, statisticInfo.intMaxPos);
        int min = ParseUtils.fixTemperature(statisticInfo.intMinTemperature,
                mDDTPara.emissivity, statisticInfo.intMinPos);

        ParseUtils.unLoad();

        // The range is cut into six equal bands and each label shows its band's midpoint; min
        // 20000 and max 80000 give an interval of 10000, labels 25000 to 75000, shown after
        // division by 1000 as "25.0C" through "75.0C".
        double interval = (max - min) / 6.0;
        double[] temp = new double[6];
        DecimalFormat df = new DecimalFormat("0.0");
        String readable;

        for (int i = 0; i < 6; i++) {
            temp[i] = min + (i + 0.5) * interval;
            readable = df.format(temp[i] / 1000) + "C";
            mTemp[i].setText(readable);
        }
    }

    /**
     * loadBufferedDDT takes a frame callback; this one ignores every frame, since only the
     * buffered DDT is parsed.
     */
    private MagDevice.IFrameCallBack mIFrameCallBack = new MagDevice.IFrameCallBack() {
        @Override
        public void newFrame(int channel, int frame, int frameIndex, int userIndex) {
        }
    };

    @Override
    public void onBackPressed() {
        //when finishing the activity, save the file if changed and return the current media name
        try {
            // Here the file is written only if some edit was reported and it was read. The
            // current path is returned as "mediaName" so the caller knows which file was last
            // shown.
            if (mIsChanged && mMdt != null)
                saveMDT((MDT) mMdt.clone(), mFile.getAbsolutePath());

        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        // The result is sent whether or not a save happened, so the caller can return to the last
        // shown file.
        Intent i = new Intent();
        i.putExtra("mediaName", mFile.getAbsolutePath());
        setResult(RESULT_OK, i);

        finish();
    }

    /**
     * Each call starts its own thread and returns at once; write failures are only printed.
     * FileOutputStream truncates the file, so the padded MDT bytes replace its whole content.
     */
    private void saveMDT(final MDT mdt, final String fileName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(fileName);
                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(mdt.toBytesWithPadding());
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permissions and grant results are walked as matching pairs by index.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int result = grantResults[i];
            if (result == PackageManager.PERMISSION_GRANTED) {
                switch (permission) {
                    //init the activity while read file storage is granted
                    case Manifest.permission.READ_EXTERNAL_STORAGE:
                        // Granting read storage rebuilds the screen and rereads the file, which is
                        // why init clears old page listeners first.
                        init();
                        break;
                }
            } else {
                switch (permission) {
                    case Manifest.permission.INTERNET:
                    case Manifest.permission.READ_EXTERNAL_STORAGE:
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                        // A denial of internet, read or write storage shows one toast each; other
                        // denials are ignored.
                        ToastUtils.showToast(this, getResources()
                                .getString(R.string.permission_not_acquired));
                        break;

                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Position 0 is the centred page and -1 or 1 a page one full width aside; pages shrink to 0.85
     * and fade to 0.5 as they move off.
     */
    public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // The margins pull a shrunken page back toward the centre, so the gap between
                // neighbours does not grow as pages scale.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA +
                        (scaleFactor - MIN_SCALE) /
                                (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    /**
     * The left page slides normally, while the right page stays in place, fading and shrinking
     * toward 0.75; pages that leave the visible range have their surface view restored.
     */
    private class DepthPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.75f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            // Every page view must contain an analysisSurfaceView, or restore below fails on null.
            ScopeSurfaceView item = (ScopeSurfaceView) view.findViewById(R.id.analysisSurfaceView);

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);
                item.restore();
            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1);
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);
            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);
                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = (MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position)));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
                item.restore();
            }
        }
    }
}

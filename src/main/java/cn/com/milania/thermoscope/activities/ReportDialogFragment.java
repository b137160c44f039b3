/*
 * Collects report details in a dialog, stores them in the "report_setting" preferences and turns
 * the image file named in the "setting" preferences into a PDF report. onAttach must run first: it
 * binds the context, the host listener and both preference stores that the other methods read.
 * onStart sizes the window and refills distance and current from preferences. On create, saveInput
 * writes the typed fields before getBodyViews reads them back, PdfCreator builds the PDF from a
 * header and body of tables, and the success callback copies the result to mPdfFilePath and passes
 * that path to the host.
 */
package cn.com.milania.thermoscope.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.milania.thermoscope.R;
import cn.com.milania.thermoscope.tools.FileUtils;
import cn.com.milania.thermoscope.tools.ParseUtils;
import cn.com.milania.thermoscope.tools.PdfCreator;
import cn.com.milania.thermoscope.tools.ToastUtils;

import com.lanrivio.pdfcreator.utils.PDFUtil;
import com.lanrivio.pdfcreator.views.PDFBody;
import com.lanrivio.pdfcreator.views.PDFHeaderView;
import com.lanrivio.pdfcreator.views.PDFTableView;
import com.lanrivio.pdfcreator.views.basic.PDFCellSeparatorView;
import com.lanrivio.pdfcreator.views.basic.PDFHorizontalView;
import com.lanrivio.pdfcreator.views.basic.PDFImageView;
import com.lanrivio.pdfcreator.views.basic.PDFTextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Create report dialog
 */

public class ReportDialogFragment extends DialogFragment
        implements View.OnClickListener{

    /**
     * Input boxes bound in onCreateView; saveInput reads all five, and updateText refills only the
     * distance and current boxes.
     */
    private EditText mFileNameEdit;
    private EditText mDistanceEdit;
    private EditText mCurrentEdit;
    private EditText mResultEdit;
    private EditText mSuggestionEdit;

    /**
     * Set both by saveInput from the edit boxes and by updateText from preferences.
     */
    private String mDistanceText;
    private String mCurrentText;

    /**
     * Stored in onAttach and used for the progress dialog, the toasts and every PDF view built
     * here.
     */
    private Context mContext;
    private static final String TAG = "ReportDialogFragment";
    /**
     * Output path worked out in onClick before createPDF is called and read later by
     * pdfGenerationSuccess, so both must see the same value for the copy to land at the intended
     * path.
     */
    private String mPdfFilePath;

    /**
     * The host activity, cast in onAttach; it receives the absolute path of the copied PDF only
     * after a successful copy.
     */
    private reporterCreateListener mListener;

    /**
     * "report_setting" holds the five fields saveInput writes plus the other report details that
     * getBodyViews reads; this class writes only those five keys.
     */
    private SharedPreferences mReportSharedPreferences;
    private SharedPreferences.Editor mReportSharedPreferencesEditor;
    /**
     * "setting" store, read only for the "fileName" key that names the source image of the report.
     */
    private SharedPreferences mSettingSharedPreferences;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");

        // Binds the five input boxes and routes both text buttons to this fragment's onClick.
        View view = inflater.inflate(R.layout.report_dialog, container);
        mFileNameEdit = (EditText) view.findViewById(R.id.dialog_file_name);
        mDistanceEdit = (EditText) view.findViewById(R.id.dialog_distance_edit);
        mCurrentEdit = (EditText) view.findViewById(R.id.dialog_load_current);
        mResultEdit = (EditText) view.findViewById(R.id.dialog_result_edit);
        mSuggestionEdit = (EditText) view.findViewById(R.id.dialog_suggestion_edit);

        // Both action buttons are plain TextViews; their ids select the branch taken in onClick.
        TextView moreButton = (TextView) view.findViewById(R.id.more_text);
        TextView createButton = (TextView) view.findViewById(R.id.create_text);

        moreButton.setOnClickListener(this);
        createButton.setOnClickListener(this);

        return view;
    }

    /**
     * The host activity must implement this; onReportCreated gets the absolute path of the final
     * PDF after it has been copied and the temporary file deleted.
     */
    public interface reporterCreateListener{
        public void onReportCreated(String path);
    }

    @Override
    public void onAttach(Context context) {
        // Kept before the cast so the context is available even if attachment then fails.
        mContext = context;
        super.onAttach(context);
        // A host that does not implement reporterCreateListener makes attachment fail at once with
        // a ClassCastException whose message names the context, instead of failing later in the
        // success callback.
        try {
            mListener = (reporterCreateListener) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
            throw new ClassCastException(context.toString()
                    + "must implement OnReportCreated!");
        }

        // get the Shared Preferences
        mSettingSharedPreferences =
                context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        mReportSharedPreferences =
                context.getSharedPreferences("report_setting", Context.MODE_PRIVATE);
        // One editor is created here and reused by every saveInput call; applying it while nothing
        // is pending changes no stored values.
        mReportSharedPreferencesEditor = mReportSharedPreferences.edit();
        mReportSharedPreferencesEditor.apply();
    }

    /**
     * Handles the two buttons; any other id falls through to default and does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The typed fields are stored in "report_setting" before ReportSettingActivity opens,
            // and this dialog stays open behind it.
            case R.id.more_text: {
                // save the input info the shared preference
                saveInput();

                Intent intent =
                        new Intent(getActivity(), ReportSettingActivity.class);
                startActivity(intent);

                break;
            }
            // Order on create: store fields, close this dialog, show progress, check the image,
            // compute the output path, build the views, then generate the PDF.
            case R.id.create_text: {
                // save the input info the shared preference
                saveInput();
                // close the dialog
                dismiss();

                // show progress dialog
                final ProgressDialog progressDialog = ProgressDialog.show(mContext,
                        getString(R.string.create_report_hint),
                        getString(R.string.creating_report));
                progressDialog.show();

                // use the selected image file to generate the PDF file
                String fileName = mSettingSharedPreferences.getString("fileName","");
                // The stored image name defaults to an empty string, so a missing key and an empty
                // value both end here; the progress dialog is already showing and must be
                // dismissed before the toast, and break leaves the switch without building
                // anything.
                if (fileName == null || fileName.equals("")) {
                    progressDialog.dismiss();
                    ToastUtils.showToast(getContext(), getString(R.string.file_not_found));
                    break;
                }

                // The typed name decides the output path; an empty name or ".pdf" in any letter
                // case falls back to the image's own path.
                mPdfFilePath = mFileNameEdit.getText().toString();
                // Example for the fallback: an image file "/a.b/IR_0001.jpg" splits at the dot of
                // its extension, giving "/a.b/IR_0001.pdf" beside the image.
                if (mPdfFilePath.isEmpty() || mPdfFilePath.toLowerCase().equals(".pdf")) {
                    // if the input is empty, use the image file name
                    mPdfFilePath = fileName.split("[.](?=[^./]*$)")[0] + ".pdf";
                } else {
                    // if the name does not contains '.pdf', add it
                    if (! mPdfFilePath.toLowerCase().contains(".pdf")) {
                        // Example for a typed name: "dir/report" gains ".pdf" to give
                        // "dir/report.pdf", loses its slash to give "dirreport.pdf" and then is
                        // placed in the report storage directory; "Scan.PDF" already contains
                        // ".pdf" once lowercased, so nothing is appended.
                        mPdfFilePath += ".pdf";
                    }
                    // remove any '/' in the file name
                    mPdfFilePath = mPdfFilePath.replace("/", "");
                    // fill the file path with the storage path
                    mPdfFilePath = FileUtils.getReportStoragePath(getContext()).getAbsolutePath()
                            + "/" + mPdfFilePath;
                }

                // A new PdfCreator per click; the header title is derived from mPdfFilePath, so
                // the path must be final before getHeaderView runs, and the body reads preferences
                // that saveInput has just written.
                PdfCreator pdfCreator = new PdfCreator(getContext());
                // call the library to generate the PDF file
                pdfCreator.createPDF(getHeaderView(mContext, mPdfFilePath),
                        getBodyViews(mContext, fileName),
                        fileName,
                        new PDFUtil.PDFUtilListener() {
                            // On success the file produced by the library is copied to
                            // mPdfFilePath, the source is deleted and the host is notified; if any
                            // step throws, a toast is shown and the host is not notified, and the
                            // progress dialog is dismissed in both cases.
                            @Override
                            public void pdfGenerationSuccess(File savedPDFFile) {
                                // copy the generated file to the desired name and notify
                                try {
                                    FileInputStream fis = new FileInputStream(savedPDFFile);
                                    File pdfFile = new File(mPdfFilePath);
                                    // 1024 * 1024 * 10 gives a buffer of 10,485,760 bytes, so each
                                    // read moves at most that many bytes to the output stream.
                                    byte[] temp = new byte[1024 * 1024 * 10];
                                    int length = fis.read(temp);
                                    // Opening the output stream creates the target file, or
                                    // replaces an existing one at the same path.
                                    FileOutputStream fos = new FileOutputStream(pdfFile);
                                    // read returns -1 at the end of the source file; an empty
                                    // source gives an empty copy.
                                    while (length > 0) {
                                        fos.write(temp, 0, length);
                                        length = fis.read(temp);
                                    }
                                    fis.close();
                                    fos.close();
                                    // The source is deleted only after both streams are closed and
                                    // the whole copy has been written.
                                    savedPDFFile.delete();

                                    // notify the listener
                                    mListener.onReportCreated(pdfFile.getAbsolutePath());

                                } catch (Exception e) {
                                    // Any I/O failure in opening, copying or closing lands here,
                                    // before the listener call, so the host sees no path.
                                    e.printStackTrace();
                                    ToastUtils.showToast(mContext,
                                            getString(R.string.create_failed));
                                }

                                // dismiss the progress dialog
                                progressDialog.dismiss();
                            }

                            // On failure the user gets a toast, the exception is logged and the
                            // progress dialog is closed; the host listener is not called.
                            @Override
                            public void pdfGenerationFailure(Exception exception) {
                                ToastUtils.showToast(mContext,
                                        getString(R.string.create_failed));
                                Log.d(TAG, "pdfGenerationFailure exception:" + exception.toString());
                                // dismiss the progress dialog
                                progressDialog.dismiss();
                            }
                        });

                // Leaves the switch once generation has been started; the result arrives through
                // the callback above.
                break;
            }
            default:
                break;
        }
    }

    /**
     * Any dismissal, whether by back press, by touching outside or by create's own dismiss(),
     * stores the fields again, so typed values survive closing the dialog without pressing a
     * button.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {

        super.onDismiss(dialog);
        saveInput();
    }

    /**
     * Reads the five boxes and stores them under "reportFileName", "detectDistance",
     * "loadCurrent", "result" and "suggestion"; getBodyViews reads the last four of these keys, so
     * this must run before the body is built.
     */
    private void saveInput(){
        String mFileNameText = mFileNameEdit.getText().toString();
        mDistanceText = mDistanceEdit.getText().toString();
        mCurrentText = mCurrentEdit.getText().toString();
        String mResultText = mResultEdit.getText().toString();
        String mSuggestionText = mSuggestionEdit.getText().toString();

        mReportSharedPreferencesEditor.putString("reportFileName", mFileNameText);
        mReportSharedPreferencesEditor.putString("detectDistance", mDistanceText);
        mReportSharedPreferencesEditor.putString("loadCurrent", mCurrentText);
        mReportSharedPreferencesEditor.putString("result",mResultText);
        mReportSharedPreferencesEditor.putString("suggestion",mSuggestionText);

        // commit writes synchronously on the calling thread, so the values are stored before
        // onClick goes on to build the report.
        mReportSharedPreferencesEditor.commit();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");

        // Filled by getMetrics with the current display size in pixels, used for the dialog width
        // below.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Example: in landscape on a display 1920 pixels wide the dialog is 1920 * 2 / 3 = 1280
        // pixels wide; in both orientations the window keeps its current height attribute.
        if (getActivity().getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT) {
            // portrait: use the full screen width
            getDialog().getWindow()
                    .setLayout(dm.widthPixels, getDialog().getWindow().getAttributes().height);
        } else {
            // landscape: use two thirds of the screen width
            getDialog().getWindow()
                    .setLayout(dm.widthPixels * 2 / 3, getDialog().getWindow().getAttributes().height);
        }

        // show the default input
        updateText();
    }


    // update text
    private void updateText(){
        // update the detect distance and load current
        mDistanceText = mReportSharedPreferences.getString("detectDistance","0");
        // Only distance and current are restored; a missing key gives "0", so the first time the
        // dialog opens both boxes show 0.
        mCurrentText = mReportSharedPreferences.getString("loadCurrent","0");
        mDistanceEdit.setText(mDistanceText);
        mCurrentEdit.setText(mCurrentText);
    }

    // Header view to be shown in the PDF
    private PDFHeaderView getHeaderView(Context context, String path) {
        // The header holds a single text view with the report title.
        PDFHeaderView headerView = new PDFHeaderView(context);

        PDFTextView pdfTextViewPage = new PDFTextView(context,
                PDFTextView.PDF_TEXT_SIZE.HEADER);
        // use the file name as the title of the report
        String[] strArray = path.split("/|[.]");
        // The title is the second-to-last piece after splitting on '/' and '.':
        // "/sdcard/Reports/IR_0001.pdf" splits into "", "sdcard", "Reports", "IR_0001", "pdf",
        // giving "IR_0001".
        pdfTextViewPage.setText(strArray[strArray.length-2]);

        // Full width with weight 0, and centred horizontally on the next line.
        pdfTextViewPage.setLayout(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, 0));
        pdfTextViewPage.getView().setGravity(Gravity.CENTER_HORIZONTAL);
        headerView.addView(pdfTextViewPage);
        return headerView;
    }

    // Body view to be shown in the PDF
    private PDFBody getBodyViews(Context context, String fileName){
        // Builds the body top to bottom: a seven-row details table, a section label, a horizontal
        // strip with the image, scale, colour bar and analysis table, a second label, the result
        // and suggestion table, and the tester line; text comes from "report_setting" and image
        // data from ParseUtils.
        PDFBody pdfBody = new PDFBody();

        // prepare the data from the shared Preference
        String companyName = mReportSharedPreferences.getString("companyName",
                "");
        String deviceName = mReportSharedPreferences.getString("deviceName",
                "");
        String deviceLocation = mReportSharedPreferences.getString("deviceLocation",
                "");
        String deviceType = mReportSharedPreferences.getString("deviceType",
                "");
        String loadCurrent = mReportSharedPreferences.getString("loadCurrent",
                "");
        // A unit is appended only to a non-empty value, so a blank field stays blank in the PDF:
        // "12" becomes "12 A"; the same pattern below turns "60" into "60%" and "3" into "3 m".
        if (loadCurrent.equals("")) {
            loadCurrent = "";
        } else {
            loadCurrent += " A";
        }
        String phaseSequence = mReportSharedPreferences.getString("phaseSequence",
                "");
        String envTemp = mReportSharedPreferences.getString("envTemp",
                "");
        if (envTemp.equals("")) {
            envTemp = "";
        } else {
            envTemp += " \u2103"; // this is degree C
        }
        String envHum = mReportSharedPreferences.getString("envHum",
                "");
        if (envHum.equals("")) {
            envHum = "";
        } else {
            envHum += "%";
        }
        String detectDistance = mReportSharedPreferences.getString("detectDistance",
                "");
        if (detectDistance.equals("")) {
            detectDistance = "";
        } else {
            detectDistance += " m";
        }
        String weather = mReportSharedPreferences.getString("weather",
                "");
        String tester = mReportSharedPreferences.getString("tester",
                "");
        String result = mReportSharedPreferences.getString("result",
                "");
        String suggestion = mReportSharedPreferences.getString("suggestion",
                "");

        // Output holders filled in place by parseReportInfo: bitmaps[0] is drawn as the main image
        // and bitmaps[1] as the colour bar, temps[0] to temps[8] label the scale and temps[9] to
        // temps[11] fill the max, min and average rows, while rois is a flat list of name and
        // value pairs.
        Bitmap[] bitmaps = new Bitmap[2];
        String[] temps = new String[15];
        ArrayList<String> rois = new ArrayList<>();
        // Parses the image named by fileName; everything the image section shows depends on what
        // this call places in the three holders.
        ParseUtils.parseReportInfo(context, fileName, bitmaps, temps, rois);
        String detectorType = mReportSharedPreferences.getString("detectorType",
                "");
        String detectorSerialNumber = mReportSharedPreferences.getString(
                "detectorSerialNumber", "");
        String detectDate = mReportSharedPreferences.getString("detectDate",
                "");
        String detectTime = mReportSharedPreferences.getString("detectTime",
                "");

        // 7 rows
        PDFTableView pdfTableView = new PDFTableView(context);
        // 1st row
        // company name
        PDFTableView.PDFTableRowView pdfTableRowView1 =
                new PDFTableView.PDFTableRowView(context);
        // Rows one to six use cell_shape_no_bottom and only the seventh row uses cell_shape; the
        // same scheme is used in the other two tables.
        pdfTableRowView1.getView().setBackgroundResource(R.drawable.cell_shape_no_bottom);

        PDFTextView pdfTextViewCompany = new PDFTextView(context,
                PDFTextView.PDF_TEXT_SIZE.P);
        // Each row has four text cells with a separator between each pair: fixed label, value,
        // fixed label, value.
        pdfTextViewCompany.setText("\u516c\u53f8\u540d\u79f0");
        pdfTableRowView1.addToRow(pdfTextViewCompany);
        PDFCellSeparatorView cellSeparator = new PDFCellSeparatorView(context);
        pdfTableRowView1.addToRow(cellSeparator);

        PDFTextView pdfTextViewCompanyValue = new PDFTextView(context,
                PDFTextView.PDF_TEXT_SIZE.P);
        pdfTextViewCompanyValue.setText(companyName);
        pdfTableRowView1.addToRow(pdfTextViewCompanyValue);
        PDFCellSeparatorView cellSeparator1 = new PDFCellSeparatorView(context);
        pdfTableRowView1.addToRow(cellSeparator1);

        PDFTextView pdfTextViewDeviceName = new PDFTextView(context,
                PDFTextView.PDF_TEXT_SIZE.P);
        pdfTextViewDeviceName.setText("\u8bbe\u5907\u540d\u79f0");
        pdfTableRowView1.addToRow(pdfTextViewDeviceName);
        PDFCellSeparatorView cellSeparator2 = new PDFCellSeparatorView(context);
        pdfTableRowView1.addToRow(cellSeparator2);

        PDFTextView pdfTextViewDeviceNameValue = new PDFTextView(context,
                PDFTextView.PDF_TEXT_SIZE.P);
        pdfTextViewDeviceNameValue.setText(deviceName);
        pdfTableRowView1.addToRow(pdfTextViewDeviceNameValue);
        // Row one pairs the company name and the device name values from preferences.
        pdfTableView.addRow(pdfTableRowView1);

        // 2nd row
        // Address
        PDFTableView.PDFTableRowView pdfTableRowView2 =
                new PDFTableView.PDFTableRowView(context);
        pdfTableRowView2.getView().setBackgroundResource(R.drawable.cell_shape_no_bottom);

        PDFTextView pdfTextViewAddress = new PDFTextView(context,
                PDFTextView.PDF_TEXT_SIZE.P);
        pdfTextViewAddress.setText("\u5b89\u88c5\u5730\u70b9");
        pdfTableRowView2.addToRow(pdfTextViewAddress);
        PDFCellSeparatorView cellSeparator3 = new PDFCellSeparatorView(context);
        pdfTableRowView2.addToRow(cellSeparator3);

        PDFTextView pdfTextViewAddressValue = new PDFTextView(context,
                PDFTextView.PDF_TEXT_SIZE.P);
        // Row two pairs the device location and device type values.
        pdfTextViewAddressValue.setText(deviceLocation);
        pdfTableRowView2.addToRow(pdfTextViewAddressValue);
        PDFCellSeparatorView cellSeparator4 = new PDFCellSeparatorView(context);
        pdfTableRowView2.addToRow(cellSeparator4);

        PDFTextView pdfTextViewDeviceType = new PDFTextView(context,
                PDFTextView.PDF_TEXT_SIZE.P);
        pdfTextViewDeviceType.setText("\u8bbe\u5907\u578b\u53f7");
        pdfTableRowView2.addToRow(pdfTextViewDeviceType);
        PDFCellSeparatorView cellSeparator5 = new PDFCellSeparatorView(context);
        pdfTableRowView2.addToRow(cellSeparator5);

        PDFTextView pdfTextViewDeviceTypeValue = new PDFTextView(context,
                PDFTextView.PDF_TEXT_SIZE.P);
        pdfTextViewDeviceTypeValue.setText(deviceType);
        pdfTableRowView2.addToRow(pdfTextViewDeviceTypeValue);
        pdfTableView.addRow(pdfTableRowView2);

        // 3rd row
        PDFTableView.PDFTableRowView pdfTableRowView3 =
                new PDFTableView.PDFTableRowView(context);
        pdfTableRowView3.getView().setBackgroundResource(R.drawable.cell_shape_no_bottom);
        PDFTextView pdfTextViewCurrent = new PDFTextView(context,
                PDFTextView.PDF_TEXT_SIZE.P);
        pdfTextViewCurrent.setText("\u8d1f\u8f7d\u7535\u6d41");
        pdfTableRowView3.addToRow(pdfTextViewCurrent);
        PDFCellSeparatorView cellSeparator6 = new PDFCellSeparatorView(context);
        pdfTableRowView3.addToRow(cellSeparator6);

        PDFTextView pdfTextViewCurrentValue = new PDFTextView(context,
                PDFTextView.PDF_TEXT_SIZE.P);
        // Load current value, already suffixed with " A" above when not empty.
        pdfTextViewCurrentValue.setText(loadCurrent);
        pdfTableRowView3.addToRow(pdfTextViewCurrentValue);
        PDFCellSeparatorView cellSeparator7 = new PDFCellSeparatorView(context);
        pdfTableRowView3.addToRow(cellSeparator7);

        PDFTextView pdfTextViewPhase = new PDFTextView(context,
                PDFTextView.PDF_TEXT_SIZE.P);
        pdfTextViewPhase.setText("\u76f8\u5e8f");
        pdfTableRowView3.addToRow(pdfTextViewPhase);
        PDFCellSeparatorView cellSeparator8 = new PDFCellSeparatorView(context);
        pdfTableRowView3.addToRow(cellSeparator8);

        PDFTextView pdfTextViewPhaseValue = new PDFTextView(context,
                PDFTextView.PDF_TEXT_SIZE.P);
        // Phase sequence is shown exactly as stored, with no unit.
        pdfTextViewPhaseValue.setText(phaseSequence);
        pdfTableRowView3.addToRow(pdfTextViewPhaseValue);
        pdfTableView.addRow(pdfTableRowView3);

        // 4th row
        PDFTableView.PDFTableRowView pdfTableRowView4 =
                new PDFTableView.PDFTableRowView(context);
        pdfTableRowView4.getView().setBackgroundResource(R.drawable.cell_shape_no_bottom);
        PDFTextView pdfTextViewEnvTemp = new PDFTextView(context,
                PDFTextView.PDF_TEXT_SIZE.P);
        pdfTextViewEnvTemp.setText("\u73af\u5883\u6e29\u5ea6");
        pdfTableRowView4.addToRow(pdfTextViewEnvTemp);
        PDFCellSeparatorView cellSeparator9 = new PDFCellSeparatorView(context);
        pdfTableRowView4.addToRow(cellSeparator9);

        PDFTextView pdfTextViewEnvTempValue = new PDFTextView(context,
                PDFTextView.PDF_TEXT_SIZE.P);
        // Environment temperature, suffixed above when not empty, and humidity on the same row.
        pdfTextViewEnvTempValue.setText(envTemp);
        pdfTableRowView4.addToRow(pdfTextViewEnvTempValue);
        PDFCellSeparatorView cellSeparator10 = new PDFCellSeparatorView(context);
        pdfTableRowView4.addToRow(cellSeparator10);

        PDFTextView pdfTextViewEnvHum = new PDFTextView(context,
                PDFTextView.PDF_TEXT_SIZE.P);
        pdfTextViewEnvHum.setText("\u73af\u5883\u6e7f\u5ea6");
        pdfTableRowView4.addToRow(pdfTextViewEnvHum);
        PDFCellSeparatorView cellSeparator11 = new PDFCellSeparatorView(context);
        pdfTableRowView4.addToRow(cellSeparator11);

        PDFTextView pdfTextViewEnvHumValue = new PDFTextView(context,
                PDFTextView.PDF_TEXT_SIZE.P);
        pdfTextViewEnvHumValue.setText(envHum);
        pdfTableRowView4.addToRow(pdfTextViewEnvHumValue);
        pdfTableView.addRow(pdfTableRowView4);

        // 5th row
        PDFTableView.PDFTableRowView pdfTableRowView5 =
                new PDFTableView.PDFTableRowView(context);
        pdfTableRowView5.getView().setBackgroundResource(R.drawable.cell_shape_no_bottom);

        PDFTextView pdfTextViewDistance = new PDFTextView(context,
                PDFTextView.PDF_TEXT_SIZE.P);
        pdfTextViewDistance.setText("\u63a2\u6d4b\u8ddd\u79bb");
        pdfTableRowView5.addToRow(pdfTextViewDistance);
        PDFCellSeparatorView cellSeparator12 = new PDFCellSeparatorView(context);
        pdfTableRowView5.addToRow(cellSeparator12);

        PDFTextView pdfTextDistanceValue = new PDFTextView(context,
                PDFTextView.PDF_TEXT_SIZE.P);
        // Detection distance comes from the "detectDistance" key that saveInput wrote from
        // mDistanceEdit, so the typed value plus " m" appears here.
        pdfTextDistanceValue.setText(detectDistance);
        pdfTableRowView5.addToRow(pdfTextDistanceValue);
        PDFCellSeparatorView cellSeparator13 = new PDFCellSeparatorView(context);
        pdfTableRowView5.addToRow(cellSeparator13);

        PDFTextView pdfTextViewWeather = new PDFTextView(context,
                PDFTextView.PDF_TEXT_SIZE.P);
        pdfTextViewWeather.setText("\u5929\u6c14");
        pdfTableRowView5.addToRow(pdfTextViewWeather);
        PDFCellSeparatorView cellSeparator14 = new PDFCellSeparatorView(context);
        pdfTableRowView5.addToRow(cellSeparator14);

        PDFTextView pdfTextViewWeatherValue = new PDFTextView(context,
                PDFTextView.PDF_TEXT_SIZE.P);
        pdfTextViewWeatherValue.setText(weather);
        pdfTableRowView5.addToRow(pdfTextViewWeatherValue);
        pdfTableView.addRow(pdfTableRowView5);

        // 6th row
        PDFTableView.PDFTableRowView pdfTableRowView6 =
                new PDFTableView.PDFTableRowView(context);
        pdfTableRowView6.getView().setBackgroundResource(R.drawable.cell_shape_no_bottom);
        PDFTextView pdfTextViewCameraType = new PDFTextView(context,
                PDFTextView.PDF_TEXT_SIZE.P);
        pdfTextViewCameraType.setText("\u4eea\u5668\u578b\u53f7");
        pdfTableRowView6.addToRow(pdfTextViewCameraType);
        PDFCellSeparatorView cellSeparator15 = new PDFCellSeparatorView(context);
        pdfTableRowView6.addToRow(cellSeparator15);

        PDFTextView pdfTextViewCameraTypeValue = new PDFTextView(context,
                PDFTextView.PDF_TEXT_SIZE.P);
        // Row six pairs the detector type and serial number values.
        pdfTextViewCameraTypeValue.setText(detectorType);
        pdfTableRowView6.addToRow(pdfTextViewCameraTypeValue);
        PDFCellSeparatorView cellSeparator16 = new PDFCellSeparatorView(context);
        pdfTableRowView6.addToRow(cellSeparator16);

        PDFTextView pdfTextViewSerialNumber = new PDFTextView(context,
                PDFTextView.PDF_TEXT_SIZE.P);
        pdfTextViewSerialNumber.setText("\u5e8f\u5217\u53f7");
        pdfTableRowView6.addToRow(pdfTextViewSerialNumber);
        PDFCellSeparatorView cellSeparator17 = new PDFCellSeparatorView(context);
        pdfTableRowView6.addToRow(cellSeparator17);

        PDFTextView pdfTextViewSerialNumberValue = new PDFTextView(context,
                PDFTextView.PDF_TEXT_SIZE.P);
        pdfTextViewSerialNumberValue.setText(detectorSerialNumber);
        pdfTableRowView6.addToRow(pdfTextViewSerialNumberValue);
        pdfTableView.addRow(pdfTableRowView6);

        // 7th row
        PDFTableView.PDFTableRowView pdfTableRowView7 =
                new PDFTableView.PDFTableRowView(context);
        // As the last row of the details table it gets cell_shape instead of the no-bottom
        // variant.
        pdfTableRowView7.getView().setBackgroundResource(R.drawable.cell_shape);
        PDFTextView pdfTextViewDate = new PDFTextView(context,
                PDFTextView.PDF_TEXT_SIZE.P);
        pdfTextViewDate.setText("\u63a2\u6d4b\u65e5\u671f");
        pdfTableRowView7.addToRow(pdfTextViewDate);
        PDFCellSeparatorView cellSeparator18 = new PDFCellSeparatorView(context);
        pdfTableRowView7.addToRow(cellSeparator18);

        PDFTextView pdfTextViewDateValue = new PDFTextView(context,
                PDFTextView.PDF_TEXT_SIZE.P);
        // Detection date and time are read as stored strings and are not formatted here.
        pdfTextViewDateValue.setText(detectDate);
        pdfTableRowView7.addToRow(pdfTextViewDateValue);
        PDFCellSeparatorView cellSeparator19 = new PDFCellSeparatorView(context);
        pdfTableRowView7.addToRow(cellSeparator19);

        PDFTextView pdfTextViewTime = new PDFTextView(context,
                PDFTextView.PDF_TEXT_SIZE.P);
        pdfTextViewTime.setText("\u63a2\u6d4b\u65f6\u95f4");
        pdfTableRowView7.addToRow(pdfTextViewTime);
        PDFCellSeparatorView cellSeparator20 = new PDFCellSeparatorView(context);
        pdfTableRowView7.addToRow(cellSeparator20);

        PDFTextView pdfTextViewTimeValue = new PDFTextView(context,
                PDFTextView.PDF_TEXT_SIZE.P);
        pdfTextViewTimeValue.setText(detectTime);
        pdfTableRowView7.addToRow(pdfTextViewTimeValue);
        pdfTableView.addRow(pdfTableRowView7);
        // The details table is the first element of the body.
        pdfBody.addView(pdfTableView);

        /*
         *  Image and analysis
         */
        PDFTextView pdfTextViewAnalysis = new PDFTextView(context,
                PDFTextView.PDF_TEXT_SIZE.H3);
        // Five pixels of top padding separate this label from the table above; the same padding is
        // used for the two labels below.
        pdfTextViewAnalysis.getView().setPadding(0, 5, 0, 0);
        pdfTextViewAnalysis.getView().setGravity(Gravity.START);
        pdfTextViewAnalysis.setText("\u56fe\u50cf\u53ca\u5206\u6790\uff1a");
        pdfBody.addView(pdfTextViewAnalysis);

        // Horizontal view
        PDFHorizontalView imageAnalysis = new PDFHorizontalView(context);

            // Main image
            PDFImageView mainImageView = new PDFImageView(context);
            // The main image gets a fixed 340 by 255 box with weight 0, so it does not grow to
            // take spare width.
            LinearLayout.LayoutParams imageLayoutParam = new LinearLayout.LayoutParams(
                    340,
                    255, 0);
            // CENTER_INSIDE scales the bitmap down to fit the box while keeping its aspect ratio.
            mainImageView.setImageScale(ImageView.ScaleType.CENTER_INSIDE);
            mainImageView.setImageBitmap(bitmaps[0]);
            mainImageView.setLayout(imageLayoutParam);
            imageAnalysis.addView(mainImageView);

            // Temperature scale
            PDFTableView tempScaleTableView = new PDFTableView(context);
            // Nine scale rows, each with height 0 and weight 1, so under LinearLayout rules they
            // share the table's full height evenly; example: temps[0] of "35.2" is shown as "35.2
            // -".
            for (int i=0; i<9; i++) {
                PDFTableView.PDFTableRowView tempScaleRow =
                        new PDFTableView.PDFTableRowView(context);
                PDFTextView tempScaleTextView =
                        new PDFTextView(context, PDFTextView.PDF_TEXT_SIZE.SMALL);
                tempScaleTextView.setText(temps[i] + " -");
                tempScaleRow.addToRow(tempScaleTextView);
                tempScaleTextView.setLayout(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                tempScaleTextView.getView().setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams tempScaleRowLayoutParam =
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1);
                tempScaleRow.setLayout(tempScaleRowLayoutParam);
                tempScaleTableView.addRow(tempScaleRow);
            }

            LinearLayout.LayoutParams tempScaleTableViewLayoutParams =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
            // Five pixels of left margin between the main image and the scale labels.
            tempScaleTableViewLayoutParams.setMargins(5, 0, 0, 0);
            tempScaleTableView.setLayout(tempScaleTableViewLayoutParams);
            imageAnalysis.addView(tempScaleTableView);

            // Color scale bar
            PDFImageView colorBarImageView = new PDFImageView(context);
            // The colour bar is 15 wide and 255 high, the same height as the main image box, and
            // FIT_XY stretches bitmaps[1] to fill it exactly.
            LinearLayout.LayoutParams colorBarLayoutParam = new LinearLayout.LayoutParams(
                    15,
                    255, 0);
            // Five pixels of right margin separate the colour bar from the analysis table.
            colorBarLayoutParam.setMargins(0,0, 5, 0);
            colorBarImageView.setImageScale(ImageView.ScaleType.FIT_XY);
            colorBarImageView.setImageBitmap(bitmaps[1]);
            colorBarImageView.setLayout(colorBarLayoutParam);
            imageAnalysis.addView(colorBarImageView);

            // Analysis inside the image
            PDFTableView pdfTableView1 = new PDFTableView(context);

            // 1st row
            // global analysis
            PDFTableView.PDFTableRowView pdfTableRowView1_1 =
                    new PDFTableView.PDFTableRowView(context);
            // A single-cell heading row, so it has no separator.
            pdfTableRowView1_1.getView().setBackgroundResource(R.drawable.cell_shape_no_bottom);

            PDFTextView pdfTextViewGlobal = new PDFTextView(context,
                    PDFTextView.PDF_TEXT_SIZE.P);
            pdfTextViewGlobal.setText("\u6574\u4f53\u5206\u6790");
            pdfTableRowView1_1.addToRow(pdfTextViewGlobal);
            pdfTableView1.addRow(pdfTableRowView1_1);

            // 2nd row
            PDFTableView.PDFTableRowView pdfTableRowView1_2 =
                    new PDFTableView.PDFTableRowView(context);
            pdfTableRowView1_2.getView().setBackgroundResource(R.drawable.cell_shape_no_bottom);

            PDFTextView pdfTextViewMax = new PDFTextView(context,
                    PDFTextView.PDF_TEXT_SIZE.P);
            pdfTextViewMax.setText("\u6700\u9ad8\u6e29");
            pdfTableRowView1_2.addToRow(pdfTextViewMax);
            PDFCellSeparatorView cellSeparator21 = new PDFCellSeparatorView(context);
            pdfTableRowView1_2.addToRow(cellSeparator21);

            PDFTextView pdfTextViewMaxValue = new PDFTextView(context,
                    PDFTextView.PDF_TEXT_SIZE.P);
            // temps[9] fills the value cell of the row built as pdfTextViewMax.
            pdfTextViewMaxValue.setText(temps[9]);
            pdfTableRowView1_2.addToRow(pdfTextViewMaxValue);
            pdfTableView1.addRow(pdfTableRowView1_2);

            // 3rd row
            PDFTableView.PDFTableRowView pdfTableRowView1_3 =
                    new PDFTableView.PDFTableRowView(context);
            pdfTableRowView1_3.getView().setBackgroundResource(R.drawable.cell_shape_no_bottom);
            PDFTextView pdfTextViewMin = new PDFTextView(context,
                    PDFTextView.PDF_TEXT_SIZE.P);
            pdfTextViewMin.setText("\u6700\u4f4e\u6e29");
            pdfTableRowView1_3.addToRow(pdfTextViewMin);
            PDFCellSeparatorView cellSeparator22 = new PDFCellSeparatorView(context);
            pdfTableRowView1_3.addToRow(cellSeparator22);

            PDFTextView pdfTextViewMinValue = new PDFTextView(context,
                    PDFTextView.PDF_TEXT_SIZE.P);
            // temps[10] fills the value cell of the row built as pdfTextViewMin.
            pdfTextViewMinValue.setText(temps[10]);
            pdfTableRowView1_3.addToRow(pdfTextViewMinValue);
            pdfTableView1.addRow(pdfTableRowView1_3);

            // 4th row
            PDFTableView.PDFTableRowView pdfTableRowView1_4 =
                    new PDFTableView.PDFTableRowView(context);
            pdfTableRowView1_4.getView().setBackgroundResource(R.drawable.cell_shape_no_bottom);
            PDFTextView pdfTextViewAve = new PDFTextView(context,
                    PDFTextView.PDF_TEXT_SIZE.P);
            pdfTextViewAve.setText("\u5e73\u5747\u6e29");
            pdfTableRowView1_4.addToRow(pdfTextViewAve);
            PDFCellSeparatorView cellSeparator23 = new PDFCellSeparatorView(context);
            pdfTableRowView1_4.addToRow(cellSeparator23);

            PDFTextView pdfTextViewAveValue = new PDFTextView(context,
                    PDFTextView.PDF_TEXT_SIZE.P);
            // temps[11] fills the value cell of the row built as pdfTextViewAve.
            pdfTextViewAveValue.setText(temps[11]);
            pdfTableRowView1_4.addToRow(pdfTextViewAveValue);
            pdfTableView1.addRow(pdfTableRowView1_4);

            // 5th row
            PDFTableView.PDFTableRowView pdfTableRowView1_5 =
                    new PDFTableView.PDFTableRowView(context);
            pdfTableRowView1_5.getView().setBackgroundResource(R.drawable.cell_shape_no_bottom);
            PDFTextView pdfTextViewRegion = new PDFTextView(context,
                    PDFTextView.PDF_TEXT_SIZE.P);
            // A second single-cell heading row, introducing the region rows.
            pdfTextViewRegion.setText("\u533a\u57df\u5206\u6790");
            pdfTableRowView1_5.addToRow(pdfTextViewRegion);
            pdfTableView1.addRow(pdfTableRowView1_5);

            // 6th row
            PDFTableView.PDFTableRowView pdfTableRowView1_6 =
                    new PDFTableView.PDFTableRowView(context);
            pdfTableRowView1_6.getView().setBackgroundResource(R.drawable.cell_shape_no_bottom);
            PDFTextView pdfTextViewRegionName = new PDFTextView(context,
                    PDFTextView.PDF_TEXT_SIZE.P);
            // Column headings for the name and value pairs in the rows below.
            pdfTextViewRegionName.setText("\u540d\u79f0");
            pdfTableRowView1_6.addToRow(pdfTextViewRegionName);
            PDFCellSeparatorView cellSeparator24 = new PDFCellSeparatorView(context);
            pdfTableRowView1_6.addToRow(cellSeparator24);

            PDFTextView pdfTextViewRegionMaxValue = new PDFTextView(context,
                    PDFTextView.PDF_TEXT_SIZE.P);
            pdfTextViewRegionMaxValue.setText("\u6700\u9ad8\u6e29");
            pdfTableRowView1_6.addToRow(pdfTextViewRegionMaxValue);
            pdfTableView1.addRow(pdfTableRowView1_6);

            // 7-11th rows
            for (int i=0; i<5; i++) {
                // Five region rows are built whatever the list holds; row i reads rois at i*2 for
                // the name and i*2+1 for the value.
                PDFTableView.PDFTableRowView pdfTableRowViewRoi =
                        new PDFTableView.PDFTableRowView(context);
                pdfTableRowViewRoi.getView().setBackgroundResource(R.drawable.cell_shape_no_bottom);
                // The fifth region row is the last row of this table and switches to cell_shape.
                if (i == 4) {
                    pdfTableRowViewRoi.getView().setBackgroundResource(R.drawable.cell_shape);
                }

                PDFTextView pdfTextViewRegionNameStr = new PDFTextView(context,
                        PDFTextView.PDF_TEXT_SIZE.P);
                String name = "";
                String value = "";
                // Example: with four entries in rois, rows 0 and 1 show two regions and rows 2 to
                // 4 stay blank; entries past the tenth are not shown.
                if (rois.size()>i*2) {
                    name = rois.get(i * 2);
                    value = rois.get(i * 2 + 1);
                }
                pdfTextViewRegionNameStr.setText(name);
                pdfTableRowViewRoi.addToRow(pdfTextViewRegionNameStr);
                PDFCellSeparatorView cellSeparator25 = new PDFCellSeparatorView(context);
                pdfTableRowViewRoi.addToRow(cellSeparator25);

                // Max value
                PDFTextView pdfTextViewRegionNameStrValue = new PDFTextView(context,
                        PDFTextView.PDF_TEXT_SIZE.P);
                pdfTextViewRegionNameStrValue.setText(value);
                pdfTableRowViewRoi.addToRow(pdfTextViewRegionNameStrValue);
                pdfTableView1.addRow(pdfTableRowViewRoi);
            }

            // Width 0 with weight 1 lets the analysis table take whatever width is left after the
            // fixed-size image, scale and colour bar.
            LinearLayout.LayoutParams inlineTableLayoutParam = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.MATCH_PARENT,1);
            pdfTableView1.setLayout(inlineTableLayoutParam);
            imageAnalysis.addView(pdfTableView1);
        // The whole horizontal strip becomes one element of the body.
        pdfBody.addView(imageAnalysis);

        /*
         *  Result and suggestion label
         */
        PDFTextView pdfTextViewResultSuggestionLabel = new PDFTextView(context,
                PDFTextView.PDF_TEXT_SIZE.H3);
        // Section label placed above the result and suggestion table, using the same padding and
        // alignment as the earlier label.
        pdfTextViewResultSuggestionLabel.getView().setPadding(0, 5, 0, 0);
        pdfTextViewResultSuggestionLabel.getView().setGravity(Gravity.START);
        pdfTextViewResultSuggestionLabel.setText("\u7ed3\u679c\u53ca\u5efa\u8bae\uff1a");
        pdfBody.addView(pdfTextViewResultSuggestionLabel);

        /*
         *  Result and suggestion
         */
        // 2 rows
        PDFTableView pdfTableView2 = new PDFTableView(context);
        // 1st row
        PDFTableView.PDFTableRowView pdfTableRowView2_1 =
                new PDFTableView.PDFTableRowView(context);
        pdfTableRowView2_1.getView().setBackgroundResource(R.drawable.cell_shape_no_bottom);

        PDFTextView pdfTextViewResult = new PDFTextView(context,
                PDFTextView.PDF_TEXT_SIZE.P);
        // pad the label with spaces
        pdfTextViewResult.setText(" \u68c0\u6d4b\u7ed3\u679c ");
        // The label is padded with spaces, wraps its content and is centred, so the value cell
        // next to it gets the remaining width.
        pdfTableRowView2_1.addToRow(pdfTextViewResult);
        pdfTextViewResult.setLayout(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        pdfTextViewResult.getView().setGravity(Gravity.CENTER);

        PDFCellSeparatorView cellSeparator25 = new PDFCellSeparatorView(context);
        pdfTableRowView2_1.addToRow(cellSeparator25);
        PDFTextView pdfTextViewResultValue = new PDFTextView(context,
                PDFTextView.PDF_TEXT_SIZE.P);
        // The result text comes from the "result" key that saveInput wrote from mResultEdit.
        pdfTextViewResultValue.setText(result);
        pdfTableRowView2_1.addToRow(pdfTextViewResultValue, 1);
        pdfTableView2.addRow(pdfTableRowView2_1);

        // 2nd row
        PDFTableView.PDFTableRowView pdfTableRowView2_2 =
                new PDFTableView.PDFTableRowView(context);
        // As the last row of this table it gets cell_shape.
        pdfTableRowView2_2.getView().setBackgroundResource(R.drawable.cell_shape);

        PDFTextView pdfTextViewSuggestion = new PDFTextView(context,
                PDFTextView.PDF_TEXT_SIZE.P);
        // pad the label with spaces
        pdfTextViewSuggestion.setText(" \u5904\u7406\u610f\u89c1 ");
        pdfTableRowView2_2.addToRow(pdfTextViewSuggestion);
        pdfTextViewSuggestion.setLayout(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        pdfTextViewSuggestion.getView().setGravity(Gravity.CENTER);

        PDFCellSeparatorView cellSeparator26 = new PDFCellSeparatorView(context);
        pdfTableRowView2_2.addToRow(cellSeparator26);
        PDFTextView pdfTextViewSuggestionValue = new PDFTextView(context,
                PDFTextView.PDF_TEXT_SIZE.P);
        // The suggestion text comes from the "suggestion" key that saveInput wrote from
        // mSuggestionEdit.
        pdfTextViewSuggestionValue.setText(suggestion);
        pdfTableRowView2_2.addToRow(pdfTextViewSuggestionValue, 1);
        pdfTableView2.addRow(pdfTableRowView2_2);

        pdfBody.addView(pdfTableView2);

        /*
         *  tester
         */
        PDFTextView pdfTextViewTester = new PDFTextView(context,
                PDFTextView.PDF_TEXT_SIZE.H3);
        pdfTextViewTester.getView().setGravity(Gravity.START);
        pdfTextViewTester.getView().setPadding(0, 5, 0, 0);
        // The tester name is appended to a fixed label; an empty tester leaves only the label.
        pdfTextViewTester.setText(
                "\u6d4b\u8bd5\u5458\uff1a" + tester);
        pdfBody.addView(pdfTextViewTester);
        // The caller passes this body straight to createPDF together with the header.
        return pdfBody;
    }
}

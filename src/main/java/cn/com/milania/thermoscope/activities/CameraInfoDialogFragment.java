/*
 * Shows a dialog of one capture's camera and file details: the camera name, type, serial number,
 * resolution, version, file time, altitude and position. newInstance packs the ten values into the
 * argument Bundle under fixed keys, and onCreateView reads them back by the same keys into the
 * layout's text views. onStart then sizes the dialog window to match the screen orientation.
 */
package cn.com.milania.thermoscope.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.milania.thermoscope.R;
import cn.com.milania.thermoscope.tools.ParseUtils;

public class CameraInfoDialogFragment extends DialogFragment {

    /**
     * Builds the fragment with its values kept as arguments rather than fields, so they survive
     * the fragment being recreated; each key here must match the key read in onCreateView.
     */
    public static final CameraInfoDialogFragment newInstance(
            String cameraName,
            String cameraType,
            int serialNum,
            int width, int height,
            int version,
            long fileTime,
            float altitude, double longitude, double latitude) {
        CameraInfoDialogFragment cidf = new CameraInfoDialogFragment();
        // The capacity of 10 matches the ten values put below.
        Bundle bundle = new Bundle(10);
        bundle.putString("cameraName", cameraName);
        bundle.putString("cameraType", cameraType);
        bundle.putInt("serialNum", serialNum);
        bundle.putInt("width", width);
        bundle.putInt("height", height);
        bundle.putInt("version", version);
        bundle.putLong("fileTime", fileTime);
        bundle.putFloat("altitude", altitude);
        bundle.putDouble("longitude", longitude);
        bundle.putDouble("latitude", latitude);
        cidf.setArguments(bundle);
        return cidf;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The view IDs looked up below must exist in camera_info_dialog, or findViewById returns
        // null and the setText calls further down throw.
        View view = inflater.inflate(R.layout.camera_info_dialog, container);
        TextView nameTextView = (TextView)view.findViewById(R.id.name_text_view);
        TextView typeTextView = (TextView)view.findViewById(R.id.type_text_view);
        TextView serialTextView = (TextView)view.findViewById(R.id.serial_text_view);
        TextView resolutionTextView = (TextView)view.findViewById(R.id.resolution_text_view);
        TextView versionTextView = (TextView)view.findViewById(R.id.version_text_view);
        TextView timeTextView = (TextView)view.findViewById(R.id.time_text_view);
        TextView altitudeTextView = (TextView)view.findViewById(R.id.altitude_text_view);
        TextView latitudeTextView = (TextView)view.findViewById(R.id.latitude_text_view);
        TextView longitudeTextView = (TextView)view.findViewById(R.id.longitude_text_view);

        // A missing key gives null for the strings and 0 for the numbers, which is Bundle's
        // default.
        String cameraName = getArguments().getString("cameraName");
        String cameraType = getArguments().getString("cameraType");
        int serialNum = getArguments().getInt("serialNum");
        int width = getArguments().getInt("width");
        int height = getArguments().getInt("height");
        int version = getArguments().getInt("version");
        long fileTime = getArguments().getLong("fileTime");
        float altitude = getArguments().getFloat("altitude");
        double longitude = getArguments().getDouble("longitude");
        double latitude = getArguments().getDouble("latitude");

        nameTextView.setText(cameraName);
        typeTextView.setText(cameraType);
        serialTextView.setText(String.valueOf(serialNum));
        // Joins the two sizes with " X ", so width 384 and height 288 show as "384 X 288".
        String tempStr = String.valueOf(width) + " X " + String.valueOf(height);
        resolutionTextView.setText(tempStr);
        // The version int and the file time are turned into display text by ParseUtils rather than
        // printed raw.
        versionTextView.setText(ParseUtils.intToVersion(version));
        timeTextView.setText(ParseUtils.longToDate(fileTime));
        altitudeTextView.setText(String.valueOf(altitude));
        longitudeTextView.setText(String.valueOf(longitude));
        latitudeTextView.setText(String.valueOf(latitude));
        return view;
    }

    @Override
    public void onStart() {
        // The layout is set after super.onStart(), once the dialog window exists.
        super.onStart();
        Log.i("InfoDialogFragment:","onStart");
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // In portrait the dialog spans the full screen width; otherwise it takes two thirds, so a
        // 1920-pixel-wide landscape screen gives 1920 * 2 / 3 = 1280. The height is kept from the
        // window's current attributes.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            getDialog().getWindow().setLayout(dm.widthPixels, getDialog().getWindow().getAttributes().height);
        } else {
            getDialog().getWindow().setLayout(dm.widthPixels * 2 / 3, getDialog().getWindow().getAttributes().height);
        }
    }
}

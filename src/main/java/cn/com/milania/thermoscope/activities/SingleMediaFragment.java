package cn.com.milania.thermoscope.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.com.milania.thermoscope.R;
import cn.com.milania.thermoscope.types.MDT;
import cn.com.milania.thermoscope.views.ScopeSurfaceView;

import java.io.File;
import java.io.FileInputStream;

/**
 * One page of SingleMediaActivity's pager: a ScopeSurfaceView showing the file named in the
 * "fileName" argument. Palette, parameter, note and label changes go to the view, and the
 * changed MDT is handed back.
 */
public class SingleMediaFragment extends Fragment {
    private static final String ARG_FILE_NAME = "fileName";

    private String mFileName;
    private ScopeSurfaceView mScopeSurfaceView;

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    public static SingleMediaFragment newInstance(String fileName) {
        SingleMediaFragment fragment = new SingleMediaFragment();
        Bundle bundle = new Bundle(1);
        bundle.putString(ARG_FILE_NAME, fileName);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_single_media, container, false);
        mFileName = getArguments().getString(ARG_FILE_NAME);
        mScopeSurfaceView = (ScopeSurfaceView) view.findViewById(R.id.analysisSurfaceView);
        // The MDT is read each time the view is made, because onDestroyView frees the bitmaps.
        // It is set before the view is attached, so the surface is created after it.
        try {
            File file = new File(mFileName);
            FileInputStream fis = new FileInputStream(file);
            byte[] temp = new byte[fis.available()];
            fis.read(temp);
            fis.close();
            MDT mdt = new MDT(temp);
            mScopeSurfaceView.setmMdt(mdt, mFileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        mScopeSurfaceView.releaseResources();
        super.onDestroyView();
    }

    public void setLabelSwitch(boolean labelSwitch) {
        mScopeSurfaceView.setLabelSwitch(labelSwitch);
    }

    public MDT setColorPaletteIndex(int index) {
        return mScopeSurfaceView.setColorPaletteIndex(index);
    }

    public MDT setTuneParameter(int envTemp, float emissivity, float transmittance) {
        return mScopeSurfaceView.setTuneParameter(envTemp, emissivity, transmittance);
    }

    public MDT setNote(int coding, byte[] text, byte[] audio) {
        return mScopeSurfaceView.setNote(coding, text, audio);
    }
}

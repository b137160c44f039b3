/*
 * Lets the user adjust three measurement parameters and reports the chosen values to the host
 * activity when the dialog closes: an integer environment temperature, plus emissivity and window
 * transmission as fractions. newInstance stores the starting values as arguments, and onCreateView
 * finds the views and reads those arguments. onActivityCreated fills each text field, positions
 * each seek bar and attaches listeners that copy seek bar moves into the fields and fields.
 * onDismiss then reads the three text fields, which the user may also have typed into, and calls
 * paraTuneChangeListener on the host, which onAttach requires the host to implement.
 */
package cn.com.milania.thermoscope.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import cn.com.milania.thermoscope.R;

public class ParaTuneDialogFragment extends DialogFragment {
    private EditText envTempText;
    private EditText emissivityText;
    private EditText winTransText;
    private SeekBar envTempSeekBar;
    private SeekBar emissivitySeekBar;
    private SeekBar winTransSeekBar;
    /**
     * These hold the current values; seek bar moves update them, and onDismiss overwrites them
     * from the text fields.
     */
    private int intEnvTemp = 0;
    private float floatEmissivity = 0;
    private float floatWinTrans = 0;

    public static final ParaTuneDialogFragment newInstance(int envTemp, float emissivity, float winTrans) {
        ParaTuneDialogFragment ptdf = new ParaTuneDialogFragment();
        Bundle bundle = new Bundle(3);
        bundle.putInt("envTemp", envTemp);
        bundle.putFloat("emissivity", emissivity);
        bundle.putFloat("winTrans", winTrans);
        ptdf.setArguments(bundle);
        return ptdf;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.para_tune_dialog, container);
        envTempText = (EditText) view.findViewById(R.id.environment_temperature_value);
        envTempSeekBar = (SeekBar) view.findViewById(R.id.environment_temperature_seek_bar);
        emissivityText = (EditText) view.findViewById(R.id.emissivity_value);
        emissivitySeekBar = (SeekBar) view.findViewById(R.id.emissivity_seek_bar);
        winTransText = (EditText) view.findViewById(R.id.win_trans_value);
        winTransSeekBar = (SeekBar) view.findViewById(R.id.win_trans_seek_bar);
        // The arguments are only read here; the views are filled later in onActivityCreated.
        intEnvTemp = getArguments().getInt("envTemp");
        floatEmissivity = getArguments().getFloat("emissivity");
        floatWinTrans = getArguments().getFloat("winTrans");
        Log.i("ParaTuneDialogFragment:", "intEnvTemp:" + intEnvTemp + ", floatEmissivity:" + floatEmissivity +
                ", floatWinTrans:" + floatWinTrans);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        envTempText.setText(String.valueOf(intEnvTemp));
        envTempText.setSelection(String.valueOf(intEnvTemp).length());
        // The bar covers 0 to 120 and is offset by 40, so it represents -40 to 80; a starting
        // value of 25 puts the thumb at 65.
        envTempSeekBar.setMax(120);
        // Progress is set before the listener is attached, so this initial position does not
        // rewrite the text field; SeekBar clamps out-of-range progress, so a start below -40 shows
        // the thumb at 0 while the text keeps the real value.
        envTempSeekBar.setProgress(intEnvTemp + 40);
        envTempSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Reverses the offset, so progress 0 gives -40 and progress 120 gives 80. The
                // listener also runs for changes made in code, because fromUser is not checked.
                intEnvTemp = (progress - 40);
                envTempText.setText(String.valueOf(intEnvTemp));
                envTempText.setSelection(String.valueOf(intEnvTemp).length());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        emissivityText.setText(String.valueOf(floatEmissivity));
        emissivityText.setSelection(String.valueOf(floatEmissivity).length());
        emissivitySeekBar.setMax(100);
        // The fraction is scaled to 0 to 100 and cast to int, which drops any fractional part; 0.5
        // gives 50.
        emissivitySeekBar.setProgress((int) (floatEmissivity * 100));
        emissivitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 87 becomes 0.87, and String.valueOf writes it into the field as "0.87".
                floatEmissivity = (float) progress / 100;
                emissivityText.setText(String.valueOf(floatEmissivity));
                emissivityText.setSelection(String.valueOf(floatEmissivity).length());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        winTransText.setText(String.valueOf(floatWinTrans));
        winTransText.setSelection(String.valueOf(floatWinTrans).length());
        winTransSeekBar.setMax(100);
        // Uses the same scaling as emissivity, so a transmission of 0.25 puts the thumb at 25.
        winTransSeekBar.setProgress((int)(floatWinTrans * 100));
        winTransSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Gives a fraction from 0.0 to 1.0 in steps of 0.01.
                floatWinTrans = (float) progress / 100;
                winTransText.setText(String.valueOf(floatWinTrans));
                winTransText.setSelection(String.valueOf(floatWinTrans).length());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private paraTuneChangeListener mChangeListener;

    public interface paraTuneChangeListener {
        public void OnParaTuneSelected(int envTemp, float emissivity, float winTrans);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // This overload serves newer platform calls and the Activity overload below serves
            // older ones; both require the host to implement the callback.
            mChangeListener = (paraTuneChangeListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + "must implement OnParaTuneSelected!");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            mChangeListener = (paraTuneChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "must implement OnParaTuneSelected!");
        }
        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("ParaTuneDialogFragment:", "onStart");
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait uses the full display width and landscape two thirds, keeping the dialog's
            // current height in both cases.
            getDialog().getWindow().setLayout(dm.widthPixels, getDialog().getWindow().getAttributes().height);
        } else {
            getDialog().getWindow().setLayout(dm.widthPixels * 2 / 3, getDialog().getWindow().getAttributes().height);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("ParaTuneDialogFragment:", "onResume");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Log.i("ParaTuneDialogFragment:", "onDismiss");
        // A cleared or unreadable field keeps the value that its seek bar or the capture gave it.
        try {
            // Typed text takes precedence over the bar position, and parsing does not clamp, so a
            // typed 200 is reported as 200 even though the bar stops at 80.
            intEnvTemp = Integer.parseInt(envTempText.getText().toString());
        } catch (NumberFormatException ignored) {
        }
        try {
            floatEmissivity = Float.parseFloat(emissivityText.getText().toString());
        } catch (NumberFormatException ignored) {
        }
        try {
            floatWinTrans = Float.parseFloat(winTransText.getText().toString());
        } catch (NumberFormatException ignored) {
        }
        // This runs on every dismissal, including cancellation, so the host always receives the
        // current values.
        mChangeListener.OnParaTuneSelected(intEnvTemp, floatEmissivity, floatWinTrans);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("ParaTuneDialogFragment:", "onStop");
    }

}

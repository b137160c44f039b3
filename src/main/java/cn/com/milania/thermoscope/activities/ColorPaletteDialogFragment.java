/*
 * Shows a single-choice list of colour palettes and reports the chosen index to the host activity.
 * newInstance stores the starting index as an argument, and onCreateDialog reads it to pre-check
 * that row. onAttach requires the host to implement colorPaletteChangeListener. A tap updates the
 * index, calls the listener, and then closes the dialog.
 */
package cn.com.milania.thermoscope.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import cn.com.milania.thermoscope.R;

public class ColorPaletteDialogFragment extends DialogFragment {

    /**
     * The index of the checked palette. It is 0 until onCreateDialog loads it from the arguments,
     * and each tap overwrites it.
     */
    int colorPaletteIndex = 0;

    public interface colorPaletteChangeListener{
        public void OnColorPaletteSelected(int index);
    }

    /**
     * Set in onAttach to the host activity, so it is in place before the dialog can deliver a
     * click.
     */
    private colorPaletteChangeListener mChangeListener;

    public static final ColorPaletteDialogFragment newInstance(int colorPaletteIndex){
        ColorPaletteDialogFragment cpdf = new ColorPaletteDialogFragment();
        Bundle bundle = new Bundle(1);
        bundle.putInt("colorPaletteIndex",colorPaletteIndex);
        cpdf.setArguments(bundle);
        return cpdf;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing argument reads as 0, so the first palette is checked.
        colorPaletteIndex = getArguments().getInt("colorPaletteIndex");
        Log.i("paletteDialogFragment:","colorPaletteIndex:"+colorPaletteIndex);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The row order of the colorPalette string array sets the index meaning: the index passed
        // in and the index reported both count rows of this array.
        String[] types = getActivity().getResources().getStringArray(R.array.colorPalette);

        //判断是哪个item被选择了
            builder.setTitle(getString(R.string.color_palette))
                    .setSingleChoiceItems(types, colorPaletteIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            colorPaletteIndex = which;
                            // The listener is told before dismiss(), so the host handles the new
                            // index while this fragment is still attached.
                            mChangeListener.OnColorPaletteSelected(colorPaletteIndex);
                            dismiss();
                        }
                    });
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        try{
            // Both onAttach overloads do the same cast. A host that does not implement the
            // listener fails at once with a ClassCastException naming the host.
            mChangeListener = (colorPaletteChangeListener) context;
        }catch(ClassCastException e){
            throw new ClassCastException(context.toString()+ "must implement OnColorPaletteSelected!");
        }
        super.onAttach(context);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onAttach(Activity activity) {
        try{
            mChangeListener = (colorPaletteChangeListener) activity;
        }catch(ClassCastException e){
            throw new ClassCastException(activity.toString()+ "must implement OnColorPaletteSelected!");
        }
        super.onAttach(activity);
    }
}

/*
 * Shows a note for editing in a dialog and hands the edited note back to the host activity when
 * the dialog goes away. newInstance packs the charset code, the text bytes and the audio bytes
 * into the arguments. onCreateView reads them, picks a charset from the code and decodes the text
 * into the edit box. onDismiss encodes the box contents again with that same charset and passes
 * the code, the text and the untouched audio to the host through noteChangedListener, which
 * onAttach requires the host to implement.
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
import android.widget.ImageButton;

import cn.com.milania.thermoscope.R;

import java.io.UnsupportedEncodingException;

public class NoteDialogFragment extends DialogFragment {
    EditText textNote;
    ImageButton playPause;
    ImageButton recordVoice;
    private Context mContext;

    /**
     * Callback the host activity implements; it receives the charset code, the re-encoded note
     * text and the audio bytes exactly as they were passed in.
     */
    public interface noteChangedListener {
        public void OnNoteChanged(int coding, byte[] text, byte[] audio);
    }

    private noteChangedListener mChangeListener;
    private int coding = 2; //0: GB18030, 1: GBK, 2: UTF-8
    private byte[] text = null;
    private byte[] audio = null;
    /**
     * Stays "UTF-8" when coding is not 0, 1 or 2, so an unknown code still decodes and encodes as
     * UTF-8 while that same unknown code is handed back.
     */
    String charSet = "UTF-8";

    public static final NoteDialogFragment newInstance(int coding, byte[] text, byte[] audio) {
        NoteDialogFragment ndf = new NoteDialogFragment();
        Bundle bundle = new Bundle(3);
        bundle.putInt("coding", coding);
        bundle.putByteArray("text", text);
        bundle.putByteArray("audio", audio);
        ndf.setArguments(bundle);
        return ndf;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.note_dialog, container);
        coding = getArguments().getInt("coding");
        text = getArguments().getByteArray("text");
        audio = getArguments().getByteArray("audio");
        Log.i("NoteDialogFragment", "coding:" + coding);
        textNote = (EditText) view.findViewById(R.id.text_note);
        playPause = (ImageButton) view.findViewById(R.id.play_pause_button);
        recordVoice = (ImageButton) view.findViewById(R.id.voice_record_button);
        // Maps the code to a charset name; for example, coding 1 selects GBK.
        if (coding == 0) {
            charSet = "GB18030";
        } else if (coding == 1) {
            charSet = "GBK";
        } else if (coding == 2) {
            charSet = "UTF-8";
        }
        String textStr = "";
        try {
            if (text != null) {
                // String.trim removes leading and trailing characters at or below U+0020, so
                // spaces, tabs and control characters such as NUL around the text are not shown.
                textStr = new String(text, charSet).trim();
            }
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(charSet + " is not supported!");
        }
        textNote.setText(textStr);
        // Places the cursor after the last character of the loaded text.
        textNote.setSelection(textStr.length());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("NoteDialogFragment:", "onStart");
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait uses the full display width and keeps the dialog's current height;
            // landscape uses two thirds, so a display 1920 pixels wide gives 1280.
            getDialog().getWindow().setLayout(dm.widthPixels, getDialog().getWindow().getAttributes().height);
        } else {
            getDialog().getWindow().setLayout(dm.widthPixels * 2 / 3, getDialog().getWindow().getAttributes().height);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        try {
            // A host that does not implement the callback fails here, at attach time, rather than
            // later at dismissal.
            mChangeListener = (noteChangedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + "must implement OnNoteChanged!");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        mContext = activity;
        try {
            mChangeListener = (noteChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "must implement OnNoteChanged!");
        }
        super.onAttach(activity);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        try {
            // Re-encodes with the charset chosen at creation, so the bytes match the coding value
            // handed back.
            text = textNote.getText().toString().getBytes(charSet);
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(charSet + " is not supported!");
        }
        mChangeListener.OnNoteChanged(coding, text, audio);
    }

}

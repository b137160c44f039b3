/*
 * Tests the note dialog of the single-media viewer for each text coding. Each capture is rewritten
 * with a text note in a known charset and opened. The dialog's field is checked, edited and closed
 * with back. After back on the viewer, the file is polled until its note decodes to the new text.
 * The note helper reads the note from disk and decodes it with the charset the test expects, so a
 * save in the wrong coding never matches.
 */
package cn.com.milania.thermoscope.activities;

import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import cn.com.milania.thermoscope.DialogHost;
import cn.com.milania.thermoscope.R;
import cn.com.milania.thermoscope.types.AudioNote;
import cn.com.milania.thermoscope.types.MDT;
import cn.com.milania.thermoscope.types.TextNote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.Charset;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NoteDialogTest {

    private static final Charset GBK = Charset.forName("GBK");
    private static final byte[] AUDIO = {1, 2, 3, 4, 5, 6, 7, 8};

    // A8: the dialog shows the stored GBK note; closing it stores the edited text, still in GBK,
    // and keeps the audio note
    @Test
    public void editedNoteIsStoredInItsCodingAndTheAudioIsKept() throws Exception {
        String path = DialogHost.capture();
        DialogHost.rewrite(path, mdt -> {
            byte[] text = "温度正常".getBytes(GBK);
            TextNote note = new TextNote(text.length, text);
            // Coding 1 marks the note as GBK, and the saved note must still carry 1 after the
            // edit.
            note.setCoding(1);
            mdt.setmTextNote(note);
            mdt.setmAudioNote(new AudioNote(AUDIO.length, AUDIO));
        });
        SingleMediaActivity activity = DialogHost.open(path);

        activity.findViewById(R.id.noteButton).performClick();
        DialogHost.idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("noteDialog");
        EditText field = dialog.getView().findViewById(R.id.text_note);
        assertEquals("温度正常", field.getText().toString());
        field.setText("接头过热");
        // Back on the dialog hands the edited text to the viewer. Back on the viewer then leads to
        // the write, which lands later, so await polls the file for up to 10 s.
        dialog.getDialog().onBackPressed();
        DialogHost.idle();
        activity.onBackPressed();
        DialogHost.await(() -> "接头过热".equals(note(path, GBK)));

        MDT saved = DialogHost.read(path);
        assertEquals(1, saved.getmTextNote().getCoding());
        assertEquals("接头过热", note(path, GBK));
        // Only the first 8 bytes are compared, so any bytes past them in the stored array are left
        // out of the check.
        assertArrayEquals(AUDIO, Arrays.copyOf(saved.getmAudioNote().getAudioNote(), AUDIO.length));
    }

    // Coding: GB18030 (0) and UTF-8 (2) notes are shown and stored in their own coding; a capture
    // without notes gets a GB18030 one, and no audio section
    @Test
    public void noteCodingRules() throws Exception {
        // null stands for a capture with no text note, which is expected to get GB18030, coding 0.
        Integer[] codings = {0, 2, null};
        for (Integer coding : codings) {
            Charset charset = Charset.forName(coding != null && coding == 2 ? "UTF-8" : "GB18030");
            String path = DialogHost.capture();
            if (coding != null) {
                DialogHost.rewrite(path, mdt -> {
                    // 𠀀 lies outside the Basic Multilingual Plane, so GB18030 and UTF-8 each need
                    // four bytes for it and GBK has none. A save in another charset would
                    // therefore not decode back to the same text.
                    byte[] text = "温度𠀀".getBytes(charset);
                    mdt.setmTextNote(new TextNote(text.length, text));
                    mdt.getmTextNote().setCoding(coding);
                });
            }
            SingleMediaActivity activity = DialogHost.open(path);
            activity.findViewById(R.id.noteButton).performClick();
            DialogHost.idle();
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("noteDialog");
            EditText field = dialog.getView().findViewById(R.id.text_note);
            // A capture without a note opens the dialog with an empty field.
            assertEquals(coding == null ? "" : "温度𠀀", field.getText().toString());
            field.setText("接头𠀀过热");
            dialog.getDialog().onBackPressed();
            DialogHost.idle();
            activity.onBackPressed();
            DialogHost.await(() -> "接头𠀀过热".equals(note(path, charset)));

            assertEquals("接头𠀀过热", note(path, charset));
            assertEquals(coding == null ? 0 : coding, DialogHost.read(path).getmTextNote().getCoding());
            // No case here adds audio, so saving a text note must not create an audio section.
            assertEquals(null, DialogHost.read(path).getmAudioNote());
        }
    }

    private static String note(String path, Charset charset) {
        MDT mdt = DialogHost.read(path);
        TextNote note = mdt == null ? null : mdt.getmTextNote();
        // Decoding stops at getSize(), so any bytes past the note's length are ignored. A file or
        // note that can't be read yields null, which keeps await polling.
        return note == null ? null : new String(note.getTextNote(), 0, note.getSize(), charset);
    }
}

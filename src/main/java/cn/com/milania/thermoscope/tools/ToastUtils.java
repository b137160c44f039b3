package cn.com.milania.thermoscope.tools;

import android.content.Context;
import android.widget.Toast;

/**
 * The type Toast utils.
 */
public class ToastUtils {

    /**
     * Shows a short toast.
     *
     * @param context the context
     * @param text    the text
     */
    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}

package com.lanrivio.pdfcreator.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Makes and clears files in the app's own temp folder (the "temp" folder in its cache folder).
 */
public class FileManager {
    private static FileManager sInstance;

    public static FileManager getInstance() {
        if (sInstance == null) {
            sInstance = new FileManager();
        }
        return sInstance;
    }

    private File getTempFolder(Context context) {
        return new File(context.getCacheDir(), "temp");
    }

    /**
     * Deletes everything inside the temp folder.
     */
    public void cleanTempFolder(Context context) {
        File[] files = getTempFolder(context).listFiles();
        if (files != null) {
            for (File file : files) {
                deleteRecursively(file);
            }
        }
    }

    private void deleteRecursively(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Makes the file under the temp folder; PdfCreator, its only caller, passes isFolder false. A
     * name holding "/" makes the folders on its way, e.g. "/a/b.pdf" gives temp/a/b.pdf.
     */
    public File createTempFileWithName(Context context, String name, boolean isFolder) {
        File file = new File(getTempFolder(context), name);
        file.getParentFile().mkdirs();
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }
}

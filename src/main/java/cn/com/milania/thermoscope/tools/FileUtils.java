package cn.com.milania.thermoscope.tools;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import cn.com.milania.thermoscope.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The type File utils.
 */
public class FileUtils {

    public static final String MEDIA_ROOT = "Milania";
    public static final String REPORT_FOLDER = "reports";

    /**
     * Gets media storage path.
     *
     * @return the media storage path
     */
    public static File getMediaStoragePath(Context context) {
        // Returns null when external storage isn't mounted, after showing a toast, so call this
        // from a thread with a Looper. Also returns null when DCIM is unavailable. Otherwise
        // returns DCIM/Milania, creating it if absent.
        File mediaFileDir = null;
        // 首先判断SD卡是否存在
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(context, R.string.note_text, Toast.LENGTH_SHORT).show();
        } else {
            File dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            if (dirPath != null) {
                mediaFileDir = new File(dirPath, MEDIA_ROOT);
                // 检查文件目录,如果不存在则重新创建目录
                if (!mediaFileDir.exists()) {
                    mediaFileDir.mkdirs();
                }
            }
        }
        return mediaFileDir;
    }

    /**
     * Gets report storage path.
     *
     * @return the report storage path
     */
    public static File getReportStoragePath(Context context) {
        File reportFileDir;
        // A null media path gives null here too. Otherwise returns the reports folder under it,
        // creating it if absent.
        File mediaFileDir = getMediaStoragePath(context);
        if (mediaFileDir == null) {
            reportFileDir = null;
        } else {
            reportFileDir = new File(mediaFileDir, REPORT_FOLDER);
            // 检查文件目录,如果不存在则重新创建目录
            if (!reportFileDir.exists()) {
                reportFileDir.mkdirs();
            }
        }
        return reportFileDir;
    }

    /**
     * 获取同级目录下的文件列表.
     *
     * @param fileName the file name
     * @return the same dir files
     */
    public static ArrayList<String> getSameDirFiles(String fileName) {
        // valid files in current dir
        ArrayList<String> validFileNamesList = new ArrayList<>();

        // Lists fileName and its .jpg siblings that parse as MDT, ordered by sortFileList. Returns
        // an empty list if fileName doesn't exist or has no parent. Every candidate file is read
        // in full.
        File file = new File(fileName);
        if (file.exists()) {
            String dirPath = file.getParent();
            if (dirPath != null) {
                File folder = new File(dirPath);
                File[] files = folder.listFiles();
                if (files != null && files.length != 0) {
                    for (File f : files) {
                        if ((f.getName().endsWith(".jpg") || f.equals(file)) && !f.isDirectory() && ParseUtils.isValidMDT(f)) {
                            validFileNamesList.add(f.getAbsolutePath());
                        }
                    }
                    validFileNamesList = sortFileList(validFileNamesList);
                }
            }
        }
        return validFileNamesList;
    }

    public static ArrayList<String> getFolderFiles(Context context, File fileFolder) {
        // The media path serves only as a check that storage is mounted. fileFolder itself is what
        // gets listed, and a folder that can't be listed yields an empty list.
        File mediaFileDir = FileUtils.getMediaStoragePath(context);
        ArrayList<String> validFileNamesList = new ArrayList<>();
        if (mediaFileDir != null) {
            File[] files = fileFolder.listFiles();
            if (files != null && files.length != 0) {
                for (File f : files) {
                    if (f.getName().endsWith(".jpg") && !f.isDirectory() && ParseUtils.isValidMDT(f)) {
                        validFileNamesList.add(f.getAbsolutePath());
                    }
                }
                validFileNamesList = sortFileList(validFileNamesList);
            }
        }
        return validFileNamesList;
    }

    /**
     * Sort file list array list.
     *
     * @param fileNameList the file name list
     * @return the array list
     */
    public static ArrayList<String> sortFileList(ArrayList<String> fileNameList) {
        /**
         * 内部类,文件元素
         */
        class FileInfo {
            String datetime;
            String name;
            String absolutePath;
        }

        /**
         * 内部类,文件元素比较器
         */
        class FileInfoComparator implements Comparator<FileInfo> {

            @Override
            public int compare(FileInfo lhs, FileInfo rhs) {
                // Newer first: a greater datetime string sorts earlier. On equal datetimes the
                // shorter name goes first, and names of equal length keep their order.
                int r = lhs.datetime.compareTo(rhs.datetime);
                if (r > 0) {
                    return -1;
                } else if (r == 0) {
                    if (lhs.name.length() > rhs.name.length()) {
                        return 1;
                    } else if (lhs.name.length() == rhs.name.length()) {
                        return 0;
                    } else {
                        return -1;
                    }
                } else {
                    return 1;
                }
            }
        }

        ArrayList<String> fileInfoFileNameList = new ArrayList<>();
        // A null or empty input is returned as the same object, not as a new list.
        if (fileNameList == null || fileNameList.size() == 0) {
            return fileNameList;
        }

        // Parse file created time from file
        File[] files = new File[fileNameList.size()];
        for (int i = 0; i < fileNameList.size(); i++) {
            files[i] = new File(fileNameList.get(i));
        }
        ArrayList<FileInfo> fileInfos = new ArrayList<FileInfo>();

        for (File f : files) {
            FileInfo fileInfo = new FileInfo();
            int len = f.getName().length();
            // The datetime key is the 17 characters ending just before the last four, the
            // extension. For example, a 30-character name uses characters 9 to 25. Names of 20
            // characters or fewer compare whole.
            if (len > 20) {
                fileInfo.datetime = f.getName().substring(len - 21, len - 4);
            } else {
                fileInfo.datetime = f.getName();
            }
            fileInfo.name = f.getName();
            fileInfo.absolutePath = f.getAbsolutePath();
            fileInfos.add(fileInfo);
        }

        // Sort files list
        Collections.sort(fileInfos, new FileInfoComparator());
        fileInfoFileNameList.clear();
        for (FileInfo fileInfo : fileInfos) {
            fileInfoFileNameList.add(fileInfo.absolutePath);
        }


        return fileInfoFileNameList;
    }

}

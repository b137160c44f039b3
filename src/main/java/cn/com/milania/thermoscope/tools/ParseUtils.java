package cn.com.milania.thermoscope.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;

import cn.com.milania.sdk.MagDevice;
import cn.com.milania.sdk.types.CorrectionPara;
import cn.com.milania.sdk.types.DDTPara;
import cn.com.milania.sdk.types.StatisticInfo;
import cn.com.milania.thermoscope.types.Label;
import cn.com.milania.thermoscope.types.MDT;
import cn.com.milania.thermoscope.types.ROI;
import cn.com.milania.thermoscope.types.RoiType;
import cn.com.milania.thermoscope.types.Tail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * 解析工具类
 */
public class ParseUtils {

    public static final String TAG = "ParseUtils";
    /**
     * Every static helper here shares this single device. A DDT loaded by one caller is what the
     * temperature and image getters read until unLoad runs.
     */
    private static MagDevice mMagDevice = new MagDevice();

    /**
     * 工具类不允许被实例化
     */
    public ParseUtils() {
        // Throws, so the class is used only through its static methods.
        throw new RuntimeException("ParseUtils class constructing is NOT allowed!");
    }

    /**
     * little endian covert bytes to int.
     *
     * @param bytes the bytes
     * @return int int
     */
    public static int byte2Int(byte[] bytes) {
        // Reads the first four bytes as little-endian. Fewer than four bytes throws
        // BufferUnderflowException.
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /**
     * Int to bytes.
     *
     * @param num the num
     * @return the byte [ ]
     */
    public static byte[] int2Bytes(int num) {
        byte[] result = new byte[4];
        // Little-endian, the inverse of byte2Int: 0x01020304 becomes {0x04, 0x03, 0x02, 0x01}.
        result[0] = (byte) (num);
        result[1] = (byte) (num >> 8);
        result[2] = (byte) (num >> 16);
        result[3] = (byte) (num >> 24);
        return result;
    }

    /**
     * Byte 2 float float.
     *
     * @param bytes the bytes
     * @return the float
     */
    public static float byte2Float(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    /**
     * Float to byte[].
     *
     * @param num the num
     * @return the byte []
     */
    public static byte[] float2Bytes(float num) {
        // Writes the raw IEEE-754 bits in little-endian order, so byte2Float reads them back.
        int intNum = Float.floatToIntBits(num);
        return int2Bytes(intNum);
    }

    public static byte[] intArray2ByteArray(int[] num) {
        // Writes four little-endian bytes per int, in array order. An empty array gives an empty
        // result.
        byte[] result = new byte[num.length * 4];
        for (int i = 0; i < num.length; i++) {
            byte[] intBytes = int2Bytes(num[i]);
            System.arraycopy(intBytes, 0, result, i * 4, 4);
        }
        return result;
    }

    public static boolean isValidMdt(byte[] mdt) {
        boolean valid = false;
        // Needs more than 152 bytes, and the last 152 are parsed as the tail. The buffer counts as
        // valid if it loads as a bare DDT or if its tail checks out.
        if (mdt.length > 150 + 2) {
            byte[] tailBytes = Arrays.copyOfRange(mdt, mdt.length - 152, mdt.length);

            Tail mTail = new Tail(tailBytes);
            if (isNakedDdt(mdt)) {
                valid = true;
            } else if (mTail.isValid()) {
                valid = true;
            }
        }
        return valid;
    }

    /**
     * @Return: true is naked ddt
     */
    public static boolean isNakedDdt(byte[] ddt) {
        //naked ddt
        boolean isLoad = false;
        DDTPara ddtPara = new DDTPara();
        // The callback ignores frames; only whether the load succeeds matters.
        isLoad = loadBufferedDDT(20, 120, ddt, new MagDevice.IFrameCallBack() {
            @Override
            public void newFrame(int channel, int frame, int frameIndex, int userIndex) {

            }
        }, ddtPara);

        // Runs on both outcomes of the load.
        unLoad();

        return isLoad;
    }

    /**
     * four bytes align padding int.
     *
     * @param num the num
     * @return the int
     */
    public static int fourBytesAlignPadding(int num) {
        // Returns the bytes needed to reach the next multiple of four: 5 gives 3, and 8 gives 0.
        return num % 4 == 0 ? 0 : (4 - num % 4);
    }

    /**
     * Milania SDK load buffered ddt boolean.
     *
     * @param imageWidth    the image width
     * @param imageHeight   the image height
     * @param mDdtByteArray the m ddt byte array
     * @param iFrameCallBack the frame call back
     * @param ddtPara       the ddt para
     * @return the boolean
     */
    public static boolean loadBufferedDDT(int imageWidth, int imageHeight, byte[] mDdtByteArray, MagDevice.IFrameCallBack iFrameCallBack, DDTPara ddtPara) {
        return mMagDevice.loadBufferedDDT(imageWidth, imageHeight, mDdtByteArray, iFrameCallBack, ddtPara);
    }

    public static int saveDDT2Buffer(byte[] mDdtByteArray) {
        return mMagDevice.saveDDT2Buffer(mDdtByteArray);
    }

    public static void unLoad() {
        mMagDevice.unloadDDT();
    }

    /**
     * Sets color palette.
     *
     * @param colorIndex the color index
     */
    public static void setColorPalette(int colorIndex) {
        mMagDevice.setColorPalette(colorIndex);
    }

    /**
     * Gets correction para.
     *
     * @return the correction para
     */
    public static CorrectionPara getCorrectionPara() {
        CorrectionPara mCorrectionPara = new CorrectionPara();
        mMagDevice.getCorrectionPara(mCorrectionPara);
        return mCorrectionPara;
    }

    /**
     * Sets correction para.
     *
     * @param mCorrectionPara the m correction para
     * @return the correction para
     */
    public static float setCorrectionPara(CorrectionPara mCorrectionPara) {
        return mMagDevice.setCorrectionPara(mCorrectionPara, true);
    }

    /**
     * Gets output color bar image.
     *
     * @return the output color bar image
     */
    public static Bitmap getOutputColorBarImage() {
        return mMagDevice.getOutputColorBarImage();
    }

    /**
     * Gets frame statistic info.
     *
     * @param mStatisticInfo the m statistic info
     * @return the frame statistic info
     */
    public static boolean getFrameStatisticInfo(StatisticInfo mStatisticInfo) {
        return mMagDevice.getFrameStatisticInfo(mStatisticInfo);
    }

    /**
     * Gets temperature data.
     *
     * @param tempData the temp data
     * @return the temperature data
     */
    public static boolean getTemperatureData(int[] tempData) {
        return mMagDevice.getTemperatureData(tempData);
    }

    /**
     * Gets temperature probe.
     *
     * @param x     the x
     * @param y     the y
     * @param width the width
     * @return the temperature probe
     */
    public static int getTemperatureProbe(int x, int y, int width) {
        return mMagDevice.getTemperatureProbe(x, y, width);
    }

    /**
     * Fix temperature int.
     *
     * @param temperature the temperature
     * @param emissivity  the emissivity
     * @param x           the x
     * @param y           the y
     * @return the int
     */
    public static int fixTemperature(int temperature, float emissivity, int x, int y) {
        return mMagDevice.fixTemperature(temperature, emissivity, x, y);
    }

    /**
     * Fix temperature int.
     *
     * @param temperature the temperature
     * @param emissivity  the emissivity
     * @param pos         the pos
     * @return the int
     */
    public static int fixTemperature(int temperature, float emissivity, int pos) {
        return mMagDevice.fixTemperature(temperature, emissivity, pos);
    }

    /**
     * Gets rect temperature info.
     *
     * @param x1          the x 1
     * @param y1          the y 1
     * @param x2          the x 2
     * @param y2          the y 2
     * @param tempDataArr the temp data arr
     * @return the rect temperature info
     */
    public static boolean getRectTemperatureInfo(int x1, int y1, int x2, int y2, int[] tempDataArr) {

        return mMagDevice.getRectTemperatureInfo(x1, y1, x2, y2, tempDataArr);
    }

    /**
     * Gets output temp image.
     *
     * @return the output temp image
     */
    public static Bitmap getOutputTempImage() {
        return mMagDevice.getOutputTempImage();
    }

    /**
     * Gets output temp image.
     *
     * @param mdt 当前mdt对象
     * @return the output tmp image with rois
     */
    public static Bitmap getOutputTempImageWithRois(MDT mdt) {
        // An embedded JPG wins. Without one, the image is rendered from the DDT currently loaded
        // on the shared device.
        byte[] jpgImage = mdt.getmJPG();
        if (jpgImage == null) {
            return mMagDevice.getOutputTempImage();
        } else {
            return BitmapFactory.decodeByteArray(jpgImage, 0, jpgImage.length);
        }
    }

    /**
     * Xy 2 pos int.
     *
     * @param x         the x
     * @param y         the y
     * @param fpa_width the fpa width
     * @return the int
     */
    public static int xy2Pos(int x, int y, int fpa_width) {
        // Row-major index: x=3, y=2 on a 160-wide array gives 2*160+3 = 323.
        return y * fpa_width + x;
    }

    /**
     * 将版本号数据转换为字符串
     *
     * @param version the version
     * @return the string
     */
    public static String intToVersion(int version) {
        // Hex digits are read as decimal fields, so 0x10203 gives hex "10203" and then "1.2.3".
        // The last two digits form the third field, the two before them the second, and the rest
        // the first. Zero yields no version text. Fewer than five hex digits, or any digit a–f,
        // throws NumberFormatException.
        String result = "";
        if (version != 0) {
            String versionStr = Integer.toHexString(version);
            String patch = versionStr.substring(versionStr.length() - 2, versionStr.length());
            String minor = versionStr.substring(versionStr.length() - 4, versionStr.length() - 2);
            String major = versionStr.substring(0, versionStr.length() - 4);
            result = String.valueOf(Integer.parseInt(major)) + "."
                    + String.valueOf(Integer.parseInt(minor)) + "."
                    + String.valueOf(Integer.parseInt(patch));
        }
        return result;
    }

    /**
     * Long 2 date string.
     *
     * @param time the time
     * @return the string
     */
    public static String longToDate(long time) {
        // time is in seconds since the epoch. It is formatted in the default time zone and locale.
        Date date = new Date(time * 1000);
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return format.format(date);
    }

    /**
     * Is valid mdt boolean.
     *
     * @param file the file
     * @return the boolean
     */
    public static boolean isValidMDT(File file) {
        // Reads the whole file and accepts it only if MDT parsing yields a DDT section. Any
        // exception counts as invalid.
        boolean valid = false;
        try {
            FileInputStream fis = new FileInputStream(file);
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            fis.close();

            MDT mdt = new MDT(buffer);
            if (mdt.getmDDT() != null) {
                valid = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return valid;
    }

    /**
     * Gets dir files.
     *
     * @param file the file
     * @return the dir files
     */
    public static ArrayList<File> getDirFiles(File file) {
        File folder = new File(file.getParent());
        File[] files = folder.listFiles();

        ArrayList<File> arrayList = null;

        if (files != null) {    //按修改时间排序,并去掉目录和无效文件

            // Sorts newest modification first, then drops directories and files that fail
            // isValidMDT. Returns null when the folder can't be listed.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    long diff = f1.lastModified() - f2.lastModified();
                    if (diff > 0)
                        return -1;
                    else if (diff == 0)
                        return 0;
                    else
                        return 1;
                }

                public boolean equals(Object obj) {
                    return true;
                }

            });
            arrayList = new ArrayList<>(Arrays.asList(files));

            for (int i = 0; i < arrayList.size(); i++) {
                if (arrayList.get(i).isDirectory()) {
                    arrayList.remove(i);
                    // Step back after a removal so the element shifted into slot i is checked too.
                    i--;
                } else if (!isValidMDT(arrayList.get(i))) {
                    arrayList.remove(i);
                    i--;
                }
            }

        }

        return arrayList;
    }

    public static byte[] bitmap2Bytes(Bitmap bm) {
        if (bm != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value has no effect. A null bitmap returns null.
            bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
            return baos.toByteArray();
        }
        return null;
    }

    /**
     * temps must hold at least 12 entries and bitmaps at least 2. Writes detector info into the
     * report_setting preferences. Fills temps with nine colour-bar labels plus max, min and
     * average. Adds name and max-temperature pairs for non-line ROIs to roiInfo. Exceptions are
     * printed, not thrown, and return false.
     */
    public static boolean parseReportInfo(@NonNull Context context, @NonNull String path, @NonNull Bitmap[] bitmaps, @NonNull String[] temps, @NonNull ArrayList<String> roiInfo) {
        SharedPreferences sharedPreference = context.getSharedPreferences("report_setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.apply();

        StatisticInfo mStatisticInfo = new StatisticInfo();
        try {
            File file = new File(path);
            FileInputStream fis = new FileInputStream(file);
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            fis.close();
            MDT mdt = new MDT(buffer);
            byte[] ddt = mdt.getmDDT().getDdt();
            if (ddt == null) {
                return false;
            }
            DDTPara ddtPara = new DDTPara();

            // Uses the same 20 and 120 arguments as isNakedDdt; the frame callback is unused.
            boolean isLoad = loadBufferedDDT(20, 120, ddt,
                    new MagDevice.IFrameCallBack() {
                        @Override
                        public void newFrame(int channel, int frame, int frameIndex, int userIndex) {
                        }
                    }, ddtPara
            );

            if (!isLoad) {
                return false;
            }
            String cameraType = ddtPara.cameraType;
            String serialNumber = String.valueOf(ddtPara.serialNumber);
            // fileTime is in seconds; 1000L keeps the product in long arithmetic.
            Date date = new Date(ddtPara.fileTime * 1000L);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.SIMPLIFIED_CHINESE);
            // The formatted text is "yyyy/MM/dd HH:mm:ss": the first 10 characters are the date,
            // and from index 11 on is the time.
            String detectDate = dateFormat.format(date).substring(0, 10);
            String detectTime = dateFormat.format(date).substring(11);

            editor.putString("detectorType", cameraType);
            editor.putString("detectorSerialNumber", serialNumber);
            editor.putString("detectDate", detectDate);
            editor.putString("detectTime", detectTime);
            // commit writes synchronously before parsing continues.
            editor.commit();

            getFrameStatisticInfo(mStatisticInfo);
            int maxTemp = mStatisticInfo.intMaxTemperature;
            maxTemp = mMagDevice.fixTemperature(maxTemp, ddtPara.emissivity, mStatisticInfo.intMaxPos);
            int minTemp = mStatisticInfo.intMinTemperature;
            minTemp = mMagDevice.fixTemperature(minTemp, ddtPara.emissivity, mStatisticInfo.intMinPos);
            int aveTemp = mStatisticInfo.intAveTemperature;
            // Max and min are corrected at their own pixels. The average has no pixel of its own,
            // so it is corrected at the frame centre.
            aveTemp = mMagDevice.fixTemperature(aveTemp, ddtPara.emissivity, ddtPara.fpaWidth / 2, ddtPara.fpaHeight / 2);

            // Temperatures are in thousandths of a degree. The span splits into nine bands, and
            // temps[0..8] hold their midpoints from the top. For example, max 45000 and min 18000
            // give offset 3000, so temps[0] = 43.5℃ and temps[8] = 19.5℃.
            int offset = (maxTemp - minTemp) / 9;
            for (int i = 0; i < 9; i++) {
                temps[i] = MathUtils.fixDot((maxTemp - offset * i - offset * 0.5f) / 1000.0f, 1, true) + "\u2103";
            }
            temps[9] = MathUtils.fixDot(maxTemp / 1000.0f, 1, true) + "\u2103";
            temps[10] = MathUtils.fixDot(minTemp / 1000.0f, 1, true) + "\u2103";
            temps[11] = MathUtils.fixDot(aveTemp / 1000.0f, 1, true) + "\u2103";


            bitmaps[0] = Bitmap.createBitmap(ParseUtils.getOutputTempImageWithRois(mdt));
            bitmaps[1] = Bitmap.createBitmap(ParseUtils.getOutputColorBarImage());


            //labelSection:
            Label labelSection = mdt.getmLabel();
            if (labelSection != null) {
                ROI[] mRois = labelSection.getLabel();
                for (ROI roi : mRois) {
                    if (roi.getRoiType() != RoiType.RoiLine) {
                        // trim drops padding such as trailing NULs or spaces.
                        String name = new String(roi.getName()).trim();
                        String temp = MathUtils.fixDot(roi.getMaxTemp() / 1000.0f, 1, true) + "\u2103";
                        roiInfo.add(name);
                        roiInfo.add(temp);
                    }
                }
            }

            // Releases the DDT loaded above on the shared device.
            ParseUtils.unLoad();
        } catch (Exception e) {
            e.printStackTrace();
            // Releases a DDT the exception left loaded on the shared device.
            ParseUtils.unLoad();
            return false;
        }
        return true;
    }

}

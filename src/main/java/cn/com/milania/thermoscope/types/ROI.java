/*
 * Holds one region of interest and converts it to and from a fixed 256-byte record. The record
 * stores fifteen 4-byte numeric fields at offsets 0 to 60 (emissivity as a float at 48), a 64-byte
 * name at 60 and 132 reserved bytes at 124. The byte constructor reads each field from its slice
 * through ParseUtils. toBytes writes them back to the same offsets, so a parsed record round-trips
 * apart from the reserved area.
 */
package cn.com.milania.thermoscope.types;

import cn.com.milania.thermoscope.tools.ParseUtils;

import java.util.Arrays;

public class ROI {
    private RoiType roiType;
    private int targetType;
    private int maxTemp;
    private int minTemp;
    private int aveTemp;
    private int maxPos;
    private int minPos;
    private int x0;
    private int y0;
    private int x1;
    private int y1;
    private int color;
    private float emissivity;
    private int lowerAlarmTemp;
    private int upperAlarmTemp;
    private byte[] name;
    /**
     * Always 33 zero ints (33 × 4 = 132 bytes) filling the record from offset 124 to its end at
     * 256; reserved bytes from a parsed record are not kept.
     */
    private int[] reserved;
    /**
     * Leaves roiType and name null, and toBytes needs both, so they must be set before
     * serializing.
     */
    public ROI() {
        this.reserved = new int[33];
    }

    public ROI(RoiType roiType, int targetType, int maxTemp, int minTemp,
               int aveTemp, int maxPos, int minPos, int x0, int y0,
               int x1, int y1, int color, float emissivity, int lowerAlarmTemp,
               int upperAlarmTemp, byte[] name) {
        this.roiType = roiType;
        this.targetType = targetType;
        this.maxTemp = maxTemp;
        this.minTemp = minTemp;
        this.aveTemp = aveTemp;
        this.maxPos = maxPos;
        this.minPos = minPos;
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
        this.color = color;
        this.emissivity = emissivity;
        this.lowerAlarmTemp = lowerAlarmTemp;
        this.upperAlarmTemp = upperAlarmTemp;
        this.name = name;
        this.reserved = new int[33];
    }

    public ROI(byte[] mRoi) {
        // Only exact 256-byte records are accepted, which keeps every fixed-offset slice below in
        // range.
        if (mRoi.length != 256) throw new RuntimeException("Data error in ROI!");
        byte[] temp = Arrays.copyOfRange(mRoi, 0, 4);
        // The enum's values run -1 to 4 in declaration order, so adding 1 gives the ordinal; a
        // stored 2 becomes index 3, which is RoiRect.
        int roiTypeIndex = ParseUtils.byte2Int(temp) + 1; // RoiNone (-1) is the first constant
        // Stored type values outside -1 to 4 fall outside the ordinals and are rejected instead of
        // causing an index error.
        if (roiTypeIndex < 0 || roiTypeIndex >= RoiType.values().length) {
            throw new RuntimeException("Data error in ROI!");
        }
        this.roiType = RoiType.values()[roiTypeIndex];
        this.targetType = ParseUtils.byte2Int(Arrays.copyOfRange(mRoi, 4, 8));
        this.maxTemp = ParseUtils.byte2Int(Arrays.copyOfRange(mRoi, 8, 12));
        this.minTemp = ParseUtils.byte2Int(Arrays.copyOfRange(mRoi, 12, 16));
        this.aveTemp = ParseUtils.byte2Int(Arrays.copyOfRange(mRoi, 16, 20));
        this.maxPos = ParseUtils.byte2Int(Arrays.copyOfRange(mRoi, 20, 24));
        this.minPos = ParseUtils.byte2Int(Arrays.copyOfRange(mRoi, 24, 28));
        this.x0 = ParseUtils.byte2Int(Arrays.copyOfRange(mRoi, 28, 32));
        this.y0 = ParseUtils.byte2Int(Arrays.copyOfRange(mRoi, 32, 36));
        this.x1 = ParseUtils.byte2Int(Arrays.copyOfRange(mRoi, 36, 40));
        this.y1 = ParseUtils.byte2Int(Arrays.copyOfRange(mRoi, 40, 44));
        this.color = ParseUtils.byte2Int(Arrays.copyOfRange(mRoi, 44, 48));
        this.emissivity = ParseUtils.byte2Float(Arrays.copyOfRange(mRoi, 48, 52));
        this.lowerAlarmTemp = ParseUtils.byte2Int(Arrays.copyOfRange(mRoi, 52, 56));
        this.upperAlarmTemp = ParseUtils.byte2Int(Arrays.copyOfRange(mRoi, 56, 60));
        // The name is always 64 bytes after parsing, whatever text it holds.
        temp = Arrays.copyOfRange(mRoi, 60, 124);
        this.name = temp; // without stripping 0x00!!!
        this.reserved = new int[33];
    }

    public RoiType getRoiType() {
        return this.roiType;
    }

    public void setRoiType(RoiType roiType) {
        this.roiType = roiType;
    }

    public int getTargetType() {
        return this.targetType;
    }

    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }

    public int getMaxTemp() {
        return this.maxTemp;
    }

    public void setMaxTemp(int maxTemp) {
        this.maxTemp = maxTemp;
    }

    public int getMinTemp() {
        return this.minTemp;
    }

    public void setMinTemp(int minTemp) {
        this.minTemp = minTemp;
    }

    public int getAveTemp() {
        return this.aveTemp;
    }

    public void setAveTemp(int aveTemp) {
        this.aveTemp = aveTemp;
    }

    public int getMaxPos() {
        return this.maxPos;
    }

    public void setMaxPos(int maxPos) {
        this.maxPos = maxPos;
    }

    public int getMinPos() {
        return this.minPos;
    }

    public void setMinPos(int minPos) {
        this.minPos = minPos;
    }

    public int getX0() {
        return this.x0;
    }

    public void setX0(int x0) {
        this.x0 = x0;
    }

    public int getY0() {
        return this.y0;
    }

    public void setY0(int y0) {
        this.y0 = y0;
    }

    public int getX1() {
        return this.x1;
    }

    public void setX1(int x1) {
        this.x1 = x1;
    }

    public int getY1() {
        return this.y1;
    }

    public void setY1(int y1) {
        this.y1 = y1;
    }

    public int getColor() {
        return this.color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getEmissivity() {
        return this.emissivity;
    }

    public void setEmissivity(float emissivity) {
        this.emissivity = emissivity;
    }

    public int getLowerAlarmTemp() {
        return this.lowerAlarmTemp;
    }

    public void setLowerAlarmTemp(int lowerAlarmTemp) {
        this.lowerAlarmTemp = lowerAlarmTemp;
    }

    public int getUpperAlarmTemp() {
        return this.upperAlarmTemp;
    }

    public void setUpperAlarmTemp(int upperAlarmTemp) {
        this.upperAlarmTemp = upperAlarmTemp;
    }

    public byte[] getName() {
        return this.name;
    }

    public void setName(byte[] name) {
        this.name = name;
    }

    public byte[] toBytes() {
        byte[] result = new byte[256];
        // getValue writes back the same integer the parser read, for example 2 for RoiRect.
        byte[] roiTypeBytes = ParseUtils.int2Bytes(this.roiType.getValue());
        byte[] targetTypeBytes = ParseUtils.int2Bytes(this.targetType);
        byte[] maxTempBytes = ParseUtils.int2Bytes(this.maxTemp);
        byte[] minTempBytes = ParseUtils.int2Bytes(this.minTemp);
        byte[] aveTempBytes = ParseUtils.int2Bytes(this.aveTemp);
        byte[] maxPosBytes = ParseUtils.int2Bytes(this.maxPos);
        byte[] minPosBytes = ParseUtils.int2Bytes(this.minPos);
        byte[] x0Bytes = ParseUtils.int2Bytes(this.x0);
        byte[] y0Bytes = ParseUtils.int2Bytes(this.y0);
        byte[] x1Bytes = ParseUtils.int2Bytes(this.x1);
        byte[] y1Bytes = ParseUtils.int2Bytes(this.y1);
        byte[] colorBytes = ParseUtils.int2Bytes(this.color);
        byte[] emissivityBytes = ParseUtils.float2Bytes(this.emissivity);
        byte[] lowerAlarmTempBytes = ParseUtils.int2Bytes(this.lowerAlarmTemp);
        byte[] upperAlarmTempBytes = ParseUtils.int2Bytes(this.upperAlarmTemp);
        byte[] reservedBytes = ParseUtils.intArray2ByteArray(this.reserved);
        System.arraycopy(roiTypeBytes, 0, result, 0, 4);
        System.arraycopy(targetTypeBytes, 0, result, 4, 4);
        System.arraycopy(maxTempBytes, 0, result, 8, 4);
        System.arraycopy(minTempBytes, 0, result, 12, 4);
        System.arraycopy(aveTempBytes, 0, result, 16, 4);
        System.arraycopy(maxPosBytes, 0, result, 20, 4);
        System.arraycopy(minPosBytes, 0, result, 24, 4);
        System.arraycopy(x0Bytes, 0, result, 28, 4);
        System.arraycopy(y0Bytes, 0, result, 32, 4);
        System.arraycopy(x1Bytes, 0, result, 36, 4);
        System.arraycopy(y1Bytes, 0, result, 40, 4);
        System.arraycopy(colorBytes, 0, result, 44, 4);
        System.arraycopy(emissivityBytes, 0, result, 48, 4);
        System.arraycopy(lowerAlarmTempBytes, 0, result, 52, 4);
        System.arraycopy(upperAlarmTempBytes, 0, result, 56, 4);
        // The name field spans 64 bytes; a longer name spills into the reserved area, which the
        // next copy overwrites, and one over 196 bytes makes this copy throw.
        System.arraycopy(this.name, 0, result, 60, this.name.length);
        System.arraycopy(reservedBytes, 0, result, 124, 132);
        return result;
    }
}

package cn.com.milania.sdk.types;

/**
 * What loadDDT and loadBufferedDDT read from a DDT's header. Temperatures in thousandths of a
 * degree, air temperature in degrees, file time in seconds since the epoch.
 */
public class DDTPara {
    public String cameraName;
    public String cameraType;
    public int serialNumber;
    public int fpaWidth;
    public int fpaHeight;
    public int version;
    public long fileTime;
    public float altitude;
    public double longitude;
    public double latitude;
    public float emissivity;
    public float airTemp;
    public float taoFilter;
    public int paletteIndex;
    public int lowerLimitTemp;
    public int upperLimitTemp;
}

package cn.com.milania.sdk.types;

/**
 * Statistics of one frame. Temperatures in thousandths of a degree; positions are row-major FPA
 * indices (y * width + x).
 */
public class StatisticInfo {
    public int intMaxTemperature;
    public int intMinTemperature;
    public int intAveTemperature;
    public int intMaxPos;
    public int intMinPos;
}

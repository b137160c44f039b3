package cn.com.milania.sdk.types;

/**
 * Measurement of one RectROI on one frame. Temperatures in thousandths of a degree; positions are
 * row-major FPA indices.
 */
public class RectROIReport {
    public int intMaxTemperature;
    public int intMinTemperature;
    public int intAveTemperature;
    public int intMaxPos;
    public int intMinPos;
}

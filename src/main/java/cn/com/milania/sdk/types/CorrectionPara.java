package cn.com.milania.sdk.types;

/**
 * Correction of a frame: ambient temperature in degrees, emissivity and window transmission.
 */
public class CorrectionPara {
    public float fTemp;
    public float fEmissivity;
    public float fTaoFilter;
}

package cn.com.milania.sdk.types;

/**
 * Target detection parameters: the temperature range a target's pixels lie in (thousandths of a
 * degree) and the fewest pixels a target has.
 */
public class FilterPara {
    public int intMinTemperature;
    public int intMaxTemperature;
    public int minArea;
}

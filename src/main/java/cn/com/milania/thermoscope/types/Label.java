/*
 * Converts a label section between bytes and an array of ROI objects: a 144-byte header of code,
 * size, version, ROI count and 128 reserved bytes, followed by 256-byte ROI records. Parsing
 * slices each record and hands it to ROI, and toBytesWithPadding turns each ROI back into its 256
 * bytes; size is the byte length of the records area and roiNum their count.
 */
package cn.com.milania.thermoscope.types;

import cn.com.milania.thermoscope.tools.Constants;
import cn.com.milania.thermoscope.tools.ParseUtils;

import java.util.Arrays;

public class Label {

    private int code;
    private int size;
    private int version;
    private int roiNum;
    private int[] reserved = new int[32];
    private ROI[] label;

    public Label(){
        code = Constants.LAB_SECTION;
        size = 0;
        version = 0;
        roiNum = 0;
        reserved = new int[32];
        label = null;
    }

    public Label(int size,int version,int roiNum,ROI[] label){
        // Size must be exactly 256 bytes per ROI. Example: 3 ROIs need size 768.
        if(size==roiNum*256){
            code = Constants.LAB_SECTION;
            this.size = size;
            this.version = version;
            this.roiNum = roiNum;
            reserved = new int[32];
            this.label = label;
        }else{
            throw new RuntimeException("Data error in Label section!");
        }
    }

    public Label(byte[] mLabel){
        // The code in the input is skipped, not read; the section always takes LAB_SECTION.
        code = Constants.LAB_SECTION;
        byte[] temp = Arrays.copyOfRange(mLabel,4,8);
        this.size = ParseUtils.byte2Int(temp);
        this.version = ParseUtils.byte2Int(Arrays.copyOfRange(mLabel,8,12));
        this.roiNum = ParseUtils.byte2Int(Arrays.copyOfRange(mLabel,12,16));
        // Size must fit after the 144-byte header and hold roiNum whole records; with size 600,
        // roiNum may be at most 2, as 600/256 is 2.
        if(this.size>=0 && this.size<=mLabel.length-144
                && this.roiNum>=0 && this.roiNum<=this.size/256){
            this.reserved = new int[32];
            ROI[] rois = new ROI[roiNum];
            for(int i=0;i<roiNum;i++){
                // Record i spans offsets 144+256i to 400+256i; for i = 1 that is 400 to 656.
                byte[] roiBytes = Arrays.copyOfRange(mLabel,i*256+144,(i+1)*256+144);
                rois[i] = new ROI(roiBytes);
            }
            this.label = rois;
        } else {
            throw new RuntimeException("Data error in Label section!");
        }
    }

    public int getCode() {
        return code;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size){
        this.size = size;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version){
        this.version = version;
    }

    public int getRoiNum() {
        return roiNum;
    }

    public void setRoiNum(int roiNum){
        this.roiNum = roiNum;
    }

    public ROI[] getLabel() {
        return label;
    }

    public void setLabel(ROI[] label){
        this.label = label;
        // Keeps size and roiNum matched to the array, at exactly 256 bytes per ROI.
        this.size = label.length*256;
        this.roiNum = label.length;
    }

    /**
     * roiNum*256 must not exceed size, as the constructors and setLabel ensure. A parsed size
     * larger than that is kept, and the bytes past the ROIs stay zero.
     */
    public byte[] toBytesWithPadding() {
        int padding = ParseUtils.fourBytesAlignPadding(144+size);
        byte[] total = new byte[144+size+padding];
        byte[] mCode = ParseUtils.int2Bytes(code);
        byte[] mSize = ParseUtils.int2Bytes(size);
        byte[] mVersion = ParseUtils.int2Bytes(version);
        byte[] mRoiNum = ParseUtils.int2Bytes(roiNum);
        byte[] mReserved = ParseUtils.intArray2ByteArray(reserved);
        byte[] mLabel = new byte[roiNum*256];
        // Each ROI's toBytes must give at least 256 bytes, as exactly 256 are copied per record.
        for(int i = 0;i<roiNum;i++){
            System.arraycopy(label[i].toBytes(),0,mLabel,i*256,256);
        }
        System.arraycopy(mCode,0,total,0,4);
        System.arraycopy(mSize,0,total,4,4);
        System.arraycopy(mVersion,0,total,8,4);
        System.arraycopy(mRoiNum,0,total,12,4);
        // The reserved ints fill offsets 16 to 144, after the four 4-byte header fields.
        System.arraycopy(mReserved,0,total,16,128);
        System.arraycopy(mLabel,0,total,144,roiNum*256);
        return total;
    }

    public int getTotalSize(){
        if (label==null){
            return 0;
        }else {
            return 144+size;
        }
    }
}

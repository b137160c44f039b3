/*
 * Converts a DDT section between its byte layout and an object: a 136-byte header of code, size
 * and 128 reserved bytes, then the payload. Input without the DDT code is taken as a bare payload,
 * so headed and headless data both parse; toBytesWithPadding writes the header back, while
 * toNakedBytes returns the payload alone.
 */
package cn.com.milania.thermoscope.types;

import cn.com.milania.thermoscope.tools.Constants;
import cn.com.milania.thermoscope.tools.ParseUtils;

import java.util.Arrays;

public class DDT{
    private int code;
    private int size;
    private int[] reserved;
    private byte[] ddt;

    public DDT(){
        code = Constants.DDT_SECTION;
        size = 0;
        ddt = null;
        reserved = new int[32];
    }

    public DDT(int size,byte[] ddt){
        if(size==ddt.length){
            code = Constants.DDT_SECTION;
            this.size = size;
            this.ddt = ddt;
            reserved = new int[32];
        }else{
            throw new RuntimeException("Data error in DDT section!");
        }
    }

    public DDT(byte[] mDDT){
        byte[] temp = Arrays.copyOfRange(mDDT,0,4);
        this.code = ParseUtils.byte2Int(temp);
        // Only a leading DDT_SECTION code marks a header; otherwise the whole array, those four
        // bytes included, becomes the payload.
        if(this.code==Constants.DDT_SECTION){
            this.size = ParseUtils.byte2Int(Arrays.copyOfRange(mDDT,4,8));
            this.reserved = new int[32];
            // Size must fit in the bytes after the 136-byte header; the payload runs to the
            // array's end and can be longer than size.
            if(this.size>=0 && this.size<=mDDT.length-136){
                this.ddt = Arrays.copyOfRange(mDDT,136,mDDT.length);
            } else {
                throw new RuntimeException("DDT section is invalid!");
            }
        }else{
            /*
             * 没有头，整个数据即为DDT
             */
            this.code = Constants.DDT_SECTION;
            this.size = mDDT.length;
            this.reserved = new int[32];
            // The array is kept, not copied, so later changes to it show in this section.
            this.ddt = mDDT;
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

    public byte[] getDdt() {
        return ddt;
    }

    public void setDdt(byte[] ddt) {
        this.ddt = ddt;
        this.size = ddt.length;
    }

    public byte[] toBytesWithPadding(){
        int padding = ParseUtils.fourBytesAlignPadding(size+136);
        byte[] total = new byte[size+136+padding];
        byte[] mCode = ParseUtils.int2Bytes(code);
        byte[] mSize = ParseUtils.int2Bytes(size);
        byte[] mReserved = ParseUtils.intArray2ByteArray(reserved);
        System.arraycopy(mCode,0,total,0,4);
        System.arraycopy(mSize,0,total,4,4);
        System.arraycopy(mReserved,0,total,8,128);
        // Copies size bytes only, so size must not exceed the payload length; setDdt keeps them
        // equal.
        System.arraycopy(ddt,0,total,136,size);
        return total;
    }

    public byte[] toNakedBytes(){
        return ddt;
    }

    public int getTotalSize(){
        if (ddt==null){
            return 0;
        }else {
            return 136+size;
        }
    }
}

/*
 * Prints a bitmap as 1-bit raster blocks at a width read from the device. readMaxWidth must run
 * first, or printBitmap throws; it asks PrinterStatus2 for the width once and falls back to 576.
 * printBitmap crops, thresholds and slices rows into blocks, optionally compresses each block, and
 * sends it through sendRasterBlock, stopping at the first failed block.
 */
package app.printer;

import android.graphics.Bitmap;

import app.port.ConnectionApi;
import app.protocol.DeviceInfo;
import app.printer2.Compressor;

public class RasterPrinter extends PrinterBase{
    public int maxPrintWidth = 0;
    public RasterPrinter(ConnectionApi libPort)
    {
        super(libPort);
    }

    public boolean readMaxWidth(PrinterStatus2 status2)
    {
        if(maxPrintWidth ==0)
        {
            DeviceInfo info = status2.readInfo();
            if(info!=null)maxPrintWidth = info.maxPrintWidth;
            // This also covers a zero or negative width reported by the device.
            if(maxPrintWidth <=0)maxPrintWidth =576;
        }
        return true;
    }


    public boolean printBitmap(Bitmap bitmap,boolean canZip,boolean isSync,String bSN)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if(maxPrintWidth==0){
            throw new IllegalAccessError("maxPrintWidth must initialized");
        }

        // Wider images are cropped from the left edge, not scaled.
        if(width> maxPrintWidth){
            bitmap = Bitmap.createBitmap(bitmap,0,0, maxPrintWidth,height);
            width = maxPrintWidth;
        }

        // Bytes per row round up: width 576 gives 72 and width 100 gives 13. Each block holds
        // 2304/bytes rows, so 72 bytes gives 32 rows, and a 100-row image goes as blocks of 32,
        // 32, 32 and 4.
        int orgByteWidth =  (width-1)/8+1;
        if(orgByteWidth<=0)return false;
        if(height<=0)return false;
        int rowStep = (2304)/orgByteWidth;                   //一次发送多行数据
        int maxLineNo = (height-1)/rowStep;

        for(int i=0;i<=maxLineNo;i++)
        {
            int dstStartY = i*rowStep;
            int dstEndY = i*rowStep+rowStep;
            if(dstEndY>height)dstEndY = height;
            int bufferSize =orgByteWidth*(dstEndY-dstStartY);
            byte[] buffer=new byte[bufferSize];
            for (int row = dstStartY; row < dstEndY; row++) {
                for (int k = 0; k < width; k++) {
                    //颜色 (a << 24) | (r << 16) | (g << 8) | b
                    int colour = bitmap.getPixel(k,row);
                    int A = (colour>>24)&0xff;
                    int R = (colour>>16)&0xff;
                    int G = (colour>>8)&0xff;
                    int B= (colour)&0xff;
                    // Transparent pixels stay white; other pixels print black when their weighted
                    // gray is below 127, with the leftmost pixel in the high bit.
                    if(A>0) {
                        double gray = R * 0.3 + G * 0.59 + B * 0.11;
                        if(gray<127) {
                            buffer[k/8+orgByteWidth*(row-dstStartY)] |= (128 >> k % 8);
                        }
                    }
                }
            }

            byte[] cmddata = buffer;
            boolean zipped = false;
            if(canZip)
            {
                byte[] zipData =  new Compressor().compress(buffer);
                Logger.debug(tag,"will compress");
                // Compressed data is used only if it is at least 5% smaller; for example, a
                // 2304-byte block must shrink to at most 2188 bytes.
                if(buffer.length*0.95<zipData.length) //减少5%
                {
                    Logger.debug(tag,"compression ratio > 95%,no compress");
                }
                else
                {
                    zipped = true;
                    cmddata = zipData;
                }
            }

            if(!this.sendRasterBlock( zipped, orgByteWidth, (dstEndY-dstStartY), isSync, cmddata))return false;
        }

        return true;
    }
    /**
     * Sends a 9-byte header holding byte width, row count and payload length, each two bytes low
     * first, and then the payload. The third byte encodes sync and compression; sync mode waits up
     * to 30000 ms for one reply byte, which must be 0x22.
     */
    public final boolean sendRasterBlock(boolean iszip, int wbyteCount, int hcount, boolean isSync, byte[] cmddata) {
        byte[] data = new byte[9];
        data[0]=0x10;
        data[1]=0x22;
        data[2]=0x00;
        data[3]=(byte)(0xff&wbyteCount);
        data[4]=(byte)(0xff&(wbyteCount>>8));
        data[5]=(byte)(0xff&hcount);
        data[6]=(byte)(0xff&(hcount>>8));
        data[7] = (byte)(0xff&(cmddata.length & 0xFF));
        data[8] = (byte)(0xff&((cmddata.length>>8)&0xff));
        if(isSync) {
            byte[] rData=new byte[1];
            if(iszip)data[2]=0x03;
            else data[2]=0x02;
            if (port.clearInput()
                    && port.write(data, 0, data.length)
                    && port.write(cmddata, 0, cmddata.length)
                    && port.read(rData, 0, rData.length, 30000)) {
                return rData[0]==0x22;
            }
        } else {
            if(iszip)data[2]=0x01;
            if (port.clearInput()
                    && port.write(data, 0, data.length)
                    && port.write(cmddata, 0, cmddata.length))
                return true;
        }
        return false;

    }

}

/*
 * Drives a printer with short byte commands (paper feed, buffer clear, init and raw commands),
 * each written only while the port is open. printBitmap converts the image to 1-bit rows and sends
 * them in chunks, each prefixed by an 8-byte header with bytes per row and row count. It waits for
 * no reply and stops at the first failed write.
 */
package app.printer;

import android.graphics.Bitmap;

import app.port.ConnectionApi;

public class ThermalPrinter extends PrinterBase{
    public ThermalPrinter(ConnectionApi libPort)
    {
        super(libPort);
    }
    /*
     * ESC J n：走纸，n 限制在 0~255
     */
    public boolean feedPaper(int lineCount)
    {
        byte[] sData = new byte[]{0x1b,0x4a,0x00};
        // Out-of-range counts are clamped to 0..255 instead of being rejected.
        if (lineCount < 0)
        {
            lineCount = 0;
        }
        if (lineCount > 0xff)
        {
            lineCount = 0xff;
        }
        sData[2] = (byte) lineCount;

        boolean sRet = false;
        if (port.isOpen())
        {
            sRet = port.write(sData, 0, sData.length);
        }
        return sRet;
    }


    public boolean clearBuffer()
    {
        byte[] sData = new byte[]{0x1d,0x0C};

        boolean sRet = false;
        if (port.isOpen())
        {
            sRet = port.write(sData, 0, sData.length);
        }
        return sRet;
    }

    public boolean printBitmap(Bitmap bitmap)
    {

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Bytes per row round up; for example, width 384 gives 48.
        int orgByteWidth =  (width-1)/8+1;

        int[] pixels = new int[width*height];
        bitmap.getPixels(pixels,0,width,0,0,width,height);

        // Rows per chunk are 2039/bytes plus one, so 48 bytes gives 43, and a 100-row image goes
        // as 43, 43 and 14 rows.
        int rowStep = (2039)/orgByteWidth+1;  //一次发送多行数据
        for(int startY=0;startY<height;)
        {
            int count=rowStep;
            if(startY+count>=height)
            {
                count = height - startY;
            }
            int bufferSize = orgByteWidth*count;
            byte[] buffer=new byte[bufferSize];

            // bits collects one output byte at a time and is stored at the eighth pixel or at the
            // row's last pixel, then reset, so a partial final byte is padded with zero bits on
            // the right.
            byte bits = 0;
            for (int row = startY; row < startY+count; row++) {
                for (int k = 0; k < width; k++) {
                    //颜色 (a << 24) | (r << 16) | (g << 8) | b
                    int colour = pixels[width*row+k];
                    int A = (colour>>24)&0xff;
                    int R = (colour>>16)&0xff;
                    int G = (colour>>8)&0xff;
                    int B= (colour)&0xff;
                    int gray = 0;
                    // Transparent pixels and those with weighted gray above 180 stay white, and
                    // the rest print black; this threshold is lighter than RasterPrinter's 127.
                    if(A==0)
                    {
                        gray = 0;
                    }
                    else
                    {
                        gray = (int) (R * 0.3 + G * 0.59 + B * 0.11);
                        if(gray>180) {
                            gray = 0;
                        }
                        else
                        {
                            gray = 1;
                        }
                    }

                    int offset = k % 8;
                    if (gray == 1) {
                        bits |= (128 >> offset);
                    }

                    if (offset == 7||k>=width-1) {
                        buffer[k/8+orgByteWidth*(row-startY)] = bits;
                        bits = 0;
                    }
                }
            }
            // Bytes per row and row count each go as two bytes, low first; for example, 48 and 43
            // become 0x30, 0x00 and 0x2B, 0x00.
            byte[] cmd = new byte[]{0x1d,0x76,0x30,0x00,
                    (byte)((orgByteWidth)&0xff),(byte)(((orgByteWidth)>>8)&0xff),
                    (byte)((count)&0xff),(byte)(((count)>>8)&0xff)};
            int cmdSize = cmd.length+buffer.length;
            byte[] cmdData = new byte[cmdSize];
            for(int i=0;i<cmd.length;i++)cmdData[i] = cmd[i];
            for(int i=0;i<buffer.length;i++)cmdData[i+cmd.length]=buffer[i];
            if(port.write(cmdData,0,cmdData.length))
            {
                Logger.debug(tag,"sendRaster startY="+startY+",endY="+(startY+count));
            }
            else
            {
                Logger.error(tag,"sendRaster failed, startY="+startY+",count="+count);
                return false;
            }
            startY+=count;
        }

        return true;
    }

    public boolean readData(byte[] sData)
    {
        boolean result = false;
        if (port.isOpen()) {
            // Waits up to 20000 ms to fill the whole array, and returns false if the port is
            // closed.
            result = port.read(sData, 0, sData.length,20000);
        }
        return result;
    }

    //initPrinter
    public boolean initPrinter()
    {
        byte[] sData = new byte[]{0x1b,0x40};
        boolean sRet = false;
        if (port.isOpen())
        {
            sRet = port.write(sData, 0, sData.length);
        }
        return sRet;
    }

    /**
     * Unlike the other writers here, this clears pending input first; it fails if the port is
     * closed or clearing fails.
     */
    public boolean sendCommand(byte[] cmd) {

        if (!port.isOpen()) {
            return false;
        }
        if(!port.clearInput())
        {
            return false;
        }
        return port.write(cmd,0,cmd.length);
    }
}

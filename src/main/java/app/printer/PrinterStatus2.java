/*
 * Queries and commands that mostly expect a reply: device info, EEPROM blocks, label headers,
 * position and printer status. Reads go through sendAndReceive with its single reconnect retry,
 * except readBlock, which allows no retry; setHeatLevel writes without reading. printLabel chains
 * sendLabelHeader and then checkPrinterStatus, and succeeds only if both replies report zero.
 */
package app.printer;

import app.port.ConnectionApi;
import app.protocol.DeviceInfo;
import app.protocol.EepromBlock;
import app.protocol.LabelHeader;

public class PrinterStatus2 extends PrinterBase{
    public volatile int statusCode = 0;
    public volatile int errorCode = 0;

    public PrinterStatus2(ConnectionApi libPort) {
        super(libPort);
    }
    //read device infomation
    public DeviceInfo readInfo()
    {
        if (!port.isOpen()) {
            return null;
        }
        //get data
        byte[] sData = new byte[]{0x10,0x04,0x08};
        // The 8-byte reply goes to DeviceInfo.parse; the result is null if either the exchange or
        // the parse fails.
        byte[] rData = new byte[8];
        if (sendAndReceive(sData, rData))
        {
            DeviceInfo devInfo = new DeviceInfo();
            if(devInfo.parse(rData))
            {
                return devInfo;
            }
        }
        return null;
    }

    //fine 为 true 时指令类型改为 0x02
    public boolean setHeatLevel(boolean fine,int level)
    {
        // Level is clamped to 1..255; for example, 0 sends 1 and 300 sends 255.
        if(level>255)level=255;
        if(level<1)level=1;

        byte[] sData = new byte[]{0x10,0x21,0x01,0x01,0x00,(byte)(level&0xff)};
        if(fine)sData[2]=0x02;
        if (port.write(sData, 0, sData.length)) {
            return true;
        }
        return false;
    }

    public EepromBlock readBlock(int startAddr)
    {
        if (!port.isOpen()) {
            return null;
        }
        EepromBlock block = new EepromBlock();
        byte[] sData = block.buildReadCommand(startAddr);
        // The reply is the echo, the status byte and the block. A failed exchange is not retried.
        byte[] rData = new byte[EepromBlock.SIZE+2];
        if (sendAndReceiveRetry(sData, rData,false))
        {
            if(block.parse(rData))
            {
                return block;
            }
        }
        return null;
    }

    public boolean printLabel(int labelId,String contains)
    {
        if(sendLabelHeader(labelId,contains)){
            return checkPrinterStatus();
        }
        return false;
    }

    public boolean sendLabelHeader(int labelId,String contains)
    {
        if (!port.isOpen()) {
            return false;
        }
        LabelHeader labelHeader = new LabelHeader();
        byte[] combData = labelHeader.build(labelId, contains);
        if(combData==null)return false;
        //read
        byte[] rData = new byte[5];
        if(sendAndReceive(combData, rData))
        {
            // The reply's third byte must echo the label id and its fifth byte must be zero; ids
            // outside 0..255 never match, because the echo is a single byte.
            if((rData[2]&0xff)==labelId)
            {
                if(rData[4]==0x00)return true;
            }
        }
        return false;
    }

    public boolean setPosition(int x,int y,int eo)
    {
        if (!port.isOpen()) {
            return false;
        }
        // x is cut to one byte, while y and eo each go as two bytes, low first. The 3-byte reply
        // is read but not inspected, and pending input is not cleared first.
        byte[] sData = new byte[]{0x10,0x0C,(byte)x,(byte)(y&0xff),(byte)((y>>8)&0xff),(byte)(eo&0xff),(byte)((eo>>8)&0xff)};
        byte[] rData = new byte[3];
        if (port.write(sData, 0, sData.length)) {
            if(port.read(rData, 0, rData.length,5000))
            {
                return true;
            }
        }
        return false;
    }

    public boolean checkPrinterStatus()
    {
        if (!port.isOpen()) {
            return false;
        }
        byte[] sData = new byte[]{0x10,0x02,0x00,0x53};
        byte[] rData = new byte[5];
        if (sendAndReceive(sData, rData)) {
            // Only the fifth reply byte is checked; zero means success.
            if (rData[4] == 0x00)
            {
                return true;
            }
        }
        return false;
    }

}

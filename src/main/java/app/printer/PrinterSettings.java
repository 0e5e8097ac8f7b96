/*
 * Sends density and adaptive density detection settings over the shared port. Each setter clears
 * pending input, writes one command and waits for no reply, returning false at the first failed
 * step. setDensity instead delegates to a PrinterStatus2 built on the same port.
 */
package app.printer;

import app.port.ConnectionApi;
import app.util.BaseHelper;

public class PrinterSettings extends PrinterBase{

    public PrinterStatus2 statusCommands;

    public SettingsHelper helper;

    public class SettingsHelper extends BaseHelper
    {
    }
    public boolean enabled = false;

    public PrinterSettings(ConnectionApi libPort) {
        super(libPort);
        statusCommands = new PrinterStatus2(libPort);
        helper = new SettingsHelper();
    }

    //setting density
    public boolean setDensity(boolean enhance,int fastDensity)
    {
        // enhance is passed as the fine flag, which switches the command type byte.
        return statusCommands.setHeatLevel(enhance,fastDensity);
    }

    /**
     * 自适应打印浓度检测功能开启： 10 21 08 01 00 01
     * 自适应打印浓度检测功能关闭： 10 21 08 01 00 00
     * */
    public boolean enableFeature()
    {
        byte[] sData = new byte[] {0x10,0x21,0x08,0x01,0x00,0x01};
        if (!port.clearInput()) {
            return false;
        }
        if (!port.write(sData, 0, sData.length)) {
            return false;
        }
        return true;
    }

    public boolean disableFeature()
    {
        byte[] sData = new byte[] {0x10,0x21,0x08,0x01,0x00,0x00};
        if (!port.clearInput()) {
            return false;
        }
        if (!port.write(sData, 0, sData.length)) {
            return false;
        }
        return true;
    }
    /*
     * 自适应打印浓度检测速度设定：
     * 10 21 06 02 00 +两个字节数据
     * */
    public boolean setSpeed(int speed)
    {
        if(speed<0)
        {
            return false;
        }
        // Speed goes out as two bytes, low byte first; for example, 300 becomes 0x2C, 0x01, and
        // values above 65535 keep only their low 16 bits.
        byte[] sData = new byte[]{0x10,0x21,0x06,0x02,0x00,
                (byte)(speed&0xff),(byte)((speed>>8)&0xff)};
        if (!port.clearInput()) {
            return false;
        }
        if (!port.write(sData, 0, sData.length)) {
            return false;
        }
        return true;
    }

    //扫描的浓度
    public boolean setLevel(int level)
    {
        // Only the low byte of level is sent and negatives are not rejected; for example, 256
        // sends 0x00.
        byte[] sData = new byte[]{0x10,0x21,0x07,0x01,0x00,(byte)(level&0xff)};
        if (!port.clearInput()) {
            return false;
        }
        if (!port.write(sData, 0, sData.length)) {
            return false;
        }
        return true;
    }

    public boolean setContrast(int contrast)
    {
        if(contrast<0)
        {
            return false;
        }
        // Uses the same two-byte, low-first encoding as setSpeed.
        byte[] sData = new byte[]{0x10,0x21,0x05,0x02,0x00,(byte)(contrast&0xff),(byte)((contrast>>8)&0xff)};
        if (!port.clearInput()) {
            return false;
        }
        if (!port.write(sData, 0, sData.length)) {
            return false;
        }
        return true;
    }
}

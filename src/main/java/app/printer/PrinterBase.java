/*
 * Common base for command classes: it holds the connection and a class-name tag, and
 * sendAndReceive clears pending input, writes a command and waits up to 5000 ms to fill the reply
 * buffer.
 */
package app.printer;

import app.port.ConnectionApi;

public abstract class PrinterBase {
    public String tag = getClass().getSimpleName();
    public ConnectionApi port;

    public PrinterBase(ConnectionApi libPort)
    {
        this.port = libPort;
    }

    public boolean sendAndReceive(byte[] sData,byte[] rData)
    {
        return sendAndReceiveRetry(sData,rData,true);
    }
    public boolean sendAndReceiveRetry(byte[] sData,byte[] rData,boolean retry)
    {
        port.clearInput();

        boolean ret = port.write(sData,0,sData.length) && port.read(rData,0,rData.length,5000);
        // After a failure, one reconnect with a 200 ms argument and one more attempt follow; retry
        // is false on that attempt, so there are at most two tries.
        if(!ret && retry && port.reconnect(200))
        {
            return sendAndReceiveRetry(sData,rData,false);
        }
        return ret;
    }
}

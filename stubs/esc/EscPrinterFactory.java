// Stand-in for the ESC printer SDK's printer factory (the maker's SDK is not served).
package esc;

import channel.BluetoothChannel;

public class EscPrinterFactory {
    public static EscPrinter create(BluetoothChannel channel) {
        return new EscPrinter(channel);
    }
}

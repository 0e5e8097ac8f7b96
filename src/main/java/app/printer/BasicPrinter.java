/*
 * Concrete printer adding nothing to PrinterBase's port handling and retries.
 */
package app.printer;

import app.port.ConnectionApi;

public class BasicPrinter extends PrinterBase{
    public BasicPrinter(ConnectionApi libPort) {
        super(libPort);
    }

}

package escpos.command;

import protocol.EStatelessPrinterCommand;

/**
 * Commands of this kind are sent without waiting for a printer reply.
 */
public abstract class PrintCommand extends EStatelessPrinterCommand {

    @Override
    public boolean expectsResponse() {
        return false;
    }
}

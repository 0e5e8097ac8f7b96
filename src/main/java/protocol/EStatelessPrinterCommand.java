package protocol;

import data.CommandBytes;

/**
 * A printer command that carries everything it needs: it encodes itself to bytes without any state
 * kept from earlier commands.
 */
public abstract class EStatelessPrinterCommand {

    /**
     * The bytes sent to the printer for this command.
     */
    public abstract CommandBytes toBytes();

    /**
     * Whether the printer answers this command with a reply that the sender reads.
     */
    public abstract boolean expectsResponse();
}

package protocol;

/**
 * A command given as its fixed bytes, sent as they are.
 */
public abstract class RawCommand {

    public abstract byte[] getRawBytes();
}

package query;

/**
 * Marks a command that asks the printer for a value: its reply is read back by the sender.
 */
public interface QueryCommand {
}

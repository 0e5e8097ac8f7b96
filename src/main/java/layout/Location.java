package layout;

/**
 * Horizontal justification, with its parameter value of ESC a (0 left, 1 centre, 2 right).
 */
public enum Location {
    CENTER(1);

    private final int value;

    Location(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

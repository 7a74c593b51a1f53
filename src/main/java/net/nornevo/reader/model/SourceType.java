/*
 * Source kinds with stored integer codes: UPLOAD 1, ONLINE 3, DOWN 5.
 */
package net.nornevo.reader.model;

public enum SourceType {
    UPLOAD(1),
    DOWN(5),
    ONLINE(3);

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    private int value = -1;

    private SourceType(int value) {
        this.value = value;
    }

    /**
     * Adds a lookup by code next to the built-in lookup by name; unlisted codes such as 2 return
     * null.
     */
    public static SourceType valueOf(int value) {
        switch (value) {
            case 1:
                return UPLOAD;

            case 3:
                return ONLINE;

            case 5:
                return DOWN;

            default:
                return null;
        }
    }

    public int getValue() {
        return value;
    }
}

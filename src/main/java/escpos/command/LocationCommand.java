package escpos.command;

import builder.CommandBytesBuilder;
import data.CommandBytes;
import layout.Location;

/**
 * Location defaults to CENTER only when the builder's location method is never called.
 */
public class LocationCommand extends PrintCommand {
    public Location location;

    public static Location getDefaultLocation() {
        return Location.CENTER;
    }

    public LocationCommand(Location location) {
        this.location = location;
    }

    public static LocationCommandBuilder builder() {
        return new LocationCommandBuilder();
    }

    public boolean canEqual(final Object other) {
        return other instanceof LocationCommand;
    }

    public Location getLocation() {
        return this.location;
    }

    public byte[] getBytes() {
        return new byte[]{0x1B, 0x61}; // ESC a
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof LocationCommand)) {
            return false;
        }
        LocationCommand other = (LocationCommand) o;
        if (!other.canEqual(this)) {
            return false;
        }
        Location thisLocation = this.getLocation();
        Location otherLocation = other.getLocation();
        // Null-safe comparison: two commands with null locations are equal.
        if (thisLocation == null ?
                otherLocation != null : !thisLocation.equals(otherLocation)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        int result = 1;
        Location location = this.getLocation();
        // A null location hashes to 43, which keeps hashCode consistent with equals for such
        // commands.
        result = result * 59 + (location == null ? 43 : location.hashCode());
        return result;
    }

    @Override
    public CommandBytes toBytes() {
        // Requires a non-null location. A null one throws NullPointerException here, even though
        // equals and hashCode accept it.
        return CommandBytesBuilder.of(this.getBytes())
                .appendInt(this.location.getValue())
                .build();
    }

    public String toString() {
        return "ELocation(location=" + this.getLocation() + ")";
    }

    public static class LocationCommandBuilder {
        public boolean locationSet;
        public Location location;

        /**
         * Marks the location as set even when it is null, so build keeps the null instead of the
         * default.
         */
        public LocationCommandBuilder location(final Location location) {
            this.location = location;
            this.locationSet = true;
            return this;
        }

        public LocationCommand build() {
            Location location = this.location;
            if (!this.locationSet) {
                location = LocationCommand.getDefaultLocation();
            }
            return new LocationCommand(location);
        }

        public String toString() {
            return "ELocation.ELocationBuilder(location$value=" + this.location + ")";
        }
    }
}

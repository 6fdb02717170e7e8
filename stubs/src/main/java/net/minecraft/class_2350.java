// Stand-in for Minecraft's Direction (intermediary class_2350): the six block faces.
package net.minecraft;

import java.util.Locale;

public enum class_2350 {
    field_11033("down", class_2351.field_11052),
    field_11036("up", class_2351.field_11052),
    field_11043("north", class_2351.field_11051),
    field_11035("south", class_2351.field_11051),
    field_11039("west", class_2351.field_11048),
    field_11034("east", class_2351.field_11048);

    private final String id;
    private final class_2351 axis;

    class_2350(String id, class_2351 axis) {
        this.id = id;
        this.axis = axis;
    }

    /** byId(String): null for an unknown name. */
    public static class_2350 method_10168(String name) {
        if (name == null) return null;
        for (class_2350 direction : values()) {
            if (direction.id.equals(name.toLowerCase(Locale.ROOT))) return direction;
        }
        return null;
    }

    /** The horizontal direction a yaw in degrees faces (south at 0, west at 90). */
    public static class_2350 method_10150(double yaw) {
        int quarter = (int) Math.floor(yaw / 90.0 + 0.5) & 3;
        return new class_2350[] {field_11035, field_11039, field_11043, field_11034}[quarter];
    }

    /** asString(). */
    public String method_15434() {
        return id;
    }

    /** getAxis(). */
    public class_2351 method_10166() {
        return axis;
    }

    /** getOpposite(). */
    public class_2350 method_10153() {
        return switch (this) {
            case field_11033 -> field_11036;
            case field_11036 -> field_11033;
            case field_11043 -> field_11035;
            case field_11035 -> field_11043;
            case field_11039 -> field_11034;
            case field_11034 -> field_11039;
        };
    }

    /** Direction.Axis. */
    public enum class_2351 {
        field_11048,
        field_11052,
        field_11051;

        /** isHorizontal(). */
        public boolean method_10179() {
            return this != field_11052;
        }
    }
}

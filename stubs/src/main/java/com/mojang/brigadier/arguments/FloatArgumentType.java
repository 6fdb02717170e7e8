// Stand-in for Brigadier: FloatArgumentType, a decimal number within a range.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Only the two-bound factory exists here, unlike Brigadier's FloatArgumentType, which also offers
 * floatArg() and floatArg(min) and lists example values.
 */
public final class FloatArgumentType implements ArgumentType<Float> {
    private final float minimum;
    private final float maximum;

    private FloatArgumentType(float minimum, float maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static FloatArgumentType floatArg(float min, float max) {
        return new FloatArgumentType(min, max);
    }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }

    @Override
    public Float parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = reader.readNumber();
        if (text.isEmpty()) throw reader.error("Expected float");
        float value;
        try {
            value = Float.parseFloat(text);
        } catch (NumberFormatException invalid) {
            reader.setCursor(start);
            throw reader.error("Invalid float '" + text + "'");
        }
        if (value < minimum) {
            reader.setCursor(start);
            throw reader.error("Float must not be less than " + minimum + ", found " + value);
        }
        if (value > maximum) {
            reader.setCursor(start);
            throw reader.error("Float must not be more than " + maximum + ", found " + value);
        }
        return value;
    }
}

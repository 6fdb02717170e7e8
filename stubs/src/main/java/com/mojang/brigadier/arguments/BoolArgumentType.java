// Stand-in for Brigadier: BoolArgumentType, an argument that is exactly true or false.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class BoolArgumentType implements ArgumentType<Boolean> {
    private BoolArgumentType() {
    }

    public static BoolArgumentType bool() {
        return new BoolArgumentType();
    }

    public static boolean getBool(CommandContext<?> context, String name) {
        return context.getArgument(name, Boolean.class);
    }

    @Override
    public Boolean parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // A quoted "true" fails here, unlike Brigadier's readBoolean, which reads a quotable
        // string and accepts it.
        String text = reader.readUnquotedString();
        if (text.equals("true")) return true;
        if (text.equals("false")) return false;
        reader.setCursor(start);
        if (text.isEmpty()) throw reader.error("Expected bool");
        throw reader.error("Invalid bool, expected true or false but found '" + text + "'");
    }
}

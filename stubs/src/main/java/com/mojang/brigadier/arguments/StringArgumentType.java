// Stand-in for Brigadier: StringArgumentType, word / quotable string / rest-of-input arguments.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private enum Kind { WORD, QUOTABLE, GREEDY }

    private final Kind kind;

    private StringArgumentType(Kind kind) {
        this.kind = kind;
    }

    /** [0-9A-Za-z_.+-]* */
    public static StringArgumentType word() {
        return new StringArgumentType(Kind.WORD);
    }

    /** "..." or '...' with backslash escapes, else like word. */
    public static StringArgumentType string() {
        return new StringArgumentType(Kind.QUOTABLE);
    }

    /** The rest of the input, verbatim. */
    public static StringArgumentType greedyString() {
        return new StringArgumentType(Kind.GREEDY);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    /** input as it is when readUnquotedString takes all of it, else double-quoted with " and \ escaped. */
    public static String escapeIfRequired(String input) {
        if (input.chars().allMatch(c -> StringReader.isUnquotedChar((char) c))) return input;
        return '"' + input.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        return switch (kind) {
            case WORD -> reader.readUnquotedString();
            case QUOTABLE -> reader.readString();
            case GREEDY -> reader.readRemaining();
        };
    }
}

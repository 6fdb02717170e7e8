// Stand-in for Brigadier: CommandSyntaxException, a parse or command error with where in the input it happened.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private final Message message;
    private final String input;
    private final int cursor;

    /** input may be null when the error has no place in the input. */
    public CommandSyntaxException(Message message, String input, int cursor) {
        super(message.getString());
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** "text at position N: ...up to ten chars before it<--[HERE]". */
    @Override
    public String getMessage() {
        String text = message.getString();
        if (input == null) return text;
        int at = Math.min(cursor, input.length());
        return text + " at position " + at + ": " + (at > 10 ? "..." : "")
                + input.substring(Math.max(0, at - 10), at) + "<--[HERE]";
    }
}

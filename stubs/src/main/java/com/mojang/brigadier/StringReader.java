// Stand-in for Brigadier: StringReader, the cursor over the command input that argument types read from.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    /** Everything from the cursor to the end; the cursor moves to the end. */
    public String readRemaining() {
        String rest = string.substring(cursor);
        cursor = string.length();
        return rest;
    }

    /** Reads [0-9A-Za-z_.+-]* (possibly nothing). */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isUnquotedChar(peek())) cursor++;
        return string.substring(start, cursor);
    }

    /** Reads [0-9.-]* (possibly nothing), the characters a number may have. */
    public String readNumber() {
        int start = cursor;
        while (canRead() && (peek() >= '0' && peek() <= '9' || peek() == '.' || peek() == '-')) cursor++;
        return string.substring(start, cursor);
    }

    /** A "double" or 'single' quoted string with backslash escapes, or else an unquoted one. */
    public String readString() throws CommandSyntaxException {
        if (!canRead() || (peek() != '"' && peek() != '\'')) return readUnquotedString();
        char quote = peek();
        skip();
        StringBuilder text = new StringBuilder();
        while (canRead()) {
            char c = peek();
            skip();
            if (c == quote) return text.toString();
            if (c == '\\') {
                if (!canRead()) break;
                char escaped = peek();
                if (escaped != quote && escaped != '\\') {
                    throw error("Invalid escape sequence '\\" + escaped + "' in quoted string");
                }
                skip();
                text.append(escaped);
            } else {
                text.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    /** An error at the cursor. */
    public CommandSyntaxException error(String text) {
        return new CommandSyntaxException(() -> text, string, cursor);
    }

    /** The characters readUnquotedString takes. */
    public static boolean isUnquotedChar(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '.' || c == '+' || c == '-';
    }
}

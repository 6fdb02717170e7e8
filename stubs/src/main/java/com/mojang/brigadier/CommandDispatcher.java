// Stand-in for Brigadier: CommandDispatcher, holds the registered command trees and parses and runs input against them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command";

    private final CommandNode<S> root = new CommandNode<>("", null, null, null);

    /** Registering a root word a second time merges the new children into the existing tree. */
    public void register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
    }

    /** getRoot(): the node whose children are the registered root words. */
    public CommandNode<S> getRoot() {
        return root;
    }

    /** Parses input (no leading slash) and runs the command of the node it ends at; returns its result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        Command<S> command = parseChildren(root, reader, arguments);
        return command.run(new CommandContext<>(source, input, arguments));
    }

    /**
     * Matches the token at the cursor against node's children and goes on down. A literal that
     * matches is the only child tried; otherwise each argument child is tried in order and the
     * first that leads to a command wins, else the first one's error is thrown.
     * arguments receives the values of the path that won.
     */
    private Command<S> parseChildren(CommandNode<S> node, StringReader reader, Map<String, Object> arguments)
            throws CommandSyntaxException {
        String input = reader.getString();
        int start = reader.getCursor();
        for (CommandNode<S> child : node.getChildren()) {
            String word = child.getName();
            int end = start + word.length();
            if (child.isLiteral() && input.startsWith(word, start)
                    && (end == input.length() || input.charAt(end) == ' ')) {
                reader.setCursor(end);
                return afterNode(child, reader, arguments);
            }
        }
        CommandSyntaxException first = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (child.isLiteral()) continue;
            reader.setCursor(start);
            Map<String, Object> path = new LinkedHashMap<>(arguments);
            try {
                path.put(child.getName(), child.getType().parse(reader));
                if (reader.canRead() && reader.peek() != ' ') {
                    throw reader.error("Expected whitespace to end one argument, but found trailing data");
                }
                Command<S> command = afterNode(child, reader, path);
                arguments.putAll(path);
                return command;
            } catch (CommandSyntaxException error) {
                if (first == null) first = error;
            }
        }
        if (first != null) throw first;
        reader.setCursor(start);
        throw reader.error(UNKNOWN);
    }

    /** The reader stands just after node's token, at a space or the end. */
    private Command<S> afterNode(CommandNode<S> node, StringReader reader, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node.getCommand() == null) throw reader.error(UNKNOWN);
            return node.getCommand();
        }
        reader.skip();
        if (!reader.canRead()) throw reader.error(UNKNOWN);
        return parseChildren(node, reader, arguments);
    }
}

// Stand-in for Brigadier: CommandDispatcher, holds the registered command trees and parses and runs input against them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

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
     * The completions of input (no leading slash) at its end: the path is followed over every token
     * that a space ends, then the children of the node reached answer for the last word: literals
     * whose names start with it, and each argument's own provider, given the arguments parsed so far.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = root;
        for (CommandNode<S> next; (next = completedChild(node, reader, arguments)) != null; ) node = next;
        SuggestionsBuilder builder = new SuggestionsBuilder(input, reader.getCursor());
        CommandContext<S> context = new CommandContext<>(source, input, arguments);
        for (CommandNode<S> child : node.getChildren()) {
            if (child.isLiteral()) {
                if (child.getName().toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) builder.suggest(child.getName());
            } else if (child.getSuggestions() != null) {
                try {
                    child.getSuggestions().getSuggestions(context, builder).join();
                } catch (CommandSyntaxException error) {
                    // An argument that can't suggest here adds nothing.
                }
            }
        }
        return builder.buildFuture();
    }

    /** The first child of node whose token at the cursor parses and is ended by a space; the reader then stands after that space. */
    private CommandNode<S> completedChild(CommandNode<S> node, StringReader reader, Map<String, Object> arguments) {
        int start = reader.getCursor();
        for (CommandNode<S> child : node.getChildren()) {
            reader.setCursor(start);
            try {
                Object value = null;
                if (!child.isLiteral()) {
                    value = child.getType().parse(reader);
                } else if (reader.getString().startsWith(child.getName(), start)) {
                    reader.setCursor(start + child.getName().length());
                } else {
                    continue;
                }
                if (!reader.canRead() || reader.peek() != ' ') continue;
                reader.skip();
                if (value != null) arguments.put(child.getName(), value);
                return child;
            } catch (CommandSyntaxException error) {
                // Not this child.
            }
        }
        reader.setCursor(start);
        return null;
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

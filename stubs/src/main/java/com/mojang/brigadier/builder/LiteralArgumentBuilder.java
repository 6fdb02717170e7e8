// Stand-in for Brigadier: LiteralArgumentBuilder, a node that matches one exact word.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.CommandNode;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    private LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    protected LiteralArgumentBuilder<S> self() {
        return this;
    }

    @Override
    public CommandNode<S> build() {
        // The node has no requirement or redirect, unlike Brigadier's LiteralCommandNode.
        CommandNode<S> node = new CommandNode<>(literal, null, getCommand(), null);
        buildChildren(node);
        return node;
    }
}

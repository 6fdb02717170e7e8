// Stand-in for Brigadier: Suggestions, the completions built for one argument (replacing input from start on).
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final int start;
    private final List<String> texts;

    Suggestions(int start, List<String> texts) {
        this.start = start;
        this.texts = List.copyOf(texts);
    }

    /** The completion texts, in the order they were suggested. */
    public List<String> getList() {
        return texts;
    }
}

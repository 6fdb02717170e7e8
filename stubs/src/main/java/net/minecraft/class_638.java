// Stand-in for Minecraft's ClientWorld (intermediary class_638): a world with no terrain, its
// dimension and the players the client sees.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_638 {
    private final List<class_742> players = new CopyOnWriteArrayList<>();
    private final String levelName;
    private class_5321<class_638> dimension;

    public class_638(String levelName, class_2960 dimension) {
        this.levelName = levelName;
        this.dimension = new class_5321<>(dimension);
    }

    public String levelName() {
        return levelName;
    }

    public void setDimension(class_2960 dimension) {
        this.dimension = new class_5321<>(dimension);
    }

    /** getRegistryKey(). */
    public class_5321<class_638> method_27983() {
        return dimension;
    }

    /** getPlayers(). */
    public List<class_742> method_18456() {
        return players;
    }
}

// Stand-in for Minecraft's LanguageManager (intermediary class_1076).
package net.minecraft;

public class class_1076 {
    private final String code;

    public class_1076(String code) {
        this.code = code;
    }

    /** getLanguage(): the language code, e.g. en_us or ko_kr. */
    public String method_4669() {
        return code;
    }
}

/*
 * Picks between a Korean and an English string depending on whether the running client reports the
 * ko_kr language.
 */
package space.lorrano.urltv;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
final class TvI18n {
    private TvI18n() {
    }

    static boolean korean() {
        class_310 client = class_310.method_1551();
        // Answers English when there is no client or no language value yet.
        return client != null && client.method_1526() != null
            && "ko_kr".equalsIgnoreCase(client.method_1526().method_4669());
    }

    static String text(String korean, String english) {
        return korean() ? korean : english;
    }

    static String format(String korean, String english, Object... arguments) {
        // Locale.ROOT keeps number formatting the same whatever the system locale.
        return String.format(Locale.ROOT, text(korean, english), arguments);
    }
}

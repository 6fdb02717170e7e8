/*
 * Room member record whose compact constructor turns a null id into an empty string and a null or
 * blank name into a localized unknown-member label.
 */
package space.lorrano.urltv;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
record TvRoomMember(String id, String name, boolean host, int protocol) {
    TvRoomMember {
        id = id == null ? "" : id;
        name = name == null || name.isBlank() ? TvI18n.text("알 수 없는 참가자", "Unknown member") : name;
    }
}

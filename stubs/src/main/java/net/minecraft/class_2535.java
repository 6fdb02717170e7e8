// Stand-in for Minecraft's ClientConnection (intermediary class_2535): only the remote address.
package net.minecraft;

import java.net.SocketAddress;

public record class_2535(SocketAddress address) {
    /** getAddress(). */
    public SocketAddress method_10755() {
        return address;
    }
}

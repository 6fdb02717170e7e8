/*
 * Keeps a short, capped list of pending TV room invitations and join requests and draws them as
 * stacked cards in the top-left corner, each with a countdown. The three add methods check their
 * input, drop expired cards, replace any earlier card from the same sender key, evict the oldest
 * cards past the cap, and give a sound and chat notice only for a new sender. render and
 * mouseClicked prune first and then work out the same card layout, so a click always maps to the
 * card drawn there. Accepting or declining hands the choice to TvManager and removes the card.
 */
package space.lorrano.urltv;

import java.util.ArrayList;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1109;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_408;

@Environment(EnvType.CLIENT)
final class TvInviteOverlay {
    private static final int PANEL_X = 6;
    private static final int PANEL_Y = 6;
    private static final int PANEL_WIDTH = 224;
    private static final int PANEL_HEIGHT = 44;
    private static final int PANEL_GAP = 4;
    /**
     * Upper bound on stored cards; the add methods evict from the front of the list, so the oldest
     * insertion goes first.
     */
    private static final int MAX_PENDING_INVITES = 8;
    /**
     * Legacy invites carry no expiry of their own, so they get this fixed one-minute lifetime.
     */
    private static final long LEGACY_INVITE_LIFETIME_MS = 60_000L;
    private final class_310 client;
    private final TvManager manager;
    /**
     * Ordered by insertion; a re-sent card is removed and appended, which moves it to the bottom
     * of the stack.
     */
    private final ArrayList<Invitation> invitations = new ArrayList<>();

    TvInviteOverlay(class_310 client, TvManager manager) {
        this.client = client;
        this.manager = manager;
    }

    void add(String hostName, String hostUuid, String invite, long expiresAt) {
        long now = System.currentTimeMillis();
        if (!isPlayerName(hostName)
                || hostUuid == null
                || !hostUuid.matches("(?i)[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")
                || invite == null
                || !(invite.startsWith("urltv://") || TvRelayClient.isRoomCode(invite))
                || invite.length() > 256
                || expiresAt <= now || expiresAt > now + 120_000L) {
            return;
        }
        prune(now);
        // Lower-casing the UUID means two forms of the same sender's UUID that differ only in case
        // map to one card.
        String senderKey = hostUuid.toLowerCase(Locale.ROOT);
        // Checked before the removal so that a repeated invite updates its card quietly instead of
        // notifying again.
        boolean replacing = invitations.stream().anyMatch(existing -> existing.senderKey.equals(senderKey));
        invitations.removeIf(existing -> existing.senderKey.equals(senderKey));
        // Clearing room for one more card leaves at most MAX_PENDING_INVITES after the add.
        while (invitations.size() >= MAX_PENDING_INVITES) {
            invitations.removeFirst();
        }
        invitations.add(new Invitation(
                senderKey,
                hostName,
                invite,
                "",
                false,
                expiresAt
        ));
        if (!replacing) notifyIncoming(false, hostName);
    }

    void addJoinRequest(String roomId, String applicantName, String applicantUuid, long expiresAt) {
        long now = System.currentTimeMillis();
        // Join requests need a six-capital-letter room id, and they may live up to three minutes
        // instead of two.
        if (roomId == null || !roomId.matches("[A-Z]{6}")
                || !isPlayerName(applicantName)
                || applicantUuid == null
                || !applicantUuid.matches("(?i)[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")
                || expiresAt <= now || expiresAt > now + 180_000L) {
            return;
        }
        prune(now);
        // The "request:" prefix keeps a player's join request separate from an invite they sent,
        // so both can be pending at once.
        String senderKey = "request:" + applicantUuid.toLowerCase(Locale.ROOT);
        boolean replacing = invitations.stream().anyMatch(existing -> existing.senderKey.equals(senderKey));
        invitations.removeIf(existing -> existing.senderKey.equals(senderKey));
        while (invitations.size() >= MAX_PENDING_INVITES) invitations.removeFirst();
        invitations.add(new Invitation(
                senderKey, applicantName, roomId, applicantUuid, true, expiresAt
        ));
        if (!replacing) notifyIncoming(true, applicantName);
    }

    void addLegacy(String hostName, String hostUuid, String invite) {
        long now = System.currentTimeMillis();
        if (!isPlayerName(hostName)
                || invite == null
                || !invite.startsWith("urltv://") || invite.length() > 256) return;
        prune(now);
        // Without a UUID the lower-cased host name serves as the key, under a "legacy:" prefix
        // that keeps it apart from the newer invite keys.
        String senderKey = hostUuid == null || hostUuid.isBlank()
                ? "legacy:" + hostName.toLowerCase(Locale.ROOT)
                : "legacy:" + hostUuid.toLowerCase(Locale.ROOT);
        boolean replacing = invitations.stream().anyMatch(existing -> existing.senderKey.equals(senderKey));
        invitations.removeIf(existing -> existing.senderKey.equals(senderKey));
        while (invitations.size() >= MAX_PENDING_INVITES) invitations.removeFirst();
        invitations.add(new Invitation(
                senderKey,
                hostName,
                invite,
                "",
                false,
                now + LEGACY_INVITE_LIFETIME_MS
        ));
        if (!replacing) notifyIncoming(false, hostName);
    }

    void tick() {
        prune(System.currentTimeMillis());
    }
    void clear() {
        invitations.clear();
    }

    void render(class_332 context, int mouseX, int mouseY, boolean interactive) {
        long now = System.currentTimeMillis();
        prune(now);
        if (invitations.isEmpty()) return;
        // Card width is 224 px, shrunk to the window width minus the side margins, but never below
        // 140; a 100 px wide window still gets 140 px cards.
        int width = Math.min(PANEL_WIDTH, Math.max(140, client.method_22683().method_4486() - PANEL_X * 2));
        // Counts how many 44 px cards with 4 px gaps fit between the top and bottom margins, with
        // at least one: a 270 px tall window gives (270 - 12 + 4) / 48 = 5.
        int maxVisible = Math.max(1, (client.method_22683().method_4502() - PANEL_Y * 2 + PANEL_GAP)
                / (PANEL_HEIGHT + PANEL_GAP));
        int visible = Math.min(invitations.size(), maxVisible);
        for (int index = 0; index < visible; index++) {
            Invitation invitation = invitations.get(index);
            int y = PANEL_Y + index * (PANEL_HEIGHT + PANEL_GAP);
            renderInvitation(context, invitation, PANEL_X, y, width, mouseX, mouseY, interactive, now);
        }
    }

    /**
     * Returns true only when a click landed on a button, so the caller can treat it as consumed.
     */
    boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks while the chat screen is open
        if (button != 0 || !(client.field_1755 instanceof class_408)) return false;
        prune(System.currentTimeMillis());
        // This layout must match render exactly, or clicks would hit buttons other than those
        // drawn.
        int width = Math.min(PANEL_WIDTH, Math.max(140, client.method_22683().method_4486() - PANEL_X * 2));
        int maxVisible = Math.max(1, (client.method_22683().method_4502() - PANEL_Y * 2 + PANEL_GAP)
                / (PANEL_HEIGHT + PANEL_GAP));
        int visible = Math.min(invitations.size(), maxVisible);
        for (int index = 0; index < visible; index++) {
            int y = PANEL_Y + index * (PANEL_HEIGHT + PANEL_GAP);
            ButtonBounds buttons = buttonBounds(PANEL_X, y, width);
            if (buttons.accepts(mouseX, mouseY)) {
                accept(invitations.get(index));
                return true;
            }
            if (buttons.declines(mouseX, mouseY)) {
                decline(invitations.get(index));
                return true;
            }
        }
        return false;
    }

    private void renderInvitation(class_332 context, Invitation invitation, int x, int y,
                                  int width, int mouseX, int mouseY, boolean interactive, long now) {
        // A translucent dark fill, then four 1 px cyan edges for the border.
        context.method_25294(x, y, x + width, y + PANEL_HEIGHT, 0xE0181B24);
        context.method_25294(x, y, x + width, y + 1, 0xFF55FFFF);
        context.method_25294(x, y + PANEL_HEIGHT - 1, x + width, y + PANEL_HEIGHT, 0xFF55FFFF);
        context.method_25294(x, y, x + 1, y + PANEL_HEIGHT, 0xFF55FFFF);
        context.method_25294(x + width - 1, y, x + width, y + PANEL_HEIGHT, 0xFF55FFFF);

        // Rounds the time left up to whole seconds: 1500 ms gives (1500 + 999) / 1000 = 2, shown
        // as "2s"; the floor of 1 keeps it from showing 0.
        String remaining = Math.max(1L, (invitation.expiresAt - now + 999L) / 1000L) + "s";
        String title = (invitation.joinRequest
                ? TvI18n.text("SimpleTV 입장 신청 · ", "SimpleTV Join Request · ")
                : TvI18n.text("SimpleTV 초대 · ", "SimpleTV Invite · "))
                + invitation.hostName;
        // The title gets the card width less the countdown and padding, and is trimmed to fit but
        // kept at least 20 px wide.
        int titleWidth = width - 14 - client.field_1772.method_1727(remaining);
        title = client.field_1772.method_27523(title, Math.max(20, titleWidth));
        context.method_27535(client.field_1772, class_2561.method_43470(title),
                x + 5, y + 5, 0xFF80FFFF);
        context.method_27535(client.field_1772, class_2561.method_43470(remaining),
                x + width - 5 - client.field_1772.method_1727(remaining), y + 5, 0xFFA0A0A0);

        // A failed accept leaves its message here, in red, in place of the normal detail line.
        if (!invitation.error.isBlank()) {
            String error = client.field_1772.method_27523(invitation.error, width - 10);
            context.method_27535(client.field_1772, class_2561.method_43470(error),
                    x + 5, y + 17, 0xFFFF7070);
        } else {
            String detail = invitation.joinRequest
                    ? TvI18n.text("중계 TV 방에 들어오고 싶어 합니다.", "Wants to join your relayed TV room.")
                    : TvI18n.text("공개 TV 방에 초대했습니다.", "Invited you to a public TV room.");
            context.method_27535(client.field_1772,
                    class_2561.method_43470(client.field_1772.method_27523(detail, width - 10)),
                    x + 5, y + 17, 0xFFD0D0D0);
        }

        // When the overlay is not interactive the third row shows a hint instead of buttons, and
        // mouseClicked also ignores clicks unless the chat screen is open.
        if (!interactive) {
            String hint = TvI18n.text("Enter로 채팅창을 열어 수락/거절",
                    "Open chat to accept or decline");
            context.method_27535(client.field_1772,
                    class_2561.method_43470(client.field_1772.method_27523(hint, width - 10)),
                    x + 5, y + 30, 0xFFB0B0B0);
            return;
        }

        ButtonBounds buttons = buttonBounds(x, y, width);
        drawButton(context, buttons.acceptLeft, buttons.top, buttons.acceptRight, buttons.bottom,
                buttons.accepts(mouseX, mouseY), 0xC0287040, 0xE060A070,
                TvI18n.text("수락", "Accept"));
        drawButton(context, buttons.declineLeft, buttons.top, buttons.declineRight, buttons.bottom,
                buttons.declines(mouseX, mouseY), 0xC0783030, 0xE0A05050,
                TvI18n.text("거절", "Decline"));
    }

    private void drawButton(class_332 context, int left, int top, int right, int bottom,
                            boolean hovered, int color, int hoverColor, String label) {
        context.method_25294(left, top, right, bottom, hovered ? hoverColor : color);
        // Centres the label in the button, with at least 1 px of left padding when the label is
        // wider than the button.
        int textX = left + Math.max(1, (right - left - client.field_1772.method_1727(label)) / 2);
        context.method_27535(client.field_1772, class_2561.method_43470(label), textX, top + 2, 0xFFFFFFFF);
    }

    /**
     * Splits the inner width into two equal buttons with a 4 px gap, on the card's third row; for
     * a 224 px card at x = 6, Accept spans 11 to 116 and Decline spans 120 to 225, with right
     * edges exclusive.
     */
    private ButtonBounds buttonBounds(int x, int y, int width) {
        int left = x + 5;
        int right = x + width - 5;
        int gap = 4;
        int buttonWidth = (right - left - gap) / 2;
        int top = y + 29;
        int bottom = y + 41;
        return new ButtonBounds(left, left + buttonWidth, left + buttonWidth + gap, right,
                top, bottom);
    }

    /**
     * A join request removes only its own card, but joining a room clears every pending card. If
     * the manager throws, the card stays and shows the error instead.
     */
    private void accept(Invitation invitation) {
        try {
            if (invitation.joinRequest) {
                manager.respondRoomJoinRequest(invitation.invite, invitation.applicantUuid, true);
                invitations.remove(invitation);
            } else {
                manager.joinRoom(invitation.invite);
                invitations.clear();
            }
            client.method_1507(null);
        } catch (RuntimeException error) {
            invitation.error = friendly(error);
        }
    }

    private void decline(Invitation invitation) {
        if (invitation.joinRequest) {
            // A decline that fails to reach the manager is ignored, so the card goes away either
            // way.
            try { manager.respondRoomJoinRequest(invitation.invite, invitation.applicantUuid, false); }
            catch (RuntimeException ignored) { }
        }
        invitations.remove(invitation);
    }

    private void notifyIncoming(boolean joinRequest, String playerName) {
        client.method_1483().method_4873(class_1109.method_4757(class_3417.field_14793.comp_349(), 1.25F, 1.0F));
        // The sound plays every time, but the chat line is added only when client.field_1705 is
        // present.
        if (client.field_1705 != null) {
            String message = joinRequest
                    ? TvI18n.text("[SimpleTV] " + playerName
                    + "님이 TV 방 참가를 요청했습니다. 채팅창을 열어 수락하거나 거절하세요.",
                    "[SimpleTV] " + playerName
                            + " requested to join your TV room. Open chat to accept or decline.")
                    : TvI18n.text("[SimpleTV] " + playerName
                    + "님에게 TV 방 초대가 왔습니다. 채팅창을 열어 수락하거나 거절하세요.",
                    "[SimpleTV] " + playerName
                            + " invited you to a TV room. Open chat to accept or decline.");
            client.field_1705.method_1743().method_1812(class_2561.method_43470(message)
                    .method_27692(class_124.field_1075));
        }
    }

    private void prune(long now) {
        invitations.removeIf(invitation -> invitation.expiresAt <= now);
    }

    /**
     * Collapses whitespace and caps the text at 100 characters (97 plus "..."); with no message,
     * the exception class name is shown.
     */
    private static String friendly(Throwable error) {
        String message = error.getMessage();
        if (message == null || message.isBlank()) return error.getClass().getSimpleName();
        message = message.replaceAll("\\s+", " ").trim();
        return message.length() > 100 ? message.substring(0, 97) + "..." : message;
    }

    private static boolean isPlayerName(String value) {
        // One to sixteen ASCII letters, digits or underscores; null is rejected.
        return value != null && value.matches("[A-Za-z0-9_]{1,16}");
    }

    @Environment(EnvType.CLIENT)
    private static final class Invitation {
        private final String senderKey;
        private final String hostName;
        private final String invite;
        private final String applicantUuid;
        private final boolean joinRequest;
        private final long expiresAt;
        /**
         * The only mutable field: it is empty until an accept fails.
         */
        private String error = "";

        private Invitation(String senderKey, String hostName, String invite,
                           String applicantUuid, boolean joinRequest, long expiresAt) {
            this.senderKey = senderKey;
            this.hostName = hostName;
            this.invite = invite;
            this.applicantUuid = applicantUuid;
            this.joinRequest = joinRequest;
            this.expiresAt = expiresAt;
        }
    }

    @Environment(EnvType.CLIENT)
    private record ButtonBounds(int acceptLeft, int acceptRight, int declineLeft, int declineRight,
                                int top, int bottom) {
        private boolean accepts(double mouseX, double mouseY) {
            return mouseX >= acceptLeft && mouseX < acceptRight && mouseY >= top && mouseY < bottom;
        }

        private boolean declines(double mouseX, double mouseY) {
            return mouseX >= declineLeft && mouseX < declineRight && mouseY >= top && mouseY < bottom;
        }
    }
}

/*
 * Shows the current room's members in a paged panel and gives the host per-member kick and
 * host-transfer buttons, plus an invite-only toggle when the manager allows it. method_25426
 * reloads the list from TvManager, sizes the panel and adds buttons for the current page only, so
 * it recomputes everything from the fields. State changes generally end by calling method_41843.
 * Kick and transfer need two presses: the first records confirmAction and confirmMemberId, and the
 * second calls the manager and marks the action pending. method_25393 polls each tick to settle or
 * time out pending work after ten seconds, and calls method_41843 when the member signature or
 * room settings change.
 */
package space.lorrano.urltv;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class TvRoomPlayersScreen extends class_437 {
    /**
     * Upper bounds only; the real panel size also depends on field_22789 and field_22790 and on a
     * 280×180 preferred minimum.
     */
    private static final int MAX_PANEL_WIDTH = 360;
    private static final int MAX_PANEL_HEIGHT = 300;

    private final TvManager manager;
    private final class_437 parent;
    /**
     * Snapshot that refreshMembers replaces; paging and drawing index into it between refreshes.
     */
    private List<TvRoomMember> members = List.of();
    private int page;
    private int rowsPerPage;
    /**
     * An empty confirmAction and confirmMemberId mean no kick or transfer is waiting for its
     * second press.
     */
    private String confirmAction = "";
    private String confirmMemberId = "";
    private String feedback = "";
    private int feedbackColor = TvUiTheme.MUTED;
    /**
     * The member list text plus the room-settings text, recorded at the last refresh and compared
     * every tick to detect changes.
     */
    private String memberSignature = "";
    /**
     * pendingAction stays non-blank from the confirmed press until refreshMembers sees the result
     * or ten seconds pass, and it disables every kick and transfer button meanwhile.
     */
    private String pendingAction = "";
    private String pendingMemberId = "";
    private long pendingActionAt;
    /**
     * A null value means no invite-only request is outstanding; otherwise it holds the value asked
     * for, and the toggle is disabled.
     */
    private Boolean pendingInviteOnly;
    private long pendingInviteOnlyAt;

    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int rowsTop;
    private int bottomControlsY;

    public TvRoomPlayersScreen(TvManager manager, class_437 parent) {
        super(class_2561.method_43470(TvI18n.text("SimpleTV 방 참가자", "SimpleTV Room Members")));
        this.manager = manager;
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        refreshMembers();
        // Example: width 400 gives min(400, max(280, min(360, 384))) = 360, while width 250 gives
        // max(280, 234) = 280, capped back to 250, so the panel never exceeds field_22789.
        panelWidth = Math.min(this.field_22789, Math.max(280, Math.min(MAX_PANEL_WIDTH, this.field_22789 - 16)));
        panelHeight = Math.min(this.field_22790, Math.max(180, Math.min(MAX_PANEL_HEIGHT, this.field_22790 - 16)));
        panelX = (this.field_22789 - panelWidth) / 2;
        panelY = (this.field_22790 - panelHeight) / 2;
        boolean inviteToggle = manager.canChangeRoomInviteOnly();
        // The toggle occupies the row at panelY + 44, so member rows start 22 pixels lower when it
        // is shown.
        rowsTop = panelY + (inviteToggle ? 72 : 50);
        bottomControlsY = panelY + panelHeight - 28;

        if (inviteToggle) {
            boolean inviteOnly = manager.roomInviteOnly();
            TvUiButton toggle = add(panelX + 12, panelY + 44, panelWidth - 24,
                    inviteOnly
                            ? TvI18n.text("초대한 사람만 입장: 켜짐", "Invite-only: On")
                            : TvI18n.text("초대한 사람만 입장: 꺼짐", "Invite-only: Off"),
                    this::toggleInviteOnly, inviteOnly ? TvUiButton.Kind.ACCENT : TvUiButton.Kind.NORMAL);
            toggle.field_22763 = pendingInviteOnly == null;
        }

        // Example: with panelHeight 300 and the toggle shown, (272 − 22 − 72) / 24 = 7 rows, each
        // 24 pixels high, always kept within 1 to 10.
        rowsPerPage = Math.clamp((bottomControlsY - 22 - rowsTop) / 24, 1, 10);
        int pageCount = pageCount();
        // Pulls the page back into range when the list has shrunk since the last layout.
        page = Math.clamp(page, 0, Math.max(0, pageCount - 1));

        int start = page * rowsPerPage;
        int end = Math.min(members.size(), start + rowsPerPage);
        for (int index = start; index < end; index++) {
            TvRoomMember member = members.get(index);
            int rowY = rowsTop + (index - start) * 24;
            // Only the host gets buttons, and never on a host row.
            if (!manager.isRoomHost() || member.host()) {
                continue;
            }
            // A member whose id is "host" gets no kick button but can still receive the host role.
            if (!"host".equals(member.id())) {
                TvUiButton kick = add(panelX + panelWidth - 122, rowY + 1, 56,
                        confirmLabel("kick", member, TvI18n.text("추방", "Kick")),
                        () -> requestAction("kick", member), TvUiButton.Kind.DANGER);
                kick.field_22763 = !actionPending();
            }
            TvUiButton transfer = add(panelX + panelWidth - 62, rowY + 1, 58,
                    confirmLabel("transfer", member, TvI18n.text("방장 이전", "Make host")),
                    () -> requestAction("transfer", member), TvUiButton.Kind.ACCENT);
            transfer.field_22763 = !actionPending();
        }

        TvUiButton previous = add(panelX + 12, bottomControlsY, 72,
                TvI18n.text("이전", "Previous"), () -> changePage(-1), TvUiButton.Kind.NORMAL);
        TvUiButton next = add(panelX + 88, bottomControlsY, 72,
                TvI18n.text("다음", "Next"), () -> changePage(1), TvUiButton.Kind.NORMAL);
        previous.field_22763 = page > 0;
        next.field_22763 = page + 1 < pageCount;
        add(panelX + panelWidth - 84, bottomControlsY, 72,
                TvI18n.text("완료", "Done"), this::method_25419, TvUiButton.Kind.ACCENT);
    }

    @Override
    public void method_25393() {
        if (pendingInviteOnly != null) {
            // The request counts as done once the manager reports the requested value.
            if (manager.roomInviteOnly() == pendingInviteOnly) {
                feedback = pendingInviteOnly
                        ? TvI18n.text("이제 방장이 초대한 사람만 들어올 수 있습니다.",
                                "Only players you invite can join now.")
                        : TvI18n.text("이제 누구나 참가 코드나 방 목록으로 들어올 수 있습니다.",
                                "Anyone can join with the code or from the room list now.");
                feedbackColor = TvUiTheme.SUCCESS;
                pendingInviteOnly = null;
                this.method_41843();
                return;
            }
            // Without confirmation within 10 seconds the request is dropped so the toggle becomes
            // usable again.
            if (System.currentTimeMillis() - pendingInviteOnlyAt >= 10_000L) {
                pendingInviteOnly = null;
                feedback = TvI18n.text("방 설정 응답을 받지 못했습니다. 잠시 후 다시 시도해 주세요.",
                        "The room setting was not confirmed. Try again in a moment.");
                feedbackColor = TvUiTheme.DANGER;
                this.method_41843();
                return;
            }
        }
        // Kick and transfer results are checked in refreshMembers; this only clears them after 10
        // seconds without a result.
        if (actionPending() && System.currentTimeMillis() - pendingActionAt >= 10_000L) {
            pendingAction = "";
            pendingMemberId = "";
            pendingActionAt = 0L;
            feedback = TvI18n.text("방 작업 응답을 받지 못했습니다. 현재 상태를 확인한 뒤 다시 시도해 주세요.",
                    "The room action was not confirmed. Check the current state and try again.");
            feedbackColor = TvUiTheme.DANGER;
            this.method_41843();
            return;
        }
        // safeMembers may set error feedback here; method_41843 is called only when the combined
        // text differs from the last refresh.
        String latest = signature(safeMembers()) + roomSettingsSignature();
        if (!latest.equals(memberSignature)) {
            this.method_41843();
        }
    }

    private String roomSettingsSignature() {
        // Including canChangeRoomInviteOnly means gaining or losing the right to toggle also
        // changes the signature.
        return "invite=" + manager.roomInviteOnly() + "/" + manager.canChangeRoomInviteOnly();
    }

    private void toggleInviteOnly() {
        if (pendingInviteOnly != null) {
            return;
        }
        // The target comes from the manager's current value, not from the label shown on the
        // button.
        boolean target = !manager.roomInviteOnly();
        try {
            manager.setRoomInviteOnly(target);
            pendingInviteOnly = target;
            pendingInviteOnlyAt = System.currentTimeMillis();
            feedback = target
                    ? TvI18n.text("초대한 사람만 들어올 수 있게 바꾸는 중입니다.",
                            "Making the room invite-only.")
                    : TvI18n.text("누구나 들어올 수 있게 바꾸는 중입니다.",
                            "Opening the room to everyone.");
            feedbackColor = TvUiTheme.MUTED;
        } catch (RuntimeException error) {
            // Exceptions without a message fall back to the exception's simple class name.
            feedback = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
            feedbackColor = TvUiTheme.DANGER;
        }
        this.method_41843();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        TvUiTheme.background(context, this.field_22789, this.field_22790);
        TvUiTheme.panel(context, panelX, panelY, panelWidth, panelHeight);
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2,
                panelY + 11, TvUiTheme.TEXT);
        String summary = TvI18n.text("현재 ", "Current: ") + members.size()
                + TvI18n.text("명", " members")
                + (manager.isRoomHost()
                        ? TvI18n.text(" · 방장 관리 모드", " · Host controls")
                        : TvI18n.text(" · 참가자 목록", " · Member list"))
                + (manager.roomInviteOnly() ? TvI18n.text(" · 초대 전용", " · Invite-only") : "");
        // The summary is passed through method_27523 with panelWidth − 24 and centred under the
        // title.
        context.method_27534(this.field_22793,
                class_2561.method_43470(this.field_22793.method_27523(summary, panelWidth - 24)),
                this.field_22789 / 2, panelY + 28, 0xFFCAB8F0);

        int start = page * rowsPerPage;
        int end = Math.min(members.size(), start + rowsPerPage);
        for (int index = start; index < end; index++) {
            TvRoomMember member = members.get(index);
            int rowY = rowsTop + (index - start) * 24;
            TvUiTheme.rounded(context, panelX + 12, rowY, panelWidth - 24, 22,
                    member.host() ? TvUiTheme.ACCENT_DARK : TvUiTheme.SURFACE);
            String prefix = member.host() ? "♛ " : "• ";
            String suffix = TvI18n.text("  · 호환 ", "  · Protocol ") + member.protocol();
            // 132 pixels are reserved on rows with buttons: the kick button starts at panelWidth −
            // 122, so text limited to panelWidth − 144 from panelX + 18 ends at panelWidth − 126.
            int controlsWidth = manager.isRoomHost() && !member.host() ? 132 : 20;
            context.method_27535(this.field_22793,
                    class_2561.method_43470(this.field_22793.method_27523(prefix + member.name() + suffix,
                            panelWidth - controlsWidth - 12)),
                    panelX + 18, rowY + 6, member.host() ? 0xFFF0D19B : TvUiTheme.TEXT);
        }

        // Feedback is drawn 13 pixels above the bottom buttons, below the last member row.
        if (!feedback.isBlank()) {
            context.method_27534(this.field_22793,
                    class_2561.method_43470(this.field_22793.method_27523(feedback, panelWidth - 24)),
                    this.field_22789 / 2, bottomControlsY - 13, feedbackColor);
        }
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public boolean method_25422() {
        return true;
    }

    @Override
    public void method_25419() {
        // Returns to the screen given at construction, doing nothing when field_22787 is null.
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parent);
        }
    }

    private void requestAction(String action, TvRoomMember member) {
        // Presses are ignored while a kick or transfer awaits its result.
        if (actionPending()) {
            return;
        }
        // A second press on the same member's button carries out the action.
        if (action.equals(confirmAction) && member.id().equals(confirmMemberId)) {
            // The pending fields are set before the manager call, so a thrown exception must reset
            // them in the catch block.
            try {
                pendingAction = action;
                pendingMemberId = member.id();
                pendingActionAt = System.currentTimeMillis();
                if ("kick".equals(action)) {
                    String name = manager.kickRoomMember(member.id());
                    feedback = TvI18n.text(name + "님을 방에서 추방했습니다.",
                            "Kicked " + name + " from the room.");
                } else {
                    String name = manager.transferRoomHost(member.id());
                    feedback = TvI18n.text(name + "님에게 방장을 넘기는 중입니다.",
                            "Transferring room ownership to " + name + ".");
                }
                feedbackColor = TvUiTheme.SUCCESS;
                confirmAction = "";
                confirmMemberId = "";
                this.method_41843();
            } catch (RuntimeException error) {
                // On failure both the pending state and the confirmation are cleared, so the next
                // press starts again with a confirmation step.
                pendingAction = "";
                pendingMemberId = "";
                pendingActionAt = 0L;
                feedback = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
                feedbackColor = TvUiTheme.DANGER;
                confirmAction = "";
                confirmMemberId = "";
                this.method_41843();
            }
            return;
        }

        // A first press, or a press for another member or action, replaces any earlier
        // confirmation.
        confirmAction = action;
        confirmMemberId = member.id();
        feedback = "kick".equals(action)
                ? TvI18n.text(member.name() + "님을 추방하려면 버튼을 한 번 더 누르세요.",
                        "Press the button again to kick " + member.name() + ".")
                : TvI18n.text(member.name() + "님에게 방장을 넘기려면 버튼을 한 번 더 누르세요.",
                        "Press the button again to make " + member.name() + " the host.");
        feedbackColor = TvUiTheme.WARNING;
        this.method_41843();
    }

    private String confirmLabel(String action, TvRoomMember member, String normal) {
        // The label reads Confirm only on the exact button that is awaiting its second press.
        return action.equals(confirmAction) && member.id().equals(confirmMemberId)
                ? TvI18n.text("확인", "Confirm")
                : normal;
    }

    private void changePage(int delta) {
        // Turning the page also drops any confirmation so it cannot be completed for a member no
        // longer shown.
        page = Math.clamp(page + delta, 0, Math.max(0, pageCount() - 1));
        confirmAction = "";
        confirmMemberId = "";
        this.method_41843();
    }

    private void refreshMembers() {
        members = safeMembers();
        if (actionPending()) {
            boolean targetStillPresent = members.stream()
                    .anyMatch(member -> member.id().equals(pendingMemberId));
            // A kick counts as complete once the target id is gone from the list, and a transfer
            // once this client is no longer the host.
            boolean completed = "kick".equals(pendingAction)
                    ? !targetStillPresent
                    : !manager.isRoomHost();
            if (completed) {
                pendingAction = "";
                pendingMemberId = "";
                pendingActionAt = 0L;
            }
        }
        // Stored after the pending check so the next tick compares against the list just loaded.
        memberSignature = signature(members) + roomSettingsSignature();
    }

    private boolean actionPending() {
        return !pendingAction.isBlank();
    }

    /**
     * Manager errors become an empty list plus error feedback instead of propagating.
     */
    private List<TvRoomMember> safeMembers() {
        try {
            return manager.roomMembers();
        } catch (RuntimeException error) {
            feedback = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
            feedbackColor = TvUiTheme.DANGER;
            return List.of();
        }
    }

    private int pageCount() {
        // Ceiling division: 25 members at 7 rows gives (25 + 6) / 7 = 4 pages, and an empty list
        // still gives 1 page; Math.max(1, rowsPerPage) avoids division by zero before the first
        // layout.
        return Math.max(1, (members.size() + Math.max(1, rowsPerPage) - 1)
                / Math.max(1, rowsPerPage));
    }

    private static String signature(List<TvRoomMember> members) {
        StringBuilder result = new StringBuilder();
        for (TvRoomMember member : members) {
            // Each field is followed by a newline, so any change in id, name, host flag or
            // protocol changes the string.
            result.append(member.id()).append('\n')
                    .append(member.name()).append('\n')
                    .append(member.host()).append('\n')
                    .append(member.protocol()).append('\n');
        }
        return result.toString();
    }

    private TvUiButton add(int x, int y, int buttonWidth, String label, Runnable action,
                           TvUiButton.Kind kind) {
        // Every button is 20 pixels high and runs the given Runnable while ignoring its button
        // argument.
        return this.method_37063(new TvUiButton(x, y, buttonWidth, 20, class_2561.method_43470(label),
                ignored -> action.run(), kind));
    }
}

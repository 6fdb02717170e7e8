/*
 * Shows a settings panel with six toggle buttons in a two-column grid and a full-width Done
 * button. Five toggles flip a setting through TvManager; the auto-update toggle writes
 * TvClientSettings.current() directly. Each toggle inverts the stored value, then rebuilds its own
 * label from the value read back, so the label shows the new state. method_25426 computes panelX
 * and panelY, which method_25394 reuses for the panel and text. Done and method_25419 both pass
 * parent to field_22787.method_1507.
 */
package space.lorrano.urltv;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
final class TvAdvancedSettingsScreen extends class_437 {
    /**
     * Preferred panel width; it narrows to the screen width minus 24 but never below 280.
     */
    private static final int PANEL_WIDTH = 410;
    private final TvManager manager;
    private final class_437 parent;
    private TvUiButton fSkipButton; private TvUiButton distanceButton; private TvUiButton unfocusedMuteButton;
    private TvUiButton crosshairButton; private TvUiButton serverAudioButton;
    private TvUiButton autoUpdateButton;
    /**
     * Set in method_25426 and only read in method_25394, so drawing uses the layout from the most
     * recent method_25426 run.
     */
    private int panelX; private int panelY;

    TvAdvancedSettingsScreen(TvManager manager, class_437 parent) {
        super(class_2561.method_43470(TvI18n.text("SimpleTV 전역 설정", "SimpleTV Global Settings")));
        this.manager = manager; this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Example: a field_22789 of 354 gives min(410, 330) = 330 and panelX = 12. panelY centres
        // the 178-high panel, with a minimum of 8.
        int actualWidth = Math.max(280, Math.min(PANEL_WIDTH, field_22789 - 24));
        panelX = (field_22789 - actualWidth) / 2; panelY = Math.max(8, field_22790/2 - 89);
        int innerX = panelX + 14; int innerWidth = actualWidth - 28; int gap = 6;
        // With actualWidth 330 the inner width is 302, each column is 148 and the right column
        // starts 154 past innerX.
        int wide = (innerWidth - gap) / 2; int rightX = innerX + wide + gap;
        // The rows sit at offsets 44, 72 and 100, each 22 high with a 6-pixel gap. Done sits at
        // 142, so the panel height of 178 in method_25394 must be changed along with these.
        fSkipButton = add(innerX, panelY + 44, wide, fSkipLabel(), this::toggleFSkip);
        distanceButton = add(rightX, panelY + 44, wide, distanceLabel(), this::toggleDistance);
        unfocusedMuteButton = add(innerX, panelY + 72, wide, unfocusedMuteLabel(), this::toggleUnfocusedMute);
        crosshairButton = add(rightX, panelY + 72, wide, crosshairLabel(), this::toggleCrosshair);
        serverAudioButton = add(innerX, panelY + 100, wide, serverAudioLabel(), this::toggleServerAudio);
        autoUpdateButton = add(rightX, panelY + 100, wide, autoUpdateLabel(), this::toggleAutoUpdate);
        method_37063(new TvUiButton(innerX, panelY + 142, innerWidth, 22,
                class_2561.method_43470(TvI18n.text("완료", "Done")), ignored -> method_25419(), TvUiButton.Kind.ACCENT));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // This repeats the width formula from method_25426 and must stay identical to it, or the
        // panel will not match the buttons.
        int actualWidth = Math.max(280, Math.min(PANEL_WIDTH, field_22789 - 24));
        TvUiTheme.background(context, field_22789, field_22790);
        TvUiTheme.panel(context, panelX, panelY, actualWidth, 178);
        context.method_27534(field_22793, field_22785, field_22789/2, panelY + 14, TvUiTheme.TEXT);
        String description = TvI18n.text(
                "TV·라디오·서버 오디오에 적용되는 전역 설정입니다.",
                "Global settings for TVs, radio, and server audio.");
        // The description is fitted to the same inner width (actualWidth - 28) that the buttons
        // use before being drawn centred.
        context.method_27534(field_22793, class_2561.method_43470(field_22793.method_27523(
                description, actualWidth - 28)), field_22789/2, panelY + 31, TvUiTheme.MUTED);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override public boolean method_25421() { return false; }
    @Override public boolean method_25422() { return true; }
    /**
     * Nothing happens when field_22787 is null.
     */
    @Override public void method_25419() { if (field_22787 != null) field_22787.method_1507(parent); }
    /**
     * Each toggle reads, inverts and writes the value, then relabels from the value read back, so
     * the label reflects what the manager actually stored.
     */
    private void toggleFSkip() { manager.setLookAtTvFSkipEnabled(!manager.lookAtTvFSkipEnabled()); fSkipButton.method_25355(class_2561.method_43470(fSkipLabel())); }
    private void toggleDistance() { manager.setDistanceAttenuationEnabled(!manager.distanceAttenuationEnabled()); distanceButton.method_25355(class_2561.method_43470(distanceLabel())); }
    private void toggleUnfocusedMute() { manager.setMuteWhenUnfocusedEnabled(!manager.muteWhenUnfocusedEnabled()); unfocusedMuteButton.method_25355(class_2561.method_43470(unfocusedMuteLabel())); }
    private void toggleCrosshair() { manager.setHideCrosshairOverTvEnabled(!manager.hideCrosshairOverTvEnabled()); crosshairButton.method_25355(class_2561.method_43470(crosshairLabel())); }
    private void toggleServerAudio() { manager.setServerAudioEnabled(!manager.serverAudioEnabled()); serverAudioButton.method_25355(class_2561.method_43470(serverAudioLabel())); }
    /**
     * This bypasses TvManager. current() loads the settings file if no instance exists yet, and
     * setAutoUpdate saves immediately.
     */
    private void toggleAutoUpdate() { TvClientSettings settings = TvClientSettings.current(); settings.setAutoUpdate(!settings.autoUpdate()); autoUpdateButton.method_25355(class_2561.method_43470(autoUpdateLabel())); }
    private String autoUpdateLabel() { return TvI18n.text("자동 업데이트 ", "Auto update ") + onOff(TvClientSettings.current().autoUpdate()); }
    private String fSkipLabel() { return TvI18n.text("TV 조준 + F 스킵 ", "Look at TV + F skip ") + onOff(manager.lookAtTvFSkipEnabled()); }
    private String distanceLabel() { return TvI18n.text("거리별 음량 ", "Distance-based volume ") + onOff(manager.distanceAttenuationEnabled()); }
    private String unfocusedMuteLabel() { return TvI18n.text("언포커스 음소거 ", "Mute when unfocused ") + onOff(manager.muteWhenUnfocusedEnabled()); }
    private String crosshairLabel() { return TvI18n.text("TV 조준점 숨김 ", "Hide crosshair over TV ") + onOff(manager.hideCrosshairOverTvEnabled()); }
    private String serverAudioLabel() { return TvI18n.text("서버 오디오 수신 ", "Receive server audio ") + onOff(manager.serverAudioEnabled()); }
    /**
     * ON and OFF are not passed through TvI18n, unlike the label prefixes.
     */
    private static String onOff(boolean enabled) { return enabled ? "ON" : "OFF"; }
    /**
     * Every toggle is 22 high and NORMAL kind; the click handler ignores its argument and runs
     * action.
     */
    private TvUiButton add(int x, int y, int width, String label, Runnable action) { return method_37063(new TvUiButton(x, y, width, 22, class_2561.method_43470(label), ignored -> action.run(), TvUiButton.Kind.NORMAL)); }
}

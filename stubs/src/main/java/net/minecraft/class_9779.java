// Stand-in for Minecraft's RenderTickCounter (intermediary class_9779): how far the frame is into
// the current tick.
package net.minecraft;

public class class_9779 {
    private float tickProgress;

    /** getTickProgress(ignoreFreeze). */
    public float method_60637(boolean ignoreFreeze) {
        return tickProgress;
    }

    public void setTickProgress(float progress) {
        this.tickProgress = progress;
    }
}

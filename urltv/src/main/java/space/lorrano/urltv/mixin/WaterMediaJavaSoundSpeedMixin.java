/*
 * Adds pitch-preserving playback speed to the JavaSound engine. apply records the format and
 * builds a stretcher for U8 or S16 audio with at most two channels. speed stores the rate and
 * switches stretching on or off. push converts each buffer and writes it to the line in whole
 * frames, and pendingMs is rescaled from played time to media time. Every injected method guards
 * the shared fields with synchronized(this). Flush, destroy and a real speed change drop the
 * stretcher state and any unwritten output.
 */
package space.lorrano.urltv.mixin;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.sound.sampled.SourceDataLine;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.watermedia.api.player.JSEngine;
import org.watermedia.api.util.SampleType;

import space.lorrano.urltv.JavaSoundSpeedSupport;
import space.lorrano.urltv.PitchPreservingTimeStretcher;

@Environment(EnvType.CLIENT)
@Mixin(value = JSEngine.class, remap = false)
abstract class WaterMediaJavaSoundSpeedMixin {
    @Shadow private SourceDataLine line;
    @Shadow private long framesWritten;
    @Shadow private int bytesPerFrame;

    /**
     * Stretching is active only when this differs from 1.0 by more than 0.0001.
     */
    @Unique private volatile float urltv$playbackSpeed = 1.0f;
    @Unique private PitchPreservingTimeStretcher urltv$stretcher;
    /**
     * Converted bytes not yet accepted by the line; the backlog is pendingOutput.length minus
     * pendingOffset.
     */
    @Unique private byte[] urltv$pendingOutput = new byte[0];
    @Unique private int urltv$pendingOffset;
    @Unique private int urltv$sampleRate;
    @Unique private boolean urltv$stretching;

    @Inject(method = "canSpeed()Z", at = @At("HEAD"), cancellable = true, require = 0)
    private void urltv$supportsSpeed(CallbackInfoReturnable<Boolean> cb) {
        // If support is not ready, the engine's own canSpeed result is kept.
        if (JavaSoundSpeedSupport.ready()) cb.setReturnValue(true);
    }

    @Inject(method = "speed(F)Z", at = @At("HEAD"), cancellable = true, require = 0)
    private void urltv$setSpeed(float speed, CallbackInfoReturnable<Boolean> cb) {
        if (!JavaSoundSpeedSupport.ready()) return;
        // NaN, infinite, zero and negative speeds are refused without touching any state.
        if (!Float.isFinite(speed) || speed <= 0.0f) {
            cb.setReturnValue(false);
            return;
        }
        synchronized (this) {
            float previous = this.urltv$playbackSpeed;
            this.urltv$playbackSpeed = speed;
            this.urltv$stretching = this.urltv$stretcher != null && Math.abs(speed - 1.0f) > 0.0001f;
            // Resets only on a real change: going from 1.0 to 1.5 clears buffered audio, while
            // repeating 1.5 keeps it.
            if (Math.abs(previous - speed) > 0.0001f) this.urltv$resetStretchState();
        }
        // Setting a return value on this cancellable head injection skips the engine's own speed
        // method.
        cb.setReturnValue(true);
    }

    @Inject(method = "apply(Lorg/watermedia/api/util/SampleType;II)Z", at = @At("RETURN"), require = 0)
    private void urltv$rememberFormat(SampleType sampleType, int channels, int sampleRate, CallbackInfoReturnable<Boolean> cb) {
        // A failed apply leaves the previous stretcher and format in place.
        if (!cb.getReturnValueZ()) return;
        int bytesPerSample = switch (sampleType) {
            case U8 -> 1;
            case S16 -> 2;
            default -> 0;
        };
        synchronized (this) {
            this.urltv$sampleRate = sampleRate;
            // Other sample types, or more than two channels, give a null stretcher, so push falls
            // back to the original path.
            this.urltv$stretcher = bytesPerSample == 0 || channels > 2
                    ? null
                    : new PitchPreservingTimeStretcher(bytesPerSample, channels, sampleRate);
            this.urltv$pendingOutput = new byte[0];
            this.urltv$pendingOffset = 0;
            this.urltv$stretching = this.urltv$stretcher != null && Math.abs(this.urltv$playbackSpeed - 1.0f) > 0.0001f;
        }
    }

    @Inject(method = "push(Ljava/nio/ByteBuffer;)Z", at = @At("HEAD"), cancellable = true, require = 0)
    private void urltv$pushPitchPreserved(ByteBuffer data, CallbackInfoReturnable<Boolean> cb) {
        synchronized (this) {
            // Returning without a value lets the original push run at normal speed.
            if (!this.urltv$stretching || this.urltv$stretcher == null) return;
            SourceDataLine currentLine = this.line;
            if (currentLine == null || this.bytesPerFrame <= 0) {
                cb.setReturnValue(false);
                return;
            }
            this.urltv$drainPending(currentLine);
            // If the old backlog still does not fit, false is reported and the new data is left
            // unprocessed, so at most one converted buffer is held.
            if (this.urltv$pendingOffset < this.urltv$pendingOutput.length) {
                cb.setReturnValue(false);
                return;
            }
            // Output that the line cannot take yet stays pending, but the input still counts as
            // accepted.
            byte[] converted = this.urltv$stretcher.process(data, this.urltv$playbackSpeed);
            this.urltv$pendingOutput = converted;
            this.urltv$pendingOffset = 0;
            this.urltv$drainPending(currentLine);
            cb.setReturnValue(true);
        }
    }

    @Inject(method = "flush()V", at = @At("HEAD"), require = 0)
    private void urltv$resetOnFlush(CallbackInfo ci) {
        synchronized (this) {
            this.urltv$resetStretchState();
        }
    }

    @Inject(method = "destroy()V", at = @At("HEAD"), require = 0)
    private void urltv$resetOnDestroy(CallbackInfo ci) {
        synchronized (this) {
            this.urltv$resetStretchState();
        }
    }

    @Inject(method = "pendingMs()J", at = @At("RETURN"), cancellable = true, require = 0)
    private void urltv$scalePendingTime(CallbackInfoReturnable<Long> cb) {
        synchronized (this) {
            if (!this.urltv$stretching || this.urltv$stretcher == null || this.urltv$sampleRate <= 0) return;
            long outputPendingFrames = this.bytesPerFrame <= 0
                    ? 0L
                    : (this.urltv$pendingOutput.length - this.urltv$pendingOffset) / this.bytesPerFrame;
            long outputPendingMs = outputPendingFrames * 1000L / this.urltv$sampleRate;
            long inputBufferMs = this.urltv$stretcher.bufferedInputFrames() * 1000L / this.urltv$sampleRate;
            // Line and backlog time is multiplied by speed to get media time, and the stretcher's
            // input frames are added unscaled. For example, at 44100 Hz with a 200 ms line, a
            // 4410-frame backlog (100 ms), 2205 input frames (50 ms) and speed 1.5, the result is
            // round(300 × 1.5) + 50 = 500.
            long mediaPending = Math.round((cb.getReturnValueJ() + outputPendingMs) * this.urltv$playbackSpeed) + inputBufferMs;
            cb.setReturnValue(Math.max(0L, mediaPending));
        }
    }

    @Unique
    private void urltv$drainPending(SourceDataLine line) {
        int pending = this.urltv$pendingOutput.length - this.urltv$pendingOffset;
        if (pending <= 0) {
            this.urltv$pendingOutput = new byte[0];
            this.urltv$pendingOffset = 0;
            return;
        }
        if (this.bytesPerFrame <= 0) return;
        int available = Math.min(pending, line.available());
        // Trims to whole frames: with 4 bytes per frame, 4099 available bytes become 4096.
        available -= available % this.bytesPerFrame;
        if (available <= 0) return;
        int written = line.write(this.urltv$pendingOutput, this.urltv$pendingOffset, available);
        written -= written % this.bytesPerFrame;
        if (written <= 0) return;
        this.urltv$pendingOffset += written;
        // Counts the stretched frames so the engine's framesWritten includes them.
        this.framesWritten += written / this.bytesPerFrame;
        if (this.urltv$pendingOffset >= this.urltv$pendingOutput.length) {
            this.urltv$pendingOutput = new byte[0];
            this.urltv$pendingOffset = 0;
        } else if (this.urltv$pendingOffset > 65536) {
            this.urltv$pendingOutput = Arrays.copyOfRange(this.urltv$pendingOutput, this.urltv$pendingOffset, this.urltv$pendingOutput.length);
            this.urltv$pendingOffset = 0;
        }
    }

    @Unique
    private void urltv$resetStretchState() {
        if (this.urltv$stretcher != null) this.urltv$stretcher.reset();
        this.urltv$pendingOutput = new byte[0];
        this.urltv$pendingOffset = 0;
        // Recomputed because apply may have left the stretcher null.
        this.urltv$stretching = this.urltv$stretcher != null && Math.abs(this.urltv$playbackSpeed - 1.0f) > 0.0001f;
    }
}

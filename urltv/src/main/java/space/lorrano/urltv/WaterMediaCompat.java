/*
 * Starts WaterMedia MediaPlayer playback through reflection. start() is looked up at class
 * initialization and is required, while startPaused() is optional and replaced by start-then-pause
 * when absent. Before the first reflective call, FFmpeg's native log level and flags are adjusted
 * once. shortError turns an exception chain into a short message with web URLs masked, for
 * display.
 */
package space.lorrano.urltv;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.bytedeco.ffmpeg.global.avutil;
import org.watermedia.api.player.MediaPlayer;

/**
 * Calls WaterMedia's {@code start()} and, when available, {@code startPaused()} reflectively.
 */
@Environment(EnvType.CLIENT)
final class WaterMediaCompat {
    private static final int MAX_ERROR_LENGTH = 180;
    private static final Pattern WEB_URL = Pattern.compile("(?i)https?://[^\\s'\\\"<>]+");
    private static final Method START = findStart();
    private static final Method START_PAUSED = findOptional("startPaused");
    /**
     * Volatile so the unsynchronized first check in limitNativeLogs sees a value written inside
     * the lock.
     */
    private static volatile boolean nativeLogsLimited;

    private WaterMediaCompat() {
    }

    /**
     * Starts native playback. Returns false only if WaterMedia reports that starting failed.
     */
    static boolean start(MediaPlayer player) {
        return invoke(player, START, "start");
    }

    static boolean startPaused(MediaPlayer player) {
        if (START_PAUSED != null) {
            return invoke(player, START_PAUSED, "startPaused");
        }
        // Pauses whether or not start reported success, and returns start's result.
        boolean started = start(player);
        player.pause();
        return started;
    }

    private static boolean invoke(MediaPlayer player, Method method, String operation) {
        limitNativeLogs();
        try {
            Object result = method.invoke(player);
            // A null or non-Boolean result counts as success; only a Boolean false returns false.
            return !(result instanceof Boolean started) || started;
        } catch (IllegalAccessException error) {
            throw new IllegalStateException("Cannot access WaterMedia MediaPlayer." + operation + "()", error);
        } catch (InvocationTargetException error) {
            // RuntimeExceptions thrown inside WaterMedia are rethrown unchanged, so callers see
            // the original type. Other causes are wrapped with the operation name.
            Throwable cause = error.getCause();
            if (cause instanceof RuntimeException runtime) throw runtime;
            throw new IllegalStateException("WaterMedia MediaPlayer." + operation + "() failed", cause);
        }
    }

    static String shortError(Throwable error, String fallback) {
        int depth = 0;
        // Walks at most four links of the cause chain and stops early on a self-referencing cause;
        // the first non-blank message wins, otherwise fallback is returned.
        for (Throwable current = error, previous = null; depth < 4 && current != null && current != previous; previous = current, current = current.getCause(), depth++) {
            String message = current.getMessage();
            if (message == null || message.isBlank()) continue;
            // Runs of whitespace collapse to single spaces before http/https URLs become "<media
            // URL>". A 200-character result is cut to its first 177 characters plus "...", exactly
            // 180.
            String sanitized = WEB_URL.matcher(message.replaceAll("\\s+", " ").trim()).replaceAll("<media URL>");
            return sanitized.length() > MAX_ERROR_LENGTH
                    ? sanitized.substring(0, MAX_ERROR_LENGTH - 3) + "..."
                    : sanitized;
        }
        return fallback;
    }

    /**
     * Caps FFmpeg's native log level at warnings and skips repeated messages; done once.
     */
    private static void limitNativeLogs() {
        if (nativeLogsLimited) return;
        synchronized (WaterMediaCompat.class) {
            if (nativeLogsLimited) return;
            try {
                if (avutil.av_log_get_level() > avutil.AV_LOG_WARNING) {
                    avutil.av_log_set_level(avutil.AV_LOG_WARNING);
                }
                avutil.av_log_set_flags(avutil.av_log_get_flags() | avutil.AV_LOG_SKIP_REPEATED);
            } catch (LinkageError | RuntimeException ignored) {
                // Failing to adjust native logging must never prevent playback startup.
            } finally {
                // Set in finally, so even a failed adjustment is not retried before every later
                // start.
                nativeLogsLimited = true;
            }
        }
    }

    private static Method findStart() {
        try {
            return MediaPlayer.class.getMethod("start");
        } catch (NoSuchMethodException error) {
            // Throwing here makes class initialization fail when start() does not exist, so every
            // use of the class fails.
            throw new ExceptionInInitializerError(error);
        }
    }

    private static Method findOptional(String name) {
        try {
            return MediaPlayer.class.getMethod(name);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }
}

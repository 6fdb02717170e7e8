// Stand-in for WaterMedia Binaries' org.watermedia.binaries.YtDlpBinary: where the yt-dlp program is.
// Here that is a yt-dlp found on the PATH; without one, a path under the working directory that does
// not exist, so whoever runs it fails at start.
package org.watermedia.binaries;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

public class YtDlpBinary {
    public Path executable() {
        final String path = System.getenv("PATH");
        if (path != null) {
            for (final String directory : path.split(File.pathSeparator)) {
                if (directory.isBlank()) continue;
                try {
                    final Path candidate = Path.of(directory, "yt-dlp");
                    if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) return candidate.toAbsolutePath();
                } catch (InvalidPathException ignored) {
                }
            }
        }
        return Path.of(System.getProperty("user.dir"), "watermedia", "binaries", "yt-dlp").toAbsolutePath();
    }
}

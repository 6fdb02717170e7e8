/*
 * Saves the player's private TV definitions to a JSON file in the config directory and reads them
 * back. load returns an empty list for a missing, oversized or unreadable file, keeps only entries
 * that pass normalize, and forces shared to false. save drops shared TVs, writes to a temporary
 * sibling and moves it over the real file, atomically where the file system allows. Both keep at
 * most 128 entries and log failures instead of throwing.
 */
package space.lorrano.urltv;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stores only private television definitions; shared ones are skipped. */
@Environment(EnvType.CLIENT)
final class TvStore {
	/**
	 * 64 MiB (67,108,864 bytes), checked before the file is read into memory.
	 */
	private static final long MAX_FILE_BYTES = 64L * 1_024L * 1_024L;
	private static final int MAX_PRIVATE_TELEVISIONS = 128;
	private static final Logger LOGGER = LoggerFactory.getLogger("SimpleTV");
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Path FILE =
		FabricLoader.getInstance().getConfigDir().resolve("url-tv").resolve("televisions.json");

	private TvStore() {
	}

	static List<TvDefinition> load() {
		if (!Files.isRegularFile(FILE)) {
			return new ArrayList<>();
		}

		try {
			if (Files.size(FILE) > MAX_FILE_BYTES) {
				LOGGER.warn("Ignoring oversized television store {}", FILE);
				return new ArrayList<>();
			}
			String json = Files.readString(FILE, StandardCharsets.UTF_8);
			StoreData data = GSON.fromJson(json, StoreData.class);
			// A JSON null, or a document without a televisions field, is treated as an empty
			// store.
			if (data == null || data.televisions == null) {
				return new ArrayList<>();
			}

			ArrayList<TvDefinition> result = new ArrayList<>();
			for (TvDefinition television : data.televisions) {
				// Null entries and entries that fail normalize are skipped and do not count toward
				// the 128 cap.
				if (television != null && television.normalize() && result.size() < MAX_PRIVATE_TELEVISIONS) {
					television.shared = false;
					result.add(television);
				}
			}
			return result;
		} catch (Exception error) {
			LOGGER.error("Failed to load {}", FILE, error);
			return new ArrayList<>();
		}
	}

	static void save(List<TvDefinition> televisions) {
		try {
			Files.createDirectories(FILE.getParent());
			// The file is written in the same directory as televisions.json.tmp, so the move stays
			// on one file system.
			Path temporary = FILE.resolveSibling(FILE.getFileName() + ".tmp");
			// Shared entries are filtered out before the limit, so the cap counts only private
			// TVs.
			List<TvDefinition> privateTelevisions = televisions.stream()
				.filter(television -> !television.shared)
				.limit(MAX_PRIVATE_TELEVISIONS)
				.toList();
			Files.writeString(
				temporary,
				GSON.toJson(new StoreData(privateTelevisions)),
				StandardCharsets.UTF_8
			);
			try {
				Files.move(
					temporary,
					FILE,
					StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE
				);
			} catch (AtomicMoveNotSupportedException ignored) {
				// The fallback still replaces the old file, just without the atomic guarantee.
				Files.move(temporary, FILE, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException error) {
			LOGGER.error("Failed to save {}", FILE, error);
		}
	}

	@Environment(EnvType.CLIENT)
	private static final class StoreData {
		/**
		 * Version 3 is written on every save; load does not read it.
		 */
		int version = 3;
		List<TvDefinition> televisions = new ArrayList<>();

		StoreData() {
		}

		StoreData(List<TvDefinition> televisions) {
			// Copied into a mutable ArrayList because Stream.toList gives an unmodifiable list.
			this.televisions = new ArrayList<>(televisions);
		}
	}
}

/*
 * Turns a signed JSON update envelope into a validated list of releases. parseVerified bounds the
 * input, reads the envelope's format, Base64 payload and signature, and checks the signature over
 * the raw payload bytes with an Ed25519 key, normally the one from releaseKey. Only after that
 * check does parsePayload read the payload. parsePayload checks the schema and every release field
 * against fixed patterns and limits, and rejects the whole manifest on the first bad or duplicate
 * entry. Callers then look up a release by Minecraft version through releaseFor.
 */
package space.lorrano.urltv;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

/** Parses and cryptographically validates the update manifest. */
final class UpdateManifest {
	static final String RELEASE_PUBLIC_KEY =
		"MCowBQYDK2VwAyEAvEj2XJpXMIrWfm11CPfLrC5+uoNxRjGn1SwRyZF6PbQ=";
	/**
	 * Upper bound on a release's declared size: 20 × 1024 × 1024 = 20,971,520 bytes. parsePayload
	 * rejects entries whose size is above it or not positive.
	 */
	static final long MAX_JAR_BYTES = 20L * 1024L * 1024L;

	/**
	 * Compared with the envelope's length in chars before any parsing, so an oversized input fails
	 * without being parsed.
	 */
	static final int MAX_MANIFEST_BYTES = 256 * 1024;
	/**
	 * Accepts two to four dot-separated numbers of up to four digits, with an optional suffix
	 * after a dash, e.g. 1.2.3-beta.1. MINECRAFT is the same pattern without the suffix.
	 */
	private static final Pattern VERSION =
		Pattern.compile("[0-9]{1,4}(\\.[0-9]{1,4}){1,3}(-[0-9A-Za-z.]{1,32})?");
	private static final Pattern MINECRAFT =
		Pattern.compile("[0-9]{1,4}(\\.[0-9]{1,4}){1,3}");
	private static final Pattern FILE =
		Pattern.compile("simpletv-[0-9A-Za-z.+_-]{1,96}\\.jar");
	private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

	record Release(String version, String minecraft, String file, String sha256, long size) {}

	static final class UpdateException extends Exception {
		UpdateException(String message) {
			super(message);
		}

		UpdateException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	private final String latest;
	private final List<Release> releases;

	private UpdateManifest(String latest, List<Release> releases) {
		this.latest = latest;
		// The list is copied so that releases() can return it directly without callers changing
		// the manifest's contents.
		this.releases = List.copyOf(releases);
	}

	String latest() {
		return latest;
	}

	List<Release> releases() {
		return releases;
	}

	/**
	 * parsePayload rejects duplicate Minecraft versions, so at most one release can match. The
	 * comparison is exact, so the argument must match the trimmed form stored in the manifest.
	 */
	Optional<Release> releaseFor(String minecraftVersion) {
		return releases.stream()
			.filter(release -> release.minecraft().equals(minecraftVersion))
			.findFirst();
	}

	static boolean validFileName(String file) {
		return file != null && FILE.matcher(file).matches();
	}

	static PublicKey releaseKey() throws GeneralSecurityException {
		return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(
			Base64.getDecoder().decode(RELEASE_PUBLIC_KEY)));
	}

	/**
	 * The payload JSON is read only after its signature verifies, so unsigned content never
	 * reaches the release checks. Any JSON or Base64 problem in the envelope becomes an
	 * UpdateException.
	 */
	static UpdateManifest parseVerified(
		String envelopeJson, PublicKey key
	) throws UpdateException {
		if (envelopeJson == null || envelopeJson.length() > MAX_MANIFEST_BYTES)
			throw new UpdateException("manifest missing or too large");
		byte[] payload;
		byte[] signature;
		try {
			JsonObject envelope = JsonParser.parseString(envelopeJson).getAsJsonObject();
			if (envelope.get("format") == null || envelope.get("format").getAsInt() != 1)
				throw new UpdateException("unsupported manifest format");
			payload = Base64.getDecoder().decode(
				envelope.get("payload").getAsString());
			signature = Base64.getDecoder().decode(
				envelope.get("signature").getAsString());
		} catch (UpdateException exception) {
			throw exception;
		} catch (RuntimeException exception) {
			throw new UpdateException("malformed manifest envelope", exception);
		}
		try {
			Signature verifier = Signature.getInstance("Ed25519");
			verifier.initVerify(key);
			verifier.update(payload);
			if (!verifier.verify(signature))
				throw new UpdateException("manifest signature does not match the release key");
		} catch (GeneralSecurityException exception) {
			throw new UpdateException("manifest signature could not be verified", exception);
		}
		// The signature covers these exact bytes, and they are decoded as UTF-8 only after
		// verification succeeds.
		return parsePayload(new String(payload, StandardCharsets.UTF_8));
	}

	private static UpdateManifest parsePayload(String json) throws UpdateException {
		try {
			JsonObject root = JsonParser.parseString(json).getAsJsonObject();
			if (root.get("schema") == null || root.get("schema").getAsInt() != 1)
				throw new UpdateException("unsupported manifest schema");
			String latest = text(root, "latest");
			if (!VERSION.matcher(latest).matches())
				throw new UpdateException("invalid latest version");
			JsonArray array = root.getAsJsonArray("releases");
			if (array == null || array.size() > 64)
				throw new UpdateException("invalid release list");
			List<Release> releases = new ArrayList<>();
			for (JsonElement element : array) {
				JsonObject entry = element.getAsJsonObject();
				// A missing size becomes -1, which the size check below rejects. sha256 is
				// lowercased so that uppercase hex digests still pass the lowercase-only pattern.
				Release release = new Release(
					text(entry, "version"),
					text(entry, "minecraft"),
					text(entry, "file"),
					text(entry, "sha256").toLowerCase(Locale.ROOT),
					entry.get("size") == null ? -1L : entry.get("size").getAsLong());
				if (!VERSION.matcher(release.version()).matches()
					|| !MINECRAFT.matcher(release.minecraft()).matches()
					|| !validFileName(release.file())
					|| !SHA256.matcher(release.sha256()).matches()
					|| release.size() <= 0 || release.size() > MAX_JAR_BYTES)
					throw new UpdateException("invalid release entry for " + release.minecraft());
				// This scans the earlier entries linearly. With the 64-entry cap, each entry needs
				// at most 63 comparisons.
				if (releases.stream().anyMatch(existing -> existing.minecraft().equals(release.minecraft())))
					throw new UpdateException("duplicate release entry for " + release.minecraft());
				releases.add(release);
			}
			return new UpdateManifest(latest, releases);
		} catch (UpdateException exception) {
			throw exception;
		} catch (RuntimeException exception) {
			throw new UpdateException("malformed manifest payload", exception);
		}
	}

	/**
	 * Throws IllegalArgumentException for a missing or non-primitive value, and parsePayload's
	 * RuntimeException catch turns that into a malformed-payload error. Values are trimmed, so "
	 * 1.20.1 " still matches the patterns.
	 */
	private static String text(JsonObject object, String key) {
		JsonElement value = object.get(key);
		if (value == null || !value.isJsonPrimitive())
			throw new IllegalArgumentException("missing " + key);
		return value.getAsString().trim();
	}
}

/*
 * Holds one emoji reaction for a TV, with its sender, start time and seed. It expires 3200 ms
 * after starting, and random gives each particle repeatable values from the seed.
 */
package space.lorrano.urltv;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class TvReactionEffect {
	static final long LIFETIME_MS = 3200L;
	static final int PARTICLE_COUNT = 7;

	final String tvId;
	final String actorName;
	final String emoji;
	final long startedAt;
	final long seed;

	TvReactionEffect(String tvId, String actorName, String emoji, long startedAt, long seed) {
		this.tvId = tvId;
		this.actorName = actorName;
		this.emoji = emoji;
		this.startedAt = startedAt;
		this.seed = seed;
	}

	boolean expired(long now) {
		return now - startedAt >= LIFETIME_MS;
	}

	/**
	 * The same seed, particle and salt always give the same value, a number in [0, 1) built from
	 * the top 53 bits.
	 */
	double random(int particle, int salt) {
		long value = seed ^ particle * 0x9E3779B97F4A7C15L ^ salt * 0xC2B2AE3D27D4EB4FL;
		value ^= value >>> 30;
		value *= 0xBF58476D1CE4E5B9L;
		value ^= value >>> 27;
		value *= 0x94D049BB133111EBL;
		value ^= value >>> 31;
		return (value >>> 11) * 0x1.0p-53;
	}
}

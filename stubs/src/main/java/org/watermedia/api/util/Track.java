// Stand-in for WaterMedia's org.watermedia.api.util.Track: a separate audio or subtitle track of a source.
package org.watermedia.api.util;

import java.net.URI;

/** lang may be null when the platform does not know the language. */
public record Track(URI uri, String lang) {}

// Stand-in for WaterMedia's org.watermedia.api.util.MediaType: what a resolved source carries.
package org.watermedia.api.util;

public enum MediaType { AUDIO, VIDEO }

// Stand-in for WaterMedia's org.watermedia.api.util.SampleType: PCM sample formats an audio engine accepts.
package org.watermedia.api.util;

public enum SampleType { U8, S16, S32, FLOAT }

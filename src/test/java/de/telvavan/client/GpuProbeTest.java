/*
 * Checks that GpuProbe.parse reads a semicolon-separated key=value string, and that variant()
 * picks astc only when the probe succeeded and reported no bc.
 */
package de.telvavan.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GpuProbeTest {
    @Test
    public void astcOnlyForASuccessfulProbeWithoutBc() {
        assertEquals("astc", GpuProbe.parse("ok=1;bc=0;astc=1").variant());
        assertEquals("bc", GpuProbe.parse("ok=1;bc=1;astc=1").variant());
        // A failed probe falls back to bc even when it reports astc.
        assertEquals("bc", GpuProbe.parse("ok=0;bc=0;astc=1").variant());
        // Without the native library the raw probe still parses to bc.
        assertEquals("bc", GpuProbe.parse(GpuProbe.probeRaw()).variant()); // no native library here
    }

    @Test
    public void parseSkipsPiecesWithoutAKeyAndKeepsARepeatedKeysLastValue() {
        // The empty piece, the piece without a key and the bare "bc" are skipped; astc's last
        // value, 1, counts.
        GpuProbe probe = GpuProbe.parse("ok=1;;=1;bc;astc=0;astc=1");
        assertEquals("astc", probe.variant());
    }
}

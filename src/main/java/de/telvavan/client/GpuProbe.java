package de.telvavan.client;

import android.util.Log;

/**
 * JNI bridge to the libm2gpuprobe helper that reports GPU texture format support.
 */
final class GpuProbe {
    boolean ok;
    boolean bc;
    boolean astc;
    boolean etc2;
    String name = "";
    String api = "";
    String error = "";
    String raw = "";

    private static native String nativeProbe();

    /** Runs the native probe; on failure returns a "ok=0;error=..." record instead. */
    static String probeRaw() {
        try {
            // Throwable is caught so a missing library (UnsatisfiedLinkError) never escapes;
            // callers then parse ok=0 and fall back to BC.
            System.loadLibrary("m2gpuprobe");
            return nativeProbe();
        } catch (Throwable t) {
            Log.w(DataDownloader.TAG, "[android-downloader] gpu probe unavailable: " + t);
            return "ok=0;error=" + t.getClass().getSimpleName();
        }
    }

    static GpuProbe parse(String raw) {
        final GpuProbe p = new GpuProbe();
        if (raw == null) raw = "";
        p.raw = raw;
        for (final String kv : raw.split(";")) {
            final int eq = kv.indexOf('=');
            // Skips pieces with no '=' or an empty key, such as the empty piece in "ok=1;;bc=1".
            if (eq <= 0) continue;
            final String k = kv.substring(0, eq), v = kv.substring(eq + 1);
            switch (k) {
                // Only an exact "1" sets a flag; a repeated key keeps its last value.
                case "ok" -> p.ok = "1".equals(v);
                case "bc" -> p.bc = "1".equals(v);
                case "astc" -> p.astc = "1".equals(v);
                case "etc2" -> p.etc2 = "1".equals(v);
                case "name" -> p.name = v;
                case "api" -> p.api = v;
                case "error" -> p.error = v;
                default -> { }
            }
        }
        return p;
    }

    /** The texture variant to use; ASTC only when the probe succeeded and BC is unsupported, otherwise BC. */
    String variant() {
        // "ok=1;bc=0;astc=1" gives astc; a failed probe gives bc.
        return ok && !bc && astc ? "astc" : "bc";
    }

    @Override
    public String toString() {
        return "ok=" + ok + " bc=" + bc + " astc=" + astc + " etc2=" + etc2
                + " api=" + api + " name='" + name + "'"
                + (error.isEmpty() ? "" : " error=" + error);
    }
}

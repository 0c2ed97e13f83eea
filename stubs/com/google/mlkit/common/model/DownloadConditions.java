// Stand-in for ML Kit's com.google.mlkit.common.model.DownloadConditions, which no registry serves.
package com.google.mlkit.common.model;

/** When a model download may run; the stand-in has no conditions to set. */
public class DownloadConditions {
    private DownloadConditions() {
    }

    public static class Builder {
        public DownloadConditions build() {
            return new DownloadConditions();
        }
    }
}

// Stand-in for ML Kit's internal zzbl (image-labeling-automl is not served): the builders of the
// events zzek logs. Each builder's toString is the event's text.
package com.google.android.gms.internal.mlkit_vision_label_automl;

import com.google.mlkit.common.sdkinternal.ModelType;

import java.util.ArrayList;
import java.util.List;

public final class zzbl {
    private zzbl() {
    }

    /** A model load: how long it took, its error codes and the models it used. */
    public static final class zzl {
        private zzl() {
        }

        public static zza zza() {
            return new zza();
        }

        public static final class zza {
            private long durationMs;
            private final List<zzbw> errors = new ArrayList<>();
            private zzaj remoteModel;
            private zzaj localModel;

            public zza zza(long durationMs) {
                this.durationMs = durationMs;
                return this;
            }

            public zza zza(zzbw error) {
                errors.add(error);
                return this;
            }

            public zza zza(zzaj remoteModel) {
                this.remoteModel = remoteModel;
                return this;
            }

            public zza zzb(zzaj localModel) {
                this.localModel = localModel;
                return this;
            }

            @Override
            public String toString() {
                return "load " + durationMs + " ms, errors " + errors
                        + (remoteModel != null ? ", remote " + remoteModel : "")
                        + (localModel != null ? ", local " + localModel : "");
            }
        }
    }

    /** The system a load ran on. */
    public static final class zzbh {
        private zzbh() {
        }

        public static zza zzb() {
            return new zza();
        }

        public static final class zza {
            private String tfliteSchemaVersion;

            public zza zzd(String tfliteSchemaVersion) {
                this.tfliteSchemaVersion = tfliteSchemaVersion;
                return this;
            }

            @Override
            public String toString() {
                return "TFLite schema " + tfliteSchemaVersion;
            }
        }
    }

    /** One logged event: the system and the load. */
    public static final class zzad {
        private zzad() {
        }

        public static zza zzb() {
            return new zza();
        }

        public static final class zza {
            private zzbh.zza system;
            private zzl.zza load;

            public zza zza(zzbh.zza system) {
                this.system = system;
                return this;
            }

            public zza zza(zzl.zza load) {
                this.load = load;
                return this;
            }

            @Override
            public String toString() {
                return load + " (" + system + ")";
            }
        }
    }

    /** A model taking part in a load: its type and where it comes from. */
    public static final class zzaj {
        private final ModelType type;
        private final String source;

        zzaj(ModelType type, String source) {
            this.type = type;
            this.source = source;
        }

        @Override
        public String toString() {
            return type + " " + source;
        }
    }
}

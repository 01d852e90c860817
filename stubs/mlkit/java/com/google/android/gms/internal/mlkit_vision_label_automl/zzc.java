// Stand-in for ML Kit's internal zzc (image-labeling-automl is not served): message formatting
// that never fails. Each %s takes the next argument; arguments left over are appended in
// brackets.
package com.google.android.gms.internal.mlkit_vision_label_automl;

public final class zzc {
    private zzc() {
    }

    public static String zza(String template, Object... args) {
        StringBuilder message = new StringBuilder();
        int argIndex = 0;
        int start = 0;
        int placeholder;
        while (argIndex < args.length && (placeholder = template.indexOf("%s", start)) >= 0) {
            message.append(template, start, placeholder).append(args[argIndex++]);
            start = placeholder + 2;
        }
        message.append(template.substring(start));
        if (argIndex < args.length) {
            message.append(" [");
            for (int i = argIndex; i < args.length; i++) {
                message.append(i > argIndex ? ", " : "").append(args[i]);
            }
            message.append(']');
        }
        return message.toString();
    }
}

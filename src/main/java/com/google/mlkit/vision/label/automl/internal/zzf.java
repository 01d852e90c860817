/*
 * Loads a local AutoML image labeling model described by a JSON manifest, read from the app assets
 * or from an absolute file path. d() parses the manifest once and resolves the model and labels
 * file paths against the manifest's directory. b() maps the model file and c() reads the labels
 * list, and both call d() first. load() returns the mapped model and also loads the labels, while
 * zza() hands out the labels, reading them on first use.
 */
package com.google.mlkit.vision.label.automl.internal;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.google.android.gms.common.internal.GmsLogger;
import com.google.android.gms.internal.mlkit_vision_label_automl.zzal;
import com.google.android.gms.internal.mlkit_vision_label_automl.zzc;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.common.model.LocalModel;
import com.google.mlkit.common.sdkinternal.model.LocalModelLoader;
import com.google.mlkit.vision.label.automl.AutoMLImageLabelerLocalModel;

import java.io.File;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@WorkerThread
public final class zzf extends LocalModelLoader {
    private static final GmsLogger k = new GmsLogger("AutoMLILLocalLoader", "");
    private final Context d;
    private final AutoMLImageLabelerLocalModel e;
    /**
     * True when the model was given as an asset path. It picks which manifest path is read and is
     * passed along on every file access.
     */
    private final boolean f;
    private String h;
    private String i;
    private List<String> j;
    /**
     * Set once the manifest has been parsed and both paths resolved; a failed parse leaves it
     * false, so the next call tries again.
     */
    private boolean g = false;

    public zzf(@NonNull Context context, @NonNull AutoMLImageLabelerLocalModel autoMLImageLabelerLocalModel) {
        super(context, a(autoMLImageLabelerLocalModel));
        this.d = context;
        this.e = autoMLImageLabelerLocalModel;
        this.f = autoMLImageLabelerLocalModel.zzb() != null;
    }

    /**
     * The asset path wins when set, matching the choice made for f.
     */
    static LocalModel a(AutoMLImageLabelerLocalModel autoMLImageLabelerLocalModel) {
        return (autoMLImageLabelerLocalModel.zzb() != null ? new LocalModel.Builder().setAssetFilePath(autoMLImageLabelerLocalModel.zzb()) : new LocalModel.Builder().setAbsoluteFilePath(autoMLImageLabelerLocalModel.zza())).build();
    }

    private final MappedByteBuffer b() throws MlKitException {
        try {
            d();
            return c.a(this.d, this.h, this.f);
        } catch (IOException e) {
            throw new MlKitException("Loading AutoML model failed", 13, e);
        }
    }

    private final void c() throws MlKitException {
        d();
        // j is set to an empty list before reading. If the read throws, j stays empty rather than
        // null, and a later zza() returns it without retrying.
        this.j = new ArrayList<>();
        try {
            this.j = c.c(this.d, this.i, this.f);
        } catch (IOException e) {
            throw new MlKitException("Failed to load the labels file.", 13, e);
        }
    }

    // Reads the manifest once and resolves the model and labels file paths next to it.
    private final void d() throws MlKitException {
        if (!this.g) {
            String manifestPath = this.f ? this.e.zzb() : this.e.zza();
            GmsLogger gmsLogger = k;
            String pathText = String.valueOf(manifestPath);
            gmsLogger.d("AutoMLILLocalLoader", pathText.length() != 0 ? "Manifest file path: ".concat(pathText) : new String("Manifest file path: "));
            if (!c.d(this.d, manifestPath, this.f)) {
                throw new MlKitException("Manifest file does not exist.", 5);
            }
            try {
                byte[] manifestBytes = c.b(this.d, manifestPath, this.f);
                String json = new String(manifestBytes, "UTF-8");
                GmsLogger gmsLogger2 = k;
                String prefix = "Json string from the manifest file: ";
                gmsLogger2.d("AutoMLILLocalLoader", json.length() != 0 ? prefix.concat(json) : new String(prefix));
                // Files named in the manifest are relative to its directory. A manifest at
                // models/flowers/manifest.json naming model.tflite resolves to
                // models/flowers/model.tflite.
                String parent = new File(manifestPath).getParent();
                JSONObject jSONObject = new JSONObject(json);
                // A missing key makes getString throw JSONException, which is wrapped below. A
                // model type other than IMAGE_LABELING throws IllegalStateException, which this
                // catch does not handle.
                if (jSONObject.getString("modelType").equals("IMAGE_LABELING")) {
                    this.h = new File(parent, jSONObject.getString("modelFile")).toString();
                    String modelPath = this.h;
                    StringBuilder sb = new StringBuilder(String.valueOf(modelPath).length() + 28);
                    sb.append("TFLite model file path: ");
                    sb.append(modelPath);
                    String modelMessage = sb.toString();
                    gmsLogger2.d("AutoMLILLocalLoader", modelMessage);
                    this.i = new File(parent, jSONObject.getString("labelsFile")).toString();
                    String labelsPath = this.i;
                    StringBuilder labelsBuilder = new StringBuilder(String.valueOf(labelsPath).length() + 19);
                    labelsBuilder.append("Labels file path: ");
                    labelsBuilder.append(labelsPath);
                    String labelsMessage = labelsBuilder.toString();
                    gmsLogger2.d("AutoMLILLocalLoader", labelsMessage);
                    this.g = true;
                    return;
                }
                throw new IllegalStateException(zzc.zza("Model type should be: %s.", "IMAGE_LABELING"));
            } catch (JSONException | IOException e) {
                Log.e("AutoMLILLocalLoader", "Error parsing the manifest file.", e);
                throw new MlKitException("Error parsing the manifest file.", 13, e);
            }
        }
    }

    @Override // com.google.mlkit.common.sdkinternal.model.LocalModelLoader
    @NonNull
    public final MappedByteBuffer load() throws MlKitException {
        // The model is mapped before the labels are read. If the labels then fail, the exception
        // propagates and the buffer is not returned.
        MappedByteBuffer buffer = b();
        c();
        return buffer;
    }

    /**
     * Reads the labels on the first call when load() has not already done so.
     */
    public final zzal<String> zza() throws MlKitException {
        if (this.j == null) {
            c();
        }
        return zzal.zza(this.j);
    }
}

/*
 * Runs AutoML image labeling with TensorFlow Lite. It uses a remote model whenever the options
 * name one, and otherwise a local model given by asset path or absolute file path. The constructor
 * wires the chosen model into a zzz loader. That loader's callback turns integer load status codes
 * into zzbw values and logs a load event with the load time, model info and TFLite schema version.
 * c() lazily builds the interpreter and label list, b() calls c() when needed before labeling a
 * bitmap, f() closes the interpreter so the next b() reloads it, and g() reports remote load
 * state.
 */
package com.google.mlkit.vision.label.automl.internal;

import android.graphics.Bitmap;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.internal.mlkit_vision_label_automl.zzbl;
import com.google.android.gms.internal.mlkit_vision_label_automl.zzbw;
import com.google.android.gms.internal.mlkit_vision_label_automl.zzca;
import com.google.android.gms.internal.mlkit_vision_label_automl.zzek;
import com.google.android.gms.internal.mlkit_vision_label_automl.zzes;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.common.sdkinternal.ModelType;
import com.google.mlkit.common.sdkinternal.model.RemoteModelLoader;
import com.google.mlkit.vision.common.internal.VisionImageMetadataParcel;
import com.google.mlkit.vision.label.ImageLabel;
import com.google.mlkit.vision.label.automl.AutoMLImageLabelerLocalModel;
import com.google.mlkit.vision.label.automl.AutoMLImageLabelerOptions;
import com.google.mlkit.vision.label.automl.AutoMLImageLabelerRemoteModel;

import java.lang.reflect.Array;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.TensorFlowLite;

final class g {
    /**
     * TFLite schema version string, attached to every load event the callback logs.
     */
    private static final String j = TensorFlowLite.schemaVersion();
    /**
     * Milliseconds spent building the interpreter in the latest c(), read by the load callback for
     * its event.
     */
    private final AtomicLong e = new AtomicLong(0);
    private final AutoMLImageLabelerOptions a;
    /**
     * Remote model, set only when the options carry one; it stays null in the local branch, so the
     * callback logs remote info only in the remote case.
     */
    private AutoMLImageLabelerRemoteModel h;
    /**
     * Local model loader; it is null when a remote model is used, and it is passed to zzz either
     * way.
     */
    private final zzf c;
    // Assigned after the load callback is created; the callback only reads it when a model gets loaded.
    private zzek d;
    private final zzz b;
    private AutoMLImageLabelerLocalModel i;
    /**
     * Interpreter wrapper, null until c() loads a model and null again after f() closes it.
     */
    private zzad f = null;
    /**
     * Labels from the loader, indexed by output column, so entry k names the score in
     * output[0][k].
     */
    private List<String> g = null;

    g(MlKitContext mlKitContext, AutoMLImageLabelerOptions autoMLImageLabelerOptions) throws MlKitException {
        RemoteModelLoader remoteModelLoader;
        zzh remoteModelInfo;
        this.a = autoMLImageLabelerOptions;
        this.h = null;
        this.i = null;
        // A remote model takes precedence; local paths in the options are ignored when one is
        // present.
        if (autoMLImageLabelerOptions.zzb() != null) {
            this.c = null;
            this.h = new AutoMLImageLabelerRemoteModel.Builder(autoMLImageLabelerOptions.zzb().getModelName()).build();
            AutoMLImageLabelerRemoteModel autoMLImageLabelerRemoteModel = this.h;
            if (autoMLImageLabelerRemoteModel == null) {
                throw new MlKitException("Please make sure that the remoteModel has been downloaded before using it", 3);
            }
            remoteModelInfo = zzh.zza(mlKitContext.getApplicationContext(), autoMLImageLabelerRemoteModel.getUniqueModelNameForPersist());
            remoteModelLoader = RemoteModelLoader.getInstance(mlKitContext, this.h, new zzx(), remoteModelInfo, new AutoMLImageLabelerRemoteModelFileMover(mlKitContext, autoMLImageLabelerRemoteModel.getUniqueModelNameForPersist()));
        } else if (autoMLImageLabelerOptions.zza().zzb() == null && autoMLImageLabelerOptions.zza().zza() == null) {
            throw new MlKitException("Please make sure that there is a remoteModel or localModel to be used", 3);
        } else {
            remoteModelInfo = null;
            // If both paths are set, the asset path wins over the absolute file path.
            this.i = (autoMLImageLabelerOptions.zza().zzb() != null ? new AutoMLImageLabelerLocalModel.Builder().setAssetFilePath(autoMLImageLabelerOptions.zza().zzb()) : new AutoMLImageLabelerLocalModel.Builder().setAbsoluteFilePath(autoMLImageLabelerOptions.zza().zza())).build();
            this.c = new zzf(mlKitContext.getApplicationContext(), this.i);
            remoteModelLoader = null;
        }
        this.b = new zzz(remoteModelLoader, remoteModelInfo, this.c, list -> {
            // An empty status list is logged as a single 0, so a load that reports nothing still
            // records NO_ERROR.
            if (list.isEmpty()) {
                list.add(0);
            }
            zzbl.zzl.zza loadLogBuilder = zzbl.zzl.zza().zza(e.get());
            Iterator<Integer> it = list.iterator();
            while (it.hasNext()) {
                zzbw errorCode;
                // Each status code adds one error entry, in list order. Codes 0 through 25 map to
                // the named values and any other number maps to UNKNOWN_ERROR, so [3, 9] logs
                // INCOMPATIBLE_TFLITE_VERSION then MODEL_NOT_DOWNLOADED.
                switch (it.next().intValue()) {
                    case 0:
                        errorCode = zzbw.NO_ERROR;
                        break;
                    case 1:
                        errorCode = zzbw.INCOMPATIBLE_INPUT;
                        break;
                    case 2:
                        errorCode = zzbw.INCOMPATIBLE_OUTPUT;
                        break;
                    case 3:
                        errorCode = zzbw.INCOMPATIBLE_TFLITE_VERSION;
                        break;
                    case 4:
                        errorCode = zzbw.MISSING_OP;
                        break;
                    case 5:
                        errorCode = zzbw.DATA_TYPE_ERROR;
                        break;
                    case 6:
                        errorCode = zzbw.TFLITE_INTERNAL_ERROR;
                        break;
                    case 7:
                        errorCode = zzbw.TFLITE_UNKNOWN_ERROR;
                        break;
                    case 8:
                        errorCode = zzbw.TIME_OUT_FETCHING_MODEL_METADATA;
                        break;
                    case 9:
                        errorCode = zzbw.MODEL_NOT_DOWNLOADED;
                        break;
                    case 10:
                        errorCode = zzbw.URI_EXPIRED;
                        break;
                    case 11:
                        errorCode = zzbw.NO_NETWORK_CONNECTION;
                        break;
                    case 12:
                        errorCode = zzbw.METERED_NETWORK;
                        break;
                    case 13:
                        errorCode = zzbw.DOWNLOAD_FAILED;
                        break;
                    case 14:
                        errorCode = zzbw.MODEL_INFO_DOWNLOAD_UNSUCCESSFUL_HTTP_STATUS;
                        break;
                    case 15:
                        errorCode = zzbw.MODEL_INFO_DOWNLOAD_NO_HASH;
                        break;
                    case 16:
                        errorCode = zzbw.MODEL_INFO_DOWNLOAD_CONNECTION_FAILED;
                        break;
                    case 17:
                        errorCode = zzbw.NO_VALID_MODEL;
                        break;
                    case 18:
                        errorCode = zzbw.LOCAL_MODEL_INVALID;
                        break;
                    case 19:
                        errorCode = zzbw.REMOTE_MODEL_INVALID;
                        break;
                    case 20:
                        errorCode = zzbw.REMOTE_MODEL_LOADER_ERROR;
                        break;
                    case 21:
                        errorCode = zzbw.REMOTE_MODEL_LOADER_LOADS_NO_MODEL;
                        break;
                    case 22:
                        errorCode = zzbw.SMART_REPLY_LANG_ID_DETECTAION_FAILURE;
                        break;
                    case 23:
                        errorCode = zzbw.MODEL_NOT_REGISTERED;
                        break;
                    case 24:
                        errorCode = zzbw.MODEL_TYPE_MISUSE;
                        break;
                    case 25:
                        errorCode = zzbw.MODEL_HASH_MISMATCH;
                        break;
                    default:
                        errorCode = zzbw.UNKNOWN_ERROR;
                        break;
                }
                loadLogBuilder.zza(errorCode);
            }
            // Remote details go in one slot and local details in another. Each is added only when
            // that model was configured, and the local model is first converted through zzf.a.
            if (h != null) {
                loadLogBuilder.zza(zzes.zza(ModelType.CUSTOM, h));
            }
            if (i != null) {
                loadLogBuilder.zzb(zzes.zza(ModelType.CUSTOM, zzf.a(i)));
            }
            // The event bundles the schema version with the load log and is sent through d under
            // the AutoML load event type.
            zzbl.zzad.zza eventBuilder = zzbl.zzad.zzb().zza(zzbl.zzbh.zzb().zzd(j)).zza(loadLogBuilder);
            d.zza(eventBuilder, zzca.AUTOML_IMAGE_LABELING_LOAD);
        });
        this.d = mlKitContext.get(zzek.class);
    }

    /**
     * Labels one bitmap. It loads the model if needed, resizes the image to the input tensor size,
     * packs its RGB bytes and runs the interpreter. Each uint8 output score becomes a confidence
     * in [0, 1]; those at or above the threshold are returned highest first. Throws
     * RemoteException if loading fails.
     */
    public final List<ImageLabel> b(Bitmap bitmap, VisionImageMetadataParcel visionImageMetadataParcel) throws RemoteException {
        if (this.f == null) {
            c();
        }
        int[] shape = this.f.zza(0).zza();
        // The input shape is read as [batch, width, height, channels]. For [1, 224, 224, 3] the
        // bitmap becomes 224 by 224 and the buffer gets 1 * 224 * 224 * 3 = 150528 bytes.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, shape[1], shape[2], true);
        int width = shape[1];
        int height = shape[2];
        ByteBuffer inputBuffer = ByteBuffer.allocateDirect(shape[0] * width * height * shape[3]).order(ByteOrder.nativeOrder());
        ((Buffer) inputBuffer).rewind();
        int[] pixels = new int[(width * height)];
        // getPixels fills the array row by row with a stride equal to the bitmap width. pixelIndex
        // walks the array in that same order, so bytes enter the buffer in row-major order.
        scaledBitmap.getPixels(pixels, 0, scaledBitmap.getWidth(), 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight());
        int pixelIndex = 0;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int pixel = pixels[pixelIndex];
                // Red, green and blue bytes of the ARGB pixel.
                inputBuffer.put((byte) (pixel >> 16));
                inputBuffer.put((byte) (pixel >> 8));
                inputBuffer.put((byte) pixel);
                pixelIndex++;
            }
        }
        if (inputBuffer == null) {
            Log.w("AutoMLImageLabelerImpl", "Input byte buffer is null");
            return new ArrayList<>();
        }
        int[] outputShape = this.f.zzb(0).zza();
        // Output is allocated as outputShape[0] rows of outputShape[1] bytes. Only row 0 is read,
        // so one score per label is taken from the first batch entry.
        byte[][] output = (byte[][]) Array.newInstance(byte.class, outputShape[0], outputShape[1]);
        this.f.zza(inputBuffer, output);
        ArrayList<ImageLabel> labels = new ArrayList<>();
        for (int index = 0; index < outputShape[1]; index++) {
            // Masking with 0xff reads the signed byte as 0..255. Raw byte -52 becomes 204, and 204
            // / 255 = 0.8, while -1 becomes 255 and a confidence of 1.0.
            float confidence = ((float) (output[0][index] & 0xff)) / 255.0f;
            // Float.compare >= 0 keeps scores equal to the threshold; with a threshold of 0.8, the
            // score 0.8 above is kept.
            if (Float.compare(confidence, this.a.getConfidenceThreshold()) >= 0) {
                // The label text comes from g at the same column, and the column is stored as the
                // label index.
                labels.add(new ImageLabel(this.g.get(index), confidence, index));
            }
        }
        // Sorts by descending confidence; Collections.sort is stable, so equal scores keep
        // ascending index order.
        Collections.sort(labels, (label, other) -> Float.compare(other.getConfidence(), label.getConfidence()));
        return labels;
    }

    /**
     * Loads the model once. It returns at once if an interpreter exists; otherwise it asks zzz to
     * load and builds the interpreter from the model bytes in the handler. Timing starts just
     * before the load call. Any failure is rethrown as a RemoteException with the original as its
     * cause.
     */
    public final void c() throws RemoteException {
        if (this.f != null) {
            return;
        }
        long elapsedRealtime = SystemClock.elapsedRealtime();
        try {
            this.b.loadWithModelContentHandler(byteBuffer -> {
                this.f = new zzad(new Interpreter(byteBuffer, new Interpreter.Options()));
                this.e.set(SystemClock.elapsedRealtime() - elapsedRealtime);
            });
            // Labels are fetched only after the model load has returned without throwing.
            this.g = this.b.zza();
        } catch (Exception e) {
            RemoteException remoteException = new RemoteException();
            remoteException.initCause(e);
            throw remoteException;
        }
    }

    /**
     * Closes and drops the interpreter; a later b() loads it again through c(). Calling it when
     * nothing is loaded does nothing.
     */
    public final void f() {
        zzad interpreter = this.f;
        if (interpreter != null) {
            interpreter.close();
            this.f = null;
        }
    }

    public final boolean g() {
        return this.b.isRemoteModelLoaded();
    }
}

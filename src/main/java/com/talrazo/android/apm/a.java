/*
 * Collects finished Transaction objects and periodically uploads them as one JSON batch. Messages
 * on a private background HandlerThread either queue a transaction (what 1) or request an
 * immediate upload (what 2). The upload task b runs on a single-thread scheduled executor, and the
 * queue d is shared between the handler thread, which adds, and the executor thread, which copies
 * and removes. Class b builds and posts the payload, and the reply sets the deadline f before
 * which batches are dropped.
 */
package com.talrazo.android.apm;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.talrazo.android.apm.util.Android;
import com.talrazo.android.apm.util.Args;
import com.talrazo.android.apm.util.CrashingScheduledThreadPoolExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

final class a extends Handler {
    private static final String g = a.class.getSimpleName();
    private final Context a_3;
    private final String b_3;
    private final String c;
    private final ConcurrentLinkedQueue<Transaction> d = new ConcurrentLinkedQueue();
    private final CrashingScheduledThreadPoolExecutor e;
    /**
     * Deadline on the elapsedRealtime clock, in milliseconds, before which each batch is
     * discarded; it is written by the upload task.
     */
    private volatile long f;

    a(Context context, String key, long intervalSeconds, String url) {
        // The superclass needs a Looper at construction, so h() starts the handler thread before
        // any field is assigned.
        super(h());
        this.e = new CrashingScheduledThreadPoolExecutor(1);
        Args.notNull(context, "context");
        Args.positive(intervalSeconds, "uploadIntervalSeconds");

        this.a_3 = context;
        this.b_3 = key;
        this.c = url;

        this.e.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        this.e.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);

        // With an initial delay of 0 the first upload runs at once; each later run starts
        // intervalSeconds after the previous one ends, so runs never overlap.
        this.e.scheduleWithFixedDelay(new b(), 0L, intervalSeconds, TimeUnit.SECONDS);
    }

    private static Looper h() {
        HandlerThread thread = new HandlerThread(g, 10);
        thread.start();
        return thread.getLooper();
    }

    @Override
    public void handleMessage(Message msg) {
        switch(msg.what) {
            case 1:
                this.d.add((Transaction)msg.obj);
                break;
            case 2:
                this.e.execute(new a.b());
                break;
            default:
                // Any other what value throws on the handler thread.
                throw new RuntimeException("Unhandled message.");
        }

    }

    private final class b implements Runnable {

        @Override
        public void run() {
            Log.d(a.g, "Upload Task: Running.");
            android.os.Process.setThreadPriority(10);

            // 1. Check for pending transactions
            if (a.this.d.isEmpty()) {
                Log.d(a.g, "Upload Task: Skipped. No completed transactions.");
                return;
            }

            // Snapshot of the queue; transactions added after this point wait for a later run.
            List pendingTransactionsList = new ArrayList(a.this.d);

            // 2. Check network
            if (!Android.isConnected(a.this.a_3)) {
                Log.i(a.g, "Upload Task: Skipped. No active network.");
                return;
            }
            // Removes only the snapshotted items, so items added since the copy stay queued; the
            // removed ones are not requeued whatever happens below.
            a.this.d.removeAll(pendingTransactionsList);

            // 3. Check Suspension
            if (SystemClock.elapsedRealtime() < a.this.f) {
                Log.i(a.g, "Upload Task: Skipped. Upload suspended by server. Data discarded.");
                return;
            }

            try {
                // 4. Build Payload
                JSONObject data = com.talrazo.android.apm.b.d(a.this.a_3, a.this.b_3, pendingTransactionsList);
                byte[] response = com.talrazo.android.apm.b.j(data.toString(), a.this.c);

                // 5. Parse Response
                try {
                    JSONObject responseJson = new JSONObject(new String(response));
                    boolean suspendFlag = com.talrazo.android.apm.b.h(responseJson);
                    long offsetMs = com.talrazo.android.apm.b.g(responseJson);

                    if (suspendFlag) {
                        a.this.f = Long.MAX_VALUE;
                    } else {
                        // A missing offset reads as 0, which sets the deadline to now, so the next
                        // run is not suspended.
                        a.this.f = SystemClock.elapsedRealtime() + offsetMs;
                    }
                } catch (JSONException parseError) {
                    Log.e(a.g, "Upload Task: Error parsing JSON response.", parseError);
                }

            } catch (JSONException buildError) {
                Log.e(a.g, "Upload Task: Error constructing JSON data.", buildError);
            } catch (IOException uploadError) {
                Log.i(a.g, "Upload Task: Error uploading data.", uploadError);
            }

            Log.d(a.g, "Upload Task: Run completed.");
        }
    }
}

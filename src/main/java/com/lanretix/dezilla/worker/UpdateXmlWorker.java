package com.lanretix.dezilla.worker;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lanretix.dezilla.common.CpsMaintenanceUtil;
import com.lanretix.dezilla.common.LogUtil;
import com.lanretix.dezilla.common.PreferenceUtil;
import com.lanretix.dezilla.http.base.JsoupHelper;
import com.lanretix.dezilla.http.html.UpdateResponse;

import org.jsoup.nodes.Document;

import java.util.concurrent.CountDownLatch;

/**
 * バージョン更新 XML を取得する Worker です。
 */
public class UpdateXmlWorker extends Worker {
    public static final String TAG = "UpdateXmlWorker";

    /** Counted down once the listener has handled the fetch; fetchFailed tells how it ended. */
    private final CountDownLatch fetched = new CountDownLatch(1);
    private volatile boolean fetchFailed;

    public UpdateXmlWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Fetches the update XML asynchronously through the helper's listener, so this returns before
     * any response has been handled.
     */
    private void requestUpdateXml() {
        LogUtil.logInfo(TAG,"Log check: Update XML: request update XML.");
        JsoupHelper.getInstance().fetchDocument(getApplicationContext(), "https://updates.example/app/update_android.xml", new JsoupHelper.Listener() {
            @Override
            public void onSuccess(String url, Document document, String serverDate) {
                UpdateResponse res = new UpdateResponse(document);
                LogUtil.logInfo(TAG, "Log check: Update XML: obtain response.");
                if (!res.maintenance && !res.sorry) {
                    // The stored limit is an absolute epoch time: now plus the response's
                    // interval, e.g. 1000000 + 3600000 gives 4600000.
                    long limitTime = System.currentTimeMillis() + res.getTimeMillis();
                    PreferenceUtil.setUpdateXmlLimitTime(getApplicationContext(), limitTime);
                    // Saving happens only outside maintenance and sorry states, so a maintenance
                    // reply keeps the previous limit and settings.
                    res.savePreferences(getApplicationContext(), false);
                } else {
                    LogUtil.logDebug(TAG, "Log check: Update XML: maintenance=" + res.maintenance + ", sorry=" + res.sorry);
                    // A maintenance or sorry reply records the maintenance time instead of
                    // updating the limit.
                    CpsMaintenanceUtil.saveMaintenanceTime(getApplicationContext());
                }
                fetched.countDown();
            }

            @Override
            public void onFailure(String serverDate, String statusCode) {
                // A failed fetch changes no stored value, so the previous limit time stays in
                // effect until the retried work fetches it again.
                fetchFailed = true;
                fetched.countDown();
            }
        });
    }

    public static void enqueue(Context context) {
        // WorkManager を利用して Update XML を取得する
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(UpdateXmlWorker.class);

        // Expedited work is requested only above API 30; when quota runs out, the request runs as
        // ordinary work rather than being dropped.
        if (android.os.Build.VERSION.SDK_INT > 30) {
            builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
        }

        WorkRequest request = builder.build();
        WorkManager manager = WorkManager.getInstance(context);
        manager.enqueue(request);
    }

    @NonNull
    @Override
    public Result doWork() {
        requestUpdateXml();
        // Waits for the fetch's listener, so the work ends only once the response is handled; a
        // failed fetch asks WorkManager to retry the request.
        try {
            fetched.await();
        } catch (InterruptedException e) {
            return Result.retry();
        }
        return fetchFailed ? Result.retry() : Result.success();
    }
}

/*
 * A start-and-stop service that triggers FileUploadService's cache check on each start.
 */
package co.welnevo.nelson.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started once at launch by NelsonApp. It hands the pending-upload sync to FileUploadService's
 * cache check, which resumes or sends what an earlier run left behind, and stops itself.
 */
public class SyncService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FileUploadService.startCacheCheck(this);
        // Stopping by startId keeps the service alive if a later start arrived meanwhile.
        stopSelf(startId);
        // The system does not restart it after killing it.
        return START_NOT_STICKY;
    }
}

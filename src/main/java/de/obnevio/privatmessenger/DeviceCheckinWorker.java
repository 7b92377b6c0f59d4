/*
 * Runs the check-in state machine in the background. It exits early when no PIN is configured. If
 * a compromise is present, it wipes and reports it; otherwise it expires local data once the
 * deadline passes and broadcasts the expiry. Any exception returns retry, so WorkManager runs the
 * work again.
 */
package de.obnevio.privatmessenger;

import android.content.Context;
import android.content.Intent;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/** Handles compromise wipes and reports as well as check-in expiry in the background. */
public final class DeviceCheckinWorker extends Worker{
 public DeviceCheckinWorker(Context c,WorkerParameters p){super(c,p);}
 @Override public ListenableWorker.Result doWork(){
  try{
   DeviceCheckinService guard=new DeviceCheckinService(getApplicationContext());
   if(!guard.isConfigured())return Result.success();
   // Safe to repeat, because the wipe skips itself once wipeComplete is set.
   if(guard.isCompromised())DeviceCheckinService.wipeCompromisedData(getApplicationContext());
   if(guard.isCompromiseReportPending()){
    AccountSetupService setup=new AccountSetupService(getApplicationContext());
    try{
     AccountSetupService.Profile p=setup.currentProfile();
     // The report flag is cleared only after the report call returns. Without an account, retry
     // keeps the report pending.
     if(p!=null&&!p.accountId.isEmpty()){new RelayApiClient(getApplicationContext()).reportAccountCompromised(p.accessToken());guard.markCompromiseReported();}
     else return Result.retry();
    }finally{setup.close();}
    // Rescheduling follows the state change so the schedule matches the new record.
    DeviceCheckinScheduler.sync(getApplicationContext(),false);
    return Result.success();
   }
   if(guard.isCompromised()){
    DeviceCheckinScheduler.sync(getApplicationContext(),false);
    return Result.success();
   }
   if(!guard.isDeadlineReached())return Result.success();
   if(!DeviceCheckinService.expireAndWipeLocalData(getApplicationContext()))return Result.success();
   DeviceCheckinScheduler.sync(getApplicationContext(),false);
   Context c=getApplicationContext();
   // setPackage limits delivery of the broadcast to this app's own receivers.
   c.sendBroadcast(new Intent("de.obnevio.privatmessenger.DEVICE_HISTORY_EXPIRED").setPackage(c.getPackageName()));
   return Result.success();
  }catch(Exception e){return Result.retry();}
 }
}

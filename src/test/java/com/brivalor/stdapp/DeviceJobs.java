package com.brivalor.stdapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's job scheduler for JobIntentService work: Robolectric's JobScheduler keeps a job
 * but not its work intent, so the work is kept here and Device runs it.
 */
@Implements(JobIntentService.class)
public class DeviceJobs extends ShadowService {

    /**
     * Static, so work queued from any context lands in one list, in the order it was queued.
     */
    static final List<Intent> sWork = new ArrayList<>();

    @Implementation
    protected static void enqueueWork(Context context, ComponentName component, int jobId, Intent work) {
        // The work is copied and given the target component, so Device can tell which service
        // should run it. The jobId is not kept.
        sWork.add(new Intent(work).setComponent(component));
    }
}

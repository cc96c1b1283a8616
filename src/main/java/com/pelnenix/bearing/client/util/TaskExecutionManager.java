/*
 * Starts an AsyncTask with the given parameters on AsyncTask's shared thread pool, going through
 * an instrumentation wrapper.
 */
package com.pelnenix.bearing.client.util;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.concurrent.Executor;

public class TaskExecutionManager<T> {
  
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public final void execute( AsyncTask<T,?,?> task, T ... params ){
    // The shared pool lets this task run alongside others instead of queueing behind them
    // serially.
    Executor exe = AsyncTask.THREAD_POOL_EXECUTOR;
    if( !(task instanceof AsyncTask) ){
      task.executeOnExecutor(exe, params );
    } else {
      AsyncTaskInstrumentation.executeOnExecutor((AsyncTask) task, exe,
          	params);
    }
  }

}

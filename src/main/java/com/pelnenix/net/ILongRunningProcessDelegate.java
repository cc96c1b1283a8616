/*
 * Callback contract through which a long-running task, such as LargeFileDownloader, reports its
 * start, percent progress, completion and errors.
 */
package com.pelnenix.net;

public interface ILongRunningProcessDelegate {
    void processDidBeginTask(Object source, String message);
    void processDidUpdateToPercentComplete(Object source, int percentComplete);
    void processDidComplete(Object source, String message);
    void processDidError(Object source, String message, Exception e);
}

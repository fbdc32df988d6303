/*
 * Runs doTask repeatedly on the AsyncTask background thread. The loop ends when a subclass returns
 * FINISH, when the thread is interrupted, or when finish() is called from another thread. The
 * finished flag is the shared stop signal, checked before each pass, and exitCode records why the
 * loop ended.
 */
package com.fendavel.irisco.smarthome.v2.services.async;

import android.os.AsyncTask;

import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.LogDebug;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractAsyncTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "AbstractAsyncTask";

    protected enum TaskAction { REPEAT, FINISH }

    protected enum ExitCode { OK, INTERRUPTED, MANUALLY_STOPPED }

    private ICAPI icapi;

    private final AtomicBoolean finished = new AtomicBoolean(false);

    private ExitCode exitCode = ExitCode.OK;

    /**
     * Creates the ICAPI client once but authenticates on every call. A failed login throws, and
     * when this happens inside doTask the loop logs the error and tries again.
     */
    public ICAPI getICAPI(){
        RGUser rgUser = RGUser.getInstance();
        if(icapi == null){
            icapi = new ICAPI();
        }
        boolean authenticated = icapi.authenticate(ConstantsRisco.getActivity(), rgUser.getUserName(), rgUser.getPassword());
        if(!authenticated) {
            throw new IllegalStateException("User is not authenticated");
        }
        return icapi;
    }

    @Override
    protected Void doInBackground(Void... params) {
        boolean repeated = false;
        while (!finished.get()) {
            try {
                // The first pass runs at once. Later passes wait timeBetweenRetry first, which is
                // 2000 ms by default.
                if (repeated) {
                    TimeUnit.MILLISECONDS.sleep(timeBetweenRetry());
                }
                if (doTask() == TaskAction.FINISH) {
                    finished.set(true);
                    return null;
                }
            } catch (InterruptedException e) {
                // Interruption can come from the sleep or from doTask, and either one ends the
                // loop.
                exitCode = ExitCode.INTERRUPTED;
                finished.set(true);
                return null;
            } catch (Throwable error) {
                LogDebug.i(TAG, "doInBackground=" + error.getMessage());
            }
            repeated = true;
        }
        finished.set(true);
        return null;
    }

    protected void onFinished() {

    }

    protected void onInterrupted() {

    }

    protected void onError(Throwable error) {

    }

    protected abstract TaskAction doTask() throws Exception;

    /**
     * Takes effect at the next loop check, so a doTask or sleep already under way completes first.
     */
    public void finish() {
        exitCode = ExitCode.MANUALLY_STOPPED;
        finished.set(true);
    }

    protected long timeBetweenRetry() {
        return TimeUnit.SECONDS.toMillis(2);
    }

    public ExitCode getExitCode() {
        return exitCode;
    }
}

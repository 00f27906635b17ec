/*
 * Runs one FFmpeg command as an AsyncTask: doInBackground executes the argument array on the
 * executor, and onPostExecute passes the return code and FFmpeg's last command output to the
 * ResultCallback on the UI thread.
 */
package com.torbelio.subtitle;

import android.os.AsyncTask;

public class FfmpegAsyncTask extends AsyncTask<String, Integer, Integer> {

    private final ResultCallback callback;

    @Override
    protected Integer doInBackground(String[] strings) {
        return runFfmpeg(strings);
    }

    @Override
    protected void onPostExecute(Integer result) {
        notifyResult(result);
    }

    public FfmpegAsyncTask(ResultCallback callback) {
        this.callback = callback;
    }

    protected Integer runFfmpeg(String... argumentsArray) {
        return com.arthenica.mobileffmpeg.FFmpeg.execute(argumentsArray);
    }

    protected void notifyResult(Integer rc) {
        if (this.callback != null) {
            // The output is read after the task ends; a command that finishes in between on
            // another task could replace it.
            this.callback.apply(rc, com.arthenica.mobileffmpeg.FFmpeg.getLastCommandOutput());
        }
    }
}

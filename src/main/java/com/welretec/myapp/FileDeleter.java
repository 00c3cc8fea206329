package com.welretec.myapp;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports to its callback on the main thread whether all
 * of them are gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    /**
     * Receives the result of a delete.
     */
    public interface FileDeleteCallback
    {
        void onResult(boolean deleteResult);
    }

    private final FileDeleteCallback callback;

    public FileDeleter(FileDeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean result = true;
        for (String path : paths)
        {
            File file = new File(path);
            result &= file.delete() || !file.exists();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        if (callback != null)
        {
            callback.onResult(result);
        }
    }
}

/*
 * Wraps File.delete in an AsyncTask so the delete runs on a background thread, and hands its
 * boolean result to an optional callback on the main thread.
 */
package com.caldedex.lagusunda;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports the result on it.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteFileCallback
	{
		void onDeleteResult(boolean success);
	}

	private final DeleteFileCallback callback;

	public DeleteFileTask(DeleteFileCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only the first path is used, and delete returns false when the file is missing or can't
		// be removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		// A null callback is allowed, and the result is then dropped.
		if (callback != null)
			callback.onDeleteResult(success);
	}
}

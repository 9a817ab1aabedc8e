package com.mirono.AlfarizkiDev;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and gives the result back on the main thread.
 */
public class FileDeleteTask
	extends		AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onResult(boolean success);
	}

	private final DeleteCallback		callback;

	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}
	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only the first path is deleted. The result is false when the file did not exist as well
		// as when deletion failed.
		return new File(paths[0]).delete();
	}
	@Override
	protected void onPostExecute(Boolean success)
	{
		// This runs on the main thread; a cancelled task never reaches it.
		callback.onResult(success);
	}
}

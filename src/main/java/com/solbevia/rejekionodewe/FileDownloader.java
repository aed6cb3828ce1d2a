/*
 * Each start creates a Download task on the thread pool and tracks it in downloads; the task
 * broadcasts DOWNLOADING, then PROGRESS per chunk, then DOWNLOADED, ERROR or CANCELLED. When the
 * last task ends, the service stops itself, and onDestroy cancels whatever is still tracked. The
 * set is touched only from onStartCommand, from onDestroy and from the tasks' main-thread
 * callbacks.
 */
package com.solbevia.rejekionodewe;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Fetches FROM_URI into TO_PATH off the main thread. Several downloads may run at once; each
 * reports through local broadcasts that carry the extras it was started with. Stopping the
 * service cancels the downloads still running.
 */
public class FileDownloader extends Service {
	// Downloads still running; used on the main thread only.
	private final Set<Download> downloads = new HashSet<>();

	@Override public IBinder onBind(Intent intent) {
		return null;
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		Download download = new Download(intent);
		downloads.add(download);
		// Not the serial executor, so downloads run side by side.
		download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return START_NOT_STICKY;
	}

	@Override public void onDestroy() {
		for (Download download : downloads) {
			// cancel(false) does not interrupt, so a task blocked in connect or read carries on
			// until the next chunk returns and isCancelled is checked.
			download.cancel(false);
		}
		super.onDestroy();
	}

	/**
	 * One download. doInBackground returns null when the file is whole, else the error message.
	 */
	private class Download extends AsyncTask<Void, Void, String> {
		private final Intent request;

		Download(Intent request) {
			this.request = request;
		}

		/**
		 * A broadcast with all the extras of the request, FROM_URI, TO_PATH and
		 * AUDIO_CACHE_FILENAME among them.
		 */
		private Intent result(String action) {
			Intent intent = new Intent("com.solbevia.rejekionodewe.FileDownloader.broadcast." + action);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtras(request);
			return intent;
		}

		private void send(Intent intent) {
			LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
		}

		@Override protected String doInBackground(Void... params) {
			// Sent from the worker thread; LocalBroadcastManager delivers it later on the main
			// thread.
			send(result("DOWNLOADING"));
			String toPath = request.getStringExtra("com.solbevia.rejekionodewe.extra.TO_PATH");
			File file = new File(toPath);
			// Without OVERWRITE, an existing target is an error and no connection is made.
			if (!request.getBooleanExtra("com.solbevia.rejekionodewe.extra.OVERWRITE", false)
					&& file.exists())
			{
				return "File exists: " + toPath;
			}
			// The bytes go to a part file first, so a failed download leaves no partial file.
			File part = new File(toPath + ".part");
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection)new URL(
						request.getStringExtra("com.solbevia.rejekionodewe.extra.FROM_URI")).openConnection();
				connection.setRequestProperty("Accept",
						request.getStringExtra("com.solbevia.rejekionodewe.extra.ACCEPT_HEADER"));
				int code = connection.getResponseCode();
				// Any code of 400 or more ends the download, for example as "HTTP 404 Not Found".
				if (code >= 400) {
					return "HTTP " + code + " " + connection.getResponseMessage();
				}
				String type = connection.getContentType();
				ArrayList<String> unacceptable = request.getStringArrayListExtra(
						"com.solbevia.rejekionodewe.extra.UNACCEPTABLE_MIME_TYPES");
				// Only the media type before any parameters is compared, so "text/html;
				// charset=utf-8" is matched as "text/html".
				if (type != null && unacceptable != null
						&& unacceptable.contains(type.split(";")[0].trim()))
				{
					return "Unacceptable type: " + type;
				}
				// This is -1 when the server sends no length, and it is passed on unchanged as
				// TOTAL_BYTES.
				long total = connection.getContentLengthLong();
				long bytes = 0;
				try (InputStream in = connection.getInputStream();
						OutputStream out = new FileOutputStream(part))
				{
					byte[] buffer = new byte[65536];
					for (int count; (count = in.read(buffer)) > 0; ) {
						// A cancelled task gets onCancelled, not onPostExecute, so this null is
						// never read as success; finally removes the part file.
						if (isCancelled()) return null;
						out.write(buffer, 0, count);
						bytes += count;
						Intent progress = result("PROGRESS");
						progress.putExtra("com.solbevia.rejekionodewe.extra.PROGRESS_BYTES", bytes);
						progress.putExtra("com.solbevia.rejekionodewe.extra.TOTAL_BYTES", total);
						send(progress);
					}
				}
				// A failed rename is reported as an error, and the part file is removed in
				// finally.
				if (!part.renameTo(file)) {
					return "Unable to write " + toPath;
				}
				return null;
			} catch (IOException e) {
				return e.toString();
			} finally {
				// After a successful rename the part file is gone, so this delete does nothing.
				part.delete();
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		@Override protected void onPostExecute(String error) {
			if (error == null) {
				send(result("DOWNLOADED"));
			} else {
				Intent intent = result("ERROR");
				intent.putExtra("com.solbevia.rejekionodewe.extra.ERROR_MESSAGE", error);
				send(intent);
			}
			finished();
		}

		@Override protected void onCancelled(String error) {
			send(result("CANCELLED"));
			finished();
		}

		private void finished() {
			downloads.remove(this);
			if (downloads.isEmpty()) {
				stopSelf();
			}
		}
	}
}

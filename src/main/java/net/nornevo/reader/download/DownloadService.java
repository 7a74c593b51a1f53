/*
 * Keeps at most one worker thread per service instance, created in onStartCommand and cleared by
 * the worker itself; mLock guards the worker reference and the last start id. The worker claims an
 * episode, publishes it in mLatestEpisode, runs GetEpisodeList synchronously, then marks the
 * episode for refresh if the table still shows it DOWNING. It exits when the queue is empty, the
 * network fails or the service is destroyed, and ends by broadcasting ACTION_DOWNLOAD_CHANGED.
 */
package net.nornevo.reader.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.net.SocketException;
import java.net.UnknownHostException;

import net.nornevo.reader.db.TableAntiOrder;
import net.nornevo.reader.db.TableTaskDownload;
import net.nornevo.reader.model.DownloadEpisode;
import net.nornevo.reader.model.DownloadEpisode.DownloadStatus;
import net.nornevo.reader.utils.Log;

/**
 * Runs the download queue kept in task_download, one episode at a time on a worker thread. Each
 * start (from DownloadReceiver) only makes sure the worker runs; pausing, resuming and deleting
 * are done by callers on the table, which the running download checks page by page. The worker
 * takes the waiting episode with the lowest id, then the first waiting episode of that comic in
 * the comic's chosen order, and downloads it through GetEpisodeList. The service stops itself
 * when nothing waits, and when the network fails.
 */
public class DownloadService extends Service {
	private static final String TAG = DownloadService.class.getSimpleName();

	/**
	 * The episode being downloaded, or null when none is.
	 */
	public static volatile DownloadEpisode mLatestEpisode;

	private final Object mLock = new Object();
	private Thread mWorker;
	private int mLastStartId;
	/**
	 * Set in onDestroy and read by the worker between episodes, so a download in progress still
	 * runs to its end.
	 */
	private volatile boolean mDestroyed;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Episodes left downloading by a run that was killed go back to the queue.
		TableTaskDownload.stopDowningTasks(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		synchronized (mLock) {
			mLastStartId = startId;
			if (mWorker == null) {
				mWorker = new Thread(mQueueRunner, TAG);
				mWorker.start();
			}
		}
		// Not sticky: after being killed the service is not restarted by the system, only by a new
		// start.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		mDestroyed = true;
		super.onDestroy();
	}

	/**
	 * Claims the next episode (marks it DOWNING), or returns null when none waits.
	 */
	private DownloadEpisode claimNextEpisode() {
		DownloadEpisode first = TableTaskDownload.findNewTask(this);
		if (first == null) {
			return null;
		}
		boolean isReverse = TableAntiOrder.isReverse(this, first.comicId, first.resId);
		// The lowest-id waiting episode only picks the comic; the episode returned is that comic's
		// first waiting one in the chosen order, which may be a different episode.
		DownloadEpisode episode = TableTaskDownload.findNewTaskById(this, first.comicId, isReverse);
		if (episode != null) {
			// Only the returned object's status is set here.
			episode.downStatus = DownloadStatus.DOWNING;
		}
		return episode;
	}

	private final Runnable mQueueRunner = new Runnable() {

		@Override
		public void run() {
			boolean networkFailed = false;
			while (!mDestroyed && !networkFailed) {
				DownloadEpisode episode;
				synchronized (mLock) {
					episode = claimNextEpisode();
					if (episode == null) {
						// Under the lock, so a start arriving now either sees this worker or
						// starts a new one; stopSelf(startId) keeps the service for a newer start.
						mWorker = null;
						mLatestEpisode = null;
						// stopSelf with the last start id lets the system stop the service only
						// when no newer start has arrived.
						stopSelf(mLastStartId);
						break;
					}
				}
				mLatestEpisode = episode;
				Log.i(TAG, "download episode " + episode.id + " of comic " + episode.comicId);
				try {
					new GetEpisodeList(DownloadService.this, episode).execute();
				} catch (UnknownHostException | SocketException e) {
					// The episode waits again; DownloadReceiver restarts the service when a
					// network comes back.
					Log.e(TAG, "network failed: " + e);
					TableTaskDownload.stopDowningTasks(DownloadService.this);
					networkFailed = true;
				} catch (IllegalArgumentException e) {
					Log.e(TAG, "bad episode data: " + e);
					// A bad episode is marked for refresh and the loop goes on to the next one.
					TableTaskDownload.setTaskRefresh(DownloadService.this, episode.id);
				}
				// Still DOWNING means it ended without its last page (no slides, too few slides):
				// it is marked for refresh so the queue moves on.
				if (TableTaskDownload.getDownStatus(DownloadService.this, episode.id) == DownloadStatus.DOWNING.getValue()) {
					TableTaskDownload.setTaskRefresh(DownloadService.this, episode.id);
				}
			}
			// An empty queue already cleared the worker inside the loop; these cases clear it
			// here, and only a network failure stops the service, since destruction is already
			// under way.
			if (networkFailed || mDestroyed) {
				synchronized (mLock) {
					mWorker = null;
					mLatestEpisode = null;
					if (networkFailed) {
						stopSelf(mLastStartId);
					}
				}
			}
			sendBroadcast(new Intent("net.nornevo.reader.ACTION_DOWNLOAD_CHANGED"));
		}
	};
}

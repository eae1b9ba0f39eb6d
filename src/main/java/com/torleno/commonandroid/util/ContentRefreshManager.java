/*
 * Runs content refreshes on a two-thread pool and tracks each one by content id. startRefresh
 * submits a task that calls the subclass's getContent and turns its outcome into a RefreshStatus.
 * The task reports that status through notifyCompletionStatusChange, which moves the id from the
 * in-progress map to the completed map and posts the status to every registered Handler.
 * getRefreshStatus lets callers poll the same maps and also collects finished futures itself.
 * Every method that touches the maps or the handler list synchronizes on the manager.
 */
package com.torleno.commonandroid.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class ContentRefreshManager<T extends ContentRefreshManager.ContentMeta> {
	static final int MAX_THREADS = 2;
	/**
	 * At most two getContent calls run at once; further refreshes wait in the pool's queue.
	 */
	ExecutorService executor = Executors.newFixedThreadPool(MAX_THREADS);
	List<Handler> completionHandlers = new ArrayList<>();
	/**
	 * An id sits in at most one of the two maps: starting a refresh removes it from the completed
	 * map, and finishing moves it across.
	 */
	Map<String, Future<RefreshStatus>> inProgressMap = new HashMap<>();
	Map<String, RefreshStatus> completedMap = new HashMap<>();

	public interface ContentMeta {
		String getId();
	}

	public synchronized void addCompletionHandler(Handler handler) {
		completionHandlers.add(handler);
	}

	public synchronized void removeCompletionHandler(Handler handler) {
		completionHandlers.remove(handler);
	}

	/**
	 * Only amends a status already in the completed map; an id still refreshing or never refreshed
	 * is left alone.
	 */
	public synchronized void setErrorStatus(String id, Throwable ex) {
		RefreshStatus status = completedMap.get(id);
		if (status != null) {
			status.setSuccess(false);
			status.setRefreshing(false);
			status.setException(ex);
		}
	}

	/**
	 * No future gives the stored result, or a new success status if there is none. A running
	 * future gives a new status with refreshing set. A finished future is unwrapped, with a task
	 * failure or cancellation turned into a failed status holding the exception, and the id is
	 * then moved to the completed map.
	 */
	public synchronized RefreshStatus getRefreshStatus(String id) {
		RefreshStatus status = completedMap.get(id);
		Future<RefreshStatus>future = inProgressMap.get(id);
		if(future==null) {
			// nothing in progress and nothing completed yet
			if(status==null) {
				status = new RefreshStatus();
				status.setContentId(id);
				status.setSuccess(true);
			}
		} else {
			status = new RefreshStatus();
			status.setContentId(id);
			status.setRefreshing(true);
			// future is present and done
			if(future.isDone()) {
				try {
					status = future.get();
				} catch (ExecutionException ex) {
					Log.i(getClass().getSimpleName(), "execution exception", ex);
					status.setSuccess(false);
					status.setRefreshing(false);
					status.setException(ex);
				} catch (CancellationException ex) {
					Log.i(getClass().getSimpleName(), "cancellation exception");
					status.setSuccess(false);
					status.setRefreshing(false);
					status.setException(ex);
				}
				catch( InterruptedException ix) {
					Log.i(getClass().getSimpleName(), "got exception for done future", ix);
				}
				// Does the same bookkeeping as notifyCompletionStatusChange for futures that
				// finish without calling it, such as one cancelled before it started.
				inProgressMap.remove(id);
				completedMap.put(id, status);
			}
		}
		return status;
	}

	/**
	 * Starting a refresh for an id already in progress replaces its map entry. The older task
	 * keeps running and still notifies handlers, but no longer updates the maps.
	 */
	public synchronized void startRefresh( T info,  final Context context) {

		Log.i(getClass().getSimpleName(), "startRefresh()");
		// Holds this refresh's own future, so its completion leaves a newer refresh of the id alone.
		final Object[] self = new Object[1];
		Future<RefreshStatus>future = executor.submit(new Callable<RefreshStatus>() {
			T contentMeta = info;
			@Override
			public RefreshStatus call() {
				RefreshStatus status = new RefreshStatus();
				status.setContentId(contentMeta.getId());
				status.setRefreshing(true);
				try {
					Log.i("refresh callable", "get content for id "+ contentMeta.getId());
					getContent(contentMeta, context);
					Log.i("refresh callable", "done content for id" + contentMeta.getId());
					status.setSuccess(true);
					status.setRefreshing(false);
				} catch (InterruptedException ie) {
					Log.i("refresh callable", "interrupted for id "+ contentMeta.getId());
					status.setSuccess(false);
					status.setRefreshing(false);
					status.setException(ie);
				} catch (IOException ioe) {
					Log.i("refresh callable", "io exception for id "+ contentMeta.getId());
					status.setSuccess(false);
					status.setRefreshing(false);
					status.setException(ioe);
				} catch (RuntimeException re) {
					Log.i("refresh callable", "runtime exception for id "+ contentMeta.getId());
					status.setSuccess(false);
					status.setRefreshing(false);
					status.setException(re);
				}
				notifyCompletionStatusChange(contentMeta.getId(), status, self);
				return status;
			}
		});
		Log.i(getClass().getSimpleName(), "created future for id " + info.getId());
		// Set before this method returns and releases the lock. The task's
		// notifyCompletionStatusChange needs the same lock, so it sees this value even if the task
		// finishes first.
		self[0] = future;
		inProgressMap.put(info.getId(), future);
		completedMap.remove(info.getId());
		Log.i(getClass().getSimpleName(), "EXIT startRefresh()");
	}

	/**
	 * Updates the maps only when this task's future is still the one registered for the id, then
	 * sends the status to every handler either way. Each message comes from its own handler, so it
	 * is delivered on that handler's thread.
	 */
	synchronized void notifyCompletionStatusChange(String id, RefreshStatus status, Object[] self) {
		if (inProgressMap.get(id) == self[0]) {
			inProgressMap.remove(id);
			completedMap.put(id, status);
		}
		for(Handler handler: completionHandlers) {
			Message message = handler.obtainMessage();
			message.obj = status;
			handler.sendMessage(message);
		}

	}
	/**
	 * cancel(true) interrupts a running task, which stops early only if getContent reacts with an
	 * InterruptedException. A task cancelled before it starts never notifies and stays in the
	 * in-progress map until getRefreshStatus collects it.
	 */
	public synchronized void stopRefresh(String id) {
		Future<RefreshStatus>future = inProgressMap.get(id);
		if(future!=null) {
			Log.i("ContentRefreshService", "cancelling refresh");
			future.cancel(true);
		}

	}

	/**
	 * True if any completed id holds a failed status; ids still in progress are not considered.
	 */
	public synchronized boolean getAnyError() {
		for(Map.Entry<String, RefreshStatus> entry: completedMap.entrySet()) {
			if(!entry.getValue().isSuccessful() && !entry.getValue().isRefreshing())
				return true;
		}
		return false;
	}

	/**
	 * Counts started refreshes not yet moved to the completed map, which can include finished
	 * futures that getRefreshStatus has not yet collected.
	 */
	public synchronized int getRefreshingCount() {
		return inProgressMap.size();
	}

	/**
	 * Only forgets tracked ids. Running tasks continue, and when they finish their futures no
	 * longer match, so they notify handlers without repopulating the maps.
	 */
	public synchronized void reset() {
		inProgressMap.clear();
		completedMap.clear();
	}

	/**
	 * Runs on a pool thread. Returning normally marks success; an IOException,
	 * InterruptedException or RuntimeException marks failure.
	 */
	protected abstract void getContent(T info, Context context) throws IOException, InterruptedException;



	/**
	 * Implements ContentMeta so a status is identified by the same id as the content it describes.
	 */
	public static class RefreshStatus implements ContentMeta, Serializable {
		boolean refreshing;
		boolean success;
		Throwable exception;
		String metaId;

		public void setRefreshing(boolean refreshing) {
			this.refreshing = refreshing;
		}
		public boolean isRefreshing() {
			return refreshing;
		}
		public boolean isSuccessful() {
			return success;
		}
		public void setSuccess(boolean success) {
			this.success = success;
		}

		public void setException(Throwable e) {
			this.exception = e;
		}

		public Throwable getException() {
			return exception;
		}

		public void setContentId(String id) {
			this.metaId = id;
		}
		public String getContentId() {
			return metaId;
		}
		@Override
		public String getId() {
			return getContentId();
		}
	}
}

/*
 * Runs as a queued background service that reads every book's ISBN from the local database, has
 * CoverDownloader fetch each cover, and shows progress in a notification. onHandleIntent registers
 * a receiver for the stop action, builds the notification, then runs the download loop. Tapping
 * the notification broadcasts that action, which sets a flag the loop checks after each cover. The
 * end state (stopped, failed or completed) appears both in the notification and as a toast.
 */
package com.selledor.mylibman;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Background downloader for book covers of all books in the collection.
 */
public class ServiceClassCoverDownload extends IntentService {

	NotificationManager notificationManager;
	NotificationCompat.Builder notificationBuilder;

	Context context;
	
	/**
	 * Every notify call uses this id, so each update replaces the same notification instead of
	 * adding a new one.
	 */
	int notificationId = 2;
	
	/**
	 * Volatile because the receiver writes it on the main thread while the loop reads it on the
	 * worker thread.
	 */
	volatile boolean stopRequested;
		
	public ServiceClassCoverDownload() {
		super("ServiceClassCoverDownload");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Reset so that a stop from an earlier intent does not cancel this run.
		this.stopRequested = false;
		this.context = getApplicationContext();

		// receiver for stop intent
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.selledor.mylibman.ServiceClassCoverDownload.STOP");
		// Registered before the loop starts, so a stop sent during any download is seen.
		registerReceiver(stopReceiver, intentFilter);
		
		this.initNotification();
		
		this.downloadCovers();		
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		 this.unregisterReceiver(this.stopReceiver);
		 super.onDestroy();
	}

	protected void initNotification() {
		// tapping the notification broadcasts the stop action
		Intent stop = new Intent();
		stop.setAction("com.selledor.mylibman.ServiceClassCoverDownload.STOP");
		PendingIntent stopPendingIntent = PendingIntent.getBroadcast(context, 0, stop, 0);		
		
		this.notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		this.notificationBuilder = new NotificationCompat.Builder(context);
		this.notificationBuilder
		   .setContentTitle(context.getResources().getString(R.string.download_covers))
		   .setContentText(context.getResources().getString(R.string.in_progress))
		   .setContentIntent(stopPendingIntent)
		   .setSmallIcon(R.drawable.ic_launcher);
	}

	/**
	 * Downloads covers for each book in the list provided by the database.
	 */
	protected void downloadCovers() {
		 
		showToast(context.getResources().getString(R.string.caching_of_book_cover_has_started_in_the_background));
		
		try {
			// set progress indeterminate
			notificationBuilder.setProgress(0, 0, true);
			// The bar stays indeterminate until the ISBN list has been read and its size is known.
			notificationManager.notify(this.notificationId, notificationBuilder.build());
				
			// cancel if stop was requested
			if(stopRequested) {
				showStatusMessage(context.getResources().getString(R.string.download_terminated));
				return;
			}
			
			BookDatabase db = new BookDatabase(context);
			ArrayList<HashMap<String, String>> isbnList = db.getBookIsbnList();
			db.close();
			
			CoverDownloader cd = new CoverDownloader(context);
			String localFileName = null;
			
			// With 3 books the bar advances 1/3, 2/3, 3/3, one step after each download call
			// returns.
			int numberOfFiles = isbnList.size();
			int currentProgress = 0;
			String status = String.format(context.getResources().getString(R.string.x_covers_are_required), numberOfFiles);
			notificationBuilder.setContentText(status);
			
			for(final HashMap<String, String> isbn: isbnList) {
				// download cover
	        	localFileName = isbn.get("bookid") + "_" + isbn.get("bookname");
	    		cd.downloadCover(isbn.get("isbn"), localFileName);
	    		currentProgress++;
	    				
	    		notificationBuilder.setProgress(numberOfFiles, currentProgress, false);
				notificationManager.notify(this.notificationId, notificationBuilder.build());

				// cancel if stop was requested
				if(stopRequested) {
					showStatusMessage(context.getResources().getString(R.string.download_terminated));
					return;
				}
			}

		} catch(Exception e) {
			// Any exception from the database or the downloader ends the whole run, and the
			// remaining books are skipped.
			showStatusMessage(context.getResources().getString(R.string.download_failed));
			return;
		}
		
		showStatusMessage(context.getResources().getString(R.string.download_completed));
	}

	protected void showToast(String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
	
	protected void showStatusMessage(String message) {
		this.notificationBuilder
		.setContentText(message)
		.setProgress(0, 0, false);
		this.notificationManager.notify(this.notificationId, notificationBuilder.build());
		
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();		
	}
	

	// intent receiver for "stop download"
	private final BroadcastReceiver stopReceiver = new BroadcastReceiver()
    {
       @Override
       public void onReceive( Context context, Intent i)
       {
    		// The action is checked again even though the filter allows only this one.
    		if(i.getAction().equals("com.selledor.mylibman.ServiceClassCoverDownload.STOP")) {
    			stopRequested = true;
    		}
       }
    };

}

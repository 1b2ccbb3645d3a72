/*
 * Turns file-downloader broadcasts into status text, progress bar and menu updates on the owning
 * Podcast20360_Episode. Each of the three actions is ignored unless its source URI is non-empty
 * and equals the episode's current URI, so downloads of other episodes leave the screen untouched.
 * Progress, cancel and error handling each end by refreshing the download menu.
 */
package com.valratro.hati;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Receives notices from the FileDownloader
public class Podcast20360_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	
	final Podcast20360_Episode episode;
	
	public Podcast20360_Episode$FileDownloaderReceiver(
			Podcast20360_Episode owner) {
		this.episode = owner;
	}  // ctor
	
	@Override public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.valratro.hati.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String fromUri = intent.getStringExtra("com.valratro.hati.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (fromUri.equals(episode.getCurrentUri())) {
					long progress = 
							intent.getLongExtra("com.valratro.hati.extra.PROGRESS_BYTES", 0);
					long max = 
							intent.getLongExtra("com.valratro.hati.extra.TOTAL_BYTES", 0);
					// Downloads of unknown size report no total
					if (max > 0) {
						episode.showStatus(DisplayFormats.formatDownloadProgress(context, 
								progress, max, context.getString(R.string.downloading_x_of_y_bytesize)));
						// The progress bar takes byte counts divided by 1024 as int, so 2,621,440
						// of 10,485,760 bytes becomes 2560 of 10240.
						episode.setDownloadProgress(
								(int) (progress / 1024), 
								(int) (max / 1024));
					} else {
						// With no total, only the bytes received so far are shown and the progress
						// bar is left as it was.
						episode.showStatus(DisplayFormats.formatDownloadBytes(context, 
								progress, context.getString(R.string.downloading_x_bytesize)));
					}
					episode.updateDownloadMenu();
				}
			}
		} else if ("com.valratro.hati.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String fromUri = intent.getStringExtra("com.valratro.hati.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (fromUri.equals(episode.getCurrentUri())) {
					episode.setStatus(DownloadState.CANCELLED);
					episode.hideDownloadProgress();
					episode.updateDownloadMenu();
				}
			}
		} else if ("com.valratro.hati.FileDownloader.broadcast.ERROR".equals(action)) {
			String fromUri = intent.getStringExtra("com.valratro.hati.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (fromUri.equals(episode.getCurrentUri())) {
					String errorMessage = 
							intent.getStringExtra("com.valratro.hati.extra.ERROR_MESSAGE");
					// A non-empty message from the downloader is shown inside the error text;
					// otherwise the generic error state is set.
					if (errorMessage != null && errorMessage.length() > 0) {
						episode.showStatus(context.getString(R.string.error_message, errorMessage));
					} else {
						episode.setStatus(DownloadState.ERROR);
					}
					// Both cancel and error remove the progress bar because the download has
					// stopped.
					episode.hideDownloadProgress();
					episode.updateDownloadMenu();
				}
			}
		}
	}  // onReceive()
	
}  // FileDownloaderReceiver

/*
 * Queues toast texts and shows them later on the thread of the given handler. addToastMessage only
 * appends; showPendingToasts posts one task that shows every text queued by the time it runs as a
 * long toast and empties the list, and onDestroy drops texts not yet shown.
 */
package com.belvaren.monetize.core;

import android.content.Context;
import android.widget.Toast;

import com.belvaren.monetize.util.Logging;

import java.util.ArrayList;
import java.util.List;

public class ToastManager {

	private Context context;
	private final Logging logger = new Logging(this) {
		@Override
		protected boolean isDBG() {
			return false;
		}
	};
	private List<String> toastMessages;
	private android.os.Handler guiHandler;

	public ToastManager(Context context, android.os.Handler guiHandler){
		this.context = context;
		this.guiHandler = guiHandler;
		toastMessages = new ArrayList<>();
	}

	public void showPendingToasts(){
		guiHandler.post(new Runnable() {
			@Override
			public void run() {
				if (toastMessages.isEmpty()){logger.log("not found pending toasts.");}
				while (!toastMessages.isEmpty()) {
					// Taking from the front shows texts in the order added.
					String text = toastMessages.remove(0);
					logger.log("show toast " + text);
					Toast.makeText(context, text, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	public void addToastMessage(String text){
		toastMessages.add(text);
	}

	public void onDestroy(){
		toastMessages.clear();
	}
}

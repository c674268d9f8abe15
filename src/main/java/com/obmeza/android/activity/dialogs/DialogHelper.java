/*
 * Builds two kinds of plain Android dialog: a one-button message box, taking either string
 * resource IDs or literal strings, and an emoticon picker that appends a text smiley to an
 * EditText. The string variant hands show() to a shared Handler, so the message box appears on
 * that Handler's thread. The Handler is created when the class loads, so that first use must
 * happen on a thread with a Looper, normally the UI thread. The picker is returned unshown, and
 * each of its sixteen buttons appends its smiley and then dismisses the picker.
 */
package com.obmeza.android.activity.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;

import com.obmeza.android.R;

public class DialogHelper {
	/**
	 * Created with no Looper argument, so it binds to the Looper of whichever thread first loads
	 * DialogHelper, and every post runs on that thread.
	 */
	static Handler handler = new Handler();
	/**
	 * Both ints are string resource IDs, and the box is shown right away on the calling thread.
	 */
	public static void showOkDialog(Context ctx, int titleResource, int textResource) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(ctx);
		alertbox.setMessage(textResource);
		alertbox.setTitle(titleResource);
		// The listener is empty because an AlertDialog closes itself after a button click, so OK
		// only closes the box.
		alertbox.setNeutralButton(R.string.ok,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertbox.show();
	}
	/**
	 * Only configures the builder on the calling thread, while show() itself runs later on the
	 * handler's thread.
	 */
	public static void showOkDialog(Context ctx, final String title, final String text) {
		final AlertDialog.Builder alertbox = new AlertDialog.Builder(ctx);
		alertbox.setMessage(text);
		alertbox.setTitle(title);
		alertbox.setNeutralButton(R.string.ok,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// Posting means the method returns before the dialog exists, and show() runs once the
		// handler's thread reaches this message.
		handler.post(new Runnable() {
			@Override
			public void run() {
				alertbox.show();
			}
		});
		
	}

	/**
	 * Returns null when either argument is null; otherwise returns a title-less picker inflated
	 * from emoticon_pick, which the caller must show.
	 */
	public static Dialog createChooseEmoticonDialog(final Context ctx, final EditText input) {
		Dialog result = null;
		if (ctx != null && input != null) {
			final Dialog pickerDialog = new Dialog(ctx);
			pickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			pickerDialog.setContentView(R.layout.emoticon_pick);

			// The cast result is used without a null check, so the layout must contain every
			// smile1 to smile16 ID.
			ImageButton smile1 = (ImageButton) pickerDialog
					.findViewById(R.id.smile1);
			smile1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The smiley is padded with spaces so it stays apart from surrounding words;
					// for example, "hi" becomes "hi :) ".
					input.getText().append(" " + ":)" + " ");
					pickerDialog.dismiss();
				}

			});
			ImageButton smile2 = (ImageButton) pickerDialog
					.findViewById(R.id.smile2);
			smile2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					input.getText().append(" " + ":D" + " ");
					pickerDialog.dismiss();					
				}
			});
			ImageButton smile3 = (ImageButton) pickerDialog
					.findViewById(R.id.smile3);
			smile3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					input.getText().append(" " + ":(" + " ");
					pickerDialog.dismiss();					
				}
			});
			ImageButton smile4 = (ImageButton) pickerDialog
					.findViewById(R.id.smile4);
			smile4.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					input.getText().append(" " + ":X" + " ");
					pickerDialog.dismiss();					
				}
			});
			ImageButton smile5 = (ImageButton) pickerDialog
					.findViewById(R.id.smile5);
			smile5.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					input.getText().append(" " + ":P" + " ");
					pickerDialog.dismiss();					
				}
			});
			ImageButton smile6 = (ImageButton) pickerDialog
					.findViewById(R.id.smile6);
			smile6.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// This entry, and those for smile7, smile8, smile10, smile14 and smile16,
					// starts with two spaces rather than one, so "hi" becomes "hi  O:-) ".
					input.getText().append("  " + "O:-)" + " ");
					pickerDialog.dismiss();					
				}
			});
			ImageButton smile7 = (ImageButton) pickerDialog
					.findViewById(R.id.smile7);
			smile7.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					input.getText().append("  " + "<3" + " ");
					pickerDialog.dismiss();					
				}
			});
			ImageButton smile8 = (ImageButton) pickerDialog
					.findViewById(R.id.smile8);
			smile8.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					input.getText().append("  " + ":-/" + " ");
					pickerDialog.dismiss();					
				}
			});
			ImageButton smile9 = (ImageButton) pickerDialog
					.findViewById(R.id.smile9);
			smile9.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					input.getText().append(" " + ":'(" + " ");
					pickerDialog.dismiss();					
				}
			});
			ImageButton smile10 = (ImageButton) pickerDialog
					.findViewById(R.id.smile10);
			smile10.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					input.getText().append("  " + ":-*" + " ");
					pickerDialog.dismiss();					
				}
			});
			ImageButton smile11 = (ImageButton) pickerDialog
					.findViewById(R.id.smile11);
			smile11.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					input.getText().append(" " + "B-)" + " ");
					pickerDialog.dismiss();					
				}
			});
			ImageButton smile12 = (ImageButton) pickerDialog
					.findViewById(R.id.smile12);
			smile12.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					input.getText().append(" " + ";)" + " ");
					pickerDialog.dismiss();					
				}
			});
			ImageButton smile13 = (ImageButton) pickerDialog
					.findViewById(R.id.smile13);
			smile13.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					input.getText().append(" " + ":-O" + " ");
					pickerDialog.dismiss();					
				}
			});
			ImageButton smile14 = (ImageButton) pickerDialog
					.findViewById(R.id.smile14);
			smile14.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					input.getText().append("  " + "|-)" + " ");
					pickerDialog.dismiss();					
				}
			});
			ImageButton smile15 = (ImageButton) pickerDialog
					.findViewById(R.id.smile15);
			smile15.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					input.getText().append(" " + ":S" + " ");
					pickerDialog.dismiss();					
				}
			});
			ImageButton smile16 = (ImageButton) pickerDialog
					.findViewById(R.id.smile16);
			smile16.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					input.getText().append("  " +">:-)" + " ");
					pickerDialog.dismiss();					
				}
			});
			
			// Reached only when both ctx and input were non-null.
			result = pickerDialog;
		}
		return result;
	}

}

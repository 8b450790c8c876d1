/*
 * Builds and shows the app's dialogs: a plain alert with one neutral button, a cancellable spinner
 * progress dialog that is returned unshown, a level-complete dialog that reports taps through
 * DialogClose, and a next-level notice. The custom dialogs use a transparent animated style and
 * cannot be closed by back or outside touch, only through their own buttons.
 */
package com.welvabex.tebak.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.welvabex.tebak.R;
import com.welvabex.tebak.callback.TebakClick;
import com.welvabex.tebak.widgets.MagicButton;
import com.welvabex.tebak.widgets.MagicTextView;

public class DialogUtils {
	public static void alertDialog(Context context, String msg){
		alertDialog(context, null, msg);
	}

	public static void alertDialog(Context context, String title, String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if(title!=null)
			builder.setTitle(title);
		// The neutral button has no listener, so tapping it just closes the dialog.
		builder.setMessage(msg).setNeutralButton("Okay", null);
		builder.create().show();
	}

	/**
	 * Returned without show(), so the caller shows and dismisses it; back cancels it but an
	 * outside touch does not.
	 */
	public static ProgressDialog progressDialog(Context context, String msg){
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(msg);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);
		return dialog;
	}

	/**
	 * Both buttons pass the tapped view to dialogClose, so the caller tells share from play by
	 * that view; the clap sound plays once the dialog is shown.
	 */
	public static void congratsDialog(Context context, final DialogClose dialogClose, String scoreWord){
		final Dialog dialog = new Dialog(context, R.style.DialogTransparentAnim);
		dialog.setContentView(R.layout.congratsdialog_layout);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		final TextView textViewScore = (TextView) dialog.findViewById(R.id.textview_score);
		textViewScore.setText(scoreWord);

		MagicTextView textView = (MagicTextView) dialog.findViewById(R.id.textview_share);
		textView.setTypeface("fonts/Comix Loud.ttf");
		textView.setOnClickListener(new TebakClick() {
			@Override
			public void clickCallback(View view) {
				// Here the callback runs before dismiss, while the play button dismisses first and
				// then calls back.
				dialogClose.onCloseDialog(view);
				dialog.dismiss();
			}

			@Override
			public String getEventName(View view) {
				// Label string handed to TebakClick for this tap.
				return "facebook share";
			}
		});

		MagicTextView textViewPlay = (MagicTextView) dialog.findViewById(R.id.textview_play);
		textViewPlay.setTypeface("fonts/Comix Loud.ttf");
		textViewPlay.setOnClickListener(new TebakClick() {
			@Override
			public void clickCallback(View view) {
				dialog.dismiss();
				dialogClose.onCloseDialog(view);
			}

			@Override
			public String getEventName(View view) {
				return "Resume Playing";
			}
		});

		dialog.show();
		SoundUtils.playEffect(SoundUtils.SOUNDID_CLAP);
	}

	/**
	 * There is no callback: the button only dismisses the dialog.
	 */
	public static void nextDialog(Context context){
		final Dialog dialog = new Dialog(context, R.style.DialogTransparentAnim);
		dialog.setContentView(R.layout.next_level_dialog);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		MagicButton magicButton = (MagicButton) dialog.findViewById(R.id.magicbutton);
		magicButton.setOnClickListener(new TebakClick() {
			@Override
			public void clickCallback(View view) {
				dialog.dismiss();
			}

			@Override
			public String getEventName(View view) {
				return "next_level_opened";
			}
		});

		dialog.show();
	}

	/**
	 * Implemented by callers of congratsDialog; it receives the share or play view that was
	 * tapped.
	 */
	public interface DialogClose {
		public void onCloseDialog(View view);
	}
}

/*
 * Builds a dialog in the app's ProgressDialog style whose only content is a large indeterminate
 * spinner, and shows it at once. The shorter overloads pass no title, no message, not cancelable
 * and no cancel listener.
 */
package co.welnevo.nelson.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import co.welnevo.nelson.R;

public class LoadingDialog extends Dialog {

	public static LoadingDialog showLoading(Context c) {
		return showLoading(c, null, null, false);
	}

	public static LoadingDialog showLoading(Context c,
			CharSequence title,
			CharSequence message,
			boolean canCancel) {
		return showLoading(c, title, message, canCancel, null);
	}

	public static LoadingDialog showLoading(Context c,
			CharSequence title,
			CharSequence message,
			boolean canCancel,
			DialogInterface.OnCancelListener cancelListener) {

		LoadingDialog dialog = new LoadingDialog(c);

		if (title != null) {
			dialog.setTitle(title);
		}

		// When canCancel is false, the back key cannot close the dialog, so the caller must
		// dismiss the dialog it gets back.
		dialog.setCancelable(canCancel);
		dialog.setOnCancelListener(cancelListener);

		ProgressBar progress = new ProgressBar(c, null, android.R.attr.progressBarStyleLarge);
		dialog.addContentView(progress, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		dialog.show();

		return dialog;
	}

	public LoadingDialog(Context c) {
		super(c, R.style.ProgressDialog);
	}
}

/*
 * Shows a subclass's layout either as a normal full-screen activity or, when the launching
 * intent's boolean extra "is_dlg" is true, inside a Dialog that stands in for the window. In
 * dialog mode findViewById searches the dialog. Dismissing the dialog finishes the activity, and
 * cancelling it also sets RESULT_CANCELED.
 */
package co.welnevo.nelson.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import co.welnevo.nelson.R;

public class DialogActivity extends BaseActivity implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    private boolean isDialog;
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in onCreate, before a subclass calls setContentView; the extra defaults to false,
        // which means full-screen.
        isDialog = getIntent().getBooleanExtra("is_dlg", false);
    }

    @Override
    public void setContentView(int layoutResId) {
        if (!isDialog) {
            super.setContentView(layoutResId);
            getWindow().getDecorView().setBackgroundColor(android.support.v4.content.ContextCompat.getColor(this, android.R.color.background_light));
        } else {
            dialog = new Dialog(this, R.style.AppTheme_Dialog);

            dialog.setContentView(layoutResId);

            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnCancelListener(this);
            dialog.setOnDismissListener(this);

            dialog.show();

            // BaseActivity's setContentView is skipped in this branch, so progressView is looked
            // up here, through the overridden findViewById.
            progressView = findViewById(R.id.progress_view);
        }
    }

    @Override
    public View findViewById(int id) {
        // In dialog mode this needs setContentView to have run first, because dialog stays null
        // until then.
        return !isDialog ? super.findViewById(id) : dialog.findViewById(id);
    }

    @Override
    protected void onDestroy() {
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Any dismissal ends the activity, including the one made in onDestroy.
        finish();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        setResult(android.app.Activity.RESULT_CANCELED);
        finish();
    }
}

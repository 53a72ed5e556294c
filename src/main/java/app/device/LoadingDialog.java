/*
 * Non-cancelable progress dialog that shows a custom layout with one text label and sets its
 * message through that label.
 */
package app.device;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.TextView;

import com.selvito.sabikcontrol.R;

public class LoadingDialog extends ProgressDialog {
    public static LoadingDialog show(Context context, int resId) {
        return show(context, context.getString(resId));
    }

    private static LoadingDialog show(Context context, CharSequence message) {
        LoadingDialog dialog = new LoadingDialog(context);
        // Neither the back key nor a touch outside closes it, so the caller must keep the returned
        // dialog and dismiss it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog.setMessage(message);
        return dialog;
    }

    private LoadingDialog(Context context) {
        super(context);
    }

    @Override
    public void setMessage(CharSequence message) {
        // Each call re-inflates the layout and replaces the whole content view before setting the
        // label text.
        setContentView(R.layout.view_progress_dialog);
        TextView label = findViewById(R.id.progress_label);
        label.setText(message);
    }
}

// Stand-in for the Facebook SDK (sign-in service): plain replacement written from the app's calls.
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.StandInGraph;

/**
 * A plain AlertDialog in place of the web dialog. Sending reports the request id ("request");
 * cancelling, by button or back, reports a FacebookOperationCanceledException. The listener hears
 * exactly once.
 */
public class WebDialog extends AlertDialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private final OnCompleteListener onCompleteListener;
    private boolean completed;

    private WebDialog(Context context, String title, Bundle parameters, OnCompleteListener listener) {
        super(context);
        this.onCompleteListener = listener;
        setTitle(title);
        // Only "message" is read from the parameters and all other keys are ignored, whereas the
        // SDK's dialog passes every parameter on to the web page it loads.
        String message = (parameters != null) ? parameters.getString("message") : null;
        setMessage(message != null ? message : "");
        setButton(DialogInterface.BUTTON_POSITIVE, "Send", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Bundle values = new Bundle();
                // The id is made up on the device and no request reaches Facebook; in the SDK the
                // id comes back from the server after the request has been sent.
                values.putString("request", StandInGraph.newRequestId());
                complete(values, null);
            }
        });
        setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                complete(null, new FacebookOperationCanceledException("User canceled the dialog."));
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                complete(null, new FacebookOperationCanceledException("User canceled the dialog."));
            }
        });
    }

    private void complete(Bundle values, FacebookException error) {
        if (completed) {
            return;
        }
        completed = true;
        if (onCompleteListener != null) {
            onCompleteListener.onComplete(values, error);
        }
    }

    /**
     * Builds the app-requests dialog; the session must be open.
     */
    public static class RequestsDialogBuilder {
        private final Context context;
        private final Bundle parameters;
        private OnCompleteListener listener;

        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            if (session == null || !session.isOpened()) {
                throw new FacebookException("Attempted to use a Session that was not open.");
            }
            this.context = context;
            this.parameters = (parameters != null) ? parameters : new Bundle();
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, "Send requests", parameters, listener);
        }
    }
}

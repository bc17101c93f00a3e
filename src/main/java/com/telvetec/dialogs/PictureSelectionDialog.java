/*
 * Shows a titled dialog with a camera button and a gallery button, and passes the user's choice to
 * a delegate. newInstance stores the delegate in a static field that every instance shares. So it
 * has to run before the dialog is shown, and a later call replaces the delegate for any dialog
 * already open.
 */
package com.telvetec.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.evtenor.telvetec.R;

public class PictureSelectionDialog extends SherlockDialogFragment {

    private Button gallery, camera;
    public static final int GALLERY_REQUEST = 1000;
    public static final int CAMERA_REQUEST = 1001;
    /**
     * Static, so it is not part of the fragment's saved state; a recreated dialog reuses whichever
     * delegate newInstance stored last.
     */
    private static PictureSelectionDelegate myDelegate;

    public static PictureSelectionDialog newInstance(PictureSelectionDelegate delegate) {
        PictureSelectionDialog frag = new PictureSelectionDialog();
        myDelegate = delegate;
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.g_choosepicture_dialog, container, false);
        // The title is set on the dialog that the fragment owns, which is why it happens here in
        // onCreateView rather than in the layout.
        getDialog().setTitle(getResources().getString(R.string.change_picture));

        camera = (Button) view.findViewById(R.id.camera_button);
        gallery = (Button) view.findViewById(R.id.gallery_button);

        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    myDelegate.launchGallery();
            }
        });

        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDelegate.launchCamera();
            }
        });

        return view;
    }

    public interface PictureSelectionDelegate {

        void launchCamera();
        void launchGallery();
    }

}

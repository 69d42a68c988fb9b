/*
 * Shows a titled list of image actions and reports the chosen action as one of three result codes
 * to an ImageListener.
 */
package org.obrebex.obrebex.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import org.obrebex.obrebex.R;

public class ImageDialogFragment extends DialogFragment {
    
    public static final int GALLERY_RESULT_CODE = 14312;
    public static final int PHOTO_RESULT_CODE = 14313;
    public static final int PHOTO_DELETE_CODE = 14314;

    ImageListener mListener;
    /**
     * Maps the list position to a code: item 0 gives PHOTO_RESULT_CODE (14313), item 1 gives
     * GALLERY_RESULT_CODE and item 2 gives PHOTO_DELETE_CODE. The order must match
     * R.array.take_images.
     */
    int[] image = new int[] {
           PHOTO_RESULT_CODE, GALLERY_RESULT_CODE, PHOTO_DELETE_CODE
        };
    String name = "";
    String surname = "";
    String photo = "";
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.message_add_avatar)
                .setItems(R.array.take_images, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // setListener must have been called before the user taps an item.
                        mListener.setImageSelector(image[item]);
                    }
                });
        
        return builder.create();
    }

    public void setListener(ImageListener listener) {
        mListener = listener;
    }

    public interface ImageListener {
        public void setImageSelector(int image);

    }
}

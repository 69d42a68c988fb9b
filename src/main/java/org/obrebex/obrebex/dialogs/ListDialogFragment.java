/*
 * Shows a list dialog built from the "elems" string array in the arguments, with an optional
 * "title". Tapping a row reports its position to an optional listener and then closes the dialog.
 */
package org.obrebex.obrebex.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.obrebex.obrebex.R;

public class ListDialogFragment extends DialogFragment {

    Context context;
    OnItemClickListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        super.onCreateView(inflater, container, savedInstanceState);
        context = getActivity();
        View dialogView = inflater.inflate(R.layout.dialog_list, null);

        TextView tvTitle = (TextView)dialogView.findViewById(R.id.tvTitle);
        // Read without a default, so a missing title shows as empty text and is hidden below.
        tvTitle.setText(getArguments().getString("title"));

        if (tvTitle.getText().length() == 0) {
            tvTitle.setVisibility(View.GONE);
        }

        ListView lvMain = (ListView) dialogView.findViewById(R.id.lvMain);

        String[] elems = getArguments().getStringArray("elems");

        // Each row inflates item_dialog_list and shows its string in that layout's tvName view.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.item_dialog_list, R.id.tvName, elems);

        lvMain.setAdapter(adapter);
        lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener is optional. The position is the zero-based index into elems, so
                // tapping the third row reports 2.
                if (mListener != null) {
                    mListener.confirmClick(position);
                }

                // Dismissed after the callback, so the dialog closes on any tap whether or not a
                // listener is set.
                dismiss();
            }
        });

        context = getActivity();

        return dialogView;
    }

    public void setListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public interface OnItemClickListener {
        public void confirmClick(int position);

    }
}

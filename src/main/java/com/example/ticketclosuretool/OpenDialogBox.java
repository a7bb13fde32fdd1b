/*
 * Shows a dialog built from comment_popup_layout with a title and comment from the caller, and a
 * cancel icon that dismisses it. Every call creates a new Dialog on the given Context, so that
 * Context must be able to show windows, such as an Activity. The title and comment are filled in
 * after show() and appear once set.
 */
package com.example.ticketclosuretool;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class OpenDialogBox {

    private static final String TAG = "ContentValues";

    public void DisplayDialogBox(String Title, String Comment, Context mContext) {
        Log.d(TAG, "Opening Dailog Box.");

        final Dialog dialog = new Dialog(mContext,R.style.Theme_AppCompat_DayNight_Dialog);
        dialog.setContentView(R.layout.comment_popup_layout);

        dialog.show();

        ImageView Cancel_btt = (ImageView) dialog.findViewById(R.id.cancel_dialog);

        Cancel_btt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Dialog Cancel Clicked.");
                dialog.dismiss();
                Log.d(TAG, "Dialog Dismissed.");
            }
        });

        TextView comment_header, comment_area;
        comment_header = (TextView) dialog.findViewById(R.id.comment_title);
        comment_area = (TextView) dialog.findViewById(R.id.comment_area);

        comment_header.setText(Title);
        comment_area.setText(Comment);
    }
}

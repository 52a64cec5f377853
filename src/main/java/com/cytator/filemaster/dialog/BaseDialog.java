/*
 * Base for the app's dialogs: it keeps the creating context and display metrics, sizes the window
 * for subclasses, and only shows itself over a live Activity. Subclasses inflate a layout into
 * contentView and call one of the two width helpers, which replace layoutParams with the window's
 * attribute object. They then pass contentView and layoutParams to setContentView. The dialog is
 * also the listener of its own AdHelper, whose three callbacks do nothing here.
 */
package com.cytator.filemaster.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.smart.adlibrary.ad.AdHelper;
import com.smart.adlibrary.ad.AdInfo;
import com.smart.adlibrary.ad.AdListener;
import com.cytator.filemaster.R;

public class BaseDialog extends Dialog implements View.OnClickListener, AdListener
{
    protected DisplayMetrics displayMetrics;
    protected Context        context;
    public    View           contentView;
    protected ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup
            .LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    protected AdHelper helper   = new AdHelper(this);

    public BaseDialog(Context context) {
        this(context, R.style.CustomLoading);
    }

    public BaseDialog(Context context, int themeResId)
    {
        super(context, themeResId);
        this.context = context;
        displayMetrics = context.getResources().getDisplayMetrics();
    }

    @Override
    public void onClick(View view)
    {
    }

    @Override
    public void show()
    {
        // With a non-Activity context or a finishing Activity the call does nothing, so the dialog
        // is never attached to a dying window. Subclasses that override show still run their own
        // code after this returns.
        if (context != null && context instanceof Activity && !((Activity) context).isFinishing())
        {
            super.show();
        }
    }

    protected void setDialogWidthWithMargin(Context context)
    {
        layoutParams = getWindow().getAttributes();
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // Example: on a screen 1080 pixels wide the width becomes 1080 minus the pixel size of the
        // _20dp dimension, leaving a margin beside the dialog.
        layoutParams.width = displayMetrics.widthPixels - context.getResources()
                .getDimensionPixelSize(R.dimen._20dp);
    }

    protected void setFullWidth(Context context)
    {
        layoutParams = getWindow().getAttributes();
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        layoutParams.width = displayMetrics.widthPixels;
        getWindow().setGravity(Gravity.TOP);
    }

    @Override
    public void onAdShown(AdInfo info){}

    @Override
    public void onAdClosed(AdInfo info){
    }

    @Override
    public void onAdLoaded(AdInfo info){
    }
}

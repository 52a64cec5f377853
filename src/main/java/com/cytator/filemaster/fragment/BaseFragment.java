/*
 * Base fragment that stores the host activity as both context and activity in onCreate, and lazily
 * builds one WaitDialog that showLoading and hideLoading share. On onDestroy it dismisses that
 * dialog and unregisters its EventHandler from the EventManager singleton. Subclasses override
 * onClick and the event callbacks, whose defaults do nothing. They look up views with findView,
 * which works only while the fragment's view exists.
 */
package com.cytator.filemaster.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.smart.adlibrary.event.Event;
import com.smart.adlibrary.event.EventHandler;
import com.smart.adlibrary.event.EventListener;
import com.smart.adlibrary.event.EventManager;
import com.cytator.filemaster.dialog.WaitDialog;

public class BaseFragment extends Fragment implements View.OnClickListener, EventListener {
    protected Context context;
    protected Activity activity;

    WaitDialog loadingDialog;
    /**
     * Built with this fragment as its listener and taken out of EventManager in onDestroy.
     */
    protected EventHandler eventHelper = new EventHandler(this);
    @Override
    public void onEvent(Event event) {

    }

    @Override
    public void onEventAdded(Event event) {}

    @Override
    public void onEventRemoved(Event event) {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both fields stay null until onCreate runs, so showLoading before then hands WaitDialog a
        // null context.
        context = getActivity();
        activity = getActivity();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // Dismisses any visible loading dialog and unregisters eventHelper as part of onDestroy().
        hideLoading();

        EventManager.getInstance().unregister(eventHelper);
    }

    @Override
    public void onClick(View v) {}

    /**
     * Returns null for id -1. The view type is not checked, so a wrong one fails only where the
     * result is assigned.
     */
    public final <T extends View> T findView(int id) {
        if (id == -1)  return null;
        // getView() is null before onCreateView returns and after the view is destroyed, so a call
        // at those times throws NullPointerException.
        return getView().findViewById(id);
    }

    /**
     * 显示加载界面
     */
    protected void showLoading(){
        // The dialog is built once and reused, so later calls only show it again.
        if(loadingDialog == null) {
            loadingDialog = new WaitDialog(context);
        }
        loadingDialog.show();
    }

    /**
     * 隐藏加载界面
     */
    protected void hideLoading(){
        if(loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}

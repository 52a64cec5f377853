/*
 * Fragment that lists the files found in the ReciverFile folder of external storage. onCreateView
 * inflates the layout, and onViewCreated attaches a ReceivedFileAdapter to the RecyclerView with a
 * vertical linear layout. Each onResume reloads the adapter from disk, so files that arrived while
 * the screen was hidden appear when it returns. Because the adapter is created in onViewCreated,
 * loading depends on that running before onResume.
 */
package com.cytator.filemaster.fragment;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cytator.filemaster.R;
import com.cytator.filemaster.adapter.ReceivedFileAdapter;

import java.io.File;
import java.util.Arrays;

public class ReceiveFileFragment extends BaseFragment {
    public static final String TAG = "com.cytator.filemaster.c.b";

    ReceivedFileAdapter adapter;

    /**
     * Carries an empty argument bundle, since this screen takes no parameters.
     */
    public static ReceiveFileFragment newInstance(){
        Bundle args = new Bundle();
        ReceiveFileFragment fragment = new ReceiveFileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_p2p_reciver_file, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // get the recycler view
        RecyclerView recyclerView = findView(R.id.recycleView);

        // set the adapter for the recycler view
        recyclerView.setAdapter(adapter = new ReceivedFileAdapter(context));
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
    }

    @Override
    public void onResume() {
        super.onResume();
        loadReceivedFiles();
    }

    /**
     * Rebuilds the list from the ReciverFile folder under external storage each time onResume() runs.
     * Clearing first keeps entries from repeating across calls.
     */
    private final void loadReceivedFiles() {
        try{
            final File recvRoot = new File(Environment.getExternalStorageDirectory(),
                    "ReciverFile");
            File[] files = null;
            // When the folder is missing, files stays null, and the list ends up empty rather than
            // failing.
            if(recvRoot.exists()){
                files = recvRoot.listFiles();
            }

            adapter.clear();
            if(files != null){
                // listFiles gives no guaranteed order, and the list shows the entries in the order
                // returned.
                adapter.addAll(Arrays.asList(files));
            }
            adapter.notifyDataSetChanged();
        }catch (Exception err){
            err.printStackTrace();
        }
    }
}

/*
 * Hosts the send and receive fragments in R.id.content and switches between them with a
 * RadioGroup. Each fragment is added once by tag, then hidden and shown, so switching tabs keeps
 * each fragment's state. currentTag names the visible fragment and is saved across recreation. The
 * send fragment gets the string list stored under bundle_params in the launching intent, which may
 * be null.
 */
package com.cytator.filemaster.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import com.cytator.filemaster.R;
import com.cytator.filemaster.fragment.ReceiveFileFragment;
import com.cytator.filemaster.fragment.SendFileFragment;

public class TransferManagerActivity extends BaseActivity {

    String currentTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before the base onCreate, so BaseActivity.onResume never binds FilePeerService for
        // this screen.
        useService = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_p2p_file_manager);
        // On first creation only the send fragment is added. After recreation the FragmentManager
        // restores the added fragments itself, so adding here again would create duplicates.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(R.id.content,
                    SendFileFragment.newInstance(extras.getStringArrayList("bundle_params")),
                    currentTag = SendFileFragment.TAG).commit();
        } else {
            // The tab shown before recreation, so the next switch hides its fragment.
            currentTag = savedInstanceState.getString("current_tag");
        }
        RadioGroup radioGroup = findViewById(R.id.menus);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                FragmentTransaction tx = fragmentManager.beginTransaction();
                // The previously visible fragment is hidden in the same transaction that shows or
                // adds the new one.
                Fragment currentFragment = fragmentManager.findFragmentByTag(currentTag);
                if (currentFragment != null) {
                    tx.hide(currentFragment);
                }
                switch (i) {
                    case R.id.reciver_files:
                        Fragment receiveFragment = fragmentManager.findFragmentByTag(
                                currentTag = ReceiveFileFragment.TAG);
                        if (receiveFragment == null) {
                            tx.add(R.id.content, ReceiveFileFragment.newInstance(), currentTag);
                        } else {
                            tx.show(receiveFragment);
                        }
                        break;
                    case R.id.send_file:
                        Fragment sendFragment = fragmentManager.findFragmentByTag(
                                currentTag = SendFileFragment.TAG);
                        // The send fragment is re-created with the same extras list only if no
                        // fragment with its tag exists yet.
                        if (sendFragment == null) {
                            tx.add(R.id.content,
                                    SendFileFragment.newInstance(
                                            extras.getStringArrayList("bundle_params")),
                                    currentTag);
                        } else {
                            tx.show(sendFragment);
                        }
                        break;
                }
                // An id matching neither case still commits, which only hides the current
                // fragment, and currentTag stays unchanged.
                tx.commit();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("current_tag", currentTag);
    }
}

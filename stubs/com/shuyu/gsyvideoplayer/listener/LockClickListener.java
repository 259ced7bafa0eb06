package com.shuyu.gsyvideoplayer.listener;

import android.view.View;

/** Stand-in for GSYVideoPlayer (not served here): the full-screen lock button was pressed. */
public interface LockClickListener {

    void onClick(View view, boolean lock);
}

// Stand-in for the vivo ad SDK (an ad service, not rebuilt): native video view: a solid placeholder that reports start, pause and play.
package com.vivo.mobilead.unified.base.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.vivo.mobilead.unified.base.callback.MediaListener;

public class NativeVideoView extends FrameLayout {
    private MediaListener listener;
    private boolean started;

    public NativeVideoView(Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
    }

    public void setMediaListener(MediaListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (listener == null) return;
        if (started) {
            listener.onVideoPlay();
        } else {
            started = true;
            listener.onVideoStart();
        }
    }

    public void pause() {
        if (listener != null && started) listener.onVideoPause();
    }

    public void release() {
        listener = null;
    }
}

// Stand-in for the obfuscated image-loader entry point com.a.a.b.d_2, which is not served by any
// registry. It hands each call on to the served Universal Image Loader (ImageLoader), which the
// app configures once in FileUtils.init.
package com.a.a.b;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class d_2 {

    private static final d_2 instance = new d_2();

    /**
     * Returns the shared instance.
     */
    public static d_2 a() {
        return instance;
    }

    /**
     * Loads the image at uri (e.g. "file:///sdcard/a.jpg") into view.
     */
    public void a(String uri, ImageView view) {
        ImageLoader.getInstance().displayImage(uri, view);
    }
}

// Stand-in for the com.github.chrisbanes PhotoView library, written for this project because no
// registry serves it. It is a plain image view: pinch zoom is not called by the project and is not
// written. Only the constructors the layouts need exist.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

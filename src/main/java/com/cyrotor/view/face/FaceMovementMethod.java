package com.cyrotor.view.face;

import android.text.method.LinkMovementMethod;

/**
 * Lets the FaceSpans of a TextView take clicks.
 */
public class FaceMovementMethod extends LinkMovementMethod {

    public FaceMovementMethod() {
    }
}

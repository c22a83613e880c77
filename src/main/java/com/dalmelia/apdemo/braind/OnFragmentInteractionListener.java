package com.dalmelia.apdemo.braind;

import android.net.Uri;

/**
 * Fragment → host activity callback.
 */
public interface OnFragmentInteractionListener {
    void onFragmentInteraction(Uri uri);
}

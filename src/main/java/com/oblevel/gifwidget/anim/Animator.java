/*
 * Receives the decoded animation, each frame index to show, errors and the final cleanup.
 */
package com.oblevel.gifwidget.anim;

import com.oblevel.gifwidget.gif.DecodedAnimation;

public interface Animator {
    void setAnimation(DecodedAnimation animation);
    void showFrame(int frame);
    void showError(Exception error);
    void recycle();
}

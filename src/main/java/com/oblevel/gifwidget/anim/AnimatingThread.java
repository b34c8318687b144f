/*
 * Plays a decoded animation on its own background thread, pushing frames to an Animator. The
 * constructor starts the thread at once. The thread blocks on the Future, hands the result to
 * setAnimation, then loops calling showFrame and sleeping for each frame's delay. pause, resume
 * and finish run on other threads and steer the loop through two volatile flags plus notifyAll on
 * a shared lock object. finish waits until the thread has called recycle and ended.
 */
package com.oblevel.gifwidget.anim;

import android.util.Log;

import com.oblevel.gifwidget.gif.DecodedAnimation;

import java.util.concurrent.Future;

public class AnimatingThread {

    private final Animator animator;
    private final Future<DecodedAnimation> futureAnimation;
    private final Thread thread;

    private volatile boolean isStopped = false;
    private volatile boolean isPaused = false;

    /**
     * Index of the next frame to show; only the animation thread touches it, so after a pause
     * playback continues from where it stopped.
     */
    private int frame = 0;

    private final Object signaller = new Object();

    public AnimatingThread(Animator animator, Future<DecodedAnimation> futureAnimation) {
        this.animator = animator;
        this.futureAnimation = futureAnimation;
        // runnable is already set here, since field initializers run before the constructor body
        // whatever their position in the source.
        thread = new Thread(runnable);

        thread.start();
        Log.d("gifwidget", this + "() started");
    }

    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            int total = 0;
            Log.d("gifwidget", this + ".run() beginning decode");

            DecodedAnimation animation;
            try {
                // Blocks until decoding ends; a failed, interrupted or null result goes to
                // showError and the thread ends without calling recycle.
                animation = futureAnimation.get();
                if (animation == null) {
                    throw new RuntimeException("got null animation");
                }
            } catch (Exception e) {
                Log.d("gifwidget", this + ".run() decode FAILED", e);
                isStopped = true;
                animator.showError(e);
                return;
            }

            Log.d("gifwidget", this + ".run() finished decode");

            animator.setAnimation(animation);

            while (!isStopped) {
                while (!isPaused && !isStopped) {
                    if (total % 1000 == 0) {
                        Log.d("gifwidget", this + " running");
                    }
                    animator.showFrame(frame);
                    try {
                        // Delays are used as milliseconds; an interrupt from finish cuts the sleep
                        // short so the stop flag is seen at once.
                        Thread.sleep(animation.frameDelays[frame]);
                    } catch (InterruptedException ignored) {
                    }
                    frame++;
                    total++;

                    if (frame >= animation.frameCount) {
                        frame = 0;
                    }
                }

                synchronized (signaller) {
                    // The flags are rechecked under the lock, so a resume or finish that has
                    // already run skips the wait instead of leaving the thread hanging.
                    if (isPaused && !isStopped) {
                        Log.d("gifwidget", this + "animator paused");
                        try {
                            Log.d("gifwidget", this + ".run() entering wait");
                            signaller.wait();
                        } catch (InterruptedException ignored) {
                        }
                        Log.d("gifwidget", this + "animator unpaused");
                    }
                }
            }

            animator.recycle();
            Log.d("gifwidget", this + " exiting thread");
        }
    };

    public void finish() {
        Log.d("gifwidget", this + ".finish()");
        isStopped = true;
        synchronized (signaller) {
            signaller.notifyAll();
        }
        // Interrupting also ends a sleep in progress, so join does not have to wait out a long
        // frame delay.
        thread.interrupt();

        try {
            thread.join();
        } catch (InterruptedException ignored) {
        }

        Log.d("gifwidget", this + ".finish() exit");
    }

    public void pause() {
        Log.d("gifwidget", this + ".pause");
        isPaused = true;
        synchronized (signaller) {
            signaller.notifyAll();
        }
    }

    public void resume() {
        Log.d("gifwidget", this + ".resume()");
        isPaused = false;
        synchronized (signaller) {
            signaller.notifyAll();
        }
        Log.d("gifwidget", this + ".resume() finish");
    }
}

package com.mivorio.dev455392.app656479;

import android.os.AsyncTask;

/**
 * The common type of the screens' track info tasks, which they store (raw) and cancel. Each task
 * does its work in the background and calls its callback on the main thread.
 */
abstract class CacheTrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}

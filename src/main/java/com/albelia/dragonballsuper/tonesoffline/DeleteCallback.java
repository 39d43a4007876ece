package com.albelia.dragonballsuper.tonesoffline;

/**
 * Told on the main thread whether FileDeleter removed its file.
 */
public interface DeleteCallback {
    void onDeleteFinished(boolean success);
}

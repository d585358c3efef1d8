package com.google.firebase.storage;

/**
 * Stands in for Firebase Storage's OnProgressListener: told of an upload's progress.
 */
public interface OnProgressListener<ProgressT> {

    void onProgress(ProgressT snapshot);
}

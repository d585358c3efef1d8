package com.github.hiteshsondhi88.libffmpeg;

/**
 * Stands in for FFmpegAndroid's LoadBinaryResponseHandler: what FFmpeg.loadBinary answers, on the
 * main looper.
 */
public class LoadBinaryResponseHandler {
    public void onStart() {
    }

    /** No ffmpeg can be run. */
    public void onFailure() {
    }

    public void onSuccess() {
    }

    public void onFinish() {
    }
}

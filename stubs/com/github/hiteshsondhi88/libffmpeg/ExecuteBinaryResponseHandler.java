package com.github.hiteshsondhi88.libffmpeg;

/**
 * Stands in for FFmpegAndroid's ExecuteBinaryResponseHandler: what FFmpeg.execute answers, on the
 * main looper.
 */
public class ExecuteBinaryResponseHandler {
    public void onStart() {
    }

    /** One line of ffmpeg's output. */
    public void onProgress(String message) {
    }

    /** ffmpeg exited with status 0; message is its whole output. */
    public void onSuccess(String message) {
    }

    /** ffmpeg exited with another status, or could not be run; message is its whole output. */
    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}

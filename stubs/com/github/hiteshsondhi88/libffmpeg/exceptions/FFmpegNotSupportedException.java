package com.github.hiteshsondhi88.libffmpeg.exceptions;

/**
 * Stands in for FFmpegAndroid's FFmpegNotSupportedException, which FFmpeg.loadBinary may throw
 * (the stand-in never does: it answers onFailure when no ffmpeg can be run).
 */
public class FFmpegNotSupportedException extends Exception {
}

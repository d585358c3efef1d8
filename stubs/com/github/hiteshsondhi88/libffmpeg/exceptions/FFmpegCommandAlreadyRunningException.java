package com.github.hiteshsondhi88.libffmpeg.exceptions;

/**
 * Stands in for FFmpegAndroid's FFmpegCommandAlreadyRunningException: FFmpeg.execute throws it
 * while an earlier command still runs.
 */
public class FFmpegCommandAlreadyRunningException extends Exception {
}

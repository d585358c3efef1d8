package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for FFmpeg of FFmpegAndroid (com.writingminds), whose ffmpeg binaries are built only
 * for Android devices. This one runs the machine's ffmpeg (on the PATH) with exactly the app's
 * arguments on a background thread, one command at a time, and answers the handler on the main
 * looper.
 */
public class FFmpeg {
    private static FFmpeg instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean running;
    /** Whether the machine's ffmpeg ran, once tried. */
    private Boolean runs;

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /** onSuccess when ffmpeg can be run, onFailure otherwise; it is tried once, off the caller's thread. */
    public void loadBinary(final LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean loaded = runs();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onStart();
                        if (loaded) {
                            handler.onSuccess();
                        } else {
                            handler.onFailure();
                        }
                        handler.onFinish();
                    }
                });
            }
        }, "ffmpeg").start();
    }

    private synchronized boolean runs() {
        if (runs == null) {
            try {
                runs = new ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true).start().waitFor() == 0;
            } catch (Exception e) {
                runs = false;
            }
        }
        return runs;
    }

    /** Runs ffmpeg with command: onStart, onProgress for each line, onSuccess or onFailure, onFinish. */
    public synchronized void execute(final String[] command, final ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (running) {
            throw new FFmpegCommandAlreadyRunningException();
        }
        running = true;
        main.post(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                final StringBuilder output = new StringBuilder();
                int status;
                try {
                    List<String> line = new ArrayList<>(Arrays.asList("ffmpeg"));
                    line.addAll(Arrays.asList(command));
                    Process process = new ProcessBuilder(line).redirectErrorStream(true).start();
                    // No one answers ffmpeg's questions: it reads the end of its input.
                    process.getOutputStream().close();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    for (String read; (read = reader.readLine()) != null; ) {
                        output.append(read).append('\n');
                        final String progress = read;
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onProgress(progress);
                            }
                        });
                    }
                    status = process.waitFor();
                } catch (Exception e) {
                    output.append(e).append('\n');
                    status = -1;
                }
                final boolean succeeded = status == 0;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        running = false;
                        if (succeeded) {
                            handler.onSuccess(output.toString());
                        } else {
                            handler.onFailure(output.toString());
                        }
                        handler.onFinish();
                    }
                });
            }
        }, "ffmpeg").start();
    }
}

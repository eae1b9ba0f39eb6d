package com.torleno.commonandroid.util;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a stream to a file or another stream. With a progress handler set, the handler is told
 * how far the copy has got: MSG_PROGRESS with arg1 = bytes written so far (every PROGRESS_STEP
 * bytes), then MSG_DONE with arg1 = bytes written in all. A caller that knows the total length
 * sends MSG_CONTENT_LENGTH with arg1 = the total before writing.
 */
public class StreamToFileWriter {

    public static final int MSG_CONTENT_LENGTH = 501;
    public static final int MSG_PROGRESS = 502;
    public static final int MSG_DONE = 503;

    static final int BUFFER_SIZE = 8192;
    static final int PROGRESS_STEP = 65536;

    Handler progressHandler;

    public void setProgressHandler(Handler handler) {
        progressHandler = handler;
    }

    public void write(InputStream in, File outFile) throws IOException {

        write(in, new FileOutputStream(outFile));

    }

    /**
     * Both streams are closed when done.
     */
    public void write(InputStream in, OutputStream out) throws IOException {

        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int written = 0;
            int reported = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                written += count;
                if (written - reported >= PROGRESS_STEP) {
                    reported = written;
                    sendProgress(MSG_PROGRESS, written);
                }
            }
            out.flush();
            sendProgress(MSG_DONE, written);
        } finally {
            in.close();
            out.close();
        }

    }

    /**
     * @return true when the stream was written whole, false when reading or writing failed
     */
    public boolean writeWithIndicator(InputStream in, File outFile) {

        try {
            write(in, outFile);
            return true;
        } catch (IOException e) {
            Log.i(getClass().getSimpleName(), "write failed: " + outFile, e);
            return false;
        }

    }

    void sendProgress(int what, int bytes) {
        if (progressHandler != null) {
            progressHandler.obtainMessage(what, bytes, 0).sendToTarget();
        }
    }
}

// Stand-in for the com.arthenica ffmpeg-kit library, written for this project because no registry
// serves it. It does not transcode: each command's output file is made from its input (a copy, or
// a frame for an image output) so that the callers reach their callbacks. Only the members the
// project calls exist.
package com.arthenica.ffmpegkit;

/**
 * Progress report of a session. The stand-in never produces one, since it encodes nothing.
 */
public class Statistics {
    private final double time;
    private final int videoFrameNumber;

    public Statistics(double time, int videoFrameNumber) {
        this.time = time;
        this.videoFrameNumber = videoFrameNumber;
    }

    public double getTime() {
        return time;
    }

    public int getVideoFrameNumber() {
        return videoFrameNumber;
    }
}

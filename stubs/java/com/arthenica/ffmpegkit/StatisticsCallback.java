// Stand-in for the com.arthenica ffmpeg-kit library, written for this project because no registry
// serves it. It does not transcode: each command's output file is made from its input (a copy, or
// a frame for an image output) so that the callers reach their callbacks. Only the members the
// project calls exist.
package com.arthenica.ffmpegkit;

public interface StatisticsCallback {
    void apply(Statistics statistics);
}

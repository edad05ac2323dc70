/*
 * Records microphone audio into a new timestamped .mp4 file in the app's temp directory and
 * reports each outcome through a RecorderListener. start checks for a microphone, resolves the
 * directory and file name, then configures and starts a fresh MediaRecorder. stop finalises and
 * releases it, whether the caller invokes it or the recorder reaches its maximum duration.
 * directory and fileName stay in fields so the stopped and failed callbacks name the file that
 * start set up.
 */
package com.dalretro.database;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;

import java.io.IOException;

public class AudioRecorder {

    private MediaRecorder recorder;
    private RecorderListener listener;
    private int maxDuration;
    private String directory;
    private String fileName;
    private String filePath;
    /**
     * Stereo AAC at 44100 Hz and 96000 bits per second, fixed for every recording.
     */
    private final int sampleRate = 44100;
    private final int bitRate = 96000;

    private AudioRecorder() {
        // A do-nothing listener lets start and stop call its methods before setListener supplies a
        // real one.
        listener = new RecorderListener() {
            @Override
            public void onMicrophoneMissing() {
            }

            @Override
            public void onRecordingStarted(String directory, String fileName) {
            }

            @Override
            public void onRecordingStopped(String directory, String fileName) {
            }

            @Override
            public void onStorageUnavailable(String directory, String fileName) {
            }

            @Override
            public void onRecordingFailed(String directory, String fileName) {
            }
        };
        // With zero, MediaRecorder applies no duration limit, so recording runs until stop is
        // called.
        this.maxDuration = 0;
    }

    public static AudioRecorder create() {
        return new AudioRecorder();
    }

    public AudioRecorder setListener(RecorderListener listener) {
        this.listener = listener;
        return this;
    }

    public AudioRecorder setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
        return this;
    }

    public void start(Context context) {

        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
            try {
                // getTempDirectory answers an empty string when the directory cannot be resolved,
                // which leads to onStorageUnavailable below.
                directory = FileUtils.getTempDirectory(context);
                fileName = FileUtils.getNewTempFilePath();

                if(!directory.isEmpty()) {
                    filePath = directory + "/" + fileName;

                    // A leftover file with the same timestamp name is removed so the recorder
                    // writes into a new file.
                    if(FileUtils.exists(filePath)) {
                        FileUtils.deleteFile(filePath);
                    }

                    recorder = new MediaRecorder();
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);

                    // MediaRecorder requires this order: audio source, output format, encoder and
                    // its parameters, output file, then prepare and start; setting the format
                    // before the source throws IllegalStateException.
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

                    recorder.setAudioChannels(2);
                    recorder.setMaxDuration(maxDuration);
                    recorder.setAudioSamplingRate(sampleRate);
                    recorder.setAudioEncodingBitRate(bitRate);
                    recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                        @Override
                        public void onInfo(MediaRecorder mr, int what, int extra) {
                            // When the setMaxDuration limit is hit, this calls stop, so the
                            // listener gets onRecordingStopped just as for a manual stop.
                            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                                stop();
                            }
                        }
                    });
                    recorder.setOutputFile(filePath);
                    recorder.prepare();
                    recorder.start();
                    listener.onRecordingStarted(directory, fileName);

                } else {
                    listener.onStorageUnavailable(directory, fileName);
                }
            } catch (IOException | IllegalStateException ex) {
                // recorder output file can't be created or object not
                // initialized properly; the recorder is released with it
                if (recorder != null) {
                    recorder.release();
                }
                // The listener receives the directory and name of the file being set up, so it can
                // tell which recording failed.
                listener.onRecordingFailed(directory, fileName);
            }
        } else {
            // no mic available!
            listener.onMicrophoneMissing();
        }
    }

    /**
     * onRecordingStopped fires even when stop throws, for example when it is called right after
     * start; the recorder is released then too. The recorder field is not cleared, so a second
     * call reaches a released recorder and is caught.
     */
    public void stop(){
        if (recorder != null) {
            try {
                // stop finalises the MPEG-4 file, and reset then release return the recorder to
                // idle and free its native resources.
                recorder.stop();
                recorder.reset();
                recorder.release();
            } catch(RuntimeException ex) {
                recorder.release();
            } finally {
                listener.onRecordingStopped(directory, fileName);
            }
        }
    }

    public interface RecorderListener {
        void onMicrophoneMissing();
        void onRecordingStarted(String directory, String fileName);
        void onRecordingStopped(String directory, String fileName);
        void onStorageUnavailable(String directory, String fileName);
        void onRecordingFailed(String directory, String fileName);
    }
}

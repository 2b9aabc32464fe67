/*
 * Records a video with the back camera into the file given as MediaStore.EXTRA_OUTPUT and returns
 * its uri as the result data. After layout, the preview starts once CAMERA and RECORD_AUDIO are
 * granted, which sets previewReady. Capture runs prepareRecorder and start on a RecordTask
 * background thread, and the stop, play, reset and confirm buttons then move through the recorded,
 * playback and new-preview states. The recorder and recording fields are volatile because both
 * threads read them, and the camera is released after each stop and on pause, then reopened by
 * reset or resume.
 */
package cds.app.mav.view;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import app.media.CameraUtils;
import app.media.UiUtils;
import cds.app.mav.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class VideoCaptureActivity extends Activity
{
    /**
     * Opened by startPreview; null while released.
     */
    private Camera camera;
    private File outputFile;
    private volatile MediaRecorder recorder;
    /**
     * Set by startPreview; prepareRecorder does nothing until it exists.
     */
    private CamcorderProfile profile;
    private TextureView previewView;
    private VideoView playbackView;
    private ImageView captureButton;
    private ImageView stopButton;
    private ImageView resetButton;
    private ImageView confirmButton;
    private ImageView playButton;
    /**
     * Path of the caller's EXTRA_OUTPUT uri; when absent, prepareRecorder asks CameraUtils for a
     * file.
     */
    private String outputPath;
    /**
     * True while a preview runs on the camera; prepareRecorder requires it.
     */
    private boolean previewReady;
    private volatile boolean recording = false;
    private boolean stopped = false;
    /**
     * Degrees from CameraUtils.getDisplayRotation, applied to the preview display, the camera
     * parameters and the recording hint.
     */
    private int cameraRotation;

    /**
     * reset returns the recorder to idle before release, and camera.lock() takes the camera back
     * after prepareRecorder unlocked it; a non-null recorder implies a non-null camera.
     */
    private void releaseRecorder()
    {
        if (this.recorder != null)
        {
            this.recorder.reset();
            this.recorder.release();
            this.recorder = null;
            this.camera.lock();
        }
    }

    private void releaseCamera()
    {
        if (this.camera != null)
        {
            this.camera.release();
            this.camera = null;
        }
    }

    /**
     * Returns false while a permission request is pending; the answer arrives in
     * onRequestPermissionsResult under code 2, which then starts the preview itself.
     */
    private boolean ensurePermissionsAndPreview()
    {
        boolean hasPermission = false;

        boolean hasCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        boolean hasRecord = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        if (hasCamera && hasRecord)
            hasPermission = this.startPreview();

        else
            ActivityCompat.requestPermissions(this, new String [] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO }, 2);

        return hasPermission;
    }

    /**
     * Needs the TextureView laid out, since its width and height steer chooseVideoSize and its
     * SurfaceTexture receives the frames.
     */
    private boolean startPreview()
    {
        if (this.camera == null)
            this.camera = CameraUtils.open();

        Camera.Parameters params = this.camera.getParameters();
        List<Camera.Size> previews = params.getSupportedPreviewSizes();
        List<Camera.Size> videos = params.getSupportedVideoSizes();
        Camera.Size bestVideo = CameraUtils.chooseVideoSize(videos, previews, this.previewView.getWidth(), this.previewView.getHeight());

        this.camera.setDisplayOrientation(this.cameraRotation);
        params.setRotation(this.cameraRotation);

        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

        // The 480p profile supplies encoder settings with only its frame size replaced by the
        // chosen size, and the preview uses that same size.
        this.profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
        this.profile.videoFrameWidth = bestVideo.width;
        this.profile.videoFrameHeight = bestVideo.height;

        params.setPreviewSize(this.profile.videoFrameWidth, this.profile.videoFrameHeight);
        this.camera.setParameters(params);

        try
        {
            this.camera.setPreviewTexture(this.previewView.getSurfaceTexture());
        }
        catch (IOException ex)
        {
            Log.e("Recorder", "Surface texture is unavailable or unsuitable" + ex.getMessage());
            return false;
        }

        this.camera.startPreview();
        // The capture button appears only once a preview is running.
        this.captureButton.setVisibility(View.VISIBLE);

        return true;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private boolean prepareRecorder()
    {
        // Without a running preview and a profile, no recorder is built and false is returned,
        // which makes RecordTask close the activity.
        if (this.previewReady && this.profile != null)
        {
            this.recorder = new MediaRecorder();
            // The camera must be unlocked before MediaRecorder can use it, and releaseRecorder
            // locks it again.
            this.camera.unlock();

            this.recorder.setCamera(this.camera);
            // Sources are set before setProfile, which sets the output format and encoders and
            // needs the sources in place.
            this.recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            this.recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            this.recorder.setProfile(this.profile);
            this.recorder.setOrientationHint(this.cameraRotation);
            // 20971520 bytes is 20 MiB; reaching it fires the info listener below.
            this.recorder.setMaxFileSize(20971520L);

            final Context activity = this;
            this.recorder.setOnInfoListener(new MediaRecorder.OnInfoListener()
            {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra)
                {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)
                    {
                        // Hitting the limit stops recording as the stop button would, keeping the
                        // file, and then tells the user.
                        VideoCaptureActivity.this.onStopClick(VideoCaptureActivity.this.stopButton);
                        UiUtils.showMessageRes(activity, R.string.error_video, R.string.error_video_size);
                    }
                }
            });

            // A null file from getOutputFile skips recording and returns false.
            if (this.outputPath == null)
                this.outputFile = CameraUtils.getOutputFile(2);
            else
                this.outputFile = new File(this.outputPath);

            if (this.outputFile != null)
            {
                this.recorder.setOutputFile(this.outputFile.getPath());

                try
                {
                    this.recorder.prepare();
                    return true;
                }
                catch (IllegalStateException ex)
                {
                    Log.d("Recorder", "IllegalStateException preparing MediaRecorder: " + ex.getMessage());
                    // A failed prepare releases the recorder and relocks the camera, so a later
                    // attempt starts from a clean state.
                    this.releaseRecorder();
                }
                catch (IOException ex)
                {
                    Log.d("Recorder", "IOException preparing MediaRecorder: " + ex.getMessage());
                    this.releaseRecorder();
                }
            }
        }

        return false;
    }

    /**
     * The recording flag blocks a second start, and RecordTask prepares and starts the recorder
     * off the UI thread.
     */
    public void onCaptureClick(View view)
    {
        if (!this.recording)
        {
            this.captureButton.setVisibility(View.GONE);
            this.stopButton.setVisibility(View.VISIBLE);

            new RecordTask().execute(null, null, null);
        }
    }

    /**
     * Returns the recorded file as a file uri, which TaskPhotoActivity reads through getData().
     */
    public void onConfirmClick(View view)
    {
        Intent data = new Intent();
        data.setData(Uri.fromFile(this.outputFile));
        this.setResult(Activity.RESULT_OK, data);
        this.finish();
    }

    @Override
    protected void onCreate(Bundle inState)
    {
        super.onCreate(inState);

        this.setContentView(R.layout.activity_video_capture);

        this.cameraRotation = CameraUtils.getDisplayRotation(this, Camera.CameraInfo.CAMERA_FACING_BACK);
        // Example: a rotation of 180 forces landscape and is then applied as 0, while any other
        // value is used as is.
        if (this.cameraRotation == 180)
        {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            this.cameraRotation = 0;
        }

        this.previewView = (TextureView)this.findViewById(R.id.surface_view);
        this.playbackView = (VideoView)this.findViewById(R.id.video_view);
        this.captureButton = (ImageView)this.findViewById(R.id.button_capture);
        this.stopButton = (ImageView)this.findViewById(R.id.button_stop);
        this.playButton = (ImageView)this.findViewById(R.id.button_play);
        this.resetButton = (ImageView)this.findViewById(R.id.button_reset);
        this.confirmButton = (ImageView)this.findViewById(R.id.button_confirm);

        // Whenever extras exist, EXTRA_OUTPUT is read as a Uri and its path becomes outputPath.
        Bundle params = this.getIntent().getExtras();
        if (params != null)
            this.outputPath = ((Uri)params.get(MediaStore.EXTRA_OUTPUT)).getPath();

        final Context activity = this;
        // Each layout change posts the preview start to the main looper, so it runs after the view
        // has a size.
        this.previewView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                Handler handler = new Handler(activity.getMainLooper());
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        VideoCaptureActivity.this.previewReady = VideoCaptureActivity.this.ensurePermissionsAndPreview();
                    }
                });
            }
        });

        Log.w("INIT", String.valueOf(this.outputPath));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // A running recording is stopped and kept, as the stop button does.
        this.onStopClick(this.stopButton);
        // Camera and recorder are given up on pause, and onResume reopens the preview if one was
        // running.
        this.releaseRecorder();
        this.releaseCamera();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // onPause gave up the camera of a running preview
        if (this.previewReady && this.camera == null)
            this.previewReady = this.startPreview();
    }

    /**
     * Plays the saved file in place of the preview; the play button shows only after a saved stop.
     */
    public void onPlayClick(View view)
    {
        this.playbackView.setVideoPath(this.outputFile.getAbsolutePath());
        this.playbackView.setVisibility(View.VISIBLE);
        this.previewView.setVisibility(View.GONE);
        this.playbackView.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 2:
                // An empty result, as from a cancelled request, does nothing; otherwise every
                // permission must be granted.
                if (grantResults.length != 0)
                {
                    for (int allowed : grantResults)
                    {
                        // Any denied permission closes the activity
                        if (allowed != PackageManager.PERMISSION_GRANTED)
                        {
                            this.finish();
                            return;
                        }
                    }

                    this.previewReady = this.startPreview();
                }
                break;
        }
    }

    /**
     * Returns the buttons to the pre-recording state, and the next capture reuses the same output
     * file when outputPath is set.
     */
    public void onResetClick(View view)
    {
        this.playButton.setVisibility(View.GONE);
        this.confirmButton.setVisibility(View.GONE);
        this.stopButton.setVisibility(View.GONE);
        this.resetButton.setVisibility(View.GONE);
        this.captureButton.setVisibility(View.VISIBLE);
        this.previewView.setVisibility(View.VISIBLE);
        this.playbackView.setVisibility(View.GONE);
        // onStopClick released the camera
        this.previewReady = this.startPreview();
    }

    /**
     * Does nothing unless recording; it is also called from onPause and the file-size listener.
     */
    public void onStopClick(View view)
    {
        if (this.recording)
        {
            boolean saved = true;
            try
            {
                // stop() throws RuntimeException when no valid data was recorded, such as right
                // after start, and the partial file is then deleted.
                this.recorder.stop();
            }
            catch (RuntimeException ex)
            {
                Log.d("Recorder", "RuntimeException: stop() is called immediately after start()");
                this.outputFile.delete();
                saved = false;
            }

            this.releaseRecorder();
            this.camera.lock();

            this.stopButton.setVisibility(View.GONE);
            // A deleted recording can only be reset
            this.playButton.setVisibility(saved ? View.VISIBLE : View.GONE);
            this.confirmButton.setVisibility(saved ? View.VISIBLE : View.GONE);
            this.resetButton.setVisibility(View.VISIBLE);
            this.recording = false;

            // The camera is given up after every recording; reset starts the preview again.
            this.releaseCamera();
            this.previewReady = false;
        }
    }

    /**
     * onPostExecute runs on the UI thread and finishes the activity when recording could not
     * start.
     */
    class RecordTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void ... params)
        {
            Boolean started;

            if (VideoCaptureActivity.this.prepareRecorder())
            {
                VideoCaptureActivity.this.recorder.start();
                // recording becomes true only after start succeeded, so onStopClick calls stop()
                // only on a started recorder.
                VideoCaptureActivity.this.recording = true;
                started = true;
            }
            else
            {
                VideoCaptureActivity.this.releaseRecorder();
                started = false;
            }

            return started;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            this.onRecordingStarted(result);
        }

        protected void onRecordingStarted(Boolean started)
        {
            if (!started)
                VideoCaptureActivity.this.finish();
        }
    }
}

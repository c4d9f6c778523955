/*
 * A camera preview surface that scans each preview frame for barcodes with ZBar and reports the
 * first non-empty result. surfaceChanged stores the holder and starts the preview again, and
 * surfaceDestroyed clears the holder and releases the camera. resume and pause call the same start
 * and stop paths, so a preview starts only while a surface exists. On a hit the view beeps, stops
 * and releases the camera, then calls the DecodeCallback. The beep MediaPlayer is prepared again
 * after each play, and the music volume may be raised for the beep and restored when it ends.
 */
package com.telvevex.supercanteen.widget.qrscan;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.utils.CameraCompatibleHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class ZBarScanView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String LOG_TAG = "ZBarScanView";

    private SurfaceHolder mHolder;
    /**
     * Non-null only between surfaceChanged and surfaceDestroyed; startPreview does nothing while
     * it is null.
     */
    private SurfaceHolder mThreadHolder;//display surface
    private Camera mCamera;
    private Handler autoFocusHandler;
    private ImageScanner mZbarScanner;
    /**
     * True from a successful startPreview until the preview is stopped; the autofocus loop and the
     * frame callback both read it.
     */
    private boolean previewing;

    private int mActiveCameraId;
    private DecodeCallback mDecodeCallback;

    /**
     * Set by mPrepareListener once asynchronous preparation finishes, and cleared whenever the
     * player is released.
     */
    private boolean mMediaPlayerReady;
    private boolean restoreAudioVolumn;
    private MediaPlayer mBeepPlayer;
    private int mMobileStreamVolumn;
    private int mMobileStreamMode;
    private AudioManager audioManager;

    /**
     * One reusable Image per width, height and format, so frames of the same size do not allocate
     * a new Image.
     */
    private Map<String, Image> mSizedImageCache = new HashMap<String, Image>(4);

    public interface DecodeCallback {
        void onDecodeResult(String data);
    }

    public ZBarScanView(Context context) {
        super(context);
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        autoFocusHandler = new Handler();

        /* Instance barcode scanner */
        mZbarScanner = new ImageScanner();
        mZbarScanner.setConfig(0, Config.X_DENSITY, 3);
        mZbarScanner.setConfig(0, Config.Y_DENSITY, 3);

        initMediaPlayer();
    }

    public final void setDecodeCallback(DecodeCallback cb) {
        mDecodeCallback = cb;
    }

    public final void resume() {
        startPreview();
    }

    public final void pause() {
        stopPreview();
    }

    private void startPreview() {
        // Only the previewing check is synchronized; the camera setup after it runs outside the
        // lock.
        synchronized (this) {
            if(previewing) {
                return;
            }
        }
        if(mThreadHolder != null) {
            // An open camera is reused; after stopPreview has released it, a new back-facing
            // camera is acquired.
            if(mCamera == null) {
                // The Surface has been created, acquire the camera and tell it
                // where to draw.
                CameraCompatibleHelper.CameraHolder cameraHolder = CameraCompatibleHelper.getBackfacingCamera();
                assert cameraHolder != null;
                mCamera = cameraHolder.getCamera();
                mActiveCameraId = cameraHolder.getCameraId();
            }
            // Any failure is logged and leaves previewing false, so a later resume or surface
            // change tries again.
            try {
                CameraCompatibleHelper.setDisplayOrientation(getContext(), mActiveCameraId, mCamera);
                mCamera.setPreviewDisplay(mHolder);
                mCamera.setPreviewCallback(mPreviewCallback);

                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                mCamera.setParameters(parameters);
                mCamera.startPreview();
                // Starts the autofocus loop: each completion schedules another focus through
                // autoFocusHandler.
                mCamera.autoFocus(autoFocusCallback);
                previewing = true;
            } catch (Exception e) {
                Log.d("DBG", "Error starting camera preview: " + e.getMessage());
            }
        }
    }

    private void stopPreview() {
        if(mCamera != null) {
            
            // The frame callback is cleared before the camera is released, so no frames arrive for
            // a released camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            // With the camera gone, the next startPreview has to open it again.
            mCamera = null;
            previewing = false;
        }
    }

    private void initMediaPlayer() {
        AssetFileDescriptor file = getContext().getResources().openRawResourceFd(
                R.raw.beep);
        // Prepared asynchronously; mMediaPlayerReady stays false until mPrepareListener fires.
        MediaPlayer mp = new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            mp.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                    file.getLength());
            mp.setOnPreparedListener(mPrepareListener);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // After each play the player is released and a fresh one is prepared for the
                    // next beep, then the saved volume is restored.
                    mBeepPlayer.release();
                    mBeepPlayer = null;
                    mMediaPlayerReady = false;
                    initMediaPlayer();
                    restoreAudioVolumn();
                }
            });
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    // On error no replacement player is created, so mBeepPlayer stays null and
                    // later beeps are skipped.
                    mBeepPlayer.release();
                    mBeepPlayer = null;
                    mMediaPlayerReady = false;
                    restoreAudioVolumn();
                    return true;
                }
            });
            mp.setVolume(0.5f, 0.5f);
            mp.prepareAsync();

            // Assigned only after setup succeeds; if an exception is caught, mBeepPlayer keeps its
            // previous value.
            mBeepPlayer = mp;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void playBeep() {
        // If the player is not ready, the beep waits 200 ms on a background thread and tries once
        // more; if it is still not ready, the beep is dropped.
        if(!mMediaPlayerReady) {
            Log.d(LOG_TAG, "MediaPlayer not ready.");
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... v) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if(mMediaPlayerReady && mBeepPlayer != null) {
                        playBeepSound();
                    }
                    return null;
                }
            }.execute();
        } else if(mBeepPlayer != null) {
            playBeepSound();
        }
    }

    private void playBeepSound() {
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Silent, vibrate, and normal mode below half volume leave the switch and take the
        // volume-raising path. Normal mode at or above half, and any other mode, play at the
        // current volume. Example: with max 15, a volume of 8 is at least 7.5 and plays directly;
        // a volume of 5 is saved and the stream is set to (int) 7.5 = 7.
        switch (audioManager.getRingerMode()) {
        case AudioManager.RINGER_MODE_SILENT:
        case AudioManager.RINGER_MODE_VIBRATE:
            break;
        case AudioManager.RINGER_MODE_NORMAL:
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if(volume >= maxVolume * 0.5) {
                mBeepPlayer.start();
                return;
            }
            break;
        default:
            mBeepPlayer.start();
            return;
        }
        // Raise the music stream to half volume for the beep and remember the old settings
        restoreAudioVolumn = true;
        mMobileStreamVolumn = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mMobileStreamMode = audioManager.getRingerMode();
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                (int) (maxVolume * 0.5), 0);
        mBeepPlayer.start();
    }

    private void restoreAudioVolumn() {
        if(restoreAudioVolumn) {
           // Puts back the music volume and ringer mode saved in playBeepSound; the player's
           // completion and error listeners call this.
           audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mMobileStreamVolumn, AudioManager.FLAG_ALLOW_RINGER_MODES);
           audioManager.setRingerMode(mMobileStreamMode);
        }
    }

    // Mimic continuous autofocus
    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // Success or not, the next focus is requested 1000 ms later, which keeps focus
            // refreshing while the preview runs.
            autoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };

    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            // The loop ends once previewing is false, so the camera is not touched after
            // stopPreview.
            if (previewing)
                mCamera.autoFocus(autoFocusCallback);
        }
    };

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Handled in startPreview phase
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        /*
         * If your preview can change or rotate, take care of those events here.
         * Make sure to stop the preview before resizing or reformatting it.
         */

        if (mHolder.getSurface() == null) {
            // preview surface does not exist
            return;
        }
        // Storing the holder lets startPreview proceed; a running preview is stopped first and
        // then restarted with the current surface.
        mThreadHolder = surfaceHolder;

        // stop preview before making changes
        try {
            if (mCamera != null) {
                mCamera.stopPreview();
                previewing = false;
            }
        } catch (Exception e) {
            // ignore: tried to stop a non-existent preview
        }

        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        mThreadHolder = null;
        stopPreview();
    }

    private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            // The frame is handed to ZBar as Y800 greyscale at the current preview size, reusing
            // the cached Image for that size.
            Image barcode = imageForSize(size.width, size.height, "Y800");
            barcode.setData(data);

            int result = mZbarScanner.scanImage(barcode);

            // The previewing check drops hits from frames delivered after the preview was stopped.
            if (result != 0 && previewing) {
                SymbolSet syms = mZbarScanner.getResults();

                // Only the first symbol with non-empty data is reported. The camera is released
                // before the callback runs, so the callback can call resume to scan again.
                for (Symbol sym : syms) {
                    String scanResult = sym.getData();
                    if(!TextUtils.isEmpty(scanResult)) {
                        playBeep();
                        stopPreview();
                        if (mDecodeCallback != null) {
                            mDecodeCallback.onDecodeResult(scanResult);
                        }
                        break;
                    }
                }
            }
        }
    };

    private Image imageForSize(int width, int height, String fourcc) {
        StringBuilder sb = new StringBuilder(String.valueOf(width))
                .append("_");
        sb.append(String.valueOf(height)).append("_");
        sb.append(fourcc);
        // Example key: a 640 by 480 Y800 frame gives "640_480_Y800".
        String key = sb.toString();
        Image i = mSizedImageCache.get(key);
        if (i == null) {
            i = new Image(width, height, fourcc);
            mSizedImageCache.put(key, i);
        }
        return i;
    }

    private MediaPlayer.OnPreparedListener mPrepareListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            // Lets playBeep start the player directly instead of waiting and retrying.
            mMediaPlayerReady = true;
        }
    };
}

/*
 * Java side of a native ffplay-based player, kept as a process-wide singleton. The constructor
 * loads the native libraries, initializes the native player and hands it the shared EventHandler
 * and SubtitleHandler. It also registers a LocalHandler with EventHandler, whose handleMessage
 * turns event codes into the listener callbacks inherited from SimpleMediaPlayer and tracks video
 * size and aspect ratio. Playback controls map directly onto native methods. The static audio
 * methods all act on one static AudioOutput created by the constructor.
 */
package org.welnorel.ffplay;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.belravex.player.PlayerConfigure;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class LibFfplay extends SimpleMediaPlayer
{
    private static final String TAG = "libFfplay";
    /**
     * These codes are matched against msg.what in LocalHandler.handleMessage.
     */
    public static final int MEDIA_NOP = 0;
    public static final int MEDIA_PREPARED = 1;
    public static final int MEDIA_PLAYBACK_COMPLETE = 2;
    public static final int MEDIA_BUFFERING_UPDATE = 3;
    public static final int MEDIA_SEEK_COMPLETE = 4;
    public static final int MEDIA_SET_VIDEO_SIZE = 5;
    public static final int MEDIA_TIMED_TEXT = 99;
    public static final int MEDIA_ERROR = 100;
    public static final int MEDIA_INFO = 200;
    public static final int MEDIA_SET_VIDEO_SAR = 10001;
    public static final int MEDIA_SET_SUBTITLE  = 40001;

    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_SWS = 3;
    public static final int OPT_CATEGORY_PLAYER = 4;

    public static final int SDL_FCC_YV12 = 842094169;
    public static final int SDL_FCC_RV16 = 909203026;
    public static final int SDL_FCC_RV32 = 842225234;

    /**
     * Static so the static audio entry points can reach it without an instance. It is replaced
     * each time the constructor runs.
     */
    private static AudioOutput mAout = null;
    private static LibFfplay sInstance = null;
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private int mVideoSarNum;
    private int mVideoSarDen;
    private boolean mScreenOnWhilePlaying;
    private String mDataSource;
    private SurfaceHolder mSurfaceHolder = null;
    /**
     * Static and shared. release and deinit unregister it from EventHandler, and reset clears its
     * queue only while it is non-null.
     */
    private static LocalHandler mHandler = null;
    /**
     * Read only by the constructor's folder-loading branch, so SetLibFolder must run before the
     * first getInstance for it to matter.
     */
    private static String libFolder = "";
    
    private native static void nativeInit();
    private native static void nativeDeinit();
    private native void nativeAttachSurface(Surface surface);
    private native void nativeDetachSurface();
    
    private native void nativeSetDataSource(String path);
    private native void nativeStartPlay(long time);
    private native void nativPrepareAsync();
    private native void nativeStart();
    private native void nativeStop();
    private native void nativePause();
    private native void nativeSeekTo(long time);    
    private native boolean nativeIsPlaying();    
    private native long nativeGetCurrentPosition();
    private native long nativeGetDuration();
    
    private native void nativeSetEventHandler( EventHandler handler);
    private native void nativeSetSubtitleHandler( SubtitleHandler handler);
    private native void nativeDetachEventHandler();
    private native void nativeDetachSubtitleHandler();

   /**
    * Synchronized on the class, so concurrent first calls build a single instance. After deinit
    * clears sInstance, the next call constructs and initializes a new player.
    */
   static public LibFfplay getInstance() {
        synchronized (LibFfplay.class) {
            if (sInstance == null) {
                sInstance = new LibFfplay();
            }
            return sInstance;
        }
    }
      
    private LibFfplay(){
        // forceFFplay chooses between loading the libraries by name and loading them by absolute
        // path under libFolder. Both branches load ffmpeg before ffplay.
        if (PlayerConfigure.forceFFplay) {
            System.loadLibrary("ffmpeg");
            System.loadLibrary("ffplay");
        }else {
            System.load(libFolder+"/"+"libffmpeg.so");
            System.load(libFolder+"/"+"libffplay.so");
        }
                
        mAout = new AudioOutput();
        initPlayer();
    }


    public static void SetLibFolder(String folder) {
        libFolder = folder;
    }
    
    /**
     * nativeInit runs before the handlers are passed to native code. The LocalHandler binds to the
     * calling thread's Looper if it has one, otherwise to the main Looper, and listener callbacks
     * then run on that thread.
     */
    private void initPlayer() {
        nativeInit();
        nativeSetEventHandler(EventHandler.getInstance());
        nativeSetSubtitleHandler(SubtitleHandler.getInstance());
        
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            mHandler = new LocalHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mHandler = new LocalHandler(this, looper);
        } else {
            mHandler = null;
        }
        EventHandler.getInstance().addHandler(mHandler);
    }
    
    /**
     * Holds the player only weakly, so queued messages do not keep it alive. If it has been
     * collected, the message is logged and dropped.
     */
    private static class LocalHandler extends Handler {
        private WeakReference<LibFfplay> mWeakPlayer;
        
        public LocalHandler(LibFfplay mp, Looper looper) {
            super(looper);
            mWeakPlayer = new WeakReference<LibFfplay>(mp);
        }
        
        @Override
        public void handleMessage(Message msg) {
            LibFfplay player = mWeakPlayer.get();
            if (player == null) {
                Log.w(TAG, "FFMediaPlayer went away with unhandled events");
                return;
            }
            
            switch (msg.what) {
                case MEDIA_NOP: // ignore
                    break;

                case MEDIA_PREPARED:
                    player.notifyOnPrepared();
                    return;

                case MEDIA_PLAYBACK_COMPLETE:
                    player.notifyOnCompletion();
                    return;
    
                // arg1 is a buffered position, turned into a percentage of the duration and
                // clamped to 0..100. For example, 30000 against a duration of 120000 gives 25. A
                // duration of 0 or less reports 0, and a negative position counts as 0.
                case MEDIA_BUFFERING_UPDATE:
                    long bufferPosition = msg.arg1;
                    if (bufferPosition < 0) {
                        bufferPosition = 0;
                    }
                    
                    long percent = 0;
                    long duration = player.getDuration();
                    if (duration > 0) {
                        percent = bufferPosition * 100 / duration;
                    }
                    if (percent >= 100) {
                        percent = 100;
                    }
                    
                    player.notifyOnBufferingUpdate((int)percent);
                    return;
                    
                case MEDIA_SEEK_COMPLETE:
                    player.notifyOnSeekComplete();
                    return;

                // Stores the new size and reports it with the current aspect fields, which stay 0
                // until MEDIA_SET_VIDEO_SAR arrives.
                case MEDIA_SET_VIDEO_SIZE:
                    player.mVideoWidth = msg.arg1;
                    player.mVideoHeight = msg.arg2;
                    player.notifyOnVideoSizeChanged(player.mVideoWidth, player.mVideoHeight, player.mVideoSarNum, player.mVideoSarDen);
                    return;

                    // When notifyOnError returns false, completion is reported as well, so
                    // listeners still see playback end.
                    case MEDIA_ERROR:
                        Log.e(TAG, "Error (" + msg.arg1 + "," + msg.arg2 + ")");
                        if (!player.notifyOnError(msg.arg1, msg.arg2)) {
                            player.notifyOnCompletion();
                        }
                        return;                
                        
                    case MEDIA_INFO:
                        // Track-lagging reports are still forwarded, just not logged.
                        if (msg.arg1 != IMediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING) {
                            Log.i(TAG, "Info (" + msg.arg1 + "," + msg.arg2 + ")");
                        }
                        player.notifyOnInfo(msg.arg1, msg.arg2);
                        // No real default action so far.
                        return;                
                        
                    case MEDIA_TIMED_TEXT:
                        // IGNORE
                        return;
                        
                    // Mirror of the size case: it updates the aspect ratio and reports it with the
                    // stored width and height.
                    case MEDIA_SET_VIDEO_SAR:
                        player.mVideoSarNum = msg.arg1;
                        player.mVideoSarDen = msg.arg2;
                        player.notifyOnVideoSizeChanged(player.mVideoWidth, player.mVideoHeight, player.mVideoSarNum, player.mVideoSarDen);
                        break;

                    // arg1 selects the format. With 1, the text after the last ",," separator is
                    // used, with literal \n and \N sequences turned into newlines, so
                    // "a,,b,,Hi\Nthere" yields "Hi", a newline, then "there". With 0, msg.obj is
                    // used as is. Any other value gives an empty string.
                    case MEDIA_SET_SUBTITLE:{
                        String subtitle = "";
                        if (msg.arg1 == 1) {
                            String[] lineArray = ((String)msg.obj).split(",,");
                            if (lineArray.length > 0) {
                                subtitle = lineArray[lineArray.length-1].replace("\\n", "\n").replace("\\N", "\n");
                            }
                        } else if(msg.arg1 == 0) {
                            subtitle = (String)msg.obj;
                        } else if(msg.arg1 == -1) {
                            subtitle = "";
                        }

                        player.notifyOnSetSubtitle(subtitle);
                    }
                        break;

                    default:
                        Log.e(TAG, "Unknown message type " + msg.what);
            }
        }
    }

    /**
     * A null holder passes a null surface to native code. The stored screen-on flag is then
     * applied to the new holder.
     */
    @Override
    public void setDisplay(SurfaceHolder sh) {
        mSurfaceHolder = sh;
        Surface surface;
        if (sh != null) {
            surface = sh.getSurface();
        } else {
            surface = null;
        }
        nativeAttachSurface(surface);
        updateSurfaceScreenOn();
    }

    @Override
    public void setDataSource(String path)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        mDataSource = path;
        nativeSetDataSource(path);
    }

    @Override
    public String getDataSource(){
        return mDataSource;
    }

    @Override
    public void start() throws IllegalStateException{
        nativeStart();
    }
    
    @Override
    public void prepareAsync() throws IllegalStateException{
        nativPrepareAsync();
    }
    
    @Override
    public void seekTo( long msec) throws IllegalStateException{
        nativeSeekTo( msec);
    }
    
    @Override
    public void pause() throws IllegalStateException{
        nativePause();
    }

    @Override
    public void stop() throws IllegalStateException{
        nativeStop();
    }

    @Override
    public void reset(){
        // Only queued messages and the stored size are cleared; the native player state is left as
        // is.
        // After release there is no handler to clear.
        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);
        mVideoWidth = 0;
        mVideoHeight = 0;
    }

    /**
     * Listeners, the event handler and the surface are dropped, but the native side stays
     * initialized until deinit().
     */
    @Override
    public void release(){
        // After this the static handler is null, so reset has no queue to clear and deinit passes
        // null to removeHandler.
        EventHandler.getInstance().removeHandler(mHandler);
        mHandler = null;
        resetListeners();
        nativeDetachSurface();
    }        
    
    @Override
    public long getCurrentPosition(){
        return nativeGetCurrentPosition();
    }

    @Override
    public long getDuration(){
        return nativeGetDuration();
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume){

    }

    @Override
    public boolean isPlaying(){
        return nativeIsPlaying();
    }

    @Override
    public int getVideoWidth(){
        return mVideoWidth;
    }

    @Override
    public int getVideoHeight() {
        return mVideoHeight;
    }

    /**
     * Acts only on a change. The flag is stored even without a holder, and setDisplay applies it
     * later.
     */
    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        if (mScreenOnWhilePlaying != screenOn) {
            if (screenOn && mSurfaceHolder == null) {
                Log.w(TAG, "setScreenOnWhilePlaying(true) is ineffective without a SurfaceHolder");
            }
            mScreenOnWhilePlaying = screenOn;
            updateSurfaceScreenOn();
        }
    }
    
    private void updateSurfaceScreenOn() {
        if (mSurfaceHolder != null) {
            mSurfaceHolder.setKeepScreenOn(mScreenOnWhilePlaying);
        }
    }
    
    /**
     * Native teardown comes first, then the handler is unregistered. Clearing sInstance lets
     * getInstance build a fresh player.
     */
    public void deinit(){
        nativeDeinit();
        EventHandler.getInstance().removeHandler(mHandler);
        sInstance = null;
    }
    
    /**
     * Requires a constructed instance, since mAout is created only in the constructor.
     */
    public static int initAout( int sampleRateInHz, int channels, int samples, int sampleBytes) {
        Log.d(TAG, "Opening the java audio output");
        return mAout.init( sampleRateInHz, channels, samples, sampleBytes);
    }
    
    public static void playAudio( short[] audioData, int size) {
        mAout.playShort(audioData, size);
    }
    
    public static void pauseAout() {
        Log.d(TAG, "Pausing the java audio output");
        mAout.pause();
    }

    public static void closeAout() {
        Log.d(TAG, "Closing the java audio output");
        mAout.release();
    }

    /**
     * prio is subtracted from MAX_PRIORITY (10), so 1 gives 9. Any prio outside 0..9 gives a value
     * outside 1..10, which Thread.setPriority rejects with IllegalArgumentException.
     */
    public static void setPrio( int prio) {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY - prio);
    }
}

/*
 * Streams raw PCM samples to an Android AudioTrack. init configures and starts a track, playBuffer
 * and playShort push data into it, pause halts it and release frees it. The single mAudioTrack
 * field is shared by all these calls, and both write methods return at once while it is null or
 * uninitialized, so nothing plays until init succeeds. init releases any earlier track first, so
 * calling it again replaces the track.
 */
package org.welnorel.ffplay;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class AudioOutput {

    private static final String TAG = "player/aout";
    private AudioTrack mAudioTrack = null;

    public int init( int sampleRateInHz, int channels, int samples, int sampleBytes) {
        Log.d(TAG,sampleRateInHz+", "+channels+", "+"samples "+samples+", sampleBytes"+sampleBytes);

        // Two or more channels map to stereo and fewer to mono, so a 6-channel stream is still
        // opened as stereo.
        int channelConfiguration = channels >= 2? AudioFormat.CHANNEL_OUT_STEREO
                : AudioFormat.CHANNEL_OUT_MONO;
        // Likewise, a sample size of 2 or more bytes selects 16-bit PCM and anything smaller
        // selects 8-bit.
        int audioformat = sampleBytes >= 2 ? AudioFormat.ENCODING_PCM_16BIT
                : AudioFormat.ENCODING_PCM_8BIT;

        int minBufferSize = android.media.AudioTrack.getMinBufferSize(
                sampleRateInHz, channelConfiguration, audioformat);
        // The buffer is the larger of the platform minimum and the caller's block. For example,
        // 1024 samples × 2 channels × 2 bytes gives 4096 bytes, which is used only if the minimum
        // is smaller.
        if( samples * channels * sampleBytes >  minBufferSize ) {
            minBufferSize = samples * channels * sampleBytes;
        }

        release();
        mAudioTrack = new android.media.AudioTrack(
                AudioManager.STREAM_MUSIC, sampleRateInHz,
                channelConfiguration, audioformat,
                minBufferSize, AudioTrack.MODE_STREAM);

        // A track that did not reach STATE_INITIALIZED is dropped from the field, so later writes
        // become no-ops.
        if (mAudioTrack == null
                || mAudioTrack.getState() != android.media.AudioTrack.STATE_INITIALIZED) {
            Log.e(TAG, "Failed during initialization of Audio Track");
            mAudioTrack = null;
            return -1;
        }

        mAudioTrack.play();

        // This raises the priority of the thread that called init, not of a separate playback
        // thread.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY - 1);
        // On success the return value is the buffer size in bytes. On failure it is -1.
        return minBufferSize;
    }
    
    public void release() {
        if( mAudioTrack != null)
            mAudioTrack.release();        
        mAudioTrack = null;
    }
    
    public void playBuffer(byte[] bytes, int sizeInBytes) {
        if (mAudioTrack == null 
                || mAudioTrack.getState() == android.media.AudioTrack.STATE_UNINITIALIZED)
            return;
        // Stream-mode write may accept fewer bytes than offered, so it loops. A zero return means
        // the track is full, so it waits 10 ms and retries. A negative error code ends the attempt
        // and drops the rest.
        int written = 0;
        // The field is rechecked on each pass, so a release between writes stops the loop.
        while (written < sizeInBytes && mAudioTrack != null) {
            int w = mAudioTrack.write(bytes, written, sizeInBytes - written);
            
            if( w > 0)
                written += w;
            else if (w == 0) {
                try {
                    // An interrupt is swallowed and the loop simply retries.
                    Thread.sleep(10);
                } catch (InterruptedException e) {

                }
            } else {
                Log.w(TAG, "Could not write all the samples to the audio device");
                break;
            }
        }
        
    }
    
    /**
     * Same loop as playBuffer, but sizeInShorts and the offsets count 16-bit samples rather than
     * bytes.
     */
    public void playShort(short[] shorts, int sizeInShorts) {
        if (mAudioTrack == null 
                || mAudioTrack.getState() == android.media.AudioTrack.STATE_UNINITIALIZED)
            return;
        int written = 0;
        while (written < sizeInShorts) {
            int w = mAudioTrack.write(shorts, written, sizeInShorts - written);
            
            if( w > 0)
                written += w;
            else if (w == 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {

                }
            } else {
                Log.w(TAG, "Could not write all the samples to the audio device");
                break;
            }
        }
        
    }
    
    /**
     * Does nothing before init or after release.
     */
    public void pause() {
        if( mAudioTrack != null )
            mAudioTrack.pause(); 
    }

}

package com.belravex.player.tools;

import android.net.TrafficStats;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Measures download speed from the device-wide received-byte counter, which a Timer samples once a
 * second. Each tick turns the byte delta into whole kilobytes. It then updates the last-second
 * speed, the running average and the jitter under the instance lock.
 */
public class SpeedCounter {
	public static final String TAG = "SpeedCounter";
	private Timer timer = new Timer();
	
	private long receive_total_byte_system = 0;
	private long kbytes_last_second = 0;
	private long average_speed_kb = 0;
	private long time_seconds = 0l;
	private long total_kbyte = 0;
	private double variance2 = 0;
	private double jitter;
	
	public void Start() {
		total_kbyte = 0;
		time_seconds = 0;
		kbytes_last_second = 0;
		receive_total_byte_system = 0;
		time_seconds = 0;
		// A cancelled Timer rejects new tasks with IllegalStateException, so Start cannot follow
		// Stop on the same instance.
		timer.schedule(new speedTask(), 1000, 1000);
	}
	
	public void Stop(){
		timer.cancel();
	}

	public void clear() {
		synchronized(this) {
			time_seconds = 0;
			total_kbyte = 0;
			variance2 = 0;
			average_speed_kb = 0;
			jitter = 0;
		}
	}
	
	public void summary() {
	}
	
	public long getSpeed() {
		return kbytes_last_second;
	}
	
	public long getAverygeSpeed() {
		return average_speed_kb;
	}
	
	public  double getJitter () {
		return jitter;
	}
	
	private class speedTask extends TimerTask {
		@Override
		public void run() {
			calculateSpeed();
		}
	}
	
	private void calculateSpeed() {
		long receive_total_byte_curr = TrafficStats.getTotalRxBytes();
		
		synchronized(this) {
			time_seconds++;
			// The first tick only stores the baseline but still counts a second. After a second
			// tick of 2048 bytes, total is 2 KB over 2 seconds and the average is 1.
			if (receive_total_byte_system != 0)
			{
				kbytes_last_second = (receive_total_byte_curr - receive_total_byte_system)/1024;
				total_kbyte += kbytes_last_second;
				average_speed_kb = total_kbyte/time_seconds;
				
				variance2 += Math.pow((kbytes_last_second - average_speed_kb), 2);
				// Jitter is the square root of the mean squared gap between each second's speed
				// and the running average at that moment.
				jitter = Math.pow((variance2/time_seconds), 0.5);
			}
			receive_total_byte_system = receive_total_byte_curr;
		}
	}
}

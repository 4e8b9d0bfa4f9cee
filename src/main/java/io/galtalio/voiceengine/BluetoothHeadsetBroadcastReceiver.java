/*
 * Handles only headset connection-state broadcasts. A connected state calls
 * notifyBluetoothDeviceEvent on AgoraAudio with true, and a disconnected state calls it with
 * false. Both pass along the device taken from the intent.
 */
package io.galtalio.voiceengine;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A Bluetooth headset connecting or disconnecting is passed on to the engine's routing.
 */
public class BluetoothHeadsetBroadcastReceiver extends BroadcastReceiver {

	private final AgoraAudio audio;

	public BluetoothHeadsetBroadcastReceiver(AgoraAudio audio) {
		this.audio = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction()))
			return;
		// A missing state counts as disconnected. Connecting and disconnecting states match
		// neither check and are ignored.
		int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		if (state == BluetoothProfile.STATE_CONNECTED)
			audio.notifyBluetoothDeviceEvent(true, device);
		else if (state == BluetoothProfile.STATE_DISCONNECTED)
			audio.notifyBluetoothDeviceEvent(false, device);
	}
}

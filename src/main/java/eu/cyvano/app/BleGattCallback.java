/*
 * Handles Android GATT callbacks for the client held in bleClient, which owns the shared
 * connection state: the current gatt, the chosen characteristics, and the notification and write
 * flags. Every callback first checks the gatt argument against client.gatt by reference and
 * ignores events from any other connection. On connect, it requests a larger MTU. Service
 * discovery then starts from onMtuChanged, or at once if the request cannot be queued, while a
 * delayed BleRetryTask is also posted. Discovery picks a notify and a write characteristic and
 * enables notifications. onDescriptorWrite, or the discovery callback itself when no descriptor
 * write is queued, then reports READY. Incoming bytes from both onCharacteristicChanged overloads
 * go to processIncomingBytes, and write completions report the command outcome using the client's
 * pending messages.
 */
package eu.cyvano.app;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

public final class BleGattCallback extends BluetoothGattCallback {
	/**
	 * Shared client whose fields these callbacks both read and overwrite, so any change to the
	 * order of those writes changes what later callbacks see.
	 */
	public final MySondyBleClient bleClient;

	public BleGattCallback(MySondyBleClient bleClient) {
		this.bleClient = bleClient;
	}

	@Override
	@android.annotation.SuppressLint("MissingPermission")
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		MySondyBleClient client = bleClient;
		Context context = client.context;
		
		// A reconnect replaces client.gatt, and late events from the old BluetoothGatt object
		// would otherwise overwrite the new connection's state.
		if (gatt != client.gatt) {
			client.log("BLE stale connection callback ignored status=" + status + " newState=" + newState);
			return;
		}
		// The branch is chosen by newState alone, and status is only logged. Intermediate states
		// such as connecting or disconnecting do nothing.
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			client.log("BLE connected status=" + status + " device=" + gatt.getDevice());
			client.emitState("CONNECTED", "TTGO connesso", null);
			try {
				client.log("BLE request MTU 517 sent");
				// requestMtu returns false when the request cannot be queued; no onMtuChanged will
				// follow then, so discovery has to start here.
				boolean requested = gatt.requestMtu(517);
				if (!requested) {
					client.log("BLE request MTU returned false, discovering services now");
					client.startServiceDiscovery(gatt);
				} else {
					// When the request is queued, onMtuChanged starts discovery. A BleRetryTask
					// carrying this gatt and the value 1 is also posted to mainHandler to run 1200
					// ms later.
					client.mainHandler.postDelayed(new BleRetryTask(client, gatt, 1), 1200);
				}
			} catch (SecurityException error) {
				// Stack traces are logged only in debuggable builds. A permission failure reports
				// PERMISSION and does not start discovery.
				if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
					Log.d("HunterMySondyBLE", "BLE request MTU permission error", error);
				}
				client.emitState("PERMISSION", "Permessi Bluetooth necessari", null);
			} catch (Exception error) {
				if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
					Log.d("HunterMySondyBLE", "BLE request MTU error, discovering services fallback", error);
				}
				// Any other failure of requestMtu falls back to discovery with the default MTU.
				client.startServiceDiscovery(gatt);
			}
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			client.log("BLE disconnected status=" + status + " device=" + gatt.getDevice());
			// firstPacketReceived is set once notification setup finishes, so a drop after setup
			// shows the lost-connection text and a drop before it shows the not-connected text.
			client.emitState(
				"DISCONNECTED",
				client.firstPacketReceived ? "Connessione persa" : "TTGO non connesso",
				null);
		}
	}

	@Override
	public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
		MySondyBleClient client = bleClient;
		if (gatt != client.gatt) {
			client.log("BLE stale MTU callback ignored mtu=" + mtu + " status=" + status);
			return;
		}
		client.log("BLE MTU changed mtu=" + mtu + " status=" + status);
		// Discovery starts whatever the MTU status is, so a rejected MTU still leads to a normal
		// setup at the old size.
		client.emitState("CONNECTED", "TTGO connesso", null);
		client.startServiceDiscovery(gatt);
	}

	@Override
	@android.annotation.SuppressLint("MissingPermission")
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		MySondyBleClient client = bleClient;
		
		if (gatt != client.gatt) {
			client.log("BLE stale services callback ignored status=" + status);
			return;
		}
		if (status != BluetoothGatt.GATT_SUCCESS) {
			client.log("BLE services discovery failed status=" + status);
			// No characteristics are chosen on failure; the previous notify and command
			// characteristics on the client stay as they were.
			client.retryServiceDiscovery(gatt);
			return;
		}
		client.log("BLE services discovered count=" + gatt.getServices().size());
		
		BluetoothGattCharacteristic notify = null;
		BluetoothGattCharacteristic write = null;

		// Look for the expected characteristics by UUID first
		for (BluetoothGattService service : gatt.getServices()) {
			client.log("BLE service=" + service.getUuid());
			for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
				client.log("BLE characteristic=" + characteristic.getUuid() + " props=" + characteristic.getProperties());
				// Matching is by exact UUID. SERVICE_UUID is compared against characteristic UUIDs
				// here, not service UUIDs.
				if (MySondyBleClient.SERVICE_UUID.equals(characteristic.getUuid())) {
					notify = characteristic;
				}
				if (MySondyBleClient.CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
					write = characteristic;
				}
			}
		}

		// Fallback: Search for any Notify/Indicate and Write/WriteNoResponse characteristic
		if (notify == null || write == null) {
			for (BluetoothGattService service : gatt.getServices()) {
				for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
					int props = characteristic.getProperties();
					if (notify == null && (props & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
						notify = characteristic;
					}
					if (write == null && (props & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
						write = characteristic;
					}
				}
			}
		}

		client.notifyCharacteristic = notify;
		client.commandCharacteristic = write;
		
		// Without a notify characteristic, setup stops here: the state stays CONNECTED and
		// notificationsEnabled is not touched. A missing write characteristic only leaves
		// commandCharacteristic null, and data can still arrive.
		if (client.notifyCharacteristic == null) {
			client.log("BLE notify characteristic not found");
			client.emitState("CONNECTED", "In attesa dati dalla sonda", null);
			return;
		}
		if (client.commandCharacteristic == null) {
			client.log("BLE write characteristic not found");
		}
		
		client.log("BLE selected notify=" + client.notifyCharacteristic.getUuid() + " write=" + (client.commandCharacteristic != null ? client.commandCharacteristic.getUuid() : "null"));
		
		try {
			// This call only enables local delivery of notifications; the peripheral starts
			// sending them only after the client configuration descriptor below is written.
			boolean local = gatt.setCharacteristicNotification(notify, true);
			client.log("BLE local notifications enabled=" + local + " uuid=" + notify.getUuid());
			
			// Write CCC descriptor to finalize notifications
			BluetoothGattDescriptor descriptor = notify.getDescriptor(MySondyBleClient.CLIENT_CONFIG_DESCRIPTOR_UUID);
			if (descriptor != null) {
				int properties = notify.getProperties();
				// Indication is chosen whenever the INDICATE bit is set, even if NOTIFY is set
				// too.
				byte[] value = (properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
					? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
					: BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
				descriptor.setValue(value);
				boolean writeQueued = gatt.writeDescriptor(descriptor);
				client.log("BLE notification descriptor write queued=" + writeQueued + " descriptor=" + descriptor.getUuid());
				// If the write is not queued, no onDescriptorWrite will arrive, so the final state
				// is decided here from the local result. When the write is queued, the state is
				// left for that callback.
				if (!writeQueued) {
					client.notificationsEnabled = local;
					if (local) {
						client.firstPacketReceived = true;
						client.emitState("READY", "In attesa dati dalla sonda", null);
					} else {
						client.emitState("CONNECTED", "TTGO connesso", null);
					}
				}
			} else {
				// The same rule as the unqueued case applies: READY only if local enabling
				// succeeded.
				client.notificationsEnabled = local;
				client.log("BLE CCC descriptor missing; local notify only");
				if (local) {
					client.firstPacketReceived = true;
					client.emitState("READY", "In attesa dati dalla sonda", null);
				} else {
					client.emitState("CONNECTED", "TTGO connesso", null);
				}
			}
		} catch (SecurityException error) {
			if ((client.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				Log.d("HunterMySondyBLE", "BLE enable notify permission error", error);
			}
			// Covers a SecurityException from either enabling call; other exceptions are not
			// caught here.
			client.emitState("PERMISSION", "Permessi Bluetooth necessari", null);
		}
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		MySondyBleClient client = bleClient;
		if (gatt != client.gatt) {
			client.log("BLE stale write callback ignored uuid=" + characteristic.getUuid() + " status=" + status);
			return;
		}
		client.log("BLE characteristic write uuid=" + characteristic.getUuid() + " status=" + status);
		client.log("onCharacteristicWrite status=" + status + " notifications still enabled after write=" + client.notificationsEnabled);
		// lastWriteSucceeded works as a one-shot flag, so only the first write completion after it
		// is set reports a result. The message is the pending text unless it is null or blank; for
		// example, "  " trims to empty and the default text is used.
		if (client.lastWriteSucceeded) {
			client.lastWriteSucceeded = false;
			String state = status == BluetoothGatt.GATT_SUCCESS ? "COMMAND" : "CONNECTED";
			String message = status == BluetoothGatt.GATT_SUCCESS
				? (client.pendingSuccessMessage == null || client.pendingSuccessMessage.trim().isEmpty() ? "Frequenza inviata al TTGO" : client.pendingSuccessMessage)
				: (client.pendingErrorMessage == null || client.pendingErrorMessage.trim().isEmpty() ? "Errore invio frequenza" : client.pendingErrorMessage);
			client.emitState(state, message, null);
			// Both pending messages are cleared after reporting, so they cannot carry over to the
			// next command.
			client.pendingSuccessMessage = null;
			client.pendingErrorMessage = null;
		} else if (status != BluetoothGatt.GATT_SUCCESS) {
			// Fallback if lastWriteSucceeded wasn't set
			client.emitState("READY", "In attesa dati dalla sonda", null);
		}
	}

	@Override
	public void onCharacteristicChanged(
		BluetoothGatt gatt,
		BluetoothGattCharacteristic characteristic
	) {
		MySondyBleClient client = bleClient;
		if (gatt != client.gatt) {
			client.log("BLE stale characteristic callback ignored uuid=" + characteristic.getUuid());
			return;
		}
		// This two-argument overload reads the value from the characteristic; the three-argument
		// overload receives it as a parameter. Both forward the bytes with the UUID string.
		byte[] value = characteristic.getValue();
		MySondyBleClient.processIncomingBytes(client, value, characteristic.getUuid().toString());
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		MySondyBleClient client = bleClient;
		if (gatt != client.gatt) {
			client.log("BLE stale descriptor callback ignored uuid=" + descriptor.getUuid() + " status=" + status);
			return;
		}
		client.log("BLE descriptor write uuid=" + descriptor.getUuid() + " status=" + status);
		// Both branches set the same flags and emit READY; only the log line differs. The
		// descriptor UUID is not checked, so any descriptor write completion on the current
		// connection ends here.
		if (status == BluetoothGatt.GATT_SUCCESS) {
			client.notificationsEnabled = true;
			client.firstPacketReceived = true;
			client.log("BLE notifications enabled");
			client.emitState("READY", "In attesa dati dalla sonda", null);
		} else {
			// Even if the descriptor write fails, local notifications stay enabled,
			// so READY is reported anyway.
			client.notificationsEnabled = true;
			client.firstPacketReceived = true;
			client.log("BLE descriptor write failed but local notifications remain enabled");
			client.emitState("READY", "In attesa dati dalla sonda", null);
		}
	}

	@Override
	public void onCharacteristicChanged(
		BluetoothGatt gatt,
		BluetoothGattCharacteristic characteristic,
		byte[] value
	) {
		MySondyBleClient client = bleClient;
		if (gatt != client.gatt) {
			client.log("BLE stale characteristic callback ignored uuid=" + characteristic.getUuid());
			return;
		}
		// Same forwarding as the two-argument overload, but the bytes come straight from the
		// callback argument.
		MySondyBleClient.processIncomingBytes(client, value, characteristic.getUuid().toString());
	}
}

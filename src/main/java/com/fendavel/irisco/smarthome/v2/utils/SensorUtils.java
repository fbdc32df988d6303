package com.fendavel.irisco.smarthome.v2.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SensorUtils {
	private SensorUtils() {

	}

	/**
	 * The sensor code goes into the low byte and the scale into the high byte. For example,
	 * TEMPERATURE (0x01) with scale 2 gives 0x0201.
	 */
	public static int getSensorIndex(EMultilevelSensorType sensorType,
			byte sensorScale) {
		ByteBuffer buffer = ByteBuffer.allocate(2);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put((byte) sensorType.getValue());
		buffer.put(sensorScale);
		return (buffer.getShort(0) & 0xFFFF);
	}
}

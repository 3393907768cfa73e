package air.kukulive.mailnon;

import com.amazon.device.messaging.ADMMessageReceiver;

public class SampleADMMessageReceiver extends ADMMessageReceiver {
	public static final boolean admAvailable = isClassPresent("com.amazon.device.messaging.ADM");
	public static final boolean jobBaseAvailable = admAvailable && isClassPresent("com.amazon.device.messaging.ADMMessageHandlerJobBase");
	public SampleADMMessageReceiver() {
		super(SampleADMMessageHandler.class);
        // The job service is registered only when the job-based ADM class exists on the device;
        // otherwise only the legacy handler receives messages.
        if (jobBaseAvailable) registerJobServiceClass(SampleADMMessageHandlerJobBase.class, 1324124);
	}
	/**
	 * Probes for a class by name so the code can run on devices where the ADM library is absent.
	 */
	private static boolean isClassPresent(final String className) {
		try {
			Class.forName(className);
			return true;
		} catch (final ClassNotFoundException e) {
			return false;
		}
	}
}

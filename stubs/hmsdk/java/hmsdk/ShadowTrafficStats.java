// Stand-in for the phone's per-app traffic counters (android.net.TrafficStats by uid), which
// Robolectric does not keep: the app's own sockets reach only the stand-in web server, so the app's
// counters are the bytes that server has exchanged with it since the start.
package hmsdk;

import android.net.TrafficStats;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TrafficStats.class)
public class ShadowTrafficStats extends org.robolectric.shadows.ShadowTrafficStats {

	@Implementation
	protected static long getUidRxBytes(int uid) {
		return isApp(uid) ? WebServer.receivedByApp() : TrafficStats.UNSUPPORTED;
	}

	@Implementation
	protected static long getUidTxBytes(int uid) {
		return isApp(uid) ? WebServer.sentByApp() : TrafficStats.UNSUPPORTED;
	}

	private static boolean isApp(int uid) {
		return uid == RuntimeEnvironment.getApplication().getApplicationInfo().uid;
	}
}

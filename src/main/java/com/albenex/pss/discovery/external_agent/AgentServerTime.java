/*
 * Keeps a process-wide clock offset from the agent server, and now() applies it to the local
 * clock. A large offset also shifts the system time and restarts the apache2 service.
 */
package com.albenex.pss.discovery.external_agent;

import com.albenex.pss.discovery.platform.Systemd;
import com.albenex.pss.discovery.util.OsUtil;
import com.albenex.pss.util.Log;

public class AgentServerTime {
	private static final Log LOG = Log.makeLog();
	private static final long offset_threshold_ms = 2 * 1000;
	private static volatile long offset;
	private static volatile String timezoneOffset = "0";

	public static long now() {
		return System.currentTimeMillis() + offset;
	}

	public static void setOffset(long offset, long roundTripTime) {
		// diff is taken before the field is overwritten, so the log shows how far the offset
		// moved.
		long diff = offset - AgentServerTime.offset;
		AgentServerTime.offset = offset;
		// The threshold grows with the round-trip time. Example: a round trip of 500 gives a
		// threshold of 2500 ms, so an offset of 3000 triggers the clock change and an offset of
		// 2400 does not.
		if (Math.abs(offset) > offset_threshold_ms + Math.abs(roundTripTime)) {
			LOG.info(String.format("offset %sms(%sms) exceeds threshold +-%sms", offset, diff,
				offset_threshold_ms + Math.abs(roundTripTime)));
			OsUtil.setSystemTimeOffset(offset);
			try {
				Systemd.restartUnit("apache2.service");
			} catch (Throwable error) {
				LOG.error(error, "attempted to restart apache due to change in system clock but failed");
				// fall-through
			}
		}
	}

	public static String getTimezoneOffset() {
		return timezoneOffset;
	}

	public static void setTimezoneOffset(String timezoneOffset) {
		AgentServerTime.timezoneOffset = timezoneOffset;
	}
}

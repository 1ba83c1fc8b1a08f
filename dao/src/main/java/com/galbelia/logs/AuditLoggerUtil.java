package com.galbelia.logs;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes audit entries through java.util.logging, under the logger of the class that logs. An
 * entry names that class, the message, the traceid and the department code; a throwable is logged
 * with its stack trace at SEVERE, anything else at FINE.
 */
public class AuditLoggerUtil {

	public static void log(int level, int type, Class<?> cls, String message, String traceid, String deptCode,
			Throwable e) {
		// A null traceid or deptCode appears as "null" in the entry.
		Logger.getLogger(cls.getName()).logp(e != null ? Level.SEVERE : Level.FINE, cls.getName(), null,
				"[traceid=" + traceid + "] [deptCode=" + deptCode + "] " + message, e);
	}

}

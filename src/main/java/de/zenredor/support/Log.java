package de.zenredor.support;

/**
 * This logging class is used to track messages.
 * 
 * Each log message consists of a priority and message and is printed to
 * standard output with a timestamp. Messages below the current level are
 * dropped; error messages are always printed.
 * 
 */
public final class Log {

    private static int level;

    static {
        // Starts at ERROR, so only error() output is printed until setLevel is called.
        level = 0;
    }

    public static boolean isDebugEnabled() {
        if (level >= 2) {
            return true;
        } else {
            return false;
        }
    }

    public static void trace(String msg) {
        if (level >= 3) {
            print("TRACE " + msg);
        }
    }

    public static void debug(String msg) {
        if (isDebugEnabled()) {
            print("DEBUG " + msg);
        }
    }

    /**
     * The stack trace is printed even at ERROR level, and before the message.
     */
    public static void logException(String msg, Exception e) {
        e.printStackTrace();
        error(msg);
    }

    public static void warn(String msg) {
        if (level >= 1) {
            print("WARN " + msg);
        }
    }

    public static void error(String msg) {
        print("ERROR " + msg);
    }

    private static void print(String msg) {
        String timestamp = DataUtil.formatTimestamp(System.currentTimeMillis());
        System.out.println(timestamp + " " + msg);
    }
    
    /**
     * Sets the level where 0 is error, 1 is warning, 2 is debug and 3 is
     * trace.
     */
	public static void setLevel(String priority) {
		// Null or an unknown name leaves the current level unchanged; matching is case sensitive.
		if (priority == null) {
			// Ignore.
		} else if (priority.equals("DEBUG")) {
			Log.level=2;
		} else if (priority.equals("ERROR")) {
			Log.level=0;
		} else if (priority.equals("WARN")) {
			Log.level=1;
		} else if (priority.equals("TRACE")) {
			Log.level=3;
		}
		
	}
}

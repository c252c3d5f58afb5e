public class ErrorHandler {

	// General
	public final static String UNKNOWN_FILE = "343: Not a Halo game (file)";
	public final static String TOO_MANY_ARGS = "002: Too many arguments";
	public final static String BAD_INPUT = "123: Input file problem";
	public final static String BAD_OUTPUT = "124: Output directory problem";
	public final static String CANT_PROCESS = "003: Cannot process file";
	public final static String NOT_READY = "117: Feature not ready yet";
	public final static String NEED_SELECTION = "001: Please select file and directory";


	// Command line
	public final static String UNKNOWN_COMMAND = "500: Unknown command";

	/**
	 * Prints an error message and exits with a status code of 1.
	 *
	 * @param errorMessage
	 *            An error code
	 * @param extraInfo
	 *            An optional additional message. Will be printed directly behind the main error message.
	 */
	public static void exitWithError(String errorMessage, String extraInfo) {

		// The message is printed as "Error <code>", followed by ": <info>" only when extraInfo is
		// not null.
		System.err.println("Error " + errorMessage + (extraInfo != null ? ": " + extraInfo : ""));

		System.exit(1);

	}

	/**
	 * Shortens methods which take just an error code but no additional info.
	 *
	 * @see ErrorHandler#exitWithError(String, String)
	 */
	public static void exitWithError(String errorMessage) {
		exitWithError(errorMessage, null);
	}

	/**
	 * Returns an exception with an error message
	 *
	 * @param errorMessage
	 *            An error code
	 * @return the exception with the message
	 */
	public static Exception makeException(String errorMessage) {
		// Callers both throw and catch this plain Exception, so the code string in its message is
		// what gets shown.
		return new Exception(errorMessage);
	}
}

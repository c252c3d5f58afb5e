public class Main {

    /**
     * Starts the window when no arguments are given, otherwise the command line as
     * TerminalUI.showHelp describes it.
     */
    public static void main(String[] args) {
        if (args.length == 0) {
            GraphicalUI.open();
            return;
        }

        // Only the first argument picks the command. For -f, the input and an optional output
        // follow it.
        switch (args[0]) {
            case "-f":
            case "--file":
                // processFile would silently drop a fourth argument.
                if (args.length > 3) {
                    TerminalUI.showTooManyArguments();
                }
                TerminalUI.processFile(args);
                break;
            case "-v":
            case "--version":
                // MainTest expects "-v extra" to end with status 1 and error 002.
                if (args.length > 1) {
                    TerminalUI.showTooManyArguments();
                }
                TerminalUI.showVersion();
                break;
            case "-h":
            case "--help":
                if (args.length > 1) {
                    TerminalUI.showTooManyArguments();
                }
                TerminalUI.showHelp();
                break;
            default:
                // MainTest expects error 500 and status 1 for an unknown command.
                TerminalUI.showUnknownCommand(args[0]);
        }
    }
}

package shell.stub.runtime.core;

/**
 * Stand-in for the app-protection runtime's shell (the runtime can't be had). HomeActivity calls
 * it while it starts; here it does nothing.
 */
public class ShellStub {

    public static void invoke() {
    }
}

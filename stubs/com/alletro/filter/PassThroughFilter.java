/*
 * Stand-in for the app's appended GL filter (the app's GL renderer is not in the project; see
 * README). Such a filter adds a shader snippet (a header before main and code after the colour
 * is set) to the program of the TextureFilter it follows, and works on that program.
 */
package com.alletro.filter;

public class PassThroughFilter extends GLFilter {
    /** The program of the filter this one is appended to. */
    protected int program = -1;
    protected boolean valid;
    protected boolean running = true;

    public PassThroughFilter() {
        super("", "");
    }

    /** Declarations put before the host shader's main; none for a plain pass-through. */
    public String getFragmentHeader() {
        return "";
    }

    /** Code put after the host shader has set gl_FragColor; none for a plain pass-through. */
    public String getFragmentMain() {
        return "";
    }

    public void setOutputTexture(int program) {
        this.program = program;
    }

    public boolean isValid() {
        return valid;
    }

    /** Animated filters step only while running. */
    public void setRunning(boolean running) {
        this.running = running;
    }

    /** Frees the filter's resources and its GL objects. */
    public void release() {
        onReleaseResources();
        destroy();
    }
}

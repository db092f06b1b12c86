package com.zenmetor.managed.api;

import java.util.List;

/**
 * Receives the lines of a tailed log file.
 */
public interface LineHandler {

    /** Takes the last lines of the file; returns true when no more lines are wanted. */
    boolean handle(List<String> lines);

    /** True once the handler wants no more lines, so its tail can be stopped. */
    boolean isDone();

    /** Takes one appended line; returns false to stop the tail. */
    boolean handleLine(String line);

    void onFileNotFound();

    void onFileRotated();

    void handleError(Exception e);
}

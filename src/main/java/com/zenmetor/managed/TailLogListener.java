/*
 * Adapts Commons IO Tailer callbacks to a LineHandler by forwarding missing-file, rotation, line
 * and error events. The tailer passed to init is kept so that a line the handler rejects can stop
 * tailing.
 */
package com.zenmetor.managed;

import com.zenmetor.managed.api.LineHandler;

import org.apache.commons.io.input.Tailer;
import org.apache.commons.io.input.TailerListener;

class TailLogListener implements TailerListener {

    TailLogListener(LineHandler handler) {
        this.handler = handler;
    }

    @Override
    public void init(Tailer tailer) {
        this.tailer = tailer;
    }

    @Override
    public void fileNotFound() {
        handler.onFileNotFound();
    }

    @Override
    public void fileRotated() {
        handler.onFileRotated();
    }

    @Override
    public void handle(String line) {
        // A false return stops tailing, but only once init has supplied a tailer.
        if (!handler.handleLine(line) && (null != tailer))
            tailer.stop();
    }

    @Override
    public void handle(Exception ex) {
        handler.handleError(ex);
    }

    final LineHandler handler;
    Tailer tailer;

}

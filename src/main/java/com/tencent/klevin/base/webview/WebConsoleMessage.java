/*
 * Immutable holder for one page console entry. Level, text, source id and line number are set once
 * in the constructor and are only read afterwards, through the getters.
 */
package com.tencent.klevin.base.webview;

import android.webkit.ConsoleMessage;

/** A message that the page wrote to its console. */
public class WebConsoleMessage {

    private final ConsoleMessage.MessageLevel level;
    private final String message;
    private final String sourceId;
    private final int lineNumber;

    /**
     * No argument is checked; nulls are stored as given.
     */
    public WebConsoleMessage(ConsoleMessage.MessageLevel level, String message, String sourceId, int lineNumber) {
        this.level = level;
        this.message = message;
        this.sourceId = sourceId;
        this.lineNumber = lineNumber;
    }

    public ConsoleMessage.MessageLevel getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    public String getSourceId() {
        return sourceId;
    }

    public int getLineNumber() {
        return lineNumber;
    }
}

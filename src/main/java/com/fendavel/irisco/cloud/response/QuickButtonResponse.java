/*
 * Immutable-looking holder, with setters, for what a quick-button action shows the user: a
 * message, whether to give visual feedback, and whether the action succeeded. Nothing here parses
 * JSON; callers build it directly.
 */
package com.fendavel.irisco.cloud.response;

public class QuickButtonResponse {

    private String displayMessage;
    private boolean displayVisualFeedback;
    /**
     * Exposed through getIsSuccess and setIsSuccess rather than the usual isX name.
     */
    private boolean isSuccess;

    public QuickButtonResponse(String displayMessage, boolean displayVisualFeedback, boolean isSuccess) {
        this.displayMessage = displayMessage;
        this.displayVisualFeedback = displayVisualFeedback;
        this.isSuccess = isSuccess;
    }

    public String getDisplayMessage() {
        return displayMessage;
    }

    public void setDisplayMessage(String displayMessage) {
        this.displayMessage = displayMessage;
    }

    public boolean isDisplayVisualFeedback() {
        return displayVisualFeedback;
    }

    public void setDisplayVisualFeedback(boolean displayVisualFeedback) {
        this.displayVisualFeedback = displayVisualFeedback;
    }

    public boolean getIsSuccess() {
        return isSuccess;
    }

    public void setIsSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

}

package model;

/**
 * What is spoken of one app's notifications; everything is on until the user turns it off. The JS
 * side and the listener name the same four settings differently: readAppName is the app name,
 * readTitle the title, readSummary the text and text lines, readContent the big text.
 */
public class AppSetting {
    private boolean readAppName = true;
    private boolean readTitle = true;
    private boolean readSummary = true;
    private boolean readContent = true;

    public boolean getReadAppName() {
        return readAppName;
    }

    public void setReadAppName(boolean readAppName) {
        this.readAppName = readAppName;
    }

    public boolean getReadTitle() {
        return readTitle;
    }

    public void setReadTitle(boolean readTitle) {
        this.readTitle = readTitle;
    }

    public boolean getReadSummary() {
        return readSummary;
    }

    public void setReadSummary(boolean readSummary) {
        this.readSummary = readSummary;
    }

    public boolean getReadContent() {
        return readContent;
    }

    public void setReadContent(boolean readContent) {
        this.readContent = readContent;
    }

    /**
     * The isSpeak getters read the same fields as the getRead getters: two names for each setting,
     * with nothing separate stored.
     */
    public boolean isSpeakAppName() {
        return readAppName;
    }

    public boolean isSpeakTitle() {
        return readTitle;
    }

    public boolean isSpeakTextLines() {
        return readSummary;
    }

    public boolean isSpeakBigText() {
        return readContent;
    }
}

package model;

/**
 * A notification whose big text is kept, so that only what an update adds is spoken, and, for the
 * older listener, the time of an app's last notification.
 */
public class PendingNotification {
    /**
     * Fields are null or 0 until set. Android notification ids are only unique within one package,
     * so packageName and id together name a notification.
     */
    private String packageName;
    private int id;
    private String title;
    private String bigText;
    private long when;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBigText() {
        return bigText;
    }

    public void setBigText(String bigText) {
        this.bigText = bigText;
    }

    public long getWhen() {
        return when;
    }

    public void setWhen(long when) {
        this.when = when;
    }
}

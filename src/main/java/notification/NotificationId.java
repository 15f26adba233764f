package notification;

/**
 * The ids of the notifications this app posts.
 */
public enum NotificationId {
    /**
     * Numbers passed to the notification manager; each must stay distinct.
     */
    SERVICE_RUNNING(1),
    TTS_UNSUPPORTED_LANGUAGE(2);

    private final int id;

    NotificationId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}

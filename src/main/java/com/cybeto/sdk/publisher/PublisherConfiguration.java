package com.cybeto.sdk.publisher;

/**
 * The settings the SDK's caller hands in.
 */
public class PublisherConfiguration {

    /**
     * Resource names of the custom notification's icon, small icon, sound (raw) and colour.
     */
    public static class NotificationAssets {
        private final String icon;
        private final String smallIcon;
        private final String sound;
        private final String color;

        public NotificationAssets(String icon, String smallIcon, String sound, String color) {
            this.icon = icon;
            this.smallIcon = smallIcon;
            this.sound = sound;
            this.color = color;
        }

        public String getIcon() {
            return icon;
        }

        public String getSmallIcon() {
            return smallIcon;
        }

        public String getSound() {
            return sound;
        }

        public String getColor() {
            return color;
        }
    }

    private final NotificationAssets notificationAssets;
    private final long customNotificationsMargin;

    /**
     * @param customNotificationsMargin seconds from now within which no custom notification is scheduled
     */
    public PublisherConfiguration(NotificationAssets notificationAssets, long customNotificationsMargin) {
        this.notificationAssets = notificationAssets;
        this.customNotificationsMargin = customNotificationsMargin;
    }

    public NotificationAssets getNotificationAssets() {
        return notificationAssets;
    }

    public long getCustomNotificationsMargin() {
        return customNotificationsMargin;
    }
}

// Stand-in for the support library's NotificationCompat: its Builder hands on to the platform
// Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class NotificationCompat {

    public static class Builder {

        private final Notification.Builder builder;

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        /** Ongoing. */
        public Builder a(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        /** Shows the time. */
        public Builder b(boolean showWhen) {
            builder.setShowWhen(showWhen);
            return this;
        }

        /** Cancelled when tapped. */
        public Builder c(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** Priority. */
        public Builder b(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /** Small icon. */
        public Builder a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Title. */
        public Builder a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Text. */
        public Builder b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Subtext. */
        public Builder c(CharSequence subText) {
            builder.setSubText(subText);
            return this;
        }

        /** Ticker. */
        public Builder d(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        /** Opened when tapped. */
        public Builder a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** Builds the notification, a copy that later settings leave as it is. */
        public Notification a() {
            return builder.build().clone();
        }
    }
}

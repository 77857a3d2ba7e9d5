/*
 * Posts a notification saying a call was blocked, with the reason and number in its text. Tapping
 * it, or its single action button, opens MainActivity. On Android O and later, it first creates
 * the "CallFilter_main" channel, which the builder then names. The fixed notification id of 1
 * means each new block replaces the previous notification instead of adding another.
 */
package app.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import callfilter.app.MainActivity
import callfilter.app.R

class NotificationHelper(val context: Context) {

    fun showBlockedNotification (number: String, why: String): Unit{
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val name = "CallFilter_main"
            // Creating a channel whose id already exists does not reset it, so this runs on every
            // call.
            val channel = NotificationChannel(name, name, importance)
            channel.description = name
            notificationManager.createNotificationChannel(channel)
        }

        val intent = Intent(context, MainActivity::class.java)
        // The same PendingIntent, with request code 0, serves both the content tap and the action.
        // FLAG_CANCEL_CURRENT replaces any earlier one.
        val pendingIntent = PendingIntent.getActivity(context,0,intent,PendingIntent.FLAG_CANCEL_CURRENT)

        val builder = NotificationCompat.Builder(context,"CallFilter_main")
        builder.setSmallIcon(R.drawable.ic_phone_cancel)

        builder.color = Color.argb(255,255,0,0)
        builder.setContentTitle(context.getString(R.string.sIfBlockTitle))
        // With why "spam" and number "+123", the text reads as the sIfBlockLast string followed by
        // " spam (+123)".
        builder.setContentText (context.getString(R.string.sIfBlockLast) + " " + why + " (" + number + ")")

        val largeIcon = BitmapFactory.decodeResource(context.resources, R.drawable.ic_negative)
        builder.setLargeIcon(largeIcon)

        builder.setAutoCancel(true)
        builder.setContentIntent (pendingIntent)

        builder.addAction(R.drawable.ic_negative,
            context.getString(R.string.sIfBlockShowAll),pendingIntent)

        val notification: Notification = builder.build()
        notificationManager.notify(1, notification)

    }

}

/*
 * Static helpers that classify a MessageWrapper by its type code and format or reset its
 * timestamp.
 */
package qnext.peernode.message;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public final class MessageWrapperAPI
{
	public static boolean isIncoming(MessageWrapper w)
	{
		return (w.type == 1);
	}

	public static boolean isOutgoing(MessageWrapper w)
	{
		return (w.type == 0);
	}

	public static boolean isTyping(MessageWrapper w)
	{
		// Two codes, 3 and 4, both count as typing.
		return (w.type == 4 ||
				w.type == 3);
	}

	public static boolean isNudge(MessageWrapper w)
	{
		return (w.type == 5);
	}

	public static boolean isNotification(MessageWrapper w)
	{
		return (w.type == 6);
	}

	public static boolean isStatus(MessageWrapper w)
	{
		return (w.type == 2);
	}

	public static String getMessageTime(MessageWrapper w)
	{
		DateFormat instance = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
		// Subtracts the pending milliseconds from messageTime. For example, 10:05 with pendingTime
		// 300000 formats as 10:00, using the default locale's long date and short time.
		Date date = new Date(w.messageTime.getTime() - w.pendingTime);
		return instance.format(date);
	}

	public static void setMessageTime(MessageWrapper w)
	{
		w.messageTime = Calendar.getInstance().getTime();
	}
}

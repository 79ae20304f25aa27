package org.dmfs.android.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

import org.dmfs.android.notifications.context.NotificationContext;
import org.dmfs.parsing.exceptions.ParsingException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Inflates a {@link Notification} from an XML resource of this form:
 * 
 * <pre>
 * &lt;notification icon="@android:drawable/stat_notify_sync" title="@string/…" text="@string/…" auto-cancel="true">
 *     &lt;intent type="activity" class="org.example.SomeActivity" />
 *     &lt;action icon="@drawable/…" title="@string/…">
 *         &lt;intent type="broadcast" action="org.example.SOME_ACTION" />
 *     &lt;/action>
 * &lt;/notification>
 * </pre>
 * 
 * The <code>intent</code> child is what a touch on the notification starts; each <code>action</code> is a button with its own intent. An intent of
 * <code>type</code> "activity" starts the activity <code>class</code>, one of type "broadcast" sends <code>action</code> to this app. Texts given as
 * string resources are formatted by the {@link NotificationContext}; literal texts are taken as they are.
 */
public final class NotificationInflater
{
	private NotificationInflater()
	{
	}


	/**
	 * Inflates the notification of the given XML resource.
	 * 
	 * @param context
	 *            A {@link Context}.
	 * @param xmlResource
	 *            The id of the notification XML.
	 * @param notificationContext
	 *            The {@link NotificationContext} that resolves the texts.
	 * @return The {@link Notification}.
	 * @throws IOException
	 * @throws XmlPullParserException
	 *             If the resource is not well-formed XML.
	 * @throws ParsingException
	 *             If the XML doesn't describe a notification.
	 */
	public static Notification inflate(Context context, int xmlResource, NotificationContext notificationContext) throws IOException,
		XmlPullParserException, ParsingException
	{
		XmlResourceParser parser = context.getResources().getXml(xmlResource);
		try
		{
			int type;
			while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT)
			{
				// skip to the root element
			}
			if (!"notification".equals(parser.getName()))
			{
				throw new ParsingException("expected <notification>, found <" + parser.getName() + ">");
			}
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setSmallIcon(parser.getAttributeResourceValue(null, "icon", android.R.drawable.stat_notify_sync));
			builder.setContentTitle(text(parser, "title", notificationContext));
			builder.setContentText(text(parser, "text", notificationContext));
			builder.setAutoCancel(parser.getAttributeBooleanValue(null, "auto-cancel", true));

			while (parser.nextTag() == XmlPullParser.START_TAG)
			{
				if ("intent".equals(parser.getName()))
				{
					builder.setContentIntent(intent(context, parser));
				}
				else if ("action".equals(parser.getName()))
				{
					int icon = parser.getAttributeResourceValue(null, "icon", 0);
					CharSequence title = text(parser, "title", notificationContext);
					if (parser.nextTag() != XmlPullParser.START_TAG || !"intent".equals(parser.getName()))
					{
						throw new ParsingException("<action> without <intent>");
					}
					builder.addAction(icon, title, intent(context, parser));
					parser.nextTag(); // </action>
				}
				else
				{
					throw new ParsingException("unknown element <" + parser.getName() + ">");
				}
			}
			return builder.build();
		}
		finally
		{
			parser.close();
		}
	}


	private static CharSequence text(XmlResourceParser parser, String attribute, NotificationContext notificationContext)
	{
		int resId = parser.getAttributeResourceValue(null, attribute, 0);
		return resId != 0 ? notificationContext.getString(resId) : parser.getAttributeValue(null, attribute);
	}


	/**
	 * Reads an <code>intent</code> element up to its end tag and returns its {@link PendingIntent}.
	 */
	private static PendingIntent intent(Context context, XmlResourceParser parser) throws IOException, XmlPullParserException, ParsingException
	{
		String type = parser.getAttributeValue(null, "type");
		Intent intent;
		PendingIntent result;
		if ("activity".equals(type) && parser.getAttributeValue(null, "class") != null)
		{
			intent = new Intent().setClassName(context, parser.getAttributeValue(null, "class"));
			result = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else if ("broadcast".equals(type) && parser.getAttributeValue(null, "action") != null)
		{
			intent = new Intent(parser.getAttributeValue(null, "action")).setPackage(context.getPackageName());
			result = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else
		{
			throw new ParsingException("<intent> needs type \"activity\" with a class or \"broadcast\" with an action");
		}
		parser.nextTag(); // </intent>
		return result;
	}
}

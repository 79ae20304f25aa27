package org.dmfs.android.info;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * A builder to bring up a info activity.
 * 
 */
public final class InfoBuilder
{
	/**
	 * ContentBuilder to append a content row to the activity.
	 */
	public final static class ContentBuilder
	{
		/**
		 * The arguments for this row;
		 */
		private final Bundle args = new Bundle();

		/**
		 * Private constructor. Use {@link #forAsset(String)} to create builder instances.
		 */
		private ContentBuilder()
		{
		}

		/**
		 * Create a new builder for an asset. Assets ending with 'html' or 'htm' are treated as HTML.
		 * 
		 * @param asset
		 *            The path of an asset.
		 * @return A new {@link ContentBuilder}.
		 */
		public static ContentBuilder forAsset(String asset)
		{
			return new ContentBuilder().setAsset(asset).setHtml(asset.endsWith(".html") || asset.endsWith(".htm"));
		}

		/**
		 * Sets the source for this content row to be an asset, replacing any other source.
		 * 
		 * Assets can also have placeholder that are filled from the list of supplied keyword parameters. Use a placeholder like <code>%(name)s</code> to insert
		 * the string with the keyword "name".
		 * 
		 * The supplied string will be formatted using {@link String#format(String, Object...)} just before being inserted into the activity.
		 * 
		 * @param asset
		 * @return
		 */
		private ContentBuilder setAsset(String asset)
		{
			args.putString("content_asset", asset);
			args.remove("content_file");
			args.remove("content_string");
			args.remove("content_resource");
			return this;
		}

		/**
		 * Set whether the content is HTML code. HTML code can have markup etc. whereas plain text may not have that.
		 * 
		 * @param html
		 *            The flag that indicates a HTML content if set to true.
		 * @return
		 */
		public ContentBuilder setHtml(boolean html)
		{
			args.putBoolean("html_content", html);
			return this;
		}
	}

	/**
	 * A builder to add custom buttons.
	 * 
	 * 
	 */
	public final static class ButtonBuilder
	{
		/**
		 * The arguments for this button.
		 */
		private final Bundle args = new Bundle();

		/**
		 * Private constructor. Use {@link #forTitleId(int)} to create a new instance.
		 * 
		 * @param titleId
		 *            The android resource id for this button.
		 */
		private ButtonBuilder(int titleId)
		{
			args.putInt("button_title_id", titleId);
		}

		/**
		 * Create a {@link ButtonBuilder} for a button with the given title.
		 * 
		 * @param titleId
		 *            The android resource id for this button.
		 * @return A new {@link ButtonBuilder} for a button with the given title.
		 */
		public static ButtonBuilder forTitleId(int titleId)
		{
			return new ButtonBuilder(titleId);
		}

	}

	/**
	 * The meta arguments of this builder.
	 */
	private final Bundle meta = new Bundle();

	/**
	 * The content rows of this builder.
	 */
	private final ArrayList<Bundle> contents = new ArrayList<Bundle>(8);

	/**
	 * Buttons of this builder
	 */
	private ArrayList<Bundle> buttons;

	/**
	 * The context that will be used to start the activity.
	 */
	private final Context context;

	private final Class<? extends InfoActivity> activityClass;

	/**
	 * Create a new builder that uses the provided context as a base for the new activity.
	 * 
	 * @param context
	 *            The {@link Context} for this builder.
	 */
	public InfoBuilder(Context context)
	{
		this.context = context;
		this.activityClass = InfoActivity.class;
	}

	/**
	 * Converts this {@link InfoBuilder} into a {@link Bundle}.
	 * 
	 * @return A {@link Bundle} with all the extras of this builder.
	 */
	private Bundle buildExtras()
	{
		Bundle extras = new Bundle();

		extras.putBundle("org.dmfs.android.info.META", meta);
		extras.putParcelableArrayList("org.dmfs.android.info.CONTENT", contents);
		if ((buttons != null) && buttons.size() > 0)
		{
			extras.putParcelableArrayList("org.dmfs.android.info.BUTTONS", buttons);
		}

		return extras;
	}

	/**
	 * Explicitly enable a dialog theme for the info activity.
	 * 
	 * @return
	 */
	public InfoBuilder enableDialogTheme()
	{
		meta.putInt("dialog_theme", 1);
		return this;
	}

	/**
	 * Use the label of the app as the title of the info activity.
	 * 
	 * @return This {@link InfoBuilder}.
	 */
	public InfoBuilder setDefaultTitle()
	{
		meta.putString("title", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
		return this;
	}

	/**
	 * Add a {@link ContentBuilder}.
	 * 
	 * @param builder
	 *            A {@link ContentBuilder}.
	 * @return This {@link InfoBuilder}.
	 */
	public InfoBuilder addContent(ContentBuilder builder)
	{
		contents.add(builder.args);
		return this;
	}

	/**
	 * Add a button builder.
	 * 
	 * @param buttonBuilder
	 *            A {@link ButtonBuilder}.
	 * 
	 */
	public void addButton(ButtonBuilder buttonBuilder)
	{
		if (buttons == null)
		{
			buttons = new ArrayList<Bundle>(8);
		}

		Bundle args = buttonBuilder.args;

		if (args.containsKey("org.dmfs.android.info.Builder.BUTTON_INTENT"))
		{
			/*
			 * intent is provided, replace it now with a pending intent.
			 */
			args.putParcelable(
				"button_pending_intent",
				PendingIntent.getActivity(context.getApplicationContext(), 0, (Intent) args.getParcelable("org.dmfs.android.info.Builder.BUTTON_INTENT"),
					PendingIntent.FLAG_ONE_SHOT));
			args.remove("org.dmfs.android.info.Builder.BUTTON_INTENT");
		}

		buttons.add(args);
	}

	/**
	 * Create an {@link Intent} to start an info activity.
	 * 
	 * @return An {@link Intent} to start an info activity.
	 */
	public Intent buildIntent()
	{
		Intent intent = new Intent(context, activityClass);
		intent.putExtras(buildExtras());

		return intent;
	}

	/**
	 * Start showing the built info dialog.
	 */
	public void show()
	{
		context.startActivity(buildIntent());
	}
}

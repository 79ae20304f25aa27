package org.dmfs.android.info;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.Html.ImageGetter;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A info activity that can be customized. By default it takes the content from the asset given as the 'data' Uri. E.g.:
 * 
 * <pre>
 * Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(&quot;asset:///path/to/content.html&quot;));
 * startActivity(i);
 * </pre>
 * 
 * Use the {@link InfoBuilder} if you have more specific needs.
 * 
 * An {@link InfoActivity} supports the following extras as part of the {@link Intent} to show the activity:
 * 
 * <li><code>org.dmfs.android.info.META</code>: Meta data (title, theme, layout, ...)
 * <li><code>org.dmfs.android.info.CONTENT</code>: a sequence of content items. Each content item is a Bundle describing the content.</li>
 * <li><code>org.dmfs.android.info.BUTTONS</code>: A list of buttons drawn at the bottom of the activity.</li>
 * 
 * The result of this activity carries no {@link Intent}, only a result code.
 */
public class InfoActivity extends Activity implements OnClickListener
{
	private static final String TAG = "org.dmfs.android.info.InfoActivity";

	/**
	 * Use a regular expression as the simple syntax of the standard String.format method is not powerful enough to detect keywords reliable.
	 */
	private final static Pattern FORMAT_PATTERN = Pattern
		.compile("%(\\d+\\$|\\(([a-zA-Z_@][a-zA-Z_0-9\\.]*)\\))?([-#+ 0,(]*)(\\d*)((\\.\\d+)?)([bBhHsScCdoxXeEfgGaAtT%n])");

	/**
	 * Regex pattern to detect HTML titles.
	 */
	private static final Pattern TITLE_PATTERN = Pattern.compile("<title>([^<]+)</title>");

	/**
	 * The root layout of this activity;
	 */
	private ViewGroup rootLayout;

	/**
	 * The content layout of this activity.
	 */
	private ViewGroup contentLayout;

	/**
	 * The current activity title.
	 */
	private String title;

	/**
	 * Plain-text version of the content, used as the text of a sent report.
	 */
	private String reportText;

	/**
	 * Used for asset loading.
	 */
	private AssetManager assets;

	/**
	 * Simple filter that resolves image sources to drawable resources by name.
	 */
	private final ImageGetter imageGetter = new ImageGetter()
	{
		private Resources resources;

		@Override
		public Drawable getDrawable(String id)
		{
			if (resources == null)
			{
				resources = getResources();
			}

			int resId = resources.getIdentifier(id, "drawable", getPackageName());
			if (resId == 0)
			{
				return null;
			}

			Drawable drawable = resources.getDrawable(resId);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			return drawable;
		}
	};

	/**
	 * Read a input stream and return it's content as a String.
	 * 
	 * @param stream
	 *            The stream to read.
	 * @return The content of the stream as a String.
	 * @throws IOException
	 */
	private String readStream(InputStream stream) throws IOException
	{
		OutputStream out = null;

		try
		{
			out = new ByteArrayOutputStream();

			byte[] buffer = new byte[1024 * 10];
			int length = stream.read(buffer, 0, buffer.length);
			while (length > 0)
			{
				out.write(buffer, 0, length);
				length = stream.read(buffer, 0, buffer.length);
			}

			stream.close();

			return out.toString();
		}
		finally
		{
			if (stream != null)
			{
				stream.close();
			}
			if (out != null)
			{
				out.close();
			}
		}
	}

	/**
	 * Helper method to open a localized asset if there is one. It will fall back to the default asset otherwise.
	 * 
	 * @param asset
	 *            The path of the asset to read.
	 * @return An {@link InputStream}.
	 * @throws IOException
	 */
	private InputStream openLocalizedAsset(String asset) throws IOException
	{
		try
		{
			String locale = Locale.getDefault().getLanguage();
			return assets.open(locale + "/" + asset);
		}
		catch (Exception e)
		{
			// try to open the same asset from the root assets folder
			return assets.open(asset);
		}
	}

	/**
	 * Extract the title from a HTML page. Set the activity title and return the actual content with the title removed.
	 * 
	 * @param asset
	 *            The html asset.
	 * @return The asset with the title removed and the title set as the activity title.
	 */
	private String extractTitle(String asset)
	{
		// set activity title
		Matcher m = TITLE_PATTERN.matcher(asset);
		if (m.find())
		{
			setTitle(m.group(1));
			asset = m.replaceFirst("");
		}

		return asset;
	}

	/**
	 * Load the specified asset and return it as a string.
	 * 
	 * @param asset
	 *            The asset path.
	 * @return A {@link String}.
	 */
	private String loadAsset(String asset)
	{
		// already initialized?
		if (assets == null)
		{
			assets = getResources().getAssets();
		}
		try
		{
			if (asset != null)
			{
				return readStream(openLocalizedAsset(asset));
			}
		}
		catch (IOException e1)
		{
			Log.e(TAG, "could not read asset file '" + asset + "'");
		}

		return null;
	}

	/**
	 * Load the specified file and return it as a string.
	 * 
	 * @param file
	 *            The file path.
	 * @return A {@link String}.
	 */
	private String loadFile(String file)
	{
		try
		{
			if (file != null)
			{
				return readStream(new FileInputStream(file));
			}
		}
		catch (IOException e1)
		{
			Log.e(TAG, "could not read file '" + file + "'");
		}

		return null;
	}

	private String formatText(String text, Bundle keywordsParams)
	{
		List<Object> values;
		List<String> keywords;
		if (keywordsParams != null)
		{
			keywords = new ArrayList<String>(keywordsParams.keySet());
			values = new ArrayList<Object>(32);
			for (String key : keywords)
			{
				String value = keywordsParams.getString(key);
				if (value != null)
				{
					values.add(value);
				}
				else
				{
					values.add(keywordsParams.getInt(key));
				}
			}
		}
		else
		{
			keywords = new ArrayList<String>(32);
			values = new ArrayList<Object>(32);
		}

		StringBuilder format = new StringBuilder(text.length());
		Matcher m = FORMAT_PATTERN.matcher(text);
		int i;
		for (i = 0; m.find(i); i = m.end())
		{
			// append the text up to the start of our match
			format.append(text.substring(i, m.start()).replace("%", "%%"));

			String variableName = m.group(2);

			if (keywords.contains(variableName))
			{
				// turn the named placeholder into a positional one
				String conversion = m.group(7);
				int pos = keywords.indexOf(variableName);

				format.append("%");
				format.append(pos + 1);
				format.append("$");
				format.append(m.group(3));
				format.append(m.group(4));
				format.append(m.group(5));
				format.append(conversion);

				if ("s".equals(conversion) || "S".equals(conversion))
				{
					Object value = values.get(pos);
					if (value instanceof Integer)
					{
						// replace resId with String
						values.set(pos, getString((Integer) value));
					}
				}
			}
			else if (variableName != null && variableName.startsWith("@"))
			{
				format.append(resolveVariable(variableName).replaceAll("%", "%%"));
			}
			else if ("%%".equals(m.group()) || "%n".equals(m.group()))
			{
				format.append(m.group());
			}
			else
			{
				format.append(m.group().replace("%", "%%"));
			}
		}

		format.append(text.substring(i).replace("%", "%%"));

		return String.format(format.toString(), values.toArray());
	}

	/**
	 * Resolve a built-in variable from the device, locale or app information.
	 * 
	 * @param var
	 *            The variable name.
	 * @return The value for the given var name or an empty String if there is none.
	 */
	private String resolveVariable(String var)
	{
		if (var.startsWith("@android."))
		{
			if (var.equals("@android.model"))
			{
				return Build.MODEL;
			}
			else if (var.equals("@android.sdk"))
			{
				return Integer.toString(Build.VERSION.SDK_INT);
			}
			else if (var.equals("@android.release"))
			{
				return Build.VERSION.RELEASE;
			}
			else if (var.equals("@android.manufacturer"))
			{
				return Build.MANUFACTURER;
			}
			else if (var.equals("@android.product"))
			{
				return Build.PRODUCT;
			}
		}
		else if (var.startsWith("@locale."))
		{
			if (var.equals("@locale.lang"))
			{
				return Locale.getDefault().getLanguage();
			}
			else if (var.equals("@locale.country"))
			{
				return Locale.getDefault().getCountry();
			}
		}
		else if (var.startsWith("@app."))
		{
			PackageManager pm = getPackageManager();
			PackageInfo pi;
			try
			{
				pi = pm.getPackageInfo(getPackageName(), 0);
				if (var.equals("@app.package"))
				{
					return getPackageName();
				}
				else if (var.equals("@app.title"))
				{
					CharSequence title = pm.getApplicationLabel(getApplicationInfo());
					return title == null ? getPackageName() : title.toString();
				}
				else if (var.equals("@app.version"))
				{
					return pi.versionName;
				}
				else if (var.equals("@app.version_code"))
				{
					return Integer.toString(pi.versionCode);
				}
			}
			catch (NameNotFoundException e)
			{
			}

		}

		return "";
	}

	/**
	 * This method basically checks if the hosting application has configured any theme in the Manifest.xml file. If not it will try to use the system theme
	 * depending on the android version.
	 */
	@TargetApi(14)
	private void applyTheme()
	{
		try
		{
			int theme = 0;

			PackageManager pm = getPackageManager();
			ActivityInfo ai = pm.getActivityInfo(getComponentName(), PackageManager.GET_ACTIVITIES);

			theme = ai.theme;

			if (theme == 0)
			{
				theme = getApplicationInfo().theme;
			}

			if (theme == 0 || theme == android.R.style.Theme_Translucent || theme == android.R.style.Theme_Translucent_NoTitleBar
				|| theme == android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
			{
				setTheme(Build.VERSION.SDK_INT >= 14 ? android.R.style.Theme_DeviceDefault
					: (Build.VERSION.SDK_INT >= 11 ? android.R.style.Theme_Holo : android.R.style.Theme));
			}
		}
		catch (NameNotFoundException e)
		{
			// ignore
		}
	}

	/**
	 * A hook to change the result code returned by this activity. The default implementation simply returns the provided code, subclasses may override this
	 * method and possibly map the provided code to another one.
	 * 
	 * @param code
	 *            The result code configured for the clicked button or {@link Activity#RESULT_CANCELED} if none is configured.
	 */
	public int mapResultCode(int code)
	{
		return code;
	}

	/**
	 * Add the contents specified in the intents extra.
	 * 
	 * @param contentItems
	 */
	private void addContentItems(ArrayList<Parcelable> contentItems)
	{
		StringBuilder report = new StringBuilder(8096);

		for (Parcelable part : contentItems)
		{
			if (part instanceof Bundle)
			{
				Bundle content = (Bundle) part;

				String contentString = null;

				// compute text content (if any)
				if (content.containsKey("content_string"))
				{
					/*
					 * Text content as-is
					 */
					contentString = content.getString("content_string");
				}
				else if (content.containsKey("content_resource"))
				{
					/*
					 * Resource id
					 */
					contentString = getString(content.getInt("content_resource"));
				}
				else if (content.containsKey("content_asset"))
				{
					/*
					 * path to an asset file
					 */
					contentString = loadAsset(content.getString("content_asset"));
				}
				else if (content.containsKey("content_file"))
				{
					/*
					 * path to a file
					 */
					contentString = loadFile(content.getString("content_file"));
				}

				String contentTitle = null;

				if (content.containsKey("content_title_string"))
				{
					/*
					 * Text as-is
					 */
					contentTitle = content.getString("content_title_string");
				}
				else if (content.containsKey("content_title_resource"))
				{
					/*
					 * Android resource id
					 */
					contentTitle = getString(content.getInt("content_title_resource"));
				}

				// 0: no title, 1: headline, 2: bold label
				int contentTitleStyle = content.getInt("content_title_style", 1);

				if (contentString == null)
				{
					continue;
				}

				boolean htmlContent = content.getBoolean("html_content", false);

				View contentView;
				if (content.containsKey("content_view_id"))
				{
					/*
					 * reference to an existing view
					 */
					Integer viewId = content.getInt("content_view_id");
					contentView = findViewById(viewId);

					if (contentView == null)
					{
						continue;
					}
				}
				else
				{
					/*
					 * set up default views
					 */

					// add content title if present
					if (!TextUtils.isEmpty(contentTitle) && contentTitleStyle != 0)
					{
						TextView title = new TextView(InfoActivity.this);
						switch (contentTitleStyle)
						{
							case 1:
								title.setText(contentTitle);
								title.setSingleLine();
								title.setEllipsize(TextUtils.TruncateAt.END);
								title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
								contentLayout.addView(title);

								View sep = new View(InfoActivity.this);
								sep.setBackgroundColor(0xff808080);

								contentLayout.addView(sep, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, 1));
								break;

							case 2:
								title.setText(contentTitle + ":");
								contentLayout.addView(title);
								break;
						}

					}

					// add content text view
					TextView message = new TextView(InfoActivity.this);
					contentLayout.addView(message);

					contentView = message;
				}

				Bundle keywordsParams = content.getBundle("content_keywords_params");

				/*
				 * Format contentString with the given tokens if any. We need some regex magic as the String.format method is not powerful enough to handle
				 * this correctly without side effects.
				 */
				contentString = formatText(contentString, keywordsParams);

				/*
				 * apply content string to the view
				 */
				if (contentView instanceof TextView)
				{
					if (htmlContent)
					{
						TextView messageView = (TextView) contentView;
						messageView.setMovementMethod(LinkMovementMethod.getInstance());
						messageView.setText(Html.fromHtml(contentString, imageGetter, null));
					}
					else
					{
						((TextView) contentView).setText(contentString);
					}
				}
				else if (contentView instanceof Button)
				{
					((Button) contentView).setText(contentString);
				}
				else if (contentView instanceof WebView)
				{
					((WebView) contentView).loadData(contentString, "text/html", "UTF-8");
				}

				if (contentTitle != null)
				{
					switch (contentTitleStyle)
					{
						case 1:
							report.append("=== ").append(contentTitle).append(" ===\n");
							break;
						case 2:
							report.append(contentTitle).append(": ");
							break;
					}
				}

				report.append(contentString).append("\n\n");
			}
			else
			{
				Log.e(TAG, "invalid type for content definiton: " + part.getClass().getCanonicalName());
			}
		}

		reportText = report.toString();
	}

	/**
	 * Add buttons to the bottom of the layout.
	 * 
	 * @param buttonConfigs
	 */
	@TargetApi(11)
	private void addButtons(ArrayList<Parcelable> buttonConfigs)
	{
		if (buttonConfigs == null || buttonConfigs.size() == 0)
		{
			/*
			 * don't add an empty row if we don't have any buttons.
			 */
			return;
		}

		/*
		 * Create a horizontal layout for the buttons.
		 */
		LinearLayout buttonLayout = Build.VERSION.SDK_INT >= 14 ? new LinearLayout(InfoActivity.this, null, android.R.attr.buttonBarStyle)
			: (Build.VERSION.SDK_INT >= 11 ? new LinearLayout(this, null, android.R.attr.buttonBarStyle) : new LinearLayout(this));
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// id for the buttons
		int id = 72739297;

		for (Parcelable part : buttonConfigs)
		{

			id++;

			if (part instanceof Bundle)
			{
				Bundle config = (Bundle) part;

				// create new button
				Button button = Build.VERSION.SDK_INT >= 14 ? new Button(InfoActivity.this, null, android.R.attr.buttonBarButtonStyle)
					: new Button(InfoActivity.this);
				button.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
				button.setId(id);
				if (config.containsKey("button_title_string"))
				{
					button.setText(config.getString("button_title_string"));
				}
				else if (config.containsKey("button_title_id"))
				{
					button.setText(config.getInt("button_title_id"));
				}
				else
				{
					// button has no title
					continue;
				}
				button.setOnClickListener(this);

				buttonLayout.addView(button);
			}
			else
			{
				Log.e(TAG, "invalid type for button definiton: " + part.getClass().getCanonicalName());
			}
		}

		// add button layout to dialog
		rootLayout.addView(buttonLayout);
	}

	@TargetApi(14)
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Bundle extras = getIntent().getExtras();

		if (extras != null && extras.containsKey("org.dmfs.android.info.META"))
		{
			Bundle meta = extras.getBundle("org.dmfs.android.info.META");
			if (meta.containsKey("theme"))
			{
				/*
				 * If there is a specific theme set, apply it
				 */
				int theme = meta.getInt("theme");
				setTheme(theme);
			}
			else if (meta.getInt("dialog_theme", 0) > 0)
			{
				/*
				 * use system theme if a dialog style is requested
				 */
				int theme = Build.VERSION.SDK_INT >= 14 ? android.R.style.Theme_DeviceDefault_Dialog
					: (Build.VERSION.SDK_INT >= 11 ? android.R.style.Theme_Holo_Dialog : android.R.style.Theme_Dialog);
				setTheme(theme);
			}
			else
			{
				/*
				 * otherwise, check the manifest for a theme attribute and if there is none, apply a value from the system theme.
				 */
				applyTheme();
			}
		}
		else
		{
			applyTheme();
		}

		super.onCreate(savedInstanceState);

		// calculate DP to PX
		final int px8DP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

		/*
		 * Set up the layout. It basically looks like this:
		 * 
		 * <pre> { root layout: { scroll view: { contentLayout } find buttons here } }</pre>
		 * 
		 * If any buttons are configure they will be added to the root layout at the bottom.
		 */
		rootLayout = new LinearLayout(InfoActivity.this);
		rootLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		((LinearLayout) rootLayout).setOrientation(LinearLayout.VERTICAL);

		ScrollView contentScroller = new ScrollView(this);
		contentScroller.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		contentScroller.setFillViewport(true);
		rootLayout.addView(contentScroller);

		contentLayout = new LinearLayout(InfoActivity.this);
		((LinearLayout) contentLayout).setOrientation(LinearLayout.VERTICAL);
		contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		contentLayout.setPadding(px8DP, px8DP, px8DP, 0);
		contentScroller.addView(contentLayout);

		setContentView(rootLayout);

		/*
		 * start processing extras if we have any
		 */
		if (extras != null && extras.containsKey("org.dmfs.android.info.META"))
		{

			final LayoutInflater inflater = getLayoutInflater();

			Bundle meta = extras.getBundle("org.dmfs.android.info.META");
			if (meta.containsKey("layout"))
			{
				/*
				 * inflate a custom layout resource into the content layout
				 */
				inflater.inflate(meta.getInt("layout"), contentLayout);
			}

			if (meta.containsKey("title"))
			{
				/*
				 * set title if there is any
				 */
				title = meta.getString("title");
				setTitle(title);
			}
			else if (meta.containsKey("title_id"))
			{
				/*
				 * set title by android resource id if any
				 */
				title = getString(meta.getInt("title_id"));
				setTitle(title);
			}
		}

		if (extras != null && extras.containsKey("org.dmfs.android.info.CONTENT"))
		{
			/*
			 * Content has been specified using InfoBuilder. Load that content.
			 */
			addContentItems(extras.getParcelableArrayList("org.dmfs.android.info.CONTENT"));
		}
		else if (extras != null && extras.containsKey("org.dmfs.android.info.CONTENT_ASSET"))
		{
			/*
			 * Content has been specified with the CONTENT_ASSET extra.
			 */
			TextView message = new TextView(InfoActivity.this);

			String asset = extras.getString("org.dmfs.android.info.CONTENT_ASSET");
			String text = loadAsset(asset);
			if (text == null)
			{
				text = "";
			}

			if (asset.endsWith(".html") || asset.endsWith(".htm"))
			{
				message.setMovementMethod(LinkMovementMethod.getInstance());
				message.setText(Html.fromHtml(text, imageGetter, null));
			}
			else
			{
				message.setText(text);
			}

			contentLayout.addView(message);
		}
		else
		{
			/*
			 * The activity wasn't created from an InfoBuilder. Check the data URI and see if there is an asset configured. If none is there the activity
			 * looks for a asset configured in the activity's manifest meta data. If none if there as well, nothing will be displayed at all.
			 */
			try
			{
				Uri infoData = getIntent().getData();
				if (infoData != null && "asset".equals(infoData.getScheme()))
				{
					TextView message = new TextView(InfoActivity.this);

					String asset = infoData.getSchemeSpecificPart();

					String text = loadAsset(asset);
					text = text == null ? "" : formatText(text, null);

					if (asset.endsWith(".html") || asset.endsWith(".htm"))
					{
						message.setMovementMethod(LinkMovementMethod.getInstance());
						message.setText(Html.fromHtml(extractTitle(text), imageGetter, null));
					}
					else
					{
						message.setText(text);
					}

					contentLayout.addView(message);
				}
				else
				{
					ActivityInfo activityInfo = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
					Bundle meta = activityInfo.metaData;

					if (meta != null && meta.containsKey("org.dmfs.android.info.DEFAULT_ASSET"))
					{
						TextView message = new TextView(InfoActivity.this);

						String asset = meta.getString("org.dmfs.android.info.DEFAULT_ASSET");
						String text = loadAsset(asset);
						text = text == null ? "" : formatText(text, null);

						if (asset.endsWith(".html") || asset.endsWith(".htm"))
						{
							message.setMovementMethod(LinkMovementMethod.getInstance());
							message.setText(Html.fromHtml(extractTitle(text), imageGetter, null));
						}
						else
						{
							message.setText(text);
						}

						contentLayout.addView(message);
					}
				}
			}
			catch (NameNotFoundException e)
			{
				Log.e(TAG, "could not get package info", e);
			}
		}

		/*
		 * Add buttons if the Intent provided them.
		 */
		if (extras != null && extras.containsKey("org.dmfs.android.info.BUTTONS"))
		{
			/*
			 * add buttons
			 */
			addButtons(extras.getParcelableArrayList("org.dmfs.android.info.BUTTONS"));
		}

	}

	/**
	 * Handle the click on any of the buttons. Note: the resultCode is {@link Activity#RESULT_CANCELED} if the button has no result code.
	 */
	@Override
	public final void onClick(View view)
	{

		Bundle extras = getIntent().getExtras();

		if (extras != null)
		{

			ArrayList<Parcelable> buttons = extras.getParcelableArrayList("org.dmfs.android.info.BUTTONS");

			Bundle button = (Bundle) buttons.get(view.getId() - 72739297 - 1);

			int resultCode = RESULT_CANCELED;

			if (button instanceof Bundle)
			{
				Bundle buttonConfig = button;

				if (buttonConfig.containsKey("button_result_code"))
				{
					resultCode = buttonConfig.getInt("button_result_code");
				}

				if (buttonConfig.containsKey("button_pending_intent"))
				{
					PendingIntent pendingIntent = buttonConfig.getParcelable("button_pending_intent");
					if (pendingIntent != null)
					{
						try
						{
							pendingIntent.send();
						}
						catch (CanceledException e)
						{
							e.printStackTrace();
						}
					}
				}

				// function code 1: send the report
				if (buttonConfig.containsKey("button_function_code") && buttonConfig.getInt("button_function_code") == 1)
				{
					// send report
					Intent i = new Intent(Intent.ACTION_SEND);
					i.putExtra(Intent.EXTRA_EMAIL, buttonConfig.getStringArray("button_sentto_recipients"));
					i.putExtra(Intent.EXTRA_SUBJECT, title != null ? title : "Report");
					i.putExtra(Intent.EXTRA_TEXT, reportText);
					i.setType("text/plain");
					try
					{
						startActivity(Intent.createChooser(i, "Send report"));
					}
					catch (Exception e)
					{
						e.printStackTrace();
						Toast.makeText(this, "Could not send report.", Toast.LENGTH_LONG).show();
					}
				}
			}

			setResult(mapResultCode(resultCode));
			finish();
		}
	}

	@Override
	public void startActivity(Intent intent)
	{
		Uri uri = intent.getData();
		if (uri != null && "asset".equals(uri.getScheme()))
		{
			intent.setPackage(getPackageName());
		}

		super.startActivity(intent);
	}

	@SuppressLint("NewApi")
	@Override
	public void startActivity(Intent intent, Bundle options)
	{
		Uri uri = intent.getData();
		if (uri != null && "asset".equals(uri.getScheme()))
		{
			intent.setPackage(getPackageName());
		}

		super.startActivity(intent, options);
	}
}

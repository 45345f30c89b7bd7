/*
 * Builds, entirely in code, a full-screen card for an in-app message. The card has a header with
 * an icon and a title, a scrolling body, and a footer with two buttons. The body holds a summary
 * bar, three text lines beside a rating row, a description, an extra text block and a large image.
 * Bitmaps come from app assets named by entries of the static strings table, and a failed load is
 * swallowed so the card still builds. After construction, a caller wires the confirm button with
 * setConfirmListener, can swap the body for a WebView with showWebPage, and frees that WebView
 * with destroyWebView.
 */
package cn.jpush.android.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.jpush.android.ui.PushWebViewClient;
import cn.jpush.android.ui.WebJsInterface;
import cn.jpush.android.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public final class InAppView extends LinearLayout
{	
	/**
	 * Twelve text constants, filled once by the static initializer and read by fixed index: 5 and
	 * 7 name the rating icon assets, 3 the header icon, 6 the body image, and 8 and 10 configure
	 * the WebView.
	 */
	private static final String[] strings;
	
	private Context context;
	private InAppMessage message;	
	
	/**
	 * Measured in pixels; each footer button is half of it wide.
	 */
	private int screenWidth;
	/**
	 * Scales the body image from its 220 by 300 size into pixels.
	 */
	private float density;
	
	private LinearLayout outerLayout;
	
	private LinearLayout headerLayout;
	private TextView titleView;
	private ScrollView contentScroll;
	private LinearLayout contentLayout;
	private TextView summaryView;
	
	private TextView line1View;
	private TextView line2View;
	private TextView line3View;
	private LinearLayout ratingLayout;
	private TextView descriptionView;
	private TextView extraView;
	private LinearLayout imageLayout;
	private LinearLayout buttonLayout;
	private Button cancelButton;
	private Button confirmButton;
	private WebView webView;
	
	ImageView iconView;
	ImageView imageView;
	
	/**
	 * Stays null if its asset fails to open, which changes how many icons addRatingIcons draws.
	 */
	private Bitmap fullIcon = null;
	private Bitmap emptyIcon = null;
	/**
	 * Row of iconPatterns used for the last two rating icons; set at random in the constructor
	 * before addRatingIcons runs.
	 */
	private int patternIndex = 0;
	
	// 0 = full icon, 1 = empty icon
	int[][] iconPatterns = new int[][]
	{
		new int[] {0, 0},
		new int[] {1, 1},
		new int[] {0, 1},
	};
	
	Bitmap altBitmap;
	Bitmap altBitmap2;
	
	/**
	 * Adds to outer a horizontal row of icons followed by a count label. Up to three full icons
	 * come first, then two icons chosen by the pattern row. With patternIndex 2 the row is {0, 1},
	 * so the result is four full icons and one empty one.
	 */
	private void addRatingIcons(LinearLayout outer)
	{
		LinearLayout.LayoutParams llpWrap = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// add full icons
		LinearLayout inner = new LinearLayout(context);
		inner.setOrientation(LinearLayout.HORIZONTAL);
		inner.setGravity(Gravity.CENTER);
		outer.addView(inner, llpWrap);
		
		// If fullIcon did not load, the three leading icons are skipped entirely, not drawn empty,
		// so the row has only the two pattern icons.
		if(fullIcon != null) {
			for(int i = 0; i < 3; i++) {
				ImageView tmpView = new ImageView(context);
				tmpView.setImageBitmap(fullIcon);
				inner.addView(tmpView, llpWrap);
			}
		}
		
		int[] pattern = iconPatterns[patternIndex];
		// Every row in iconPatterns has two entries, so this branch is the one taken; the else
		// branch would draw two empty icons for a row of any other length.
		if(pattern.length == 2) {
			ImageView tmpView = new ImageView(context);
			tmpView.setImageBitmap(pattern[0] == 0 ? fullIcon : emptyIcon);
			inner.addView(tmpView, llpWrap);
			
			tmpView = new ImageView(context);
			tmpView.setImageBitmap(pattern[1] == 0 ? fullIcon : emptyIcon);
			inner.addView(tmpView, llpWrap);
		}
		else {
			for(int i = 0; i < 2; i++) {
				ImageView tmpView = new ImageView(context);
				tmpView.setImageBitmap(emptyIcon);
				inner.addView(tmpView, llpWrap);
			}
		}
		
		Random random = new Random();
		
		TextView tv = new TextView(context);
		tv.setPadding(10, 5, 5, 5);
		tv.setTextSize(15f);
		// nextInt(2000) yields 0 to 1999, so the label shows a number from 200 to 2199, followed
		// by strings[11]. A fresh number is drawn each time a view is built.
		tv.setText(String.valueOf(random.nextInt(2000) + 200) + strings[11]);
		
		outer.addView(tv, llpWrap);
	}
	
	/**
	 * Builds the whole widget tree once. The order of the addView calls on outerLayout fixes the
	 * vertical order: header, weighted scroll body, footer. The message is kept for the script
	 * interface and the web client in showWebPage.
	 */
	public InAppView(Context context, InAppMessage message)
	{
		super(context, null);
		Logger.debug();
		
		this.context = context;
		this.message = message;
		
		screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
		density = this.context.getResources().getDisplayMetrics().density;
		
		try
		{
			InputStream inputStream = null;
			
			// Both rating bitmaps load in one try block. If opening the first asset throws, the
			// second is never attempted and both icons stay null.
			inputStream = this.context.getAssets().open(strings[5]);
			fullIcon = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
			
			inputStream = this.context.getAssets().open(strings[7]);
			emptyIcon = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
		}
		catch (IOException e)
		{
		}
		
		Random random = new Random();
		// Yields 0, 1 or 2, because iconPatterns has three rows.
		patternIndex = random.nextInt(iconPatterns.length);
		
		LinearLayout.LayoutParams llp = null;
		
		// main view
		llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.FILL_PARENT);		
		this.setLayoutParams(llp);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setPadding(5, 5, 5, 5);
		
		// outer layout
		outerLayout = new LinearLayout(this.context);
		outerLayout.setOrientation(LinearLayout.VERTICAL);
		outerLayout.setGravity(Gravity.CENTER);
		outerLayout.setPadding(1, 1, 1, 1);
		outerLayout.setBackgroundColor(Color.rgb(0x75, 0x75, 0x75));
		
		// add outer to main view
		this.addView(outerLayout, llp);
		
		// header layout
		llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 75);
		// The header height is a fixed 75 raw pixels, not scaled by density, and it holds a 72 by
		// 72 icon.
		headerLayout = new LinearLayout(this.context);
		headerLayout.setBackgroundColor(Color.rgb(0x00, 0xA0, 0xC8));
		headerLayout.setPadding(5, 5, 5, 5);
		headerLayout.setOrientation(LinearLayout.HORIZONTAL);
		headerLayout.setGravity(Gravity.CENTER);
		
		// add header to outer
		outerLayout.addView(headerLayout, llp);
					
		// icon
		llp = new LinearLayout.LayoutParams(72, 72);
		iconView = new ImageView(this.context);
		iconView.setScaleType(ScaleType.FIT_XY);
		
		InputStream icon = null;
		
		try {
			// The icon stream variable is reused later for the body image. If decoding returns
			// null, the ImageView is simply left empty.
			icon = this.context.getAssets().open(strings[3]);
			
			Bitmap bitmap = BitmapFactory.decodeStream(icon);
			icon.close();
			if(bitmap != null) {
				iconView.setImageBitmap(bitmap);
			}
		}
		catch(IOException e) { }
				
		// add icon to header
		headerLayout.addView(iconView, llp);
		
		// title
		llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		titleView = new TextView(this.context);
		titleView.setMaxEms(10);
		titleView.setMaxLines(1);
		titleView.setSingleLine(true);
		titleView.setTextColor(Color.BLACK);
		titleView.setPadding(15, 0, 0, 0);
		titleView.setTextSize(20f);
		
		// add title to header
		headerLayout.addView(titleView, llp);
				
		llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		contentScroll = new ScrollView(this.context);
		// With weight 1 in the vertical outerLayout, the scroll body takes whatever height the
		// header and footer leave. This keeps the buttons on screen however long the content is.
		llp.weight = 1.0f;
		
		// add content to outer
		outerLayout.addView(contentScroll, llp);
		
		llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		contentLayout = new LinearLayout(this.context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		
		// add content scroll
		contentScroll.addView(contentLayout, llp);
		
		// Shared with descriptionView below. The 1 pixel top margin leaves a gap through which the
		// gray background of outerLayout shows as a thin divider.
		LinearLayout.LayoutParams summaryLlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// add summary
		summaryLlp.setMargins(0, 1, 0, 0);
		summaryView = new TextView(this.context);
		summaryView.setPadding(20, 5, 0, 5);
		summaryView.setBackgroundColor(Color.rgb(0xE5, 0xE5, 0xE5));
		summaryView.setText(strings[2]);
		summaryView.setTextColor(Color.BLACK);
		summaryView.setTextSize(15f);
		
		contentLayout.addView(summaryView, summaryLlp);
		
		// info box
		llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		llp.setMargins(0, 1, 0, 0);
		LinearLayout infoLayout = new LinearLayout(this.context);
		infoLayout.setBackgroundColor(Color.rgb(0xF7, 0xF8, 0xF9));
		infoLayout.setGravity(Gravity.CENTER);
		
		contentLayout.addView(infoLayout, llp);
		
		LinearLayout.LayoutParams innerLlp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams innerLlp2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The weight gives textLayout all spare width in the horizontal infoLayout, which pushes
		// ratingLayout to the right edge.
		innerLlp2.weight = 1.0f;
		
		// add text layout to info
		LinearLayout textLayout = new LinearLayout(this.context);
		textLayout.setOrientation(LinearLayout.VERTICAL);
		infoLayout.addView(textLayout, innerLlp2);
		
		// add line 1
		line1View = new TextView(this.context);
		line1View.setPadding(20, 10, 5, 5);
		line1View.setTextColor(Color.BLACK);
		line1View.setTextSize(12);
		textLayout.addView(line1View, innerLlp);
		
		// add line 2
		line2View = new TextView(this.context);
		line2View.setPadding(20, 5, 5, 5);
		line2View.setTextColor(Color.BLACK);
		line2View.setTextSize(12);
		textLayout.addView(line2View, innerLlp);
		
		// add line 3
		line3View = new TextView(this.context);
		line3View.setPadding(20, 5, 5, 10);
		line3View.setTextColor(Color.BLACK);
		line3View.setTextSize(12);
		textLayout.addView(line3View, innerLlp);
		
		// rating
		
		LinearLayout.LayoutParams ratingLlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		innerLlp2.weight = 1.0f;
		
		ratingLayout = new LinearLayout(this.context);
		ratingLayout.setOrientation(LinearLayout.VERTICAL);
		ratingLayout.setGravity(Gravity.CENTER);
		ratingLayout.setPadding(0, 0, 100, 0);
		
		// add rating to info
		infoLayout.addView(ratingLayout, ratingLlp);
		// Must run after patternIndex, fullIcon and emptyIcon are set earlier in this constructor.
		addRatingIcons(ratingLayout);
		
		// add description
				
		descriptionView = new TextView(this.context);
		descriptionView.setBackgroundColor(Color.rgb(0xE5, 0xE5, 0xE5));
		
		descriptionView.setTextSize(15f);
		
		descriptionView.setPadding(20, 5, 5, 5);
		descriptionView.setTextColor(Color.BLACK);
		descriptionView.setText(strings[1]);
		
		contentLayout.addView(descriptionView, summaryLlp);
		
		// add extra
		
		llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.setMargins(0, 1, 0, 0);
		extraView = new TextView(this.context);
		extraView.setBackgroundColor(Color.rgb(0xF7, 0xF8, 0xF9));
		extraView.setTextSize(12);
		extraView.setPadding(20, 20, 20, 20);
		extraView.setTextColor(Color.BLACK);
		
		contentLayout.addView(extraView, llp);
		
		// image
		llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
				
		imageLayout = new LinearLayout(this.context);
		imageLayout.setOrientation(LinearLayout.VERTICAL);
		imageLayout.setGravity(Gravity.CENTER);
		imageLayout.setPadding(0, 20, 0, 0);
		
		contentLayout.addView(imageLayout, llp);
		
		// Converts 220 by 300 into pixels; for example, density 2.0 gives 440 by 600 pixels.
		llp = new LinearLayout.LayoutParams((int)(220 * density), (int)(300 * density));
		imageView = new ImageView(this.context);
		imageView.setScaleType(ScaleType.FIT_XY);
		
		try {
			icon = this.context.getAssets().open(strings[6]);				
			Bitmap bitmap = BitmapFactory.decodeStream(icon);
			icon.close();
			if(bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
		catch(IOException e) { }
		
		imageLayout.addView(imageView, llp);
		
		// button layout
		
		llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		buttonLayout = new LinearLayout(this.context);
		buttonLayout.setBackgroundColor(Color.rgb(0x00, 0xA0, 0xC8));
		buttonLayout.setPadding(5, 5, 5, 5);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonLayout.setGravity(Gravity.CENTER);
		
		outerLayout.addView(buttonLayout, llp);
		
		// add cancel

		llp = new LinearLayout.LayoutParams(screenWidth / 2, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Both buttons share this llp, so each is screenWidth / 2 wide. On a 1080 pixel screen,
		// each button is 540 pixels.
		cancelButton = new Button(context);
		cancelButton.setText(strings[4]);
		buttonLayout.addView(cancelButton, llp);
		
		confirmButton = new Button(this.context);
		confirmButton.setText(strings[0]);
		buttonLayout.addView(confirmButton, llp);
	}
	
	/**
	 * Does nothing until showWebPage has created a WebView.
	 */
	public final void destroyWebView() {
		if(this.webView != null) this.webView.destroy();
	}
	
	/**
	 * confirmButton is assigned in the constructor, so the listener attaches on any constructed
	 * view.
	 */
	public final void setConfirmListener(OnClickListener l) {
		if(this.confirmButton != null) {
			this.confirmButton.setOnClickListener(l);
		}
	}	
	
	/**
	 * Turns the card into a web page view: hides the header and the cancel button, shows confirm,
	 * and puts a WebView loading url in place of the body content.
	 */
	public final void showWebPage(String url, boolean hasTitle, boolean needsCache) {
		StringBuilder sb = new StringBuilder(strings[9]);
		sb.append(url);
		
		Logger.debug();
		
		if(this.contentLayout != null) {
			headerLayout.setVisibility(View.GONE);
			
			// set view to fill parent
			
			this.contentLayout.removeAllViews();
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			
			llp.weight = 1.0f;
			
			// The earlier removeAllViews dropped the summary, info, description, extra and image
			// views, so the WebView is the only child left inside the ScrollView.
			webView = new WebView(this.context);
			// Clearing the cache and setting LOAD_NO_CACHE together make each load fetch the page
			// afresh instead of reading stored copies.
			webView.clearCache(true);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setDefaultTextEncodingName(strings[8]);
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			
			// Only a page of the device's files or the app's assets reaches the script interface
			if (URLUtil.isFileUrl(url) || URLUtil.isAssetUrl(url)) {
				// The bridge object gets the context and the message and is exposed under the name
				// strings[10]. An http or https page still runs scripts but cannot reach the
				// bridge.
				webView.addJavascriptInterface(new WebJsInterface(context, this.message), strings[10]);
			}
			// Installed before loadUrl, so the client receives callbacks from the first
			// navigation.
			webView.setWebViewClient(new PushWebViewClient(this.message));
			webView.loadUrl(url);
			webView.requestFocus();
			
			contentLayout.addView(webView, llp);
			
			// hide cancel, show confirm
			cancelButton.setVisibility(View.GONE);
			confirmButton.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected final void onLayout (boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
	}
	
	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * Field initializers run after super(context, null) and before the rest of the constructor
	 * body, so the handler exists before any widget is built.
	 */
	Handler handler = new ViewHandler(this);
	
	// decode the XOR-obfuscated string table
	static {
		// Each char is XORed with a key that cycles with the position modulo 5 through 81, 81, 6,
		// 96, 113. For example, position 7 gives 7 % 5 = 2 and so key 6, and position 10 wraps
		// back to key 81. Each result is interned.
		String[] strs = new String[12];
		String[] encoded = new String[] {
			"", "", "", "", "", "", "", "", "", "", "", "",
		};
		
		for(int i = 0; i < strs.length; i++) {
			char[] chars = encoded[i].toCharArray();
			int pos = 0;
			
			while (pos < chars.length) {
				int key;
				
				switch(pos % 5) {
				case 0:
					key = 81;
					break;
				case 1:
					key = 81;
					break;
				case 2:
					key = 6;
					break;
				case 3:
					key = 96;
					break;
				default:
					key = 113;
					break;
				}
				
				chars[pos] = (char)(key ^ chars[pos]);
				pos++;
			}
			
			strs[i] = new String(chars).intern();
		}
		
		// Assigned only after all twelve entries are converted.
		strings = strs;
	}
}

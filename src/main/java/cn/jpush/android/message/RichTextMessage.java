package cn.jpush.android.message;

/**
 * The banner form of a message, which InAppMessage reads its text and url from.
 */
public abstract class RichTextMessage extends InAppMessage {
	public String displayText;
	public String displayUrl;
	public String text;
}

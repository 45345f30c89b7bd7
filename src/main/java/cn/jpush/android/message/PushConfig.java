/*
 * Serializable holder of one message's notification settings, tied to the PushMessage it was built
 * for.
 */
package cn.jpush.android.message;

import java.io.Serializable;
import java.util.List;

/**
 * The notification settings that PushMessage.parseExtra reads.
 */
public final class PushConfig implements Serializable {
	public String name;
	public String url;
	public String version;
	public String size;
	public boolean isEnabled;
	public String iconUrl;
	public String summary;
	public String downloadUrl;
	public String localSound;
	public boolean hasImages;
	public List<String> images;
	public String targetActivity;
	public String landingUrl;
	/**
	 * Final and set only by the constructor, so the settings always point back to the same
	 * message.
	 */
	public final PushMessage message;

	public PushConfig(PushMessage message) {
		this.message = message;
	}
}

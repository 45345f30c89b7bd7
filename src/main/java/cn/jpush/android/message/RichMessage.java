package cn.jpush.android.message;

/**
 * A rich message (target way 3): PushActivity shows it as it shows a web page message.
 */
public class RichMessage extends WebMessage {
}

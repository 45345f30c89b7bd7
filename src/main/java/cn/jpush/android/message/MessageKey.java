/*
 * Identity of an in-app message, taken from its appKey (kept as msgId) and msgKey. equals requires
 * non-empty, equal appKeys; msgKeys then match when both are empty or both are equal. hashCode
 * treats an empty msgKey as none, so equal keys hash alike and can be used in hash-based
 * collections.
 */
package cn.jpush.android.message;

import cn.jpush.android.util.StringUtils;

import java.util.Objects;

public final class MessageKey {
    /**
     * Read only by toString, for the text around the two fields.
     */
    private static final String[] strings;

    static {
        // Encoded strings, decoded once at class load
        String[] encoded = {
                "",
                "",
        };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    // XORs each character with a repeating five-value key
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 62;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 83;
                    break;
            }
            chars[i] = (char) (key ^ chars[i]);
        }
        return new String(chars).intern();
    }

    public String msgId;

    public String msgKey;

    /**
     * The message that built this key; equals and hashCode ignore it.
     */
    final InAppMessage owner;

    public MessageKey(InAppMessage owner, InAppMessage message) {
        this.owner = owner;
        // appKey is stored under the name msgId, and later changes to the message do not update
        // the key.
        msgId = message.appKey;
        msgKey = message.msgKey;
    }

    @Override
    public final boolean equals(Object other) {
        boolean isEquals = false;
        if (other instanceof MessageKey) {
            MessageKey key = (MessageKey) other;
            // An empty or missing appKey on either side makes keys unequal, even when a key is
            // compared with itself.
            if (StringUtils.isEmpty(this.msgId) || StringUtils.isEmpty(key.msgId)
                    || !StringUtils.isEqual(this.msgId, key.msgId)) {
                isEquals = false;
            } else if (StringUtils.isEmpty(this.msgKey) && StringUtils.isEmpty(key.msgKey)) {
                isEquals = true;
            } else if (!StringUtils.isEmpty(this.msgKey) && !StringUtils.isEmpty(key.msgKey)
                    && StringUtils.isEqual(this.msgKey, key.msgKey)) {
                isEquals = true;
            } else {
                isEquals = false;
            }
        }
        return isEquals;
    }

    // Keys that equals() matches have the same hash: an empty msgKey counts as none
    @Override
    public final int hashCode() {
        return Objects.hash(msgId, StringUtils.isEmpty(msgKey) ? null : msgKey);
    }

    @Override
    public final String toString() {
        // Null fields are printed as the text "null".
        return new StringBuilder(strings[1]).append(this.msgId).append(strings[0]).append(this.msgKey).toString();
    }
}

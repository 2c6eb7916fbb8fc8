/*
 * Stand-in for RongCloud IMLib's io.rong.message.VoiceMessage (no registry serves IMLib): the app
 * names only its @MessageTag ("RC:VcMsg"), which a typing status carries while the other side
 * records. The local IM makes no voice message, so this one carries no recording.
 */
package io.rong.message;

import android.os.Parcel;

import java.nio.charset.StandardCharsets;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

@MessageTag(value = "RC:VcMsg", flag = MessageTag.ISPERSISTED | MessageTag.ISCOUNTED)
public class VoiceMessage extends MessageContent {

    @Override
    public byte[] encode() {
        return "{}".getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}

// Stands in for the host's packet helper.
package onight.tfw.otransio.api;

import com.google.protobuf.Message;

import onight.tfw.otransio.api.beans.FramePacket;

public class PacketHelper {
	public static FramePacket toPBReturn(FramePacket pack, Message msg) {
		FramePacket ret = new FramePacket();
		ret.setBody(msg.toByteArray());
		ret.setFbody(msg);
		return ret;
	}
}

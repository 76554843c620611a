// Stands in for the host's packet: a body, and the message it was built from.
package onight.tfw.otransio.api.beans;

import lombok.Data;

@Data
public class FramePacket {
	byte[] body;
	Object fbody;
}

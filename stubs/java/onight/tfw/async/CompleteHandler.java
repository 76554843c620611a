// Stands in for the host's packet callback.
package onight.tfw.async;

import onight.tfw.otransio.api.beans.FramePacket;

public interface CompleteHandler {
	void onFinished(FramePacket pack);

	void onFailed(Exception e);
}

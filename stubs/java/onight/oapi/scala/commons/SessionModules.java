// Stands in for the host's request handler base: packets of a module and command, parsed as T.
package onight.oapi.scala.commons;

import onight.tfw.async.CompleteHandler;
import onight.tfw.otransio.api.beans.FramePacket;

public abstract class SessionModules<T> {
	public abstract String[] getCmds();

	public abstract String getModule();

	public abstract void onPBPacket(FramePacket pack, T pb, CompleteHandler handler);
}

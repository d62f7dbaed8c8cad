/*
 * Stand-in for the TUTK IOTC SDK's com.tutk.IOTC.P2PTunnelAPIs (a vendor SDK with native code, not
 * served by any registry here). Instead of a P2P cloud it uses the devices listed in the setting
 * tutk.devices / TUTK_DEVICES (UID=host:port, see StandInDevices): connecting to a listed UID opens
 * a session, and a port mapping is a real TCP relay from 127.0.0.1:<local port> to that host:port
 * (the device-side port the caller names is not used). StopPortMapping, Disconnect and
 * DeInitialize close the relays.
 */
package com.tutk.IOTC;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class P2PTunnelAPIs {
	public interface IP2PTunnelCallback {
		void onTunnelStatusChanged(int nErrCode, int nSID);

		void onTunnelSessionInfoChanged(sP2PTunnelSessionInfo object);
	}

	private static final int ERROR_DEVICE_NOT_LISTED = -1;
	private static final int ERROR_INVALID_SESSION = -2;
	private static final int ERROR_PORT_MAPPING = -3;
	private static final int CONNECT_TIMEOUT_MS = 10000;

	private final IP2PTunnelCallback mCallback;
	private final Map<Integer, InetSocketAddress> mSessions = new HashMap<Integer, InetSocketAddress>();
	private final Map<Integer, PortMapping> mMappings = new HashMap<Integer, PortMapping>();
	private int mNextSID = 0;
	private int mNextMapIndex = 0;

	public P2PTunnelAPIs(IP2PTunnelCallback callback) {
		mCallback = callback;
	}

	public int P2PTunnelAgentInitialize(int maxConnections) {
		return 0;
	}

	public synchronized void P2PTunnelAgentDeInitialize() {
		for (PortMapping mapping : mMappings.values())
			mapping.close();
		mMappings.clear();
		mSessions.clear();
	}

	/** The authentication data is not checked; any listed UID connects. */
	public int P2PTunnelAgent_Connect(String uid, byte[] authData, int authDataLength, int[] errFromDevice) {
		InetSocketAddress device = StandInDevices.find(uid);
		if (device == null)
			return ERROR_DEVICE_NOT_LISTED;
		int sid;
		synchronized (this) {
			sid = mNextSID++;
			mSessions.put(sid, device);
		}
		if (mCallback != null)
			mCallback.onTunnelSessionInfoChanged(new sP2PTunnelSessionInfo(sid, device.getHostString(), 0));
		return sid;
	}

	public synchronized int P2PTunnel_SetBufSize(int nSID, int size) {
		return mSessions.containsKey(nSID) ? 0 : ERROR_INVALID_SESSION;
	}

	/** Returns the mapping index, or a negative code when the session is unknown or the port is taken. */
	public synchronized int P2PTunnelAgent_PortMapping(int nSID, int nLocalPort, int nRemotePort) {
		InetSocketAddress device = mSessions.get(nSID);
		if (device == null)
			return ERROR_INVALID_SESSION;
		try {
			PortMapping mapping = new PortMapping(nSID, nLocalPort, device);
			int index = mNextMapIndex++;
			mMappings.put(index, mapping);
			return index;
		} catch (IOException e) {
			return ERROR_PORT_MAPPING;
		}
	}

	public synchronized void P2PTunnelAgent_StopPortMapping(int nMapIndex) {
		PortMapping mapping = mMappings.remove(nMapIndex);
		if (mapping != null)
			mapping.close();
	}

	/** Also closes the session's port mappings. */
	public synchronized int P2PTunnelAgent_Disconnect(int nSID) {
		if (mSessions.remove(nSID) == null)
			return ERROR_INVALID_SESSION;
		for (Iterator<PortMapping> iter = mMappings.values().iterator(); iter.hasNext(); ) {
			PortMapping mapping = iter.next();
			if (mapping.sid == nSID) {
				mapping.close();
				iter.remove();
			}
		}
		return 0;
	}

	/** A listening socket on 127.0.0.1 whose connections are piped both ways to the device, on daemon threads. */
	private static class PortMapping {
		final int sid;
		private final InetSocketAddress device;
		private final ServerSocket server;
		private final List<Socket> sockets = new ArrayList<Socket>();

		PortMapping(int sid, int localPort, InetSocketAddress device) throws IOException {
			this.sid = sid;
			this.device = device;
			server = new ServerSocket();
			server.setReuseAddress(true);
			try {
				server.bind(new InetSocketAddress("127.0.0.1", localPort));
			} catch (IOException e) {
				server.close();
				throw e;
			}
			startDaemon("P2PTunnel-accept-" + localPort, new Runnable() {
				public void run() {
					while (!server.isClosed()) {
						try {
							final Socket client = server.accept();
							track(client);
							startDaemon("P2PTunnel-relay", new Runnable() {
								public void run() {
									relay(client);
								}
							});
						} catch (IOException e) {
							// closed
						}
					}
				}
			});
		}

		private void relay(Socket client) {
			Socket remote = new Socket();
			track(remote);
			try {
				remote.connect(new InetSocketAddress(device.getHostString(), device.getPort()), CONNECT_TIMEOUT_MS);
			} catch (IOException e) {
				closeBoth(client, remote);
				return;
			}
			AtomicInteger open = new AtomicInteger(2);
			startDaemon("P2PTunnel-pipe", pipe(remote, client, open));
			pipe(client, remote, open).run();
		}

		/** Copies until end of stream, then half-closes; the last direction to finish closes both. */
		private Runnable pipe(final Socket from, final Socket to, final AtomicInteger open) {
			return new Runnable() {
				public void run() {
					byte[] buffer = new byte[8192];
					try {
						InputStream in = from.getInputStream();
						OutputStream out = to.getOutputStream();
						int n;
						while ((n = in.read(buffer)) >= 0) {
							out.write(buffer, 0, n);
							out.flush();
						}
						to.shutdownOutput();
					} catch (IOException e) {
						closeBoth(from, to);
					}
					if (open.decrementAndGet() == 0)
						closeBoth(from, to);
				}
			};
		}

		private void track(Socket socket) {
			synchronized (sockets) {
				sockets.add(socket);
			}
		}

		private void closeBoth(Socket a, Socket b) {
			synchronized (sockets) {
				sockets.remove(a);
				sockets.remove(b);
			}
			closeQuietly(a);
			closeQuietly(b);
		}

		void close() {
			try {
				server.close();
			} catch (IOException e) {
				// already closed
			}
			synchronized (sockets) {
				for (Socket socket : sockets)
					closeQuietly(socket);
				sockets.clear();
			}
		}

		private static void closeQuietly(Socket socket) {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}

		private static void startDaemon(String name, Runnable runnable) {
			Thread thread = new Thread(runnable, name);
			thread.setDaemon(true);
			thread.start();
		}
	}
}

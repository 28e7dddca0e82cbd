package unnamed;

import android.os.Message;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

/**
 * 
 * Thread that handles the discovery process. 
 */
final class DiscoveryThread extends Thread {

	final DiscoveryFragment fragment;

	DiscoveryThread(DiscoveryFragment parent) {
		this.fragment = parent;
	}

	/**
	 * Listens on port 9073 for new Compu Trainers until the scan is finished
	 * or no packet arrives for 20 seconds
	 */
	@Override
	public final void run() {
		DatagramSocket discoverySocket = null;
		// Datagrams longer than 1500 bytes are cut to the buffer length.
		byte[] receiveData = new byte[1500];

		DatagramPacket receivePacket = null;
		
		try {

			receivePacket = new DatagramPacket(receiveData, 0,
					receiveData.length);
			discoverySocket = new DatagramSocket(9073);
			// If no packet arrives for 20 s, receive throws SocketTimeoutException and the thread
			// leaves through the finally block.
			discoverySocket.setSoTimeout( 20000 ); //20 seconds timeout
			
			while (fragment.finished != true) {

				discoverySocket.receive(receivePacket);

				String hostIP = receivePacket.getAddress().toString();

				// Drops the leading "/" that InetAddress.toString() puts before the address
				// literal.
				hostIP = hostIP.substring(1);
				// get return from compu trainer
				String returnData = new String(receiveData, 0,
						receivePacket.getLength());

				// and the port after the colon
				String[] returnTokens = returnData.split(":");
				// The payload must be "name:port". For example, "CT:8000" sends port 8000 in arg1.
				// Packets without a numeric second token are skipped.
				if (returnTokens.length < 2)
					continue;

				int oscPort;
				try {
					oscPort = Integer.parseInt(returnTokens[1]);
				} catch (NumberFormatException nfe) {
					continue;
				}
				Message m = Message.obtain( fragment.handler, 1, oscPort, 0, hostIP);
				m.sendToTarget();
			}

			discoverySocket.close();

		} catch (SocketTimeoutException ste) {
			ste.printStackTrace();
				
		} catch (IOException e) {
			e.printStackTrace();
				
		} finally {
			// Runs on every exit path, so the fragment always receives message 0.
			if (discoverySocket!=null)
					discoverySocket.close();
			
			// done listening, finish the scan
			Message m = Message.obtain( fragment.handler, 0);
			m.sendToTarget();
		}
	};
	
}

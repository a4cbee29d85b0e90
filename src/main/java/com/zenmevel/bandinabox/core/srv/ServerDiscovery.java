/*
 * Finds servers on the local network by broadcasting a discovery packet over UDP every interval
 * and collecting the replies. Two threads share one socket. The sender closes the previous socket,
 * opens a new one, broadcasts, tells the listener a step passed and wakes the receiver. The
 * receiver blocks on that socket and turns each valid reply into a BBServer for the listener,
 * until the next closeSocket makes receive fail. stop sets needStop, wakes the sender and joins
 * both threads.
 */
package com.zenmevel.bandinabox.core.srv;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zenmevel.bandinabox.core.util.BBServer;
import com.zenmevel.bandinabox.ui.MainActivity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class ServerDiscovery {
    /**
     * A request goes out with request code 3 and info 10; only replies with status 3, info 22 and
     * task id 0 are accepted.
     */
    final static int PROTO_DISCOVERY_VERSION = 0;
    final static int PROTO_REQUEST_DISCOVERY = 3;

    final static int INFO_DISCOVERY_REQUEST = 10;
    final static int INFO_DISCOVERY_RESPONSE = 22;

    final static int PORT_DISCOVERY = 6790;

    public interface DiscoveryListener {
        public void discoveryServerFound(BBServer server);

        public void discoveryNextStep();
    }

    boolean needStop = false;
    boolean needReceive = false;
    Thread threadSend = null;
    Thread threadReceive = null;
    DatagramSocket socket = null;
    DiscoveryListener listener;

    public ServerDiscovery(DiscoveryListener l) {
        listener = l;
    }

    /**
     * Takes the address from the interface list, not from WifiManager.
     */
    byte[] getBroadcastAddress() {
        return getBroadcastAddressEmulator();
    }

    byte[] getBroadcastAddressDevice() {
        byte[] bs = null;
        try {
            WifiManager man = (WifiManager) MainActivity.getActivity().getSystemService(
                    MainActivity.WIFI_SERVICE);
            WifiInfo info = man.getConnectionInfo();
            // WifiManager gives the IPv4 address as an int with the first octet in the low byte;
            // any failure yields null.
            int[] ip = int2ip(info.getIpAddress());
            bs = getBroadcast(ip);
        }
        catch (Exception e) {
        }

        return bs;
    }

    byte[] getBroadcastAddressEmulator() {
        try {
            NetworkInterface intf;
            InetAddress addr;

            // Returns the broadcast address of the first IPv4 address in a private range;
            // loopback, public and IPv6 addresses are skipped.
            for (Enumeration<NetworkInterface> intflist = NetworkInterface.getNetworkInterfaces(); intflist
                    .hasMoreElements(); ) {
                intf = intflist.nextElement();

                for (Enumeration<InetAddress> addrs = intf.getInetAddresses(); addrs.hasMoreElements(); ) {
                    addr = addrs.nextElement();

                    byte[] ip0 = addr.getAddress();
                    if (ip0.length == 4) {
                        // Masking turns signed bytes into octets, so byte -64 becomes 192.
                        int[] ip = new int[]{ip0[0] & 255, ip0[1] & 255, ip0[2] & 255, ip0[3] & 255};
                        ip0 = getBroadcast(ip);
                        if (ip0 != null)
                            return ip0;
                    }
                }
            }
        }
        catch (Exception e) {
        }
        return null;
    }

    int[] int2ip(int value) {
        // For example 0x0101A8C0 unpacks to 192.168.1.1.
        return new int[]{(value >> 0) & 255, (value >> 8) & 255, (value >> 16) & 255,
                (value >> 24) & 255};
    }

    byte[] getBroadcast(int[] ip) {
        byte[] ret = new byte[]{(byte) ip[0], (byte) ip[1], (byte) ip[2], (byte) ip[3]};
        if (ip[0] == 10) {
            ret[1] = (byte) ((1 << 8) - 1);
            ret[2] = (byte) ((1 << 8) - 1);
            ret[3] = (byte) ((1 << 8) - 1);
        }
        else if (ip[0] == 172 && (ip[1] >= 16 && ip[1] <= 31)) {
            ret[1] |= (1 << 4) - 1;
            ret[2] = (byte) ((1 << 8) - 1);
            ret[3] = (byte) ((1 << 8) - 1);
        }
        else if (ip[0] == 192 && ip[1] == 168) {
            ret[3] = (byte) ((1 << 8) - 1);
        }
        else {
            ret = null;
        }
        return ret;
    }

    void closeSocket() {
        // Locking the receive thread's monitor keeps this from racing the sender's hand-over;
        // clearing needReceive sends the receiver back to waiting once receive fails on the closed
        // socket.
        synchronized (threadReceive) {
            if (socket != null) {
                needReceive = false;
                socket.close();
                socket = null;
            }
        }
    }

    byte[] getPacketBytes() {
        BBPacket packet = new BBPacket();
        packet.setVersion(PROTO_DISCOVERY_VERSION);
        packet.setRequest(PROTO_REQUEST_DISCOVERY);
        packet.setInfo(INFO_DISCOVERY_REQUEST);

        return packet.toByteArray();
    }

    void answerReceived(BBPacket packet, InetAddress addr) {
        if ((packet.getStatus() == PROTO_REQUEST_DISCOVERY)
                && (packet.getInfo() == INFO_DISCOVERY_RESPONSE) && (packet.getTaskID() == 0)) {
            String name = null;
            byte[] buf = packet.getData();
            // The server name is the reply payload in the platform charset, or null when there is
            // none.
            if (buf != null)
                name = new String(buf);
            String[] parts = addr.toString().split("/");
            BBServer server = new BBServer(parts[parts.length - 1], name);
            server.setUuid(packet.getUuid());
            server.setVersion(packet.getVersion());
            if (listener != null)
                listener.discoveryServerFound(server);
        }
    }

    public synchronized void start(final int interval) {
        if (threadSend == null) {
            needStop = false;
            needReceive = false;

            final byte[] buf = getPacketBytes();

            threadSend = new Thread() {
                @Override
                public void run() {
                    while (!needStop) {
                        // Closing last round's socket ends the receiver's blocked receive before a
                        // new socket replaces it.
                        closeSocket();

                        // Without a private IPv4 address no socket is opened this round, and the
                        // loop just waits and retries.
                        byte[] ip = getBroadcastAddress();
                        if (ip != null) {
                            try {
                                socket = new DatagramSocket();
                            }
                            catch (IOException e) {
                                closeSocket();
                            }
                        }

                        if (socket != null) {
                            try {
                                DatagramPacket packet = new DatagramPacket(buf, buf.length, InetAddress.getByAddress(ip),
                                        PORT_DISCOVERY);
                                socket.send(packet);
                            }
                            catch (IOException e) {
                                closeSocket();
                            }
                        }

                        if (socket != null) {
                            if (listener != null)
                                listener.discoveryNextStep();

                            // The receiver waits on its own thread object, so the notify must hold
                            // that monitor.
                            synchronized (threadReceive) {
                                needReceive = true;
                                threadReceive.notify();
                            }
                        }

                        // Waits on the sender's own monitor, so stop() can cut the interval short.
                        synchronized (this) {
                            try {
                                wait(interval);
                            }
                            catch (InterruptedException e) {
                            }
                        }
                    }

                    // Final cleanup: closing ends a blocked receive, and the notify wakes a
                    // waiting receiver so it sees needStop.
                    synchronized (threadReceive) {
                        if (socket != null) {
                            socket.close();
                            socket = null;
                        }
                        threadReceive.notify();
                    }
                }
            };

            threadReceive = new Thread() {
                @Override
                public void run() {
                    // Replies over 1024 bytes are cut to the buffer; load takes the bytes after
                    // the 116-byte header as the name.
                    byte[] buf = new byte[1024];
                    DatagramPacket dgram = new DatagramPacket(buf, buf.length);
                    BBPacket packet = new BBPacket(buf, PROTO_DISCOVERY_VERSION);

                    while (!needStop) {
                        synchronized (this) {
                            while (!needStop && !needReceive) {
                                try {
                                    wait();
                                }
                                catch (InterruptedException e) {
                                }
                            }
                        }

                        if (needStop)
                            break;

                        try {
                            // Receives until an exception, from the closed socket or from a reply
                            // that fails to load; if needReceive is still set, as after a bad
                            // reply, receiving starts again on the same socket.
                            for (;;) {
                                socket.receive(dgram);
                                packet.load(dgram.getLength());
                                answerReceived(packet, dgram.getAddress());
                            }
                        }
                        catch (Exception e) {
                        }
                    }
                }
            };
            threadReceive.start();
            threadSend.start();
        }
    }

    public synchronized void stop() {
        // Holding the sender's monitor is required to notify its timed wait.
        synchronized (threadSend) {
            needStop = true;
            threadSend.notify();
        }
        try {
            // The receiver exits once the sender's cleanup wakes it or closes its socket.
            threadSend.join();
            threadReceive.join();
        }
        catch (InterruptedException e) {
        }

        // Clearing both lets start() run a new discovery.
        threadSend = null;
        threadReceive = null;
    }
}

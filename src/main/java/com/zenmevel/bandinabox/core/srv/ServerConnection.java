/*
 * Runs one request against a server over TCP on a background thread and reports the result to a
 * listener from that thread. connect builds the outgoing packet and starts the thread. The thread
 * sends the header, waits for a four-byte password check, sends any payload and reads the 116-byte
 * reply header. It then reads either an error text or, for downloads, the data, which it hands to
 * the listener in chunks. The thread object is created with the instance, so each connection can
 * run only once.
 */
package com.zenmevel.bandinabox.core.srv;

import com.zenmevel.bandinabox.core.util.BBServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class ServerConnection {
    /**
     * Sent in every header and required in the reply header; a mismatch makes load fail.
     */
    final static int PROTO_VERSION = 0;
    final static int PROTO_PORT = 6789;

    public static final int REQUEST_UPLOAD = 0;
    public static final int REQUEST_DOWNLOAD = 1;
    public static final int REQUEST_STATUS = 2;

    public static final int STATUS_READY = 0;
    public static final int STATUS_PROCESSING = 1;
    public static final int STATUS_WAIT = 2;
    public static final int STATUS_ERROR = -1;

    public interface ConnectionListener {
        public void serverFinish( final int task_id, final int status, final int info );

        public void serverError( final String err );

        public void serverWillReadData( final int count );

        public void serverNextData( final byte[] buf, final int len );
    }

    BBServer server;
    Socket socket;
    BBPacket packetSend;
    BBPacket packetRecv;

    ConnectionListener listener;

    HashMap<String, Object> userMap;

    public ServerConnection( BBServer srv, ConnectionListener l ) {
        server = srv;
        listener = l;
        userMap = new HashMap<String, Object>();
    }

    Thread connectThread = new Thread() {
        // Tells a timeout during connect apart from a later read timeout.
        boolean connected = false;

        public void run() {
            String error = null;
            int status = STATUS_READY;
            int info = 0;
            int task = 0;
            try {
                socket = new Socket();
                socket.connect( new InetSocketAddress( server.getHost(), PROTO_PORT ), 15000 );
                DataInputStream is = new DataInputStream( socket.getInputStream() );
                DataOutputStream os = new DataOutputStream( socket.getOutputStream() );

                connected = true;
                // Header only; the payload follows only after the server accepts the password.
                os.write( packetSend.toByteArray( false ) );
                os.flush();

                socket.setSoTimeout( 10000 );

                // Zero means the password was rejected; any other value continues.
                int pwd_ok = is.readInt();

                if ( pwd_ok == 0 ) {
                    listener.serverError( "Authentication error. Password is incorrect" );
                    // Returning here skips the completion block after finally, so this error is
                    // reported even after cancel and serverFinish is never called.
                    return;
                }
                else {
                    byte[] sdata = packetSend.getData();
                    if ( sdata != null ) {
                        os.write( sdata );
                    }

                    byte[] hdr = new byte[BBPacket.PACKET_SIZE];
                    packetRecv = new BBPacket( hdr, PROTO_VERSION );

                    socket.setSoTimeout( 10000 );
                    is.readFully( hdr );
                    // Loading exactly the header size leaves the reply payload on the stream, to
                    // be read below using the count field.
                    packetRecv.load( BBPacket.PACKET_SIZE );

                    status = packetRecv.getStatus();
                    int to_read = packetRecv.getCount();

                    // For an error reply, count is the length of the message text that follows.
                    if ( status == STATUS_ERROR ) {
                        if ( to_read < 0 )
                            throw new IOException();
                        ByteArrayOutputStream str = new ByteArrayOutputStream();
                        byte[] chunk = new byte[4096];
                        while ( to_read > 0 ) {
                            // Reads at most 4096 bytes and never past the message, so a 5000-byte
                            // message is requested as 4096 then 904; an early end of stream keeps
                            // the partial text.
                            int size = is.read( chunk, 0, to_read > chunk.length ? chunk.length : to_read );
                            if ( size < 0 )
                                break;
                            str.write( chunk, 0, size );
                            to_read -= size;
                        }
                        error = new String( str.toByteArray() );
                    }
                    else {
                        // Only downloads carry data back; other requests finish with the header's
                        // info and task id.
                        if ( packetSend.getRequest() == REQUEST_DOWNLOAD ) {
                            listener.serverWillReadData( to_read );
                            for ( int size = 0; to_read > 0; to_read -= size ) {
                                // A new array for each chunk lets the listener keep it; only the
                                // first size bytes are valid.
                                byte[] data = new byte[to_read > 4096 ? 4096 : to_read];

                                socket.setSoTimeout( 10000 );
                                size = is.read( data );
                                if ( size < 0 )
                                    throw new IOException();
                                listener.serverNextData( data, size );
                            }
                        }
                        info = packetRecv.getInfo();
                        task = packetRecv.getTaskID();
                    }
                }
            }
            /*
             * UnknownHostException - for socket.connect( it is in timedout_ex ) SocketTimeoutException - for
             * socket.connect SocketException - for socket.getInputStream IOException - for is.read
             */
            catch ( UnknownHostException e ) {
                error = e.getLocalizedMessage();
            }
            catch ( SocketTimeoutException e ) {
                if ( !connected )
                    error = "Attempt to connect to host timed out. No Band-in-a-Box server is responding. Check IP, firewall or router settings.";
                else
                    error = "Connection error";
            }
            catch ( SocketException e ) {
                error = e.getLocalizedMessage();
            }
            catch ( IOException e ) {
                error = "Connection error";
            }
            catch ( Exception e ) {
                error = "Connection error";
            }
            finally {
                try {
                    if ( socket != null )
                        socket.close();
                }
                catch ( IOException e ) {
                }
            }
            // After cancel(), the closed socket makes the blocked I/O fail, and this check keeps
            // that failure from being reported.
            if ( !needCancel ) {
                if ( error != null ) {
                    finishWithError( error );
                }
                else {
                    finishConnection( task, status, info );
                }
            }
        }
    };
    /**
     * Written by the caller's thread and read by the connection thread.
     */
    volatile boolean needCancel;

    public synchronized void connect( String passwd, int request, int task_id, byte[] data ) {
        // Later calls, or calls without a listener, do nothing.
        if ( packetSend == null && listener != null ) {
            needCancel = false;
            packetSend = new BBPacket();
            packetSend.setVersion( PROTO_VERSION );
            packetSend.setRequest( request );
            packetSend.setTaskID( task_id );
            packetSend.setPassword( passwd );
            if ( data != null ) {
                // count carries the payload length; without data it stays 0.
                packetSend.setCount( data.length );
                packetSend.setData( data );
            }

            connectThread.start();
        }
    }

    public synchronized void cancel() {
        try {
            needCancel = true;
            // If the thread has not created its socket yet, only the flag is set.
            if ( socket != null )
                socket.close();
        }
        catch ( IOException e ) {

        }
    }

    void finishWithError( String error ) {
        listener.serverError( error );
    }

    void finishConnection( final int task, final int status, final int info ) {
        listener.serverFinish( task, status, info );
    }

    /**
     * Free-form storage for callers; the connection itself never reads it.
     */
    public Map<String, Object> getUserMap() {
        return userMap;
    }
}

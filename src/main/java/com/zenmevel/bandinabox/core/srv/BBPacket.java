/*
 * Builds and parses the server protocol's packet: a 116-byte header of five little-endian ints
 * (version, status or request, task id, count, info), then 16-byte uuid, 16-byte reserved and
 * 64-byte password fields, and then an optional payload. A sender sets fields and calls
 * toByteArray. A receiver is built on a buffer with the version it expects and then calls load
 * with the number of bytes received.
 */
package com.zenmevel.bandinabox.core.srv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class BBPacket {
    public static final int PACKET_SIZE = 116;
    
    private int version;
    /**
     * Request and status share these four bytes: outgoing packets carry a request code and replies
     * carry a status in the same slot.
     */
    private int status_request;
    private int task_id;
    private int count;
    private int info;
    private byte[] uuid = new byte[16];
    private byte[] reserved = new byte[16];
    private byte[] password = new byte[64];
    private byte[] data = null;
    
    private byte[] readBuffer;

    public BBPacket() {
    }
    
    public BBPacket( byte[] buffer, int ver ){
      version = ver;
      readBuffer = buffer;
    }

    public void setVersion( int version ) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    public void setStatus( int status ) {
        status_request = status;
    }

    public int getStatus() {
        return status_request;
    }

    public void setRequest( int request ) {
        status_request = request;
    }

    public int getRequest() {
        return status_request;
    }

    public void setTaskID( int id ) {
        task_id = id;
    }

    public int getTaskID() {
        return task_id;
    }

    public void setCount( int count ) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setInfo( int info ) {
        this.info = info;
    }

    public int getInfo() {
        return info;
    }

    public void setPassword( String passwd ) {
        try {
            byte[] buf = passwd.getBytes( "UTF8" );
            // A fresh zeroed array on each call pads the password with zeros, and a shorter
            // password leaves no bytes of an earlier one; input over 64 UTF-8 bytes is cut to the
            // first 64.
            password = new byte[64];
            int cnt = buf.length;
            if ( cnt > 64 )
                cnt = 64;
            System.arraycopy( buf, 0, password, 0, cnt );
        }
        catch ( UnsupportedEncodingException e ) {
            password = new byte[64];
        }
    }

    public String getPassword() {
        // All 64 bytes are decoded with the platform charset, so the padding zeros come back as
        // NUL characters.
        return new String( password, 0, password.length );
    }

    public void setData(byte[] data) {
        this.data = data;
    }
    
    public byte[] getData() {
        return data;
    }

    public byte[] toByteArray() {
        return toByteArray( true );
    }
    
    public byte[] toByteArray( boolean addData ) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream( bout );
        try {
            // writeInt is big-endian, so reversing first puts the int on the wire low byte first;
            // version 1 becomes 01 00 00 00.
            dout.writeInt( Integer.reverseBytes( version ) );
            dout.writeInt( Integer.reverseBytes( status_request ) );
            dout.writeInt( Integer.reverseBytes( task_id ) );
            dout.writeInt( Integer.reverseBytes( count ) );
            dout.writeInt( Integer.reverseBytes( info ) );
            dout.write( uuid );
            dout.write( reserved );
            dout.write( password );
            // With addData false only the 116-byte header is produced, letting a caller send the
            // payload separately.
            if(addData ) {
                if ( data != null )
                    dout.write( data );
            }
        }
        catch ( IOException e ) {
            return null;
        }

        return bout.toByteArray();
    }
    
    void load( int size ) throws Exception {
      ByteArrayInputStream bin = new ByteArrayInputStream( readBuffer );
      DataInputStream din = new DataInputStream( bin );
      
      // size is the total number of bytes received and whatever follows the header is payload; for
      // example 130 bytes gives 14 bytes of data, and fewer than 116 fails.
      int datalen = size - PACKET_SIZE;
      if ( datalen < 0 )
          throw new EOFException();
      
      int ver = Integer.reverseBytes(din.readInt());
      
      if(ver != version)
        throw new Exception("Invalid packet version");
      
      this.status_request = Integer.reverseBytes(din.readInt());
      this.task_id = Integer.reverseBytes(din.readInt());
      this.count   = Integer.reverseBytes(din.readInt());
      this.info    = Integer.reverseBytes(din.readInt());
      
      if(din.read(this.uuid) != 16)
        throw new EOFException();
      
      if(din.read(this.reserved) != 16)
        throw new EOFException();
      
      if(din.read(this.password) != 64)
        throw new EOFException();
      
      // With no payload, data keeps whatever an earlier load or setData left there.
      if ( datalen > 0 ) {
          this.data = new byte[datalen];

          din.read( this.data );
      }
    }

    public String getUuid() {
        return new String( uuid );
    }
}

/*
 * Picks the writer for a destination: files and local streams get a SongCryptedWriter, while
 * remote streams get a plain SongWriter that writes its lines as they are.
 */
package com.zenmevel.bandinabox.core.song;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class SongWriterFactory 
{
  public static SongWriter createLocalWriter( File file ) throws IOException {
    return new SongCryptedWriter( file );
  }
  
  public static SongWriter createLocalWriter(OutputStream os, int type) throws Exception
  {
    return new SongCryptedWriter( os, type );
  }
  
  public static SongWriter createRemoteWriter(OutputStream os, int type) throws Exception
  {
    return new SongWriter(os, type);
  }
}

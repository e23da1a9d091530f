/*
 * Compresses and decompresses byte arrays with the JDK's GZIP streams and ignores the channel and
 * attribute arguments. compress writes the whole input through a GZIPOutputStream into memory.
 * decompress reads the GZIP stream back in 8192-byte chunks until the end of the stream. Both
 * return empty input unchanged, so an empty array round-trips without any GZIP header.
 */
package com.ibm.mqe.attributes;

import com.ibm.mqe.MQeAttribute;
import com.ibm.mqe.MQeCompressor;
import com.ibm.mqe.communications.MQeChannel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class MQeGZIPCompressor extends MQeCompressor
  {
  public static short[] version = {2,0,1,8};
  
  private static int buffer_size = 8192;

  // Equal only if the superclass agrees and the object is a GZIP compressor
  //
  public boolean equals(Object comparison)
    {
    // Equality needs both the superclass check and the other object to be an MQeGZIPCompressor,
    // which includes subclasses.
    if ( super.equals(comparison) == false )
      return(false);
    if ( comparison instanceof MQeGZIPCompressor )
      return(true);
    else
      return(false);
    }

  public byte[] compress(MQeChannel pipe
                        ,MQeAttribute destAttr
                        ,byte[] source) throws Exception
    {
    if(source.length < 1)
      return source;

    ByteArrayOutputStream output = new ByteArrayOutputStream();
    GZIPOutputStream gzip = new GZIPOutputStream(output);
    gzip.write(source);
    // finish completes the deflate stream and writes the GZIP trailer before the bytes are taken
    // from output.
    gzip.finish();
    gzip.close();

    return output.toByteArray();
    }

  public byte[] decompress(MQeChannel pipe
                          ,MQeAttribute destAttr
                          ,byte[] source) throws Exception
    {
    if(source.length < 1)
      return source;

    ByteArrayInputStream input = new ByteArrayInputStream(source);
    GZIPInputStream gunzip = new GZIPInputStream(input);

    byte[] buffer = new byte[buffer_size];
    int len;

    ByteArrayOutputStream output = new ByteArrayOutputStream();
    while((len = gunzip.read(buffer,0,buffer_size)) != -1)
      {
      output.write(buffer,0,len);
      }
    gunzip.close();

    return output.toByteArray();
    }
  }

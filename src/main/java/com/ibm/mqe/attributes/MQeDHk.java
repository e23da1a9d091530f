package com.ibm.mqe.attributes;

/**
Diffie-Hellman parameters: a prime P and a generator G.

<p>These are used in the exponential function G<sup>X</sup> mod P
of a Diffie-Hellman key exchange.
 */

public class MQeDHk
  {
  public static short[] version = {2,0,1,8};
  
  /**
  The prime.

  <p>May be regenerated using the MQeGenDH class
   */
  private byte[] dhPrime = { (byte)0x00
                           , (byte)0xfd, (byte)0x74, (byte)0x26
                           , (byte)0xac, (byte)0x90, (byte)0x05
                           , (byte)0xab, (byte)0x7f, (byte)0x5f
                           , (byte)0x64, (byte)0x08, (byte)0x54
                           , (byte)0x78, (byte)0x95, (byte)0x1c
                           , (byte)0x27, (byte)0xb7, (byte)0x1d
                           , (byte)0xc6, (byte)0x73, (byte)0x40
                           , (byte)0x4f, (byte)0x95, (byte)0xe7
                           , (byte)0x08, (byte)0xef, (byte)0x35
                           , (byte)0x66, (byte)0xff, (byte)0xa1
                           , (byte)0xeb, (byte)0x10, (byte)0xe1
                           , (byte)0xa9, (byte)0xd2, (byte)0x93
                           , (byte)0x44, (byte)0xd1, (byte)0xcb
                           , (byte)0x9a, (byte)0xe5, (byte)0xac
                           , (byte)0x18, (byte)0x33, (byte)0x53
                           , (byte)0x8d, (byte)0x5b, (byte)0x17
                           , (byte)0x74, (byte)0xde, (byte)0x97
                           , (byte)0xfa, (byte)0x78, (byte)0x42
                           , (byte)0x33, (byte)0x34, (byte)0xe8
                           , (byte)0xb3, (byte)0xf9, (byte)0xcc
                           , (byte)0x2f, (byte)0x73, (byte)0xf5
                           , (byte)0x63
                           };

  /**
  The generator.

  <p>May be regenerated using the MQeGenDH class
   */
  private byte[] dhGenerator = { (byte)0x05 };

  /**
  Return diffie-hellman prime

   */
  public byte[] getdhp()
     {
     return(dhPrime);
     }

  /**
  Return diffie-hellman generator

   */
  public byte[] getdhgen()
     {
     return(dhGenerator);
     }
  }

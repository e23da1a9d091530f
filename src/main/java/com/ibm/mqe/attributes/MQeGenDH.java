package com.ibm.mqe.attributes;

import com.ibm.mqe.MQe;
import com.ibm.mqe.sslite.CL3;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

/**
Generate Diffie-Hellman parameters (a prime and a generator)
and write them into a generated source file.

<p>The generated file is created in the
"." directory with the name "MQeDHk.java". The prime
and generator are written to arrays within the class.

<p> This can be run from the command line.

<p>Syntax is:
<pre>
<p><tt>&nbsp;&nbsp;&nbsp;&nbsp;java com.ibm.mqe.attributes.MQeGenDH [len]</tt>
<p><tt>&nbsp;&nbsp;&nbsp;&nbsp;note: default  is 512</tt>
</pre>
 */
public class MQeGenDH
  extends MQe
{
  public static short[] version = {2,0,1,8};
  
/**
Diffie-Hellman parameter generator

<p>This creates Diffie-Hellman parameters and generates
the code for a new MQeDHk file

 */
  public void genParams(int len)
    {
    System.out.println(" >>>> generating new DH params, be patient");

    CL3 pair = CL3.dhKeyGen(null,len);
    byte[] eDER = CL3.exportKey(pair,CL3.PKCS8);
    CL3.dispose(pair);

    byte[][] chunks = (byte[][])CL3.decodeKeyMaterial(CL3.PKCS8,eDER,false);
    System.out.println(" >>>> new DH parameters generated OK");
    Date now = new Date();
    System.out.println(" >>>>  new DH params date = " + now.toString() );


/* form text for DH class file and write it */
  String fileData = new String();

  fileData = fileData + "/* DH pair created:" + now.toString() + "*/\n";

  fileData = fileData +
    "package com.ibm.mqe.attributes;\n";

  fileData = fileData +
    "public class MQeDHk \n";

  fileData = fileData +
    "  {\n";

  fileData = fileData +
    "  \n";

  fileData = fileData +
    "  public static short[] ";

  fileData = fileData +
    "version = { "+ version[0] + ", " + version[1] + ", " + version[2] +" };\n";

  fileData = fileData +
    "  \n";

  fileData = fileData +
    "  private byte[] dh_prime = {\n";

  int pointer = 0, offset = 0;
  String temp;

  byte[] prime = chunks[0];
  String sprime;

  sprime = MQe.byteToHex(prime,0,prime.length);

  for(int i=0;i < sprime.length()/2;i++)
    {
    temp =  "(byte)0x";
    temp = temp + sprime.substring(pointer,pointer+2);
    pointer += 2;
    fileData = fileData + temp + ", ";
    offset++;

    if (offset % 4 == 0)
      fileData = fileData + "\n";
    }

  fileData = fileData +
    "  };\n";

    // ---------------------------------------------------------------

  fileData = fileData +
    "  private byte[] dh_base = {\n";

  pointer = 0;
  offset = 0;

  byte[] base = chunks[2];
  String sbase;

  sbase = MQe.byteToHex(base,0,base.length);

  for(int i=0;i < sbase.length()/2;i++)
    {
    temp =  "(byte)0x";
    temp = temp + sbase.substring(pointer,pointer+2);
    pointer += 2;
    fileData = fileData + temp + ", ";
    offset++;

    if (offset % 4 == 0)
      fileData = fileData + "\n";
    }

  fileData = fileData +
    "  };\n";

  fileData = fileData +
    "  public byte[] getdhp() \n";

  fileData = fileData +
    "    {\n";

  fileData = fileData +
    "    return(dh_prime);\n";

  fileData = fileData +
    "    }\n";

  fileData = fileData +
    "  public byte[] getdhgen() \n";

  fileData = fileData +
    "    {\n";

  fileData = fileData +
    "    return(dh_base);\n";

  fileData = fileData +
    "    }\n";

  fileData = fileData +
    "  }";


    System.out.println(" >>>> ready to create new MQeDHk.java");

    try
      {
      String fname = "./" + "MQeDHk.java";

    writeFile(fname,asciiToByte(fileData));

    System.out.println(" >>>> new MQeDHk.java created OK");
    }
  catch(Exception ex)
    {
      System.out.println(" >>>> exception creating MQeDHk.java = " + ex.toString());
    }



    }


  /**
  Write the given bytes to the named file.

   */
  protected void writeFile(String filename, byte[] info) throws Exception
    {
    FileOutputStream op = new FileOutputStream(new File(filename));
    op.write(info);
    op.close();
    }



  /**
  Run the parameter generation from the command line

   */
  public static void main(String argv[])
    {
    try
      {
      int len;

      len = 512;

      if(argv.length > 0)
        len = Integer.parseInt(argv[0]); // get the length

      MQeGenDH gen = new MQeGenDH();

      gen.genParams(len);

      }
    catch(ArrayIndexOutOfBoundsException | NumberFormatException aiobe)
      {
      System.out.println(" >>>> invalid parameters, using len = 512, trace = notrace");
      MQeGenDH gen = new MQeGenDH();
      gen.genParams(512);
      }
    }
}

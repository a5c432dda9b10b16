package ikr.protocolsupport.net;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * C affin socket optionas
 */
public class PrintSockopts {

  /**
   * Prefix where the source code should be stored.
   * @see #OUTPUT_PACKAGE
   * @see #OUTPUT_CLASS
   */
  private static final String OUTPUT_SRC_PREFIX = "src/main/java";
  /**
   * The output package of the file to generate
   * @see #OUTPUT_CLASS 
   */
  private static final String OUTPUT_PACKAGE = "ikr.protocolsupport.tcpinterface";
  /**
   * The output class name of the file to write the result to
   * @see #OUTPUT_PACKAGE
   */
  private static final String OUTPUT_CLASS = "SocketOptValues";
  
  /**
   * All the includes which are used in the source code
   * All values used in KNOWN_OPT_VALUES have to have the necessary includes presented here
   * @see #KNOWN_OPT_VALUES
   */
  private static final String[] ADDITIONAL_INCLUDES = new String[]{
    "<sys/socket.h>", "<netinet/in.h>", "<netinet/ip.h>", "<netinet/tcp.h>"
  };
  
  /**
   * All values which should be included throw the mechanics of this class
   * @see #ADDITIONAL_INCLUDES
   */
  private static final String[] KNOWN_OPT_VALUES = new String[]{
    /* Code values etc. */
    "SOL_SOCKET", "SOL_TCP", "IPPROTO_IP", "IPPROTO_TCP",
    /* So Socket Option names */
    "SO_DEBUG", "SO_REUSEADDR", "SO_DONTROUTE", "SO_LINGER", "SO_BROADCAST", "SO_OOBINLINE",
    "SO_SNDBUF", "SO_RCVBUF",   "SO_TYPE",           "SO_ERROR", "SO_KEEPALIVE", 

    /* IP Options */
    "IP_ADD_MEMBERSHIP",    "IP_DROP_MEMBERSHIP",       "IP_HDRINCL",     "IP_MTU_DISCOVER",  "IP_MULTICAST_IF",
    "IP_MULTICAST_LOOP",    "IP_MULTICAST_TTL",         "IP_OPTIONS",     "IP_PKTINFO",       "IP_RECVERR",
    "IP_RECVOPTS",          "IP_RECVTOS",               "IP_RECVTTL",     "IP_RETOPTS",       "IP_ROUTER_ALERT",
    "IP_TOS",               "IP_TTL", 
    /* TCP Options */
    "TCP_CORK",             "TCP_DEFER_ACCEPT",       "TCP_INFO",       "TCP_KEEPCNT",      "TCP_KEEPIDLE",
    "TCP_KEEPINTVL",        "TCP_LINGER2",            "TCP_MAXSEG",     "TCP_NODELAY",      "TCP_QUICKACK",
    "TCP_CONGESTION",       "TCP_SYNCNT",             "TCP_WINDOW_CLAMP", 
    /* TOS values */
    "IPTOS_LOWDELAY", "IPTOS_THROUGHPUT", "IPTOS_RELIABILITY", "IPTOS_MINCOST" 
    };
  
  /**
   * Creates a temporary file to compile it later on.
   * @return the absolute path to the created file
   * @see #compileCFile(String)
   */
  private static String createCFile(){
    int i = 0;
    File input = new File(System.getProperty("java.io.tmpdir")+System.getProperty("file.separator")+i+".c");
    while(input.exists()){
      input = new File(System.getProperty("java.io.tmpdir")+System.getProperty("file.separator")+(++i)+".c");
    }
    try{
      String nl = System.getProperty("line.separator");
      BufferedWriter bw = new BufferedWriter(new FileWriter(input));
      bw.write("#include <stdio.h>"+nl);
      bw.write("#include <sys/socket.h>"+nl);
      for(String s : ADDITIONAL_INCLUDES)
        bw.write("#include "+ s + nl);
      bw.write(nl);
      bw.write("int main(void){" + nl);
      for(String optValue : KNOWN_OPT_VALUES)
        bw.write("\tprintf(\"%d\\n\","+optValue+");" + nl);
      bw.write("\treturn 0;" + nl);
      bw.write("}" + nl);
      bw.flush();
      bw.close();
    }catch(IOException e){
      e.printStackTrace();
      System.exit(2);
    }
    return input.getAbsolutePath();
  }
  
  /**
   * Compiles the file to a programm to execute and return a file name
   * @param fileName the absolute path of the file.
   * @return an absolute path name of the compiled file (the name of "the" programm)
   */
  private static String compileCFile(String fileName){
    File cFile = new File(fileName);
    assert(cFile.exists());
    // search for a (not existing) file to write
    int i = 0;
    File outputFile = new File(fileName+".out");
    while(outputFile.exists())
      outputFile = new File(fileName+(i++)+".out");
    String outputFileName = outputFile.getAbsolutePath();
    try {
      Process p = Runtime.getRuntime().exec("gcc -o "+outputFileName+" "+fileName);
      p.waitFor();
      validateProgrammExit(p);
      return outputFileName;
    } catch (InterruptedException e) {
      e.printStackTrace();
      throw new RuntimeException("Failure during compile process");
    } catch (IOException e) {
      throw new RuntimeException("Failure during compile process");
    }
  }
  
  /**
   *  Checks if the given program executed correctly and reads the error output
   * @param p the process to check
   * @throws IOException
   */
  private static void validateProgrammExit(Process p) throws IOException{
    if(p.exitValue()!=0){
      // Read the error stream of the compile for debugging
      byte[] errorOutput = new byte[4096];
      int ret;
      do{
        ret = p.getErrorStream().read(errorOutput);
        System.err.println(new String(errorOutput, 0, Math.max(ret, 0)));
      }while(ret > 0);
      System.out.println();
      throw new IOException();
    }
  }
  
  /**
   * Create a java source code file for the output
   * @param programPath the absolute path of the compiled c-program
   */
  private static void createSocketFile(String programPath){
    // check for a valid input file
    File programm = new File(programPath);
    assert(programm.exists());
    String targetFileName = 
    (OUTPUT_SRC_PREFIX!=null?OUTPUT_SRC_PREFIX+System.getProperty("file.separator"):"")
    +PrintSockopts.OUTPUT_PACKAGE.replaceAll("\\.", System.getProperty("file.separator"))
    +System.getProperty("file.separator")+
    PrintSockopts.OUTPUT_CLASS+".java";
    
    File targetFile = new File(targetFileName);
    assert(!targetFile.exists()||targetFile.canWrite());
    
    // Start everything
    try{
      // Start the compiled C-Programm and read result
      Process p = Runtime.getRuntime().exec(programPath);
      p.waitFor();
      validateProgrammExit(p);
      
      // Program executed successfully, create all the handles
      BufferedReader bi = new BufferedReader(new InputStreamReader(p.getInputStream()));
      BufferedWriter bw = new BufferedWriter(new FileWriter(targetFile));
      // We will need the line separation ths entire way
      String nl = System.getProperty("line.separator");
      
      // Write the output intro
      bw.write("package "+PrintSockopts.OUTPUT_PACKAGE+";"+nl+nl);
      bw.write("/** DO NOT EDIT THIS FILE"+nl
          +  "  * This file is auto generated "+nl
          +  "  * Modify PrintSockopts and run again if modification is necessary"+nl
          +  "  */"+nl);
      bw.write("public interface "+OUTPUT_CLASS+" {"+nl);
      
      // Determine size for the alignment
      int maxLineCount = 0;
      for(String optValue : PrintSockopts.KNOWN_OPT_VALUES)
        if(maxLineCount<optValue.length())
          maxLineCount = optValue.length();
      maxLineCount += 3;
      
      // write all the code lines
      int optIdx = 0;
      for(String line = "";(line = bi.readLine())!=null;optIdx++){
        bw.write("\tpublic static final int "+PrintSockopts.KNOWN_OPT_VALUES[optIdx]);
        for(int addSpaceIdx = PrintSockopts.KNOWN_OPT_VALUES[optIdx].length();
            addSpaceIdx < maxLineCount;++addSpaceIdx)
          bw.write(' ');
        bw.write("=   "+line+";"+nl);
      }
      bw.write('}');
      
      // and finally close everything
      bi.close();
      bw.flush();
      bw.close();
    }catch (InterruptedException e) {
      e.printStackTrace();
      throw new RuntimeException("Error during programm execution");
    }catch(IOException e){
      e.printStackTrace();
      throw new RuntimeException("Error during programm execution");
    }
    
  }

  
  /** 
   * Remove the c source and the bindary file from the fs
  * @param sourceFile absolut path of the c source file
  *@param compiledFile absolute path of the binary
  */
 private static void removeFiles(String sourceFile, String compiledFile) {
  File src = new File(sourceFile);
  File tar = new File(compiledFile);
  assert src.exists() && tar.exists();
  src.delete();
  tar.delete();
 }

  public static void main(String[] args) {
    String cFileName = PrintSockopts.createCFile();
    String commandName = PrintSockopts.compileCFile(cFileName);
    PrintSockopts.createSocketFile(commandName);
    PrintSockopts.removeFiles(cFileName, commandName);
  }

}

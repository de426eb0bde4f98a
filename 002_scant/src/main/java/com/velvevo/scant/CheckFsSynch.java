/*
 * Measures whether a file's last-modified time and content become visible to this process after
 * another JVM writes the file, first with no sync, then with FileChannel.force(false), then with
 * force(true). execute prepares the file, starts this same class's main in a child process, and
 * drives it through a one-character handshake on the child's stdin and stdout: '0' is written
 * unprompted, then '1', '2' and finally 'x' are sent. After each step, readStep reads the file and
 * appends a line to a shared StringBuilder, which is logged once the child exits with status 0.
 */
package com.velvevo.scant;

import eu.scenari.commons.log.ILogMsg;
import eu.scenari.commons.log.LogMgr;
import eu.scenari.commons.util.lang.ScException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Ant;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Resource;
import org.apache.tools.ant.types.resources.FileResource;

public class CheckFsSynch extends Ant {

  protected Resource          fFile;

  /**
   * Picks the launcher for the child JVM: javaw on Windows, java elsewhere.
   */
  protected static final boolean ISWIN;
  static {
    String vOs = System.getProperty("os.name").toLowerCase();
    ISWIN = vOs.startsWith("windows");
  }

  public Resource getFile() {
    return fFile;
  }

  public void setFile(Resource pFile) {
    this.fFile = pFile;
  }


  @Override
  public void execute() throws BuildException {
    try {
      // The cast means only a file-based resource is accepted; any other Resource type fails with
      // ClassCastException.
      File vFileToTest = ((FileResource) fFile).getFile();
      if (vFileToTest.exists()) {
        vFileToTest.delete();
      }
      if (!vFileToTest.createNewFile()) {
        throw new BuildException("Unable to create file : " + vFileToTest);
      }
      // Ten fixed bytes give the file content whose first byte each step overwrites.
      Files.write(vFileToTest.toPath(), new byte[] { 120, 120, 120, 120, 120, 120, 120, 120, 120, 120 });

      // Baseline time that the step-'0' check compares against.
      long vLastM = vFileToTest.lastModified();

      String vJavaExe = new File(System.getProperty("java.home") + (ISWIN ? "/bin/javaw" : "/bin/java")).getCanonicalPath();
      List<String> vCmds = new ArrayList<>();
      vCmds.add(vJavaExe);
      vCmds.add("-cp");
      // The child gets the system classpath so it can load this class and its main.
      vCmds.add(new Path(getProject()).concatSystemClasspath().toString());
      vCmds.add("com.velvevo.scant.CheckFsSynch");
      vCmds.add(vFileToTest.getCanonicalPath());
      final Process vProcess = Runtime.getRuntime().exec(vCmds.toArray(new String[vCmds.size()]));
      // Drains the child's stderr on its own thread so a full error pipe cannot block the child
      // while the main thread waits on stdout, and logs whatever text was collected.
      new Thread() {
        @Override
        public void run() {
          StringBuilder vSb = new StringBuilder();
          try {
            for (int vR = vProcess.getErrorStream().read(); vR >= 0; vR = vProcess.getErrorStream().read()) {
              vSb.append((char) vR);
            }
            if (vSb.length() > 0) {
              getProject().log("Other process error : " + vSb.toString());
            }
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }.start();

      StringBuilder vResult = new StringBuilder();
      // Step '0' needs no prompt, because main writes it as soon as the channel is open.
      vLastM = readStep('0', " no synch", vFileToTest, vLastM, vProcess, vResult);
      vProcess.getOutputStream().write('1');
      vProcess.getOutputStream().flush();
      vLastM = readStep('1', "synch datas only", vFileToTest, vLastM, vProcess, vResult);

      vProcess.getOutputStream().write('2');
      vProcess.getOutputStream().flush();
      vLastM = readStep('2', "synch datas and metas", vFileToTest, vLastM, vProcess, vResult);
      // 'x' tells the child that the protocol is finished; main exits after reading it.
      vProcess.getOutputStream().write('x');
      vProcess.getOutputStream().flush();

      try {
        vProcess.waitFor();
      } catch (InterruptedException e) {
        LogMgr.publishException(e, "Thread interrupted!", ILogMsg.LogType.Info);
      }
      // A nonzero status means the child JVM itself failed, for example on a missing class.
      if (vProcess.exitValue() != 0) {
        throw new BuildException("Other process not closed correctly : "+ vProcess.exitValue());
      }

      getProject().log(this, vResult.toString(), Project.MSG_INFO);

    } catch (IOException e) {
      throw new BuildException(e);
    }

  }

  /**
   * Blocks for one byte of the child's stdout and treats any byte other than pChar, including -1
   * at end of stream, as a protocol failure. On a match it records whether the last-modified time
   * changed since pLastM and whether the file's first byte now reads as pChar. It returns the new
   * time so the next step is compared against this one.
   */
  protected long readStep(char pChar, String pDescStep, File pFileToTest, long pLastM, Process pProcess, StringBuilder pResult) throws IOException, FileNotFoundException {
    int vRead = pProcess.getInputStream().read();
    if (vRead == pChar) {
      long vNewModif = pFileToTest.lastModified();
      pResult.append("Step " + pChar + " : " + pDescStep + " : last modif updated : " + (pLastM != vNewModif) + "\n");
      pLastM = vNewModif;
      // A new stream is opened at each step so the read goes back to the file rather than to
      // earlier buffered data.
      try (InputStream vIn = new FileInputStream(pFileToTest)) {
        pResult.append("stream '" + pChar + "' : ");
        int vSynchedDatas = vIn.read();
        pResult.append(vSynchedDatas == pChar ? "ok\n" : "NOK : " + ((char) vSynchedDatas) + "\n");
      }
    } else {
      throw new BuildException("Other process do not respond correctly : " + ((char)vRead) +" instead of "+pChar);
    }
    return pLastM;
  }

  /**
   * Child side of the handshake; pArgs[0] is the canonical path that the parent passes in.
   */
  public static void main(String[] pArgs) {
    java.nio.file.Path vPath = Paths.get(pArgs[0]);
    // Opens the file for writing without truncating it, so only the first byte changes.
    try (FileChannel vChannel = FileChannel.open(vPath, StandardOpenOption.WRITE)) {
      ByteBuffer vBuff = ByteBuffer.allocate(1);

      writeTest('0', false, false, vChannel, vBuff);

      int vOrder = System.in.read();
      if (vOrder == '1') {
        writeTest('1', true, false, vChannel, vBuff);
      }

      vOrder = System.in.read();
      if (vOrder == '2') {
        writeTest('2', true, true, vChannel, vBuff);
        System.out.print('2');
      } else {
        throw new ScException("Other process wait for '2' but received : "+vOrder);
      }

      vOrder = System.in.read();
      if (vOrder != 'x') {
        throw new ScException("Other process wait for 'x' but received : "+vOrder);
      }

    } catch (Exception e) {
      e.printStackTrace(System.err);
      // Any failure is printed to stderr, which the parent's thread logs, and a '2' is still
      // written so the parent gets a reply.
      System.out.print('2');
    }
  }

  /**
   * Overwrites byte 0 of the file with pChar and then echoes pChar on stdout to tell the parent
   * that the write is done. With pSynch false no force is done; with pSynch true,
   * force(pSynchMetas) flushes the content, and also the metadata when pSynchMetas is true. An
   * interrupt during the half-second pause is ignored.
   */
  protected static void writeTest(char pChar, boolean pSynch, boolean pSynchMetas, FileChannel pChannel, ByteBuffer pBuff) throws IOException {
    try {
      Thread.sleep(500);
    } catch (InterruptedException e) {
    }
    // The buffer is reused: rewinding before put makes it write index 0, and rewinding after makes
    // the whole single byte available to write.
    pBuff.rewind();
    pBuff.put((byte) pChar);
    pBuff.rewind();
    pChannel.position(0);
    pChannel.write(pBuff);
    if (pSynch) {
      pChannel.force(pSynchMetas);
    }
    System.out.write(pChar);
    System.out.flush();
  }

}

/*
 * Talks to the connected robot through a TCP file send and UDP broadcasts, one carrying the JSON
 * version and language and one the format command, and reads version and language out of names
 * shaped model_lang_version.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;

public class SendFileUtils
{

    public static void sendFileToRobot(final int id, String filePath, String description,SendFileAsyncTask.SendFileCallBack sendFileCallBack)
    {
        TCPAsyncTask.getAsyncTask().sendFile2BrainD(id,17,filePath, description, sendFileCallBack);
    }


    // 同步版本：文件和语言
  public static boolean setRobotJsonVersion(String version,String language) {

      if (version == null) {
          return false;
      }

      // Buffer layout: bytes 0 and 1 hold the low 16 bits of the version, high byte first, and
      // byte 2 is 1 when language equals lang[1] and 0 otherwise; a non-numeric version makes
      // parseInt throw.
      byte[] senBuff = new byte[3];
      byte[] versionByte = intToBytes2(Integer.parseInt(version));
      System.arraycopy(versionByte, 0, senBuff, 0, versionByte.length);
      int languageType;
      if (language.equals(ServiceCtrl.lang[1])) {
          languageType = 1;
      } else {
          languageType = 0;
      }
      senBuff[2] = (byte) languageType;
      // The broadcast is repeated five times, 150 ms apart, so the call blocks for about 750 ms;
      // an interrupt stops the loop and returns false.
      for (int a = 0; a < 5; a++) {
          LogMgr.d(">>>> sendCloseMsg time = " + a+"version-->"+version+"--language-->"+language);
          UDPAsyncTask.getAsyncTask().sendOnceBroadcast(GlobalConfig.ROBOT_IP, 9999,
                  9999, senBuff, ScanQRAsyncTask.getAsyncTask().getType(), 0, 84);

          try {
              Thread.sleep(150);
          } catch (InterruptedException e) {
              LogMgr.d(">>>> sendCloseMsg = " + e.toString());
              e.printStackTrace();
              return false;
          }
      }
      return true;
  }
  public static byte[] intToBytes2(int number) {        //取int的低16位
        byte bytes[] = new byte[2];
        // Example: 300 is 0x012C, giving {0x01, 0x2C}; bits above the low 16 are dropped.
        bytes[0] = (byte) ((number >> 8) & 0xFF);
        bytes[1] = (byte) (number & 0xFF);
        return bytes;
  }


    //从文件名中取出版本号（最后一段）
    public static String getJsonVersion(String jsonFileName) {
        if (jsonFileName  ==  null || jsonFileName.equals("0")){
            return null ;
        }
        // Example: m0_cn_3 splits into three parts and yields 3; a name with two or fewer parts,
        // or exactly "0", yields null.
        String[] split = jsonFileName.split("_");
        if (split.length > 2){
            return split[split.length - 1];
        }
        return null ;
    }

    //从文件名中取出语言（倒数第二段）
    public static String getJsonLanguage(String jsonFileName) {
        if (jsonFileName  ==  null || jsonFileName.equals("0")){
            return null ;
        }
        String[] split = jsonFileName.split("_");
        if (split.length > 2){
            // Counting from the end, m0_cn_3 yields cn, and extra underscores inside the model
            // part do not shift the result.
            return split[split.length - 2];
        }
           return null ;
    }

    //主板格式化命令
    public static boolean sendFormatCommand() {
        byte[] senBuff = new byte[4];
        try {
            // True only means the broadcast call returned without throwing; any exception gives
            // false.
            UDPAsyncTask.getAsyncTask().sendOnceBroadcast(GlobalConfig.ROBOT_IP, 9999,
                    9999, senBuff, ScanQRAsyncTask.getAsyncTask().getType(), 17, 23);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}

/*
 * Detects, once when the class loads, which handheld model and chip the device is, and which
 * serial device paths its peripherals use. It then hands out configuration objects that pair the
 * model name with a serial path and a baud rate. The model string comes first from a properties
 * file on external storage, then from two system properties read by reflection. When neither gives
 * a usable string, it comes from pattern matching on Build.DISPLAY. The detected paths live in
 * static fields shared by every builder method, and the static initializer always runs before any
 * builder can read them.
 */
package com.rscja.deviceapi;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.utility.StringUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Properties;

public class DeviceConfiguration {
   private static final String TAG = StringUtility.TAG + "DeviceCon";
   private static final String uart_mtk = "/dev/ttyMT3";
   private static final String uart_mtk_6735 = "/dev/ttyMT2";
   private static final String uart_mtk_ttyMT0 = "/dev/ttyMT0";
   private static final String uart_mtk_2 = "/dev/ttyMT1";
   private static final String uart_msm = "/dev/ttyHSL1";
   private static final String uart_msm_ttyHS0 = "/dev/ttyHS0";
   /**
    * The fingerprint path on MTK is the same device node as uart_mtk_ttyMT0.
    */
   private static final String uart_Fingerprint_mtk = "/dev/ttyMT0";
   private static final String uart_Fingerprint_msm = "/dev/ttyHSL1";
   private static final String uart_Fingerprint_ttyHSL0 = "/dev/ttyHSL0";
   /**
    * These are the values getPlatform returns; they are distinct from UNKNOWN.
    */
   public static final int PLATFORM_QUACOMM = 0;
   public static final int PLATFORM_MTK = 1;
   /**
    * This is a sentinel for CURRENT_PLATFORM, which keeps it unless the cw model string parses
    * with "mtk" or "qualcomm" as its first field.
    */
   private static final int UNKNOWN = -1;
   /**
    * Holds the normalized model name that the static block settles on; every builder reads it
    * through getModel.
    */
   private static String model;
   private String deviceName;
   private String uart;
   private int baudrate;
   private static int CURRENT_PLATFORM;
   /**
    * This stays 9600 except for C6000_6735, which switches the 2D scanner to 115200.
    */
   private static int Barcode2D_baudrate;
   /**
    * These paths are MTK defaults that the static block overwrites per model. A null uartPath_1D,
    * or an empty uartPath_UHF or uartPath_RFID, makes the matching builder fall back to the shared
    * uartPath.
    */
   private static String uartPath_2D = "/dev/ttyMT3";
   private static String uartPath_1D = null;
   private static String uartPath = "/dev/ttyMT3";
   private static String uartPath_UHF = "";
   private static String uartPath_RFID = "";
   private static String uartPath_Fingerprint = "/dev/ttyMT0";
   public static String C6000_6735 = "C6000_6735";
   public static String H100_6735 = "H100_6735";
   public static String C70_6735 = "C70_6735";
   public static String C72_6735 = "C72_6735";
   public static String C76_6735 = "C76_6735";
   public static String C70_6763 = "C70_6763";
   public static String C71_6763 = "C71_6763";
   public static String C72_6763 = "C72_6763";
   public static String C6000_8909 = "C6000_8909";
   public static String C4050_8909 = "C4050_8909";
   public static String C4000_6582 = "C4000_6582";
   public static String C4050_6582 = "C4050_6582";
   public static String C4000_6577 = "C4000_6577";
   public static final String P80_8953 = "P80_8953";
   public static final String P80_8953_90 = "P80_8953_90";
   public static final String H100_8953 = "H100_8953";
   public static final String C66_8953 = "C66_8953";
   public static final String C66_SMD450_90 = "C66_SMD450_90";
   public static String A8_8909 = "A8_8909";

   static {
      // This is the fallback model name, used only when no cw model string of three parts is found.
      // The cw branch later overwrites it with the third dot-separated field.
      model = Build.DISPLAY.toUpperCase();
      CURRENT_PLATFORM = UNKNOWN;
      Barcode2D_baudrate = 9600;
      String cw_model = "";
      // The file is read first, so a model in the file wins over both system properties.
      DeviceConfiguration.DeviceInfo deviceInfo = getDeviceInfoFromFile();
      if(deviceInfo != null && deviceInfo.getModel() != null && deviceInfo.getModel().length() > 0) {
         cw_model = deviceInfo.getModel();
      }

      // SystemProperties is not public API, so it is reached by reflection. Any failure is
      // swallowed and leaves cw_model empty. The null check also covers a null result from invoke.
      if(cw_model == null || cw_model.isEmpty()) {
         try {
            Class systemProperties = Class.forName("android.os.SystemProperties");
            Method getMethod = systemProperties.getDeclaredMethod("get", String.class);
            cw_model = (String)getMethod.invoke(null, "ro.cw.model2");
            Log.d(TAG, "cw.model2:" + cw_model);
         } catch (Exception ignored) {
         }
      }

      // The older property is tried only when ro.cw.model2 gave nothing.
      if(cw_model == null || cw_model.isEmpty()) {
         try {
            Class systemProperties = Class.forName("android.os.SystemProperties");
            Method getMethod = systemProperties.getDeclaredMethod("get", String.class);
            cw_model = (String)getMethod.invoke(null, "ro.cw.model");
            Log.d(TAG, "cw.model:" + cw_model);
         } catch (Exception ignored) {
         }
      }

      Log.d(TAG, "最终cw.model:" + cw_model);
      if(cw_model != null && !cw_model.equals("") && cw_model.split("\\.").length > 2) {
         // Expects at least three dot-separated parts, platform.chip.model. For example
         // "mtk.6763.c71" gives chip "6763" and model "C71". A string with fewer parts takes the
         // Build.DISPLAY fallback below instead.
         String[] arr = cw_model.split("\\.");
         model = arr[2].toUpperCase();
         // Any first field other than mtk or qualcomm leaves CURRENT_PLATFORM at UNKNOWN, the
         // model as the raw upper-cased third field, and the default paths.
         if(arr[0].equals("mtk")) {
            CURRENT_PLATFORM = PLATFORM_MTK;
            // The test is negated, so chips 6735 and anything containing 6737 skip to the else-if
            // chain below. For example, "mtk.6737m.c72" becomes C72_6735 with RFID on ttyMT0.
            if(!arr[1].equals("6735") && !arr[1].contains("6737")) {
               if(arr[1].equals("6582")) {
                  // Matching uses contains, so the order of tests decides ties, and a model that
                  // matches none keeps its raw name with default paths.
                  if(model.contains("C4000")) {
                     model = C4000_6582;
                     uartPath = uart_mtk;
                     uartPath_Fingerprint = uart_Fingerprint_mtk;
                  } else if(model.contains("C4050")) {
                     model = C4050_6582;
                     uartPath = uart_mtk;
                     uartPath_Fingerprint = uart_Fingerprint_mtk;
                  }
               } else if(arr[1].equals("6577")) {
                  model = C4000_6577;
                  uartPath = uart_mtk;
                  uartPath_Fingerprint = uart_Fingerprint_mtk;
               } else if(arr[1].contains("6763")) {
                  // All three 6763 models share the same paths and differ only in name; the 1D and
                  // 2D scanners share ttyMT0.
                  if(model.contains("C70")) {
                     model = C70_6763;
                     uartPath = uart_mtk_2;
                     uartPath_Fingerprint = uart_mtk_2;
                     uartPath_2D = uart_mtk_ttyMT0;
                     uartPath_1D = uart_mtk_ttyMT0;
                  } else if(model.contains("C71")) {
                     model = C71_6763;
                     uartPath = uart_mtk_2;
                     uartPath_Fingerprint = uart_mtk_2;
                     uartPath_2D = uart_mtk_ttyMT0;
                     uartPath_1D = uart_mtk_ttyMT0;
                  } else if(model.contains("C72")) {
                     model = C72_6763;
                     uartPath = uart_mtk_2;
                     uartPath_Fingerprint = uart_mtk_2;
                     uartPath_2D = uart_mtk_ttyMT0;
                     uartPath_1D = uart_mtk_ttyMT0;
                  }
               }
            } else if(model.contains("C6000")) {
               uartPath = uart_mtk_6735;
               uartPath_Fingerprint = uart_Fingerprint_mtk;
               model = C6000_6735;
               uartPath_2D = uart_mtk_6735;
               // This is the only place that changes the 2D baud rate.
               Barcode2D_baudrate = 115200;
            } else if(model.contains("C70")) {
               uartPath = uart_mtk;
               uartPath_Fingerprint = uart_mtk;
               model = C70_6735;
            } else if(model.contains("H100")) {
               // H100_6735 keeps every default path.
               model = H100_6735;
            } else if(model.contains("C72")) {
               uartPath_RFID = uart_mtk_ttyMT0;
               uartPath = uart_mtk;
               uartPath_Fingerprint = uart_mtk;
               model = C72_6735;
            } else if(model.contains("C75")) {
               uartPath = uart_mtk;
               model = "C75_6735";
            } else if(model.contains("C76")) {
               uartPath = uart_mtk;
               uartPath_Fingerprint = uart_mtk;
               model = C76_6735;
            }
         } else if(arr[0].equals("qualcomm")) {
            CURRENT_PLATFORM = PLATFORM_QUACOMM;
            // The chip field must equal 8909, 8953 or smd450 exactly; any other chip keeps the raw
            // model name.
            if(arr[1].equals("8909")) {
               if(model.contains("C6000")) {
                  model = C6000_8909;
                  uartPath = uart_msm;
                  uartPath_Fingerprint = uart_Fingerprint_msm;
               } else if(model.contains("C4050")) {
                  model = C4050_8909;
                  uartPath = uart_msm;
                  uartPath_Fingerprint = uart_Fingerprint_msm;
               } else if(model.contains("A8")) {
                  model = A8_8909;
                  uartPath = "/dev/ttyHSL1";
               }
            } else if(arr[1].equals("8953")) {
               if(model.contains("P80")) {
                  // Android 9 (API 28) builds of this model use ttyMSM node names instead of
                  // ttyHSL.
                  if(isAndroid90()) {
                     Log.d(TAG, " cw.model3: P80_8953_90");
                     model = P80_8953_90;
                     uartPath = "/dev/ttyMSM2";
                     uartPath_Fingerprint = "/dev/ttyMSM1";
                     uartPath_UHF = "/dev/ttyMSM2";
                  } else {
                     model = P80_8953;
                     uartPath = "/dev/ttyHSL0";
                     uartPath_Fingerprint = "/dev/ttyHSL0";
                  }
               } else if(model.contains("H100Q")) {
                  model = H100_8953;
                  uartPath = "/dev/ttyHSL0";
                  uartPath_Fingerprint = "/dev/ttyHSL0";
               } else if(model.contains("C66")) {
                  model = C66_8953;
                  uartPath = "/dev/ttyHS0";
                  uartPath_Fingerprint = "/dev/ttyHS0";
               }
            } else if(arr[1].equals("smd450")) {
               // A C66 on smd450 that is not on Android 9 keeps the name "C66" and the default MTK
               // paths, although the platform is Qualcomm.
               if(model.contains("C66")) {
                  if(isAndroid90()) {
                     model = C66_SMD450_90;
                     uartPath = "/dev/ttyMSM1";
                     uartPath_UHF = "/dev/ttyHS0";
                  }
               } else if(model.contains("P80")) {
                  model = "P80_SMD450";
                  uartPath = "/dev/ttyHSL0";
                  uartPath_Fingerprint = "/dev/ttyHSL0";
               }
            }
         }
      } else if(model.contains("C4000")) {
         model = C4000_6577;
         uartPath = uart_mtk;
         uartPath_Fingerprint = uart_Fingerprint_mtk;
      } else if(model.contains("40006577")) {
         model = C4000_6577;
         uartPath = uart_mtk;
         uartPath_Fingerprint = uart_Fingerprint_mtk;
      } else if(model.contains("40006582")) {
         model = C4000_6582;
         uartPath = uart_mtk;
         uartPath_Fingerprint = uart_Fingerprint_mtk;
      } else if(model.contains("40506582")) {
         model = C4050_6582;
         uartPath = uart_mtk;
         uartPath_Fingerprint = uart_Fingerprint_mtk;
      } else if(model.contains("40508909")) {
         model = C4050_8909;
         uartPath = uart_msm;
         uartPath_Fingerprint = uart_Fingerprint_msm;
      } else if(model.contains("60008909")) {
         model = C6000_8909;
         uartPath = uart_msm;
         uartPath_Fingerprint = uart_Fingerprint_msm;
      } else if(model.contains("6735")) {
         if(model.contains("6000")) {
            model = C6000_6735;
            uartPath = uart_mtk_6735;
            uartPath_Fingerprint = uart_Fingerprint_mtk;
         } else if(model.contains("100")) {
            model = H100_6735;
         } else if(model.contains("72")) {
            uartPath = uart_mtk;
            uartPath_Fingerprint = uart_mtk;
            model = C72_6735;
         } else if(model.contains("70S") || model.contains("70E") || model.contains("70F")) {
            uartPath = uart_mtk;
            uartPath_Fingerprint = uart_mtk;
            model = C70_6735;
         }
      } else if(model.contains("20151118")) {
         model = C4050_8909;
         uartPath = uart_msm;
         uartPath_Fingerprint = uart_Fingerprint_msm;
      } else {
         model = "C4000_6735";
         uartPath = uart_mtk;
         uartPath_Fingerprint = uart_Fingerprint_mtk;
      }

      Log.i(TAG, String.format("model=%s,uartPath=%s,uartPath_Fingerprint=%s,uartPath_RFID=%s", model, uartPath, uartPath_Fingerprint, uartPath_RFID));
   }

   /**
    * Returns the name chosen in the static block, upper-cased.
    */
   public static String getModel() {
      if(model.equals("i760")) {
         return "C4000";
      }

      Log.i(TAG, "getModel() model=" + model);
      return model.toUpperCase();
   }

   public static DeviceConfiguration builder1DConfiguration() throws ConfigurationException {
      // uartPath_1D is set only for the 6763 models; every other model opens the 1D scanner on the
      // shared uartPath at 9600.
      return uartPath_1D != null && uartPath_1D.length() > 0?new DeviceConfiguration(getModel(), uartPath_1D, 9600):new DeviceConfiguration(getModel(), uartPath, 9600);
   }

   public static DeviceConfiguration builder2DConfiguration() throws ConfigurationException {
      // uartPath_2D is reassigned only for the 6763 models and C6000_6735, so all other models get
      // its initial value.
      return new DeviceConfiguration(getModel(), uartPath_2D, Barcode2D_baudrate);
   }

   public static DeviceConfiguration builderRFIDConfiguration() throws ConfigurationException {
      // uartPath_RFID is set only for C72_6735; every other model uses uartPath.
      return uartPath_RFID.isEmpty()?new DeviceConfiguration(getModel(), uartPath, 115200):new DeviceConfiguration(getModel(), uartPath_RFID, 115200);
   }

   public static DeviceConfiguration builderUHFConfiguration() throws ConfigurationException {
      // uartPath_UHF is set only for P80_8953_90 and C66_SMD450_90; every other model uses
      // uartPath.
      return uartPath_UHF.equals("")?new DeviceConfiguration(getModel(), uartPath, 115200):new DeviceConfiguration(getModel(), uartPath_UHF, 115200);
   }

   public static DeviceConfiguration builderPrinterConfiguration() throws ConfigurationException {
      return new DeviceConfiguration(getModel(), uartPath, 9600);
   }

   public static DeviceConfiguration builderFingerprintConfiguration() throws ConfigurationException {
      // The fingerprint module always runs at 57600 baud on its own path.
      return new DeviceConfiguration(getModel(), uartPath_Fingerprint, 57600);
   }

   public static DeviceConfiguration builderLFConfiguration() throws ConfigurationException {
      Log.i(TAG, "builderLFConfiguration() DeviceName:" + getModel() + " Uart=" + uartPath + " Baudrate=" + 115200);
      return new DeviceConfiguration(getModel(), uartPath, 115200);
   }

   public static DeviceConfiguration builderBDConfiguration() throws ConfigurationException {
      // The shared uartPath is used only when the name is exactly this string. Every other model
      // gets the fixed node /dev/ttyMT1, whatever its platform.
      return model.equals("CJ6008909")?new DeviceConfiguration(getModel(), uartPath, 9600):new DeviceConfiguration(getModel(), "/dev/ttyMT1", 9600);
   }

   public static DeviceConfiguration builderInfraredConfiguration() throws ConfigurationException {
      // The infrared device uses the shared path at 1200 baud.
      return new DeviceConfiguration(getModel(), uartPath, 1200);
   }

   public static DeviceConfiguration builderDefaultConfiguration() throws ConfigurationException {
      return new DeviceConfiguration(getModel(), uartPath, 115200);
   }

   /**
    * The setters change only this instance; the static detection result stays as it was.
    */
   public void setDeviceName(String deviceName) {
      this.deviceName = deviceName;
   }

   public void setUart(String uart) {
      this.uart = uart;
   }

   public void setBaudrate(int baudrate) {
      this.baudrate = baudrate;
   }

   /**
    * The constructor is private, so instances come only from the builder methods.
    */
   private DeviceConfiguration(String deviceName, String uart, int baudrate) {
      this.deviceName = deviceName;
      this.uart = uart;
      this.baudrate = baudrate;
   }

   public String getDeviceName() {
      return this.deviceName;
   }

   public String getUart() {
      return this.uart;
   }

   public int getBaudrate() {
      return this.baudrate;
   }

   /**
    * This method never returns UNKNOWN. Without a detected platform, a name containing 8953 or
    * 8909 counts as Qualcomm and anything else as MTK. For example, the fallback "40508909" maps
    * to C4050_8909 and so to Qualcomm.
    */
   public static int getPlatform() {
      if(CURRENT_PLATFORM != UNKNOWN) {
         Log.i(TAG, "CURRENT_PLATFORM=" + CURRENT_PLATFORM);
         return CURRENT_PLATFORM;
      } else {
         String deviceType = getModel();
         if(!deviceType.contains("8953") && !deviceType.contains("8909")) {
            Log.i(TAG, "mtk == true;");
            return PLATFORM_MTK;
         } else {
            Log.i(TAG, "quacomm == true;");
            return PLATFORM_QUACOMM;
         }
      }
   }

   /**
    * This holds the values read from the config file; the static block reads only the model from
    * it.
    */
   static class DeviceInfo {
      private String model;
      private String uart;

      public String getModel() {
         return this.model;
      }

      public void setModel(String model) {
         this.model = model;
      }

      public String getUart() {
         return this.uart;
      }

      public void setUart(String uart) {
         this.uart = uart;
      }
   }

   public static DeviceConfiguration.DeviceInfo getDeviceInfoFromFile() {
      // The file lives in the root of external storage in java.util.Properties format, with the
      // keys model and uart.
      String configPath = Environment.getExternalStorageDirectory() + File.separator + "PDAConfig.txt";
      Log.i(TAG, "getDeviceInfoFromFile configPath=" + configPath);
      File file = new File(configPath);
      // A missing file gives null, and the static block moves on to the system properties.
      if(!file.exists()) {
         return null;
      } else {
         Properties prop = new Properties();
         FileInputStream fis = null;

         try {
            DeviceConfiguration.DeviceInfo deviceinfo = new DeviceConfiguration.DeviceInfo();
            fis = new FileInputStream(configPath);
            prop.load(fis);
            String model = prop.getProperty("model");
            if(model != null && !model.isEmpty()) {
               deviceinfo.setModel(model);
            }

            Log.i(TAG, "getDeviceInfoFromFile====> model=" + model);
            String uart = prop.getProperty("uart");
            // The uart value is stored only when a model was found, because this test checks model
            // rather than uart.
            if(model != null && !model.isEmpty()) {
               deviceinfo.setUart(uart);
            }

            Log.i(TAG, "getDeviceInfoFromFile====> uart=" + uart);
            // The result is returned even when no model was set; the caller checks for a non-empty
            // model itself.
            return deviceinfo;
         } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
         } catch (IOException e) {
            e.printStackTrace();
            return null;
         } finally {
            try {
               if(fis != null) {
                  fis.close();
               }
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }
   }

   private static boolean isAndroid90() {
      // Only API level 28 counts; later Android versions return false.
      return Build.VERSION.SDK_INT == Build.VERSION_CODES.P;
   }
}
